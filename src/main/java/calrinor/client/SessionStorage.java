package calrinor.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jdom.Element;

import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.sessionstorage.SessionStorageChangeType;
import calrinor.sessionstorage.SessionStorageChangedEventArgs;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.XmlUtility;

/**
 * The local map changes only when the server echoes a command back through the multipart handler.
 * setValue and removeValue only queue commands, so a value set here is not readable until that
 * echo arrives.
 */
public class SessionStorage {
    private WebClientProxy webClientProxy;
    private final Object mutex;
    private final Map<String, String> storage;
    private final Map<String, Boolean> suppressedChanges;
    private final MultiCastEventHandler<EventHandler<SessionStorageChangedEventArgs>,
        SessionStorageChangedEventArgs> keyAddedHandler;
    private final Map<String, MultiCastEventHandler<EventHandler<SessionStorageChangedEventArgs>,
        SessionStorageChangedEventArgs>> changedHandlers;
    private final MultipartHandlerCallback multipartHandler;

    /**
     * Instantiates a new instance of the <code>SessionStorage</code> class.
     */
    public SessionStorage(WebClient webClient) {
        this.webClientProxy = new WebClientProxy(webClient);
        this.mutex = new Object();
        this.storage = new HashMap<String, String>();
        this.suppressedChanges = new HashMap<String, Boolean>();
        this.keyAddedHandler = new MultiCastEventHandler<EventHandler<SessionStorageChangedEventArgs>, SessionStorageChangedEventArgs>();
        this.changedHandlers = new HashMap<String, MultiCastEventHandler<EventHandler<SessionStorageChangedEventArgs>, SessionStorageChangedEventArgs>>();

        this.multipartHandler = new MultipartHandler();
        // Incoming SessionStorage multipart messages update the map and raise events.
        webClient.addMultipartHandler("SessionStorage", this.multipartHandler);
    }

    /**
     * Gets the specified value.
     * @param key the specified key
     * @return the specified value
     */
    public String getValue(String key) {
        // Arguments Checks
        if (key == null)
            throw new IllegalArgumentException("Key cannot be null");

        // Get Value
        synchronized (mutex) {
            return storage.get(key);
        }
    }

    /**
     * Sets the specified value.
     * @param key the specified key
     * @param value the new value
     * @param suppress true to suppress onChanged events from being raised
     */
    public void setValue(String key, String value, boolean suppress) {
        // Argument Checks
        if (!webClientProxy.isConnected())
            throw new IllegalStateException("WebClient must be connected to set a session storage value");
        if (key == null)
            throw new IllegalArgumentException("Key cannot be null");
        if (value == null)
            throw new IllegalArgumentException("Value cannot be null");

        // params
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("key", key);
        params.put("value", value);
        params.put("action", "set");
        // An empty suppressId means the change is not suppressed; it is replaced below when
        // suppress is true.
        params.put("suppressId", "");

        // processing
        if (suppress) {
            // A fresh id per call lets the echoed change be matched and its change event skipped
            // exactly once.
            String suppressId = UUID.randomUUID().toString();
            params.put("suppressId", suppressId);

            synchronized (mutex) {
                suppressedChanges.put(suppressId, suppress);
            }
        }

        // queue command to set data
        this.webClientProxy.queueCommand("SessionStorage", params);
    }

    /**
     * Removes the specified value.
     * @param key the specified key
     * @param suppress true to suppress onChanged events from being raised
     */
    public void removeValue(String key, boolean suppress) {
        // Argument Checks
        if (!webClientProxy.isConnected())
            throw new IllegalStateException("WebClient must be connected to set a session storage value");
        if (key == null)
            throw new IllegalArgumentException("Key cannot be null");

        // Check key exists before creating command
        if (this.containsKey(key)) {
            // Parameters
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("key", key);
            params.put("value", "");
            params.put("action", "delete");
            params.put("suppressId", "");

            // processing
            if (suppress) {
                String suppressId = UUID.randomUUID().toString();
                params.put("suppressId", suppressId);

                synchronized (mutex) {
                    suppressedChanges.put(suppressId, suppress);
                }
            }

            // queue command to remove data
            this.webClientProxy.queueCommand("SessionStorage", params);
        }
    }

    /**
     * Check whether or not the specified key exists.
     * @param key the specified key
     * @return true if the key exists
     */
    public boolean containsKey(String key) {
        // Argument Checks
        if (key == null)
            throw new IllegalArgumentException("Key cannot be null");

        // Key Exists
        synchronized (mutex) {
            return storage.containsKey(key);
        }
    }

    /**
     * Return the current keys that are in storage.
     * @return the keys
     */
    public Set<String> getKeys() {
        synchronized (mutex) {
            // This returns a copy of the keys taken under the mutex, so later changes to the map
            // do not affect it.
            return new HashSet<String>(storage.keySet());
        }
    }

    /**
     * Fires when a key is added to the <code>SessionStorage</code>.
     * @param handler a callback handler
     */
    public void addKeyAddedHandler(EventHandler<SessionStorageChangedEventArgs> handler) {
        this.keyAddedHandler.add(handler);
    }

    /**
     * Removes a handler that fires when a key is added to the
     * <code>SessionStorage</code>.
     * @param handler a callback handler
     */
    public void removeKeyAddedHandler(EventHandler<SessionStorageChangedEventArgs> handler) {
        this.keyAddedHandler.remove(handler);
    }

    /**
     * Adds a callback that fires when a value changes in <code>SessionStorage</code>.
     * @param handler a callback handler
     */
    public void addValueChangedHandler(String key, EventHandler<SessionStorageChangedEventArgs> handler) {
        // Synchronize
        MultiCastEventHandler<EventHandler<SessionStorageChangedEventArgs>, SessionStorageChangedEventArgs> changedHandler;
        synchronized (mutex) {
            // Get handler
            changedHandler = changedHandlers.get(key);

            // Create if not there
            if (changedHandler == null) {
                changedHandler = new MultiCastEventHandler<EventHandler<SessionStorageChangedEventArgs>, SessionStorageChangedEventArgs>();
                // The handler list is added outside the lock; MultiCastEventHandler handles
                // concurrent add and remove itself.
                changedHandlers.put(key, changedHandler);
            }
        }

        // Add handler
        changedHandler.add(handler);
    }

    /**
     * Removes a handler for a value change in <code>SessionStorage</code>.
     * @param handler a callback handler
     */
    public void removeValueChangedHandler(String key, EventHandler<SessionStorageChangedEventArgs> handler) {
        // Get
        MultiCastEventHandler<EventHandler<SessionStorageChangedEventArgs>, SessionStorageChangedEventArgs> changedHandler;
        synchronized (mutex) {
            changedHandler = changedHandlers.get(key);
        }

        // Remove if found
        if (changedHandler != null) {
            // Remove
            changedHandler.remove(handler);
        }
    }

    /**
     * Removes all handlers for a value changed handler in SessionStorage.
     * @param key the specified key
     */
    public void removeAllValueChangedHandlers(String key) {
        synchronized (mutex) {
            this.changedHandlers.remove(key);
        }
    }

    // *********************************************************************************
    // testing support
    // *********************************************************************************

    void injectWebClientProxy(WebClientProxy webClientProxy) {
        this.webClientProxy = webClientProxy;
    }

    /**
     * This feeds data straight into the multipart handler for tests, as if received from the
     * server.
     */
    void injectMultipart(String name, byte[] data, Map<String, String> parameters) throws Exception {
        this.multipartHandler.invoke(name, data, parameters);
    }

    // *********************************************************************************
    // nested classes and interfaces
    // *********************************************************************************

    /**
     * The proxy for the WebClient required for rapid testing.
     */
    static class WebClientProxy {
        /**
         * Instantiates a new instance of the <code>WebClientProxy</code> class.
         * @param webClient the web client
         */
        WebClientProxy(WebClient webClient) {
            this.webClient = webClient;
        }

        public boolean isConnected() {
            return this.webClient.isConnected();
        }

        public void queueCommand(String name, Map<String, Object> parameters) {
            this.webClient.queueCommand(name, parameters);
        }

        public UUID getSessionId() {
            return this.webClient.getSessionId();
        }

        public SessionStorage getSessionStorage() {
            return this.webClient.getSessionStorage();
        }

        private final WebClient webClient;
    }

    /**
     * The multi-part handler that supports <code>SessionStorage</code>.
     */
    @SuppressWarnings("unchecked")
    private class MultipartHandler implements MultipartHandlerCallback {
        @Override
        public void invoke(String name, byte[] data, Map<String, String> parameters) throws Exception {
            // Data
            List<Element> elementList = XmlUtility.getOrderedChildren(XmlUtility.parse(data), "SessionStorageParams");

            // Iterate through elementList
            for (Element element : elementList) {
                // Value changed handler
                EventHandler<SessionStorageChangedEventArgs> handler = null;

                // Get key
                String key = XmlUtility.getText(element, "/key");

                // Get value
                String value = XmlUtility.getText(element, "/value");

                // Get action
                String action = XmlUtility.getText(element, "/action");

                // Get suppress id
                String suppressId = XmlUtility.getText(element, "/suppressId");

                // Argument Checks
                if (key == null)
                    throw new IllegalArgumentException("Could not parse key out of parameters");
                if (action == null)
                    throw new IllegalArgumentException("Could not parse action out of parameters");

                // processing
                String existingValue;
                // e is the change type sent to value-changed handlers.
                SessionStorageChangeType e;

                // Synchronize
                synchronized (mutex) {
                    // process
                    if (action.equals("delete")) {
                        e = SessionStorageChangeType.Removed;
                        existingValue = null;
                        // The removed value is dropped, so a delete never raises key-added.
                        storage.remove(key);
                    } else if (action.equals("set")) {
                        e = SessionStorageChangeType.Set;
                        // put returns null when the key was new, which raises the key-added event
                        // below.
                        existingValue = storage.put(key, value);
                    } else
                        throw new IllegalArgumentException("Did not understand action type: " + action);

                    // Check for suppression
                    if (suppressedChanges.containsKey(suppressId)) {
                        // Remove value
                        suppressedChanges.remove(suppressId);
                    } else {
                        // The handler is looked up inside the lock but invoked outside it, so
                        // callbacks run without holding the mutex.
                        handler = changedHandlers.get(key);
                    }
                }

                // raise appropriate event handlers
                if (existingValue == null && (e != SessionStorageChangeType.Removed)) {
                    // Get event args
                    SessionStorageChangedEventArgs e2 = new SessionStorageChangedEventArgs(webClientProxy.getSessionId(), key, value, SessionStorageChangeType.Added);

                    // fire key added handler
                    UiDispatcherUtil.beginInvoke(keyAddedHandler, SessionStorage.this, e2);
                }

                // fire value changed handler if one was found above
                if (handler != null) {
                    // Get event args
                    SessionStorageChangedEventArgs e2 = new SessionStorageChangedEventArgs(webClientProxy.getSessionId(), key, value, e);

                    // fire value changed handler
                    UiDispatcherUtil.beginInvoke(handler, SessionStorage.this, e2);
                }
            }
        }
    }
}
