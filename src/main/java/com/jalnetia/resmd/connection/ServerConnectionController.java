package com.jalnetia.resmd.connection;

import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;

/**
 * Sets up the application's current server connection and its HTTP executor before running an
 * auth-check or connect task; both entry points reuse an existing connection instead of replacing
 * it.
 */
public class ServerConnectionController {
	protected ResMDApplication resMDApplication;
	
	public ServerConnectionController(ResMDApplication resMDApplication) {
		this.resMDApplication = resMDApplication;
	}
	
	public void authenticationCheck(final Server server, final String userName, final String password, final boolean isUrlLaunch, ServerConnectionCallback callback) {
		// Get the current server connection, or create a new one if we don't have one
		ServerConnection serverConnection = resMDApplication.getCurrentServerConnection();
		if (serverConnection == null) {
			serverConnection = new ServerConnection(resMDApplication);
			resMDApplication.setCurrentServerConnection(serverConnection);
		}
		
		// Create the HTTP executor and set it onto the connection object
		final HttpThreadPoolExecutor httpExecutor = new HttpThreadPoolExecutor();
		httpExecutor.setServer(server);
		serverConnection.setExecutor(httpExecutor);
		
		// Credentials are pushed to the executor only for URL launches, and only before the task
		// runs, so the check request can carry them.
		if (isUrlLaunch && userName != null && password != null) {
			// Authenticate against the server with the given credentials (when launching with an URL)
			authenticateAgainstServer(serverConnection, userName, password);
		}
		
		// finally, run the authentication check task against the server
		AuthCheckHttpAsyncTask authCheckTask = new AuthCheckHttpAsyncTask(httpExecutor, serverConnection, server, isUrlLaunch, callback);
		authCheckTask.execute();
	}
	
	/**
	 * Builds an executor wired to an authentication listener, so authentication events reach the
	 * callback through this connection.
	 */
	public void connectToServer(final Server server, final String userName, final String password, boolean authenticated, ServerConnectionCallback callback) {
		// Get the current server connection, or create a new one if we don't have one
		ServerConnection serverConnection = resMDApplication.getCurrentServerConnection();
		if (serverConnection == null) {
			serverConnection = new ServerConnection(resMDApplication);
			resMDApplication.setCurrentServerConnection(serverConnection);
		}
		
		final ResMDAuthenticationListener authenticationListener = new ResMDAuthenticationListener(callback, serverConnection);
		
		// Create HTTP thread pool executor and set it on our server connection
		final HttpThreadPoolExecutor httpExecutor = new HttpThreadPoolExecutor(server, authenticationListener);
		
		serverConnection.setExecutor(httpExecutor);
		
		// Credentials are stored even when already authenticated or empty, so the connection
		// always holds the latest values passed in.
		serverConnection.setCredentials(userName, password);
		
		// Explicit authentication is skipped when the caller says it is done, or when either value
		// is null or empty.
		if (!authenticated && userName != null && password != null && !userName.isEmpty() && !password.isEmpty()) {
			// Authenticate against the server with the given credentials.
			authenticateAgainstServer(serverConnection, userName, password);
		}
		
		// finally, run the connect task against the server
		HttpAsyncTask<?> connectTask = new ConnectToServerHttpAsyncTask(httpExecutor, serverConnection, server, callback);
		connectTask.execute();
	}
	
	public void setServer(ServerConnection serverConnection, Server server, boolean enableTimeout) {
		serverConnection.setServer(server, enableTimeout);
	}
	
	/**
	 * The connection must already have an executor set, otherwise getExecutor() yields nothing to
	 * authenticate with.
	 */
	public void authenticateAgainstServer(ServerConnection serverConnection, String userName, String password) {
		serverConnection.setCredentials(userName, password);
		serverConnection.getExecutor().authenticate(userName, password);
	}
}
