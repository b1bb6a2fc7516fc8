/*
 * Registers a profiler holding a value and lets the ProfilerManager publish it on a 20 ms timer.
 * It then polls the application state under the profiler info path until the value appears, and
 * later a changed one.
 */
package calrinor.client.diagnostics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import calrinor.android.client.AndroidUiDispatcher;
import calrinor.client.Framework;
import calrinor.diagnostics.SimpleValueProfiler;
import calrinor.xml.XmlStateManager;

/** Registered profilers are published into the application state while updating runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProfilerManagerTest {

	@Test
	public void publishesProfilerValuesIntoAppState() throws InterruptedException {
		Framework framework = new Framework(new AndroidUiDispatcher());
		ProfilerManager profilers = framework.getProfilerManager();
		SimpleValueProfiler<Integer> frames = new SimpleValueProfiler<Integer>(42);
		profilers.registerProfiler("/Viewer/Frames", frames);
		profilers.setUpdateIntervalMs(20);
		profilers.startUpdating();

		XmlStateManager state = framework.getState().getStateManager();
		String path = profilers.getProfilerInfoPath() + "/Viewer/Frames";
		assertEquals("42", await(state, path, "42"));
		// Waiting for 43 after 42 shows that the manager republishes on later ticks rather than
		// only once.
		frames.setValue(43);
		assertEquals("43", await(state, path, "43"));
		profilers.stopUpdating();
	}

	/**
	 * Polls up to 100 times at 20 ms, about two seconds, and returns whatever is there last, so a
	 * failed assertEquals shows the value seen.
	 */
	private static String await(XmlStateManager state, String path, String value) throws InterruptedException {
		for (int i = 0; i < 100 && !value.equals(state.getValue(path)); i++)
			Thread.sleep(20);
		return state.getValue(path);
	}
}
