package calrinor.client;

import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Element;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.XmlDifference;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlStateManager;

/**
 * This class stores an XML-based state representation and tracks the
 * client-side changes relative to the last known server state.
 */
public final class ApplicationState {

    /**
     * Snapshot of the last state exchanged with the server; difference() compares the client tree
     * against it.
     */
    private Element serverState;
    private final XmlStateManager stateManager = new XmlStateManager();
    /**
     * Counts change notifications from the state manager since the last clear; non-zero means
     * there are unsent client changes.
     */
    private final AtomicInteger clientChangedFlag;
    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> synched;
    private long lastVersion;

    public ApplicationState() {
        // The handler is registered before clientChangedFlag is assigned; this works only if
        // registering does not fire the handler immediately.
        stateManager.addChangedHandler(new ClientChangedFlagHandler());
        clientChangedFlag = new AtomicInteger(0);
        synched = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        lastVersion = 0;
        // clear() already calls clearChanges(), so the second call just takes a fresh snapshot
        // again.
        this.clear();
        this.clearChanges();
    }


    /**
     * Null means take a fresh snapshot of the whole client tree; otherwise the given diff is
     * merged into the existing server snapshot. The flag is reset before the lock is taken.
     */
    void internalClearChanges(Element serverState) {
        clientChangedFlag.set(0);

        XmlStateLock lock = stateManager.acquireLock();
        try {
            if (serverState == null) {
                this.serverState = stateManager.copyState();
            } else {
                XmlDifference.mergeInPlace(this.serverState, serverState, null);
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Gets the state tree as a string.
     */
    @Override
    public String toString() {
        return stateManager.toString();
    }


    public void addStateSynchronizedHandler(EventHandler<EmptyArgs> handler) {
        synched.add(handler);
    }

    public void removeStateSynchronizedHandler(EventHandler<EmptyArgs> handler) {
        synched.remove(handler);
    }

    public XmlStateManager getStateManager() {
        return stateManager;
    }


    public boolean isChanged() {
        return clientChangedFlag.get() != 0;
    }

    public String getValue(String key) {
        return stateManager.getValue(key);
    }

    public void setValue(String key, Object value) {
        stateManager.setValue(key, value);
    }

    public void clear() {
        stateManager.clear();
        clearChanges();
    }

    /**
     * Returns a copy of the state tree.
     */
    public Element copyState() {
        return stateManager.copyState();
    }


    /**
     * Returns a copy of the state tree at the given point in the tree.
     *
     * @param xpath An xpath referencing a node under the root element.
     */
    public Element copyState(String xpath) {
        return stateManager.getTree(xpath);
    }

    /**
     * Resets the state of the local and server changes.
     */
    public void clearChanges() {
        internalClearChanges(null);
    }

    /**
     * Starts recording changes.
     */
    public void startChanges() {
        stateManager.startChanges();
    }

    /**
     * Stops recording changes.
     */
    public void finishChanges() {
        stateManager.finishChanges(true);
    }


    /**
     * Computes the difference between the application doc tree and the
     * server doc tree (last state change sent from server), merges it into
     * the server doc tree and returns it.
     */
    public Element difference() {
        Element clientModifiedTree;

        XmlStateLock lock = stateManager.acquireLock();
        try {
            // The version only rises when the tree changes; if nothing changed since the last
            // diff, an empty DiffScript is returned and the server snapshot stays as is.
            if (lock.getVersion() > lastVersion) {
                clientModifiedTree = stateManager.difference(serverState, lastVersion);
                lastVersion = lock.getVersion();
            } else {
                clientModifiedTree = new Element("DiffScript");
            }
        } finally {
            lock.release();
        }
        // Runs after the lock is released and folds the sent diff into the server snapshot, so the
        // same changes are not sent twice.
        internalClearChanges(clientModifiedTree);

        return clientModifiedTree;
    }

    /**
     * Merges state coming from the server with the state manager.
     */
    public void merge(Element modifiedTree) {
        XmlStateLock lock = stateManager.acquireLock();
        try {
            stateManager.merge(modifiedTree);
            // Called while still holding the lock; this relies on the lock allowing the same
            // thread to acquire it again.
            internalClearChanges(modifiedTree);
        } finally {
            lock.release();
            // In finally, so synchronized handlers are notified through the UI dispatcher even if
            // the merge throws.
            UiDispatcherUtil.invoke(this.synched, this, EmptyArgs.getInstance());
        }
    }

    /**
     * Initializes the state tree to the given state.
     */
    public void initialize(Element state) {
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }
        stateManager.initialize(state);
    }

    /**
     * Acquires a lock on the state manager.
     */
    public XmlStateLock acquireLock() {
        return stateManager.acquireLock();
    }

    /**
     * Tries to acquire a lock on the state manager.
     *
     * @param timeoutMs max number of milliseconds to wait before timing out
     */
    public XmlStateLock tryAcquireLock(long timeoutMs) {
        return stateManager.tryAcquireLock(timeoutMs);
    }

    /**
     * Disposes the state manager and removes all handlers.
     */
    public void dispose() {
        // Handlers are removed first so none fire while the state manager is being disposed.
        synched.removeAll();
        stateManager.dispose();
    }

    private class ClientChangedFlagHandler implements EventHandler<EmptyArgs> {
        @Override
        public void invoke(Object sender, EmptyArgs args) {
            clientChangedFlag.getAndIncrement();
        }
    }
}
