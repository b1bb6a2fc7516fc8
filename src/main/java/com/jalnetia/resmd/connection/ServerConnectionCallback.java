package com.jalnetia.resmd.connection;

import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;

/**
 * Used for callback methods during server connection
 */
public interface ServerConnectionCallback {
    /**
     * Callback when the authentication succeeds. This does not say if
     * client to server version is compatible yet.
     */
    public void onAuthCheckSuccessful(ServerConnection serverConnection, Server server, boolean authenticated);

    /**
     * Callback when authenticated credentials are required for server connection.
     */
    public void onAuthenticationRequired(ServerConnection serverConnection);

    /**
     * Callback when client to server version is incompatible.
     */
    public void onIncompatibleVersion(ServerConnection serverConnection);

    /**
     * Callback when client to server version is compatible but server is older than the client.
     */
    public void onServerVersionOlder(VersionCompatibility versionCompatibility, ServerConnection serverConnection);


    /**
     * Callback when client to server version is compatible but client is older than the server.
     */
    public void onClientVersionOlder(VersionCompatibility versionCompatibility, ServerConnection serverConnection);

    /**
     * Callback when client to server version has an error comparing.
     */
    public void onCompatibilityError(ServerConnection serverConnection);

    /**
     * Callback when connection to the server has failed.
     */
    public void onConnectionFailed(ServerConnection serverConnection, Throwable throwable);


    /**
     * Callback when connection to the server succeeds.
     */
    public void onConnectionSuccessful(ServerConnection serverConnection);

    /**
     * Callback when SSL is disabled on the server.
     */
    public void onSSLDisabled(ServerConnection serverConnection);
}
