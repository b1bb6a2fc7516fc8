/*
 * Shows a small alert whose title, message and button label come from three string extras on the
 * launching intent. The button finishes the activity. If there are no extras, it logs a warning
 * and finishes at once.
 */
package com.jalnetia.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnetia.shared.R;

public class AlertActivity extends Activity
{
	static final String TAG = "AlertActivity";
	
	public static final String EXTRA_ALERT_TITLE = "alert_title";
	public static final String EXTRA_ALERT_MESSAGE = "alert_message";
	public static final String EXTRA_ALERT_BUTTON_TEXT = "alert_button_text"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_activity);
        
        Button okButton = (Button)this.findViewById(R.id.AlertAcceptanceBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // The layout is inflated and the button wired before this check, so finish() here only
        // closes an already built screen.
        Bundle bundle = this.getIntent().getExtras();
        if(null == bundle)
        {
        	Log.w(TAG, "No extras sent to alert activity.  Closing ...");
        	finish();
        }
        else
        {
        	// A missing key makes getString return null, which is passed straight to the title or
        	// text setter.
        	this.setTitle(bundle.getString(EXTRA_ALERT_TITLE));
        	TextView messageTxt = (TextView)this.findViewById(R.id.AlertMessageTxt);
        	messageTxt.setText(bundle.getString(EXTRA_ALERT_MESSAGE));
        	okButton.setText(bundle.getString(EXTRA_ALERT_BUTTON_TEXT));
        }
    }
}
