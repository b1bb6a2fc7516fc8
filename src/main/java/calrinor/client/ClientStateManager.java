/*
 * Keeps a client-side ApplicationState in step with the server by handling two kinds of multipart
 * payloads from the WebClient. A full "ApplicationState" XML document initializes the state, sets
 * the initialized flag and notifies the stateInitialized listeners. "DiffScript" documents are
 * merged into the state, but only while that flag is set; a disconnect clears it, so diffs wait
 * for the next full document. The /MinimumRequestIntervalMilliseconds value is mirrored both ways
 * between the state and the WebClient. dispose drops the listeners and disposes the state.
 */
package calrinor.client;

import java.util.Map;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlUtility;

final class ClientStateManager {
	private final static Logger log = LoggerFactory.getLogger("ClientStateManager");

	/**
	 * Set after every ApplicationState payload, even one without the expected element, and cleared
	 * on disconnect; DiffScriptHandler reads it as its gate.
	 */
	private boolean isInitialized;
	private final Framework framework;
	private final ApplicationState appState;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> stateInitialized;

	ClientStateManager(Framework framework) {
		this.framework = framework;
		this.appState = new ApplicationState();
		this.stateInitialized = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();

		WebClient webClient = framework.getWebClient();
		webClient.addConnectedChangedHandler(new ClientIsConnectedChangedHandler());
		webClient.addMultipartHandler("ApplicationState", new ApplicationStateHandler());
		webClient.addMultipartHandler("DiffScript", new DiffScriptHandler());

		// Ensure that the application state's MinimumRequestIntervalMilliseconds value and the actual
		// webClient's value match.
		appState.getStateManager().addValueChangedHandler("/MinimumRequestIntervalMilliseconds", new AppStateMinimumRequestIntervalChangedHandler());
		// Seeds the state with the WebClient's current interval before the reverse listener is
		// attached on the next line.
		appState.setValue("/MinimumRequestIntervalMilliseconds", webClient.getMinimumRequestInterval());
		webClient.addMinimumRequestIntervalChangedHandler(new ClientMinimumRequestIntervalChangedHandler());
	}

	public void addStateInitializedHandler(EventHandler<EmptyArgs> handler) {
		stateInitialized.add(handler);
	}

	public void removeStateInitializedHandler(EventHandler<EmptyArgs> handler) {
		stateInitialized.remove(handler);
	}

	public ApplicationState getState() {
		return appState;
	}

	public void dispose() {
		stateInitialized.removeAll();
		appState.getStateManager().removeAllValueChangedHandlers("/MinimumRequestIntervalMilliseconds");
		appState.dispose();
	}

	private class ClientMinimumRequestIntervalChangedHandler implements EventHandler<EmptyArgs> {
		@Override
		public void invoke(Object sender, EmptyArgs args) {
			appState.setValue("/MinimumRequestIntervalMilliseconds", framework.getWebClient().getMinimumRequestInterval());
		}
	}

	private class AppStateMinimumRequestIntervalChangedHandler implements EventHandler<ValueChangedEventArgs> {
		@Override
		public void invoke(Object sender, ValueChangedEventArgs args) {
			try {
				// A value that parses, such as "250", becomes a 250 ms interval; a value that does
				// not, such as "abc", is ignored and leaves the WebClient setting unchanged.
				framework.getWebClient().setMinimumRequestInterval(Long.parseLong(args.getNewValue()));
			} catch (NumberFormatException ignored) {
			}
		}
	}

	private class ClientIsConnectedChangedHandler implements EventHandler<EmptyArgs> {
		@Override
		public void invoke(Object sender, EmptyArgs args) {
			// Only a disconnect is acted on; after reconnecting the flag stays false until a full
			// state document arrives.
			if (!framework.getWebClient().isConnected()) {
				isInitialized = false;
			}
		}
	}

	private class ApplicationStateHandler implements MultipartHandlerCallback {
		@Override
		public void invoke(String mimeType, byte[] content, Map<String, String> parameters) throws Exception {
			// Parts that are not XML are rejected with an exception rather than skipped.
			if (!mimeType.equals("text/xml")) {
				throw new IllegalArgumentException("mimeType must be text/xml");
			}

			Element document;
			try {
				document = XmlUtility.parse(content);
			} catch (Exception e) {
				log.error("An exception occurred while parsing the application state", e);
				// Parse failures are logged here and then rethrown to the WebClient caller.
				throw e;
			}

			Element child = document.getChild("ApplicationState");
			if (child == null) {
				// The state is left unchanged here, yet the flag below is still set and listeners
				// are still notified.
				log.error("No ApplicationState element found in application state document.");
			} else {
				// The lock covers the whole load; finishChanges runs even if initialize throws,
				// and the lock is released in the outer finally.
				XmlStateLock lock = appState.acquireLock();
				try {
					appState.startChanges();
					try {
						appState.initialize(child);
					} finally {
						appState.finishChanges();
					}
				} finally {
					lock.release();
				}
				// Runs after the lock is released and only on a successful load.
				appState.clearChanges();
			}

			isInitialized = true;
			// Listeners are dispatched through UiDispatcherUtil rather than called directly on
			// this thread.
			UiDispatcherUtil.invoke(stateInitialized, this, EmptyArgs.getInstance());
		}
	}

	private class DiffScriptHandler implements MultipartHandlerCallback {
		@Override
		public void invoke(String mimeType, byte[] content, Map<String, String> parameters) throws Exception {
			// Diffs arriving before the first full state, or after a disconnect, are dropped
			// without any check or log.
			if (!isInitialized) {
				return;
			}

			if (!mimeType.equals("text/xml")) {
				throw new IllegalArgumentException("mimeType must be text/xml");
			}

			Element document;
			try {
				document = XmlUtility.parse(content);
			} catch (Exception e) {
				log.error("An exception occurred while parsing the application state", e);
				throw e;
			}

			Element diffScript = document.getChild("DiffScript");
			if (diffScript == null) {
				log.error("No DiffScript element found in diff script document.");
				// A document without a DiffScript element is logged and skipped without an
				// exception.
				return;
			}

			try {
				WebClient webClient = framework.getWebClient();
				// Server updates are held back while the diff is merged and are resumed afterwards,
				// even if merge throws.
				webClient.supressServerUpdates();

				try {
					appState.merge(diffScript);
				} finally {
					webClient.resumeServerUpdates();
				}
			} catch (Exception e) {
				log.error("An error occurred while merging a diff script into application state", e);
				// By this point server updates have already been resumed by the inner finally.
				throw e;
			}
		}
	}
}
