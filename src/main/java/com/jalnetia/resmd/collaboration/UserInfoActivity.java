package com.jalnetia.resmd.collaboration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalnetia.resmd.ResMDActivity;
import com.jalnetia.resmd.base.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calrinor.util.StringUtil;

/**
 * Activity class for gaining user info and beginning the
 * collaboration join process. It takes the collaboration
 * URL (which is the most essential piece of information)
 * and displays a UI for gaining the user info. Once this
 * info is gained an app relaunch is expected to handle the
 * collaboration URL and the rest of the collaboration join process
 * happens automatically.
 * 
 */
public class UserInfoActivity extends SherlockActivity {
	
	/**
	 * Expects to be started with the collaboration URL as the intent data; without it the join
	 * click fails when building the relaunch intent.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collaboration_user_info);
        setTitle(R.string.title_join_collaboration);

        // Create the join button.
        Button joinButton = (Button) findViewById(R.id.button_join);

        fullNameText = (EditText) findViewById(R.id.edit_text_person_name);
        emailAddress = (EditText) findViewById(R.id.edit_text_email_address);
        
        // Configure the join button.
        joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields must be non-empty before the email format is checked, so an empty
				// form gets the empty-info message instead of the invalid-email one.
				if (!StringUtil.isNullOrEmpty(fullNameText.getText().toString()) &&
						!StringUtil.isNullOrEmpty(emailAddress.getText().toString()))
				{
					Pattern p = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(emailAddress.getText().toString());
					if (m.matches())
					{
						// Build the relaunch intent carrying the collaboration URL and user info.
				        Intent relaunch = new Intent(getBaseContext(), ResMDActivity.class);
						// Hands the URL and user info to the main activity, then finishes so this
						// screen is not left on the back stack.
						relaunch.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				        relaunch.putExtra("CollaborationUrl", getIntent().getData().toString());
				        relaunch.putExtra("CollaborationPersonName", fullNameText.getText().toString());
				        relaunch.putExtra("CollaborationEmailAddress", emailAddress.getText().toString());
				        startActivity(relaunch);
				        finish();
					}
					else
					{
						Toast.makeText(getApplication(), R.string.collaboration_join_email_invalid, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(getApplication(), R.string.collaboration_join_empty_user_info, Toast.LENGTH_LONG).show();
				}
			}
        	
        });
    }

    /**
     * Runs after onCreate, so both EditText fields are already assigned when the saved text is
     * restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        fullNameText.setText(savedInstanceState.getString(STATE_PERSON_NAME));
        emailAddress.setText(savedInstanceState.getString(STATE_EMAIL_ADDRESS));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PERSON_NAME, fullNameText.getText().toString());
        outState.putString(STATE_EMAIL_ADDRESS, emailAddress.getText().toString());
    }

    private static final String STATE_PERSON_NAME = "UserInfoActivity.PERSON_NAME";
    private static final String STATE_EMAIL_ADDRESS = "UserInfoActivity.EMAIL_ADDRESS";

    private EditText fullNameText;
    private EditText emailAddress;
}
