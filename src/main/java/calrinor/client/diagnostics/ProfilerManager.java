package calrinor.client.diagnostics;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.client.Framework;
import calrinor.diagnostics.EventProfiler;
import calrinor.diagnostics.Profiler;
import calrinor.diagnostics.SimpleValueProfiler;
import calrinor.diagnostics.TimedEventProfiler;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.XmlState;
import calrinor.xml.XmlStateManager;

/**
 * Publishes the info of every registered profiler under the session's profiler path on a timer.
 * Accessors and the start and stop calls must run on the UI dispatcher thread; registration is
 * guarded by a lock on the map instead.
 */
public class ProfilerManager {

	private static final Logger log = LoggerFactory.getLogger(ProfilerManager.class);

	private Timer updateTimer;

	private final Framework framework;

	private final Map<String, Profiler> profilers;

	private final SimpleValueProfiler<Date> lastUpdated;

	private long updateIntervalMs;

	private final EventProfiler profiling;

	/**
	 * Creates the manager and registers its own last-updated and profiling profilers.
	 */
	public ProfilerManager(final long updateIntervalMs, final Framework framework) {
		this.framework = framework;
		// Insertion order is kept, so profilers are written into the state tree in the order they
		// were registered.
		profilers = new LinkedHashMap<>();
		profiling = new EventProfiler(1000L);
		lastUpdated = new SimpleValueProfiler<>(new Date());
		this.updateIntervalMs = updateIntervalMs;
		// The manager's own profilers are registered first, so any later registration at the same
		// path replaces them.
		registerProfiler("/LastUpdated", lastUpdated);
		registerProfiler("/Profiling", profiling);
	}

	/**
	 * Returns the framework.
	 *
	 * @return the framework.
	 */
	public Framework getFramework() {
		UiDispatcherUtil.checkAccess();
		return framework;
	}

	/**
	 * Returns the update interval in milliseconds. This value is the length in time between each profiler info update.
	 *
	 * @return the update interval in milliseconds.
	 */
	public long getUpdateIntervalMs() {
		UiDispatcherUtil.checkAccess();
		return updateIntervalMs;
	}

	/**
	 * Sets the update interval in milliseconds. This value is the length in time between each profiler info update.
	 *
	 * @param updateIntervalMs
	 *            the update interval in milliseconds.
	 */
	public void setUpdateIntervalMs(final long updateIntervalMs) {
		UiDispatcherUtil.checkAccess();
		// A running timer is restarted so the new interval takes effect; a stopped one stays
		// stopped.
		final boolean stopUpdating = stopUpdating();
		this.updateIntervalMs = updateIntervalMs;
		if (stopUpdating)
			startUpdating();
	}

	/**
	 * Registers a profiler to be managed by this class.
	 *
	 * @param path
	 *            the path to write the profiler's info to.
	 * @param profiler
	 *            the profiler.
	 */
	public void registerProfiler(final String path, final Profiler profiler) {
		synchronized (profilers) {
			// A duplicate path replaces the earlier profiler without terminating it.
			if (profilers.get(path) != null)
				log.info("A profiler already exists at that path (" + path + "). Overwriting.");
			profilers.put(path, profiler);
		}
	}

	/**
	 * Unregisters a profiler.
	 *
	 * @param path
	 *            the path to unregister.
	 *
	 */
	public void unregisterProfiler(final String path) {
		synchronized (profilers) {
			profilers.remove(path);
		}
	}

	/**
	 * Starts the updating.
	 */
	public void startUpdating() {
		UiDispatcherUtil.checkAccess();
		if (updateTimer == null) {
			updateTimer = new Timer();
			// The first update comes one interval after starting, not immediately.
			updateTimer.schedule(new UpdateTimerTask(), updateIntervalMs, updateIntervalMs);
		}
	}

	/**
	 * Returns true when the updating actually was stopped. Returns false if the updating already was not running in the first place.
	 *
	 * @return {@code true} when updating was stopped. {@code false} if it wasn't running at the time {@link #stopUpdating()} was called.
	 */
	public boolean stopUpdating() {
		UiDispatcherUtil.checkAccess();
		boolean stopped = false;
		if (updateTimer != null) {
			updateTimer.cancel();
			// Purging drops the cancelled task so the timer holds no reference to this manager.
			updateTimer.purge();
			updateTimer = null;
			stopped = true;
		}
		return stopped;
	}

	public String getProfilerInfoPath() {
		// Each session writes under its own node, keyed by the web client's session id.
		return "/CalriNor/Profiler/Session-" + framework.getWebClient().getSessionId();
	}

	/**
	 * Runs on the timer thread, not the UI thread, and its own duration is recorded by the
	 * profiling profiler.
	 */
	private class UpdateTimerTask extends TimerTask {

		@Override
		public void run() {
			lastUpdated.setValue(new Date());
			final TimedEventProfiler profiler = profiling.begin();
			final String infoPath = getProfilerInfoPath() + "/";
			final XmlStateManager stateManager = framework.getState().getStateManager();
			// The existing subtree is copied into a scratch state so nodes not written by any
			// profiler are kept.
			final Element tree = stateManager.getTree(infoPath);
			final XmlState state = new XmlState();
			state.setTree("/", tree);
			synchronized (profilers) {
				for (final Map.Entry<String, Profiler> entry : profilers.entrySet()) {
					final Element profilerInfo = entry.getValue().getProfilerInfo();
					state.setTree(entry.getKey(), profilerInfo);
				}
			}
			// A clone is written, so the scratch state's tree is not shared with the state
			// manager.
			stateManager.setTree(infoPath, (Element) state.getRoot().clone());
			profiler.end();
		}

	}

	/**
	 * Stops updating and clears the registered profilers list. Any profilers registered will be terminated.
	 */
	public void terminateRegisteredProfilers() {
		stopUpdating();
		profiling.terminate();
		// The map is iterated without its lock, so registering or unregistering concurrently can
		// fail the iteration.
		for (final Object key : profilers.keySet()) {
			final Profiler profiler = profilers.get(key);
			if (profiler != null)
				profiler.terminate();
		}
		profilers.clear();
	}

}
