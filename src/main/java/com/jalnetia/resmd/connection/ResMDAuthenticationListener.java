package com.jalnetia.resmd.connection;

import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.net.AuthenticationListener;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;

/**
 * Custom authentication listener used to request the server connection object itself
 * to request credentials from the user.
 */
public class ResMDAuthenticationListener implements AuthenticationListener {
    private ServerConnectionCallback serverConnectionCallback;
    private ServerConnection serverConnection;

    public ResMDAuthenticationListener(ServerConnectionCallback serverConnectionCallback, ServerConnection serverConnection) {
        this.serverConnectionCallback = serverConnectionCallback;
        this.serverConnection = serverConnection;
    }

    /**
     * Forward call to request credentials back up as authentication requirement.
     */
    @Override
    public void credentialsRequired(HttpThreadPoolExecutor executor, Server server) {
        // The executor and server arguments are ignored; the connection given at construction is
        // reported.
        serverConnectionCallback.onAuthenticationRequired(this.serverConnection);
    }
}
