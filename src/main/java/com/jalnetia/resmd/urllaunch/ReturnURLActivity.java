/*
 * Intermediate activity used when a launch URI carries a return URL. It decodes the launching
 * intent, starts the destination activity for a result, and when that activity comes back
 * cancelled it opens the return URL with a VIEW intent, disconnects the current server connection
 * and finishes. The launching intent is decoded again on result instead of keeping the details
 * from creation.
 */
package com.jalnetia.resmd.urllaunch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.util.Log;

public class ReturnURLActivity extends Activity {
    private static final String TAG = "ReturnURLActivity";
    private String returnURL = "";
    private static final int destinationActivityRequest = 102;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // On recreation the destination is not started again, so it is launched once per fresh
        // creation.
        if(savedInstanceState != null)
        {
           returnURL = savedInstanceState.getString("returnURL");
        }
        else
        {
            Intent intent = getIntent();
            Uri viewModeUri =  intent.getData();

            URLLaunchDetails urlLaunchDetails = LaunchURLDecoder.decodeLaunchURL(intent.getAction(),  viewModeUri);
            launchDestinationActivity(urlLaunchDetails);
        }
	}

    protected void launchReturnURL(URLLaunchDetails urlLaunchDetails) {
        String returnURL = urlLaunchDetails.getReturnURL();
        Log.d(TAG, "handleReturnUrl: " + returnURL);
        // Only a non-null URL that URLUtil accepts is opened; anything else starts no further
        // activity.
        if (returnURL != null && URLUtil.isValidUrl(returnURL)) {
            Log.d(TAG, "Launching VIEW intent");
            Intent myIntent = new Intent();
            myIntent.setAction(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(returnURL));
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
        }
    }
    
    protected void launchDestinationActivity(URLLaunchDetails urlLaunchDetails)
	{
    	{
        	Intent intent = getIntent();
    		// The restricted-mode flag supplied by the launching activity is passed on unchanged,
    		// and defaults to false when absent.
    		boolean restrictedURImode = intent.getBooleanExtra("RestrictedURImode", false);
        	Intent launchIntent = new Intent(urlLaunchDetails.getAction(),  urlLaunchDetails.getData(), getBaseContext(), urlLaunchDetails.getDestinationActivity());
        	launchIntent.putExtra("RestrictedURImode", restrictedURImode);
    		// The result comes back through onActivityResult, which reacts only to RESULT_CANCELED
    		// and ignores the request code.
    		startActivityForResult(launchIntent, destinationActivityRequest);
    	}    
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, including RESULT_OK, leaves this activity open.
        if(resultCode == RESULT_CANCELED) {
            Intent intent = getIntent();
            Uri viewModeUri =  intent.getData();
            URLLaunchDetails urlLaunchDetails = LaunchURLDecoder.decodeLaunchURL(intent.getAction(),  viewModeUri);
            launchReturnURL(urlLaunchDetails);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            disconnectFromServer();
            finish();
        }
    }
    
 	protected void disconnectFromServer()
 	{
        ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
        // Does nothing when no connection is current.
        if(serverConnection != null)
        {
        	serverConnection.disconnect();
        }
 	}
}
