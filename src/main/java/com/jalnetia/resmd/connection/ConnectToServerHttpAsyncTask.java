/*
 * Runs the request from ServerConnection.connectToServer and, once it succeeds, grades the client
 * against the server version before telling the callback which version, success or failure case
 * applies. The Boolean result itself is not read; success only triggers the check through the
 * connection's VersionCompatibility. On failure the application's current connection is cleared,
 * and a MultipleExecutionException is searched two cause levels deep so an unverified SSL peer is
 * reported through onSSLDisabled rather than as a generic failure.
 */
package com.jalnetia.resmd.connection;

import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;
import com.jalnetia.resmd.net.MultipleExecutionException;
import com.jalnetia.util.Log;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * HTTP Async task to connect to ResMD server.
 */
public class ConnectToServerHttpAsyncTask extends HttpAsyncTask<Boolean> {

    private ServerConnection serverConnection;
    private ServerConnectionCallback callback;

    public ConnectToServerHttpAsyncTask(HttpThreadPoolExecutor executor, ServerConnection serverConnection, Server server, ServerConnectionCallback callback) {
        super(executor, serverConnection.connectToServer(server));
        this.serverConnection = serverConnection;
        this.callback = callback;
    }

    @Override
    protected void onSuccess(Boolean value) {
        VersionCompatibility versionCompatibility = serverConnection.getVersionCompatibility();
        // A missing VersionCompatibility is treated like a failed comparison, not as compatible,
        // so the connection is refused.
        if (versionCompatibility == null) {
            Log.e(ConnectToServerHttpAsyncTask.class.getSimpleName(), "Client version is not available to compare to the server version.  Connection has been denied.");
            callback.onCompatibilityError(serverConnection);
        } else {
            try {
                // An IllegalArgumentException from this check is caught below and reported the
                // same way as a missing compatibility object.
                VersionCompatibility.CompatibilityResult compatibility = versionCompatibility.checkClientServerCompatibility(serverConnection.getServer());

                switch (compatibility) {
                    case INCOMPATIBLE:
                        callback.onIncompatibleVersion(serverConnection);
                        break;
                    case COMPATIBLE_NEWER_SERVER:
                    case COMPATIBLE_OLDER_SERVER:
                        // Both compatible-but-different results share this case; the inner test
                        // picks the older side: an older server goes to onServerVersionOlder, a
                        // newer server to onClientVersionOlder.
                        if (compatibility == VersionCompatibility.CompatibilityResult.COMPATIBLE_OLDER_SERVER) {
                            callback.onServerVersionOlder(versionCompatibility, serverConnection);
                        } else {
                            callback.onClientVersionOlder(versionCompatibility, serverConnection);
                        }
                        break;
                    // Every other result value falls through to a plain successful connection.
                    default:
                        callback.onConnectionSuccessful(serverConnection);
                        break;
                }

            } catch (IllegalArgumentException e) {
                Log.e(ConnectToServerHttpAsyncTask.class.getSimpleName(), "Unable to check server compatibility");
                callback.onCompatibilityError(serverConnection);
            }
        }
    }

    @Override
    protected void onFailure(Throwable ex) {
        super.onFailure(ex);
        // Cleared before any callback runs, on every failure path including the SSL one.
        ResMDApplication.setCurrentServerConnection(null);
        Throwable cause;

        // Only a MultipleExecutionException is unpacked; any other failure type is reported
        // as a plain connection failure.
        if (ex instanceof MultipleExecutionException) {
            MultipleExecutionException mex = (MultipleExecutionException) ex;
            for (Throwable e : mex.getErrors()) {
                cause = e.getCause();
                // Only each error's cause and that cause's own cause are examined; an
                // SSLPeerUnverifiedException at the second level returns at once, before later
                // errors are looked at.
                if (cause != null && e.getCause() instanceof Exception) {
                    Throwable innercause = cause.getCause();

                    if (innercause != null && innercause instanceof SSLPeerUnverifiedException) {
                        callback.onSSLDisabled(serverConnection);
                        return;
                    }
                    // Otherwise the first error with any inner cause is reported; errors lacking
                    // one are skipped, and if none has one the original failure is reported.
                    if (innercause != null) {
                        callback.onConnectionFailed(serverConnection, innercause);
                        return;
                    }
                }
            }
        }
        callback.onConnectionFailed(serverConnection, ex);
    }
}
