/*
 * Runs the request built by ServerConnection.getServerAuthCheck for one server and turns its
 * outcome into exactly one ServerConnectionCallback call. A body equal to "authenticated",
 * ignoring case, is reported through onAuthCheckSuccessful; any other or null body, a failure or a
 * cancel first records the server on the connection through setServer with false.
 */
package com.jalnetia.resmd.connection;

import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;

/**
 * HTTP Async task that checks if ResMD server requires authentication or not.
 */
public class AuthCheckHttpAsyncTask extends HttpAsyncTask<String> {

    private static final String AUTHENTICATED_SUCCESS_RESULT = "authenticated";

    private ServerConnection serverConnection;
    private ServerConnectionCallback callback;
    private boolean isUrlLaunch;
    private Server server;

    public AuthCheckHttpAsyncTask(HttpThreadPoolExecutor executor, ServerConnection serverConnection, Server server, boolean isUrlLaunch, ServerConnectionCallback callback) {
        super(executor, serverConnection.getServerAuthCheck(server));
        this.serverConnection = serverConnection;
        this.server = server;
        this.callback = callback;
        this.isUrlLaunch = isUrlLaunch;
    }

    @Override
    protected void onSuccess(String value) {
        if (value != null && value.equalsIgnoreCase(AUTHENTICATED_SUCCESS_RESULT)) {
            // The flag passed on is the inverse of isUrlLaunch, so a URL launch reports false even
            // when the server answered authenticated.
            callback.onAuthCheckSuccessful(serverConnection, server, isUrlLaunch ? false : true);
        } else {
            serverConnection.setServer(server, false);
            callback.onAuthenticationRequired(serverConnection);
        }
    }

    @Override
    protected void onFailure(Throwable ex) {
        serverConnection.setServer(server, false);
        callback.onConnectionFailed(serverConnection, ex);
    }

    @Override
    protected void onCancelled() {
        serverConnection.setServer(server, false);
        // Cancellation reuses the failure callback with a null throwable, so receivers must accept
        // null there.
        callback.onConnectionFailed(serverConnection, null);
    }

}
