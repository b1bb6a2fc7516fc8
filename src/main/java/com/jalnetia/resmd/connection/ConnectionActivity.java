/*
 * Drives one connection attempt for the server in the launching intent and ends with RESULT_OK
 * after a current connection is set, or with RESULT_CANCELED. onCreate first runs an auth check
 * with an AuthCheckCallback; a successful check leads to connectToServer with a
 * ServerConnectionDisplayCallback, while a required login opens LoginActivity for result and feeds
 * the returned credentials into connectToServer. Callback outcomes end in connectionSuccess,
 * connectionWarning or connectionError, each of which dismisses the progress dialog.
 * receivedLoginCredentials is saved across recreation so a restored activity that already has
 * credentials does not restart the auth check.
 */
package com.jalnetia.resmd.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;

import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import calrinor.util.StringUtil;

/**
 * This is a displayed activity that shows the progress of connecting
 * and authenticating with the ResMD server. This will display any
 * corresponding dialogs based on the current authentication needs.
 * An instance of the {@link ServerConnectionController} is used to
 * establish the connection to the server.
 */
public class ConnectionActivity extends Activity {
    public static final String EXTRA_USERNAME = "userName";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_IS_URL_LAUNCH = "isUrlLaunch";
    public static final String EXTRA_LOGIN_USERNAME = "login_username";
    public static final String EXTRA_LOGIN_TITLE = "login_title";

    /**
     * Request code that ties onActivityResult to the login screen started by launchLoginActivity.
     */
    private static int LOGIN_ACTIVITY_REQUEST_CODE = 100;

    private ProgressDialog progressDialog;
    /**
     * Counts showProgressDialog calls not yet matched by dismissProgressDialog; the shared dialog
     * is only closed when the count reaches zero. Each connectToServer call adds one and each
     * outcome path removes one.
     */
    private AtomicInteger progressDialogCount = new AtomicInteger(0);
    /**
     * Set once credentials come back from LoginActivity and reset when a new login is requested;
     * onCreate skips the auth check while it is true.
     */
    private boolean receivedLoginCredentials = false;

    /**
     * This callback adjusts the connection when authentication is required to
     * the server whether to prompt the login dialog or not.
     */
    public class ServerConnectionDisplayCallback implements ServerConnectionCallback {
        /**
         * Limits onAuthenticationRequired to retrying the credentials already on the connection at
         * most once per callback instance before the login screen is shown.
         */
        protected boolean triedKnownCredentials = false;
        protected ServerConnectionController serverConnectionController;

        public ServerConnectionDisplayCallback(ServerConnectionController serverConnectionController) {
            this.serverConnectionController = serverConnectionController;
        }

        @Override
        public void onIncompatibleVersion(ServerConnection serverConnection) {
            connectionError(getString(R.string.versioning_incompatible_server_title), getString(R.string.versioning_incompatible_server), serverConnection);
        }

        @Override
        public void onServerVersionOlder(VersionCompatibility versionCompatibility, ServerConnection serverConnection) {

            // When checkIfServerVersionChanged reports true, the server version is recorded and a
            // warning dialog is shown; otherwise the connection completes with no dialog.
            if (versionCompatibility.checkIfServerVersionChanged(getBaseContext(), serverConnection.getServer()) == true) {
                versionCompatibility.setLastConnectedServerVersion(getBaseContext(), serverConnection.getServer());
                connectionWarning(getString(R.string.versioning_older_server_title), getString(R.string.versioning_older_server), serverConnection);
            } else {
                connectionSuccess(serverConnection);
            }
        }

        @Override
        public void onClientVersionOlder(VersionCompatibility versionCompatibility, ServerConnection serverConnection) {

            // Same record-and-warn rule as onServerVersionOlder, with the older-client title and
            // message.
            if (versionCompatibility.checkIfServerVersionChanged(getBaseContext(), serverConnection.getServer()) == true) {
                versionCompatibility.setLastConnectedServerVersion(getBaseContext(), serverConnection.getServer());
                connectionWarning(getString(R.string.versioning_older_client_title), getString(R.string.versioning_older_client), serverConnection);
            } else {
                connectionSuccess(serverConnection);
            }
        }

        @Override
        public void onCompatibilityError(ServerConnection serverConnection) {
            // A comparison that could not be made gets the same title and message as an
            // incompatible server.
            connectionError(getString(R.string.versioning_incompatible_server_title), getString(R.string.versioning_incompatible_server), serverConnection);
        }

        @Override
        public void onSSLDisabled(ServerConnection serverConnection) {
            connectionError(getString(R.string.connection_failed), getString(R.string.error_server_ssl_disabled), serverConnection);
        }

        @Override
        public void onConnectionFailed(ServerConnection serverConnection, Throwable throwable) {
            Server server = serverConnection.getServer();
            // Stays empty when the connection has no server, so the error dialog then shows only
            // its title.
            String message = "";
            if(server != null) {
                message = getConnectionFailedMessage(serverConnection.getServer(), throwable);
            }

            connectionError(getString(R.string.network_error_unable_to_connect_title), message, serverConnection);
        }

        @Override
        public void onConnectionSuccessful(ServerConnection serverConnection) {
            Server server = serverConnection.getServer();
            // Marks the server on the connection with the flag true, whereas the failure paths in
            // the async tasks pass false.
            serverConnectionController.setServer(serverConnection, server, true);
            connectionSuccess(serverConnection);
        }

        @Override
        public void onAuthenticationRequired(ServerConnection serverConnection) {
            Server server = serverConnection.getServer();
            // Stored credentials are tried once through authenticateAgainstServer; a second
            // request, or a missing username or password, opens the login screen with whatever
            // username is known.
            if (serverConnection.getUserName() != null && serverConnection.getPassword() != null && !triedKnownCredentials) {
                // Make sure we only do this one time, otherwise we'll keep trying invalid credentials
                triedKnownCredentials = true;
                this.serverConnectionController.authenticateAgainstServer(serverConnection, serverConnection.getUserName(), serverConnection.getPassword());
            } else {
                String userName = serverConnection.getUserName();
                launchLoginActivity(server, userName);
            }
        }

        @Override
        public void onAuthCheckSuccessful(ServerConnection serverConnection, Server server, boolean authenticated) {
            serverConnectionController.setServer(serverConnection, server, true);
            // authenticated is the flag from the auth check task, false for URL launches even when
            // the server reported authenticated.
            connectToServer(server, serverConnection.getUserName(), serverConnection.getPassword(), authenticated);
        }
    }

    /**
     * Specialized server connection display callback for connecting to ResMD server when
     * showing an authentication dialog.
     */
    public class AuthCheckCallback extends ServerConnectionDisplayCallback {

        public AuthCheckCallback(ServerConnectionController serverConnectionController) {
            super(serverConnectionController);
        }

        @Override
        public void onAuthenticationRequired(ServerConnection serverConnection) {
            Server server = serverConnection.getServer();
            String userName = serverConnection.getUserName();
            launchLoginActivity(server, userName);
        }
    }

    /**
     * Launches the login activity to present the simple login dialog.
     *
     * @param server The server data to connect to.
     * @param userName The username that the user can login with.
     */
    protected void launchLoginActivity(Server server, String userName) {
        // Cleared so that, until credentials come back, a recreated activity runs the auth check
        // again in onCreate.
        receivedLoginCredentials = false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this.getBaseContext(), LoginActivity.class);

        // A null or empty username is left out so LoginActivity falls back to its own saved or
        // blank value.
        if (!StringUtil.isNullOrEmpty(userName)) {
            intent.putExtra(EXTRA_LOGIN_USERNAME, userName);
        }

        intent.putExtra(EXTRA_LOGIN_TITLE, server.getDisplayName());

        startActivityForResult(intent, LOGIN_ACTIVITY_REQUEST_CODE);
    }

    protected void connectionError(String title, String errorMessage, ServerConnection serverConnection) {
        // Disconnects and clears the application's current connection before the dialog appears;
        // the activity ends with RESULT_CANCELED only once the user taps OK.
        serverConnection.disconnect();
        ResMDApplication.setCurrentServerConnection(null);
        dismissProgressDialog();
        createOkDialog(title, errorMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setResult(RESULT_CANCELED);
                ConnectionActivity.this.finish();
            }
        });
    }

    /**
     * Unlike connectionSuccess, the connection is published as current only when the user taps OK
     * on the warning, and the success toast shows before that.
     */
    protected void connectionWarning(String title, String warningMessage, final ServerConnection serverConnection){
        dismissProgressDialog();
        Toast.makeText(getApplicationContext(), R.string.login_success, Toast.LENGTH_SHORT).show();
        createOkDialog(title, warningMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ResMDApplication.setCurrentServerConnection(serverConnection);
                setResult(RESULT_OK, getIntent());
                ConnectionActivity.this.finish();
            }
        });

    }

    protected void connectionSuccess(ServerConnection serverConnection){
        // Publishes the connection first, then returns the original launching intent as the result
        // data.
        ResMDApplication.setCurrentServerConnection(serverConnection);
        dismissProgressDialog();
        Toast.makeText(getApplicationContext(), R.string.login_success, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ResMDApplication resMDApplication = (ResMDApplication) getApplication();
        ServerConnectionController serverConnectionController = new ServerConnectionController(resMDApplication);
        if (savedInstanceState != null) {
            receivedLoginCredentials = savedInstanceState.getBoolean("receivedLoginCredentials");
        }

        Intent intent = getIntent();
        Server server = intent.getParcelableExtra(EXTRA_SERVER);
        String userName = intent.getStringExtra(EXTRA_USERNAME);
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        boolean isUrlLaunch = intent.getBooleanExtra(EXTRA_IS_URL_LAUNCH, false);

        // A missing server is handled in onStart, which cancels and finishes; with credentials
        // already received no new auth check is started here.
        if (server != null && !receivedLoginCredentials) {
            AuthCheckCallback callback = new AuthCheckCallback(serverConnectionController);

            // Always check to see if we are authenticated before connecting to the server.
            serverConnectionController.authenticationCheck(server, userName, password, isUrlLaunch, callback);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        assert !isFinishing();

        Server server = getIntent().getParcelableExtra(EXTRA_SERVER);
        if (server == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("receivedLoginCredentials", receivedLoginCredentials);
    }

    public AlertDialog createOkDialog(String title, String message, DialogInterface.OnClickListener onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so tapping OK is the way out and the listener's result and finish logic
        // runs.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, onOk);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;

    }

    private void showProgressDialog(String serverDisplayName) {
        String connectingToServer = getResources().getString(R.string.connecting_to_server);

        // Counted before the dialog is created or reused, so two overlapping connects need two
        // dismissals before it closes.
        progressDialogCount.incrementAndGet();
        if (this.progressDialog == null) {

            // Indeterminate and cancelable by the user; the display name is filled into the
            // connecting_to_server format string.
            this.progressDialog = ProgressDialog.show(this, "", String.format(connectingToServer, serverDisplayName), true, true);
        } else {
            this.progressDialog.setMessage(String.format(connectingToServer, serverDisplayName));
            this.progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // Example: after one show the count is 1, and one dismiss takes it to 0 and closes the
        // dialog. A dismiss with no prior show drives it to -1, which also closes any dialog and
        // is then reset to 0 so a later show starts at 1.
        int dialogCount = progressDialogCount.decrementAndGet();
        if (dialogCount <= 0 && this.progressDialog != null) {
            // Skips dismiss when the dialog has no window or is already hidden, but the reference
            // is dropped either way.
            if (progressDialog.getWindow() != null && progressDialog.isShowing())
                progressDialog.dismiss();
            this.progressDialog = null;
        }
        if (dialogCount < 0) {
            this.progressDialogCount.set(0);
        }
    }

    /**
     * Connects to the server once the appropriate authentication has been supplied.
     *
     * @param server The server to connect to.
     * @param userName The username that was used to authenticate by the user.
     * @param password The password that was entered by the user.
     * @param authenticated Boolean indicating whether the server is already authenticated
     * or not.
     */
    protected void connectToServer(Server server, String userName, String password, boolean authenticated){
        ResMDApplication resMDApplication = (ResMDApplication) getApplication();
        // A fresh controller is built for each connect instead of reusing the one from onCreate.
        ServerConnectionController serverConnectionController = new ServerConnectionController(resMDApplication);
        showProgressDialog(server.getDisplayName());
        serverConnectionController.connectToServer(server, userName, password, authenticated, new ServerConnectionDisplayCallback(serverConnectionController));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Credentials returned from LoginActivity restart the connect step with authenticated
        // false; any other result for this request code, such as cancel, ends the activity as
        // canceled.
        if (requestCode == LOGIN_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Server server = getIntent().getParcelableExtra(EXTRA_SERVER);
            String userName = data.getStringExtra(LoginActivity.EXTRA_LOGIN_INPUT_USERNAME);
            // Read under EXTRA_PASSWORD, whose value matches the literal "password" key
            // LoginActivity writes its result under.
            String password = data.getStringExtra(EXTRA_PASSWORD);
            connectToServer(server, userName, password, false);
            // Set after connectToServer so that a recreation skips the auth check in onCreate.
            receivedLoginCredentials = true;
        } else if (requestCode == LOGIN_ACTIVITY_REQUEST_CODE) {
            setResult(RESULT_CANCELED);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * After the connection has failed, this method is called to provide
     * the message back to the client.
     * @param server The server that could not be connected to.
     * @param throwable The error that caused the failure, may be null.
     * @return failure message.
     */
    protected String getConnectionFailedMessage(Server server, Throwable throwable) {
        StringBuilder httpsWarning = new StringBuilder();
        // The HTTPS hint is added only for SSL servers, and the certificate hint only when the
        // failure is an SSLException; a null throwable gets just the HTTPS hint.
        if (server.isUseSSL()) {
            httpsWarning.append(getResources().getString(R.string.network_error_https_warning));
            if (throwable instanceof SSLException) {
                httpsWarning.append(getResources().getString(R.string.network_error_invalid_certificate));
            }
        }
        // The format string receives the display name, the base URI and the collected hints in
        // that order; a non-SSL server yields an empty hint.
        String message = String.format(getResources().getString(R.string.network_error_unable_to_connect), server.getDisplayName(), server.getBaseURIString(), httpsWarning);
        return message;
    }
}
