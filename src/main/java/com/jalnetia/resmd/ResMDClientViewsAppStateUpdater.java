/*
 * Keeps client views in step with the URL and MIME type values stored in the shared XML app state.
 * registerClientView attaches a child-changed handler under the view's path. When a value whose
 * path contains /Url is modified, the handler reads the sibling /MimeType under a lock and pushes
 * both values to the view. updateClientViewContent does the same read on demand, and
 * updateAppState forwards commands to the framework only while the collaboration host allows
 * interaction. Every state read takes the framework's lock and releases it in a finally block.
 */
package com.jalnetia.resmd;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlChangeType;
import calrinor.xml.XmlStateLock;

public class ResMDClientViewsAppStateUpdater {
    /**
     * Absolute app-state path; its value may hold several comma-separated tokens, and
     * getCollaborationDataAccessToken returns only the first.
     */
    public static final String _COLLABORTION_DATA_ACCESS_TOKEN = "/Collaboration/DataAccessToken";
    public static final String _MIME_TYPE = "/MimeType";
    public static final String _URL = "/Url";
    private ResMDFramework framework;

    /**
     * Starts false, so updateAppState drops every command until
     * setCollaborationHostAllowsInteraction(true) is called.
     */
    private boolean collaborationHostAllowsInteraction;

    public ResMDClientViewsAppStateUpdater(ResMDFramework frameWork) {
        framework = frameWork;
        collaborationHostAllowsInteraction = false;
    }

    public void registerClientView(ResMDClientView clientView) {
        final String appPath = clientView.getViewPath();
        addResMDClientViewUrlChangeHandler(appPath, clientView);
    }

    public void updateClientViewContent(ResMDClientView clientView) {
        final String urlAppStatePath = clientView.getViewPath() + _URL;
        final String mimeTypeAppStatePath = clientView.getViewPath() + _MIME_TYPE;

        String url;
        String mimeType;
        // Both values are read while the same lock is held, and the lock is released before the
        // view is updated, so updateContent runs without holding it.
        final XmlStateLock lock = framework.aquireLockForAppState();
        try {
            url = lock.getValue(urlAppStatePath);
            mimeType = lock.getValue(mimeTypeAppStatePath);
        } finally {
            lock.release();
        }

        clientView.updateContent(url, mimeType);
    }

    public void updateAppState(final String commandType, final HashMap<String, Object> commandParams) {
        if (collaborationHostAllowsInteraction) {
            framework.sendCommand(commandType, commandParams);
        }
    }

    public String getCollaborationDataAccessToken() {
        String dataAccess;
        final XmlStateLock lock = framework.aquireLockForAppState();
        try {
            dataAccess = lock.getValue(_COLLABORTION_DATA_ACCESS_TOKEN);

            // Example: a stored value of "tokA,tokB" yields "tokA", and a value with no comma
            // comes back unchanged.
            final List<String> tokens = Arrays.asList(dataAccess.split(","));
            // Always return first token
            if ((tokens != null) && (tokens.size() > 0))
                dataAccess = tokens.get(0);
        } finally {
            lock.release();
        }
        return dataAccess;
    }

    protected void addResMDClientViewUrlChangeHandler(final String appPath, final ResMDClientView clientView) {
        // The handler keeps the framework that is current at registration, so a later setFramework
        // call does not affect handlers already added.
        framework.addChildChangedHandler(appPath, new ResMDClientViewUrlChangeHandler(clientView, framework));
    }

    public void setFramework(ResMDFramework framework) {
        this.framework = framework;
    }

    public boolean getCollaborationHostAllowsInteraction() {
        return collaborationHostAllowsInteraction;
    }

    public void setCollaborationHostAllowsInteraction(boolean collaborationHostAllowsInteraction) {
        this.collaborationHostAllowsInteraction = collaborationHostAllowsInteraction;
    }

    public class ResMDClientViewUrlChangeHandler implements EventHandler<ValueChangedEventArgs> {

        ResMDClientView clientView = null;
        ResMDFramework framework = null;

        public ResMDClientViewUrlChangeHandler(ResMDClientView clientView, ResMDFramework framework) {
            this.clientView = clientView;
            this.framework = framework;
        }

        @Override
        public void invoke(Object source, ValueChangedEventArgs args) {
            if (args.getXmlChangeType() == XmlChangeType.ValueModification) {
                if (args.getPath().contains(_URL)) {
                    // String.replace swaps every /Url occurrence, so /Single2DView/SlicePane/Url
                    // becomes /Single2DView/SlicePane/MimeType, the sibling node read below.
                    String mimePath = args.getPath().replace(_URL, _MIME_TYPE);
                    String mimeType;
                    final XmlStateLock lock = this.framework.aquireLockForAppState();
                    try {
                        mimeType = lock.getValue(mimePath);
                    } finally {
                        lock.release();
                    }
                    // The new URL comes from the event itself rather than from state, so only the
                    // MIME type has to be read under the lock.
                    clientView.updateContent(args.getNewValue(), mimeType);
                }
            }
        }
    }
}
