package com.jalnetia.resmd.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.base.R;

import calrinor.util.StringUtil;

/**
 * This activity provides the simple login dialog for authenticating a user with the ResMD web server.
 */
public class LoginActivity extends Activity {

    public static final String EXTRA_LOGIN_INPUT_USERNAME = "username";
    public static final String EXTRA_LOGIN_USERNAME = "login_username";
    public static final String EXTRA_LOGIN_TITLE = "login_title";

    private Dialog loginDialog;
    private View loginDialogView;

    /**
     * Creates the login dialog and shows it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The dialog is rebuilt every time the activity starts, not only on creation.
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
        loginDialog = createLoginDialog();
    }

    /**
     * Creates the AlertDialog using the login layout view.
     *
     * @return The login dialog.
     */
    private Dialog createLoginDialog() {
        //Set up dummy content for activity
        setContentView(R.layout.login_activity);

        loginDialogView = getLayoutInflater().inflate(R.layout.login, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_dialog_title);
        builder.setCancelable(false);
        builder.setView(loginDialogView);
        builder.setPositiveButton(R.string.sign_in_button_label, new OnSubmitLogin());
        builder.setNegativeButton(R.string.cancel_button_label, new OnCancelLogin());
        Dialog dialog = builder.create();

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean retval = true;

                // Back cancels the whole login since the dialog cannot be cancelled any other way.
                if ( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // Consume the search key while the dialog is displayed.
                } else
                    retval = false;

                return(retval);
            }
        });

        dialog.show();
        // Fields are looked up on the dialog, so initialization must come after show has built its
        // views.
        initializeDialog(dialog);

        return dialog;
    }

    /**
     * Called when the activity needs to release its resources. This closes the dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here to avoid leaving the dialog attached to a destroyed activity.
        loginDialog.dismiss();
    }

    /**
     * Initializes the dialog with the default login values for authenticating with the ResMD server.
     * The login title, username input, and password field are all set with the default values.
     *
     * <p>
     * If auto-filling credentials is not enabled, the saved username and password are not used.
     *
     * @param dialog The login dialog.
     */
    private void initializeDialog(Dialog dialog) {
        String title = null;
        String userName = null;

        AppConfiguration configuration = AppConfiguration.getInstance(this);
        boolean isFillUsernamePassword = configuration.hasFeature(AppConfiguration.Feature.AUTO_FILL_CREDENTIALS);
        EditText usernameField = (EditText) dialog.findViewById(R.id.usernameField);
        EditText passwordField = (EditText) dialog.findViewById(R.id.passwordField);

        // A saved password is filled only into an empty field when auto-fill is enabled; otherwise
        // the field is cleared.
        if (passwordField.getText().length() == 0 && isFillUsernamePassword) {
            // Fill in the saved password.
            passwordField.setText(configuration.getPassword());
        } else {
            passwordField.setText("");
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userName = extras.getString(EXTRA_LOGIN_USERNAME);
            title = extras.getString(EXTRA_LOGIN_TITLE);

        }

        if (StringUtil.isNullOrEmpty(title)) {
            title = this.getResources().getString(R.string.login_dialog_title);
        }

        // Prefer the username passed in; otherwise use the saved username,
        // so long as auto-fill credentials is allowed
        if (StringUtil.isNullOrEmpty(userName) && isFillUsernamePassword) {
            userName = configuration.getUsername();
        }

        dialog.setTitle(title);
        usernameField.setText(userName);
        // Focus goes to the first empty field: username when none is known, password otherwise.
        if (userName == null || userName.compareTo("") == 0) {
            usernameField.requestFocus();
        } else {
            passwordField.requestFocus();
        }
    }

    /**
     * Receives a callback when the submit button is tapped on the dialog and returns the entered credentials.
     */
    public class OnSubmitLogin implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which){
            Dialog loginDialog = (Dialog) dialog;

            EditText usernameText = (EditText) loginDialog.findViewById(R.id.usernameField);
            EditText passwordText = (EditText) loginDialog.findViewById(R.id.passwordField);

            String userName = usernameText.getText().toString();
            String password = passwordText.getText().toString();

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden before finishing so it does not linger over the next screen.
            imm.hideSoftInputFromWindow(loginDialogView.getWindowToken(), 0);

            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_LOGIN_INPUT_USERNAME, userName);
            // This literal key must match ConnectionActivity.EXTRA_PASSWORD, which the caller
            // reads.
            resultIntent.putExtra("password", password);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Receives a callback when the cancel button is tapped on the dialog to cancel the request.
     */
    public class OnCancelLogin implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which){
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
