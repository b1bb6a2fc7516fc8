/*
 * Entry activity for VIEW intents that carry a launch URI. It sets the title, classifies the URI
 * with LaunchURLDecoder, and then denies access, connects to the server named by the URI's host,
 * or dispatches straight to the target. The connection runs through ConnectionActivity for a
 * result; on RESULT_OK, performURLLaunch forwards the original intent to ReturnURLActivity when a
 * return URL is present, or else to the decoded destination, and finishes in both cases. The
 * urlLaunchHandled flag, saved across recreation, keeps onStart from starting a second connection
 * when the activity becomes visible again. Intents that are not VIEW simply open the server list.
 */
package com.jalnetia.resmd.urllaunch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResolutionMD;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.ServerListActivity;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.connection.ConnectionActivity;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.util.Log;

import calrinor.util.StringUtil;

public class URLLaunchActivity extends Activity {
    private static final String TAG = "URLLaunchActivity";
    private static final int connectToServerRequest = 101;
    private static final int destinationURLLaunchRequest = 102;
    private boolean urlLaunchHandled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);

        Intent intent = getIntent();

        Uri launchData = intent.getData();
        // A non-empty title query parameter replaces the loading title; an intent without data
        // also falls back to the loading title.
        String titleFromLaunchUrl = launchData != null ? launchData.getQueryParameter("title") : null;
        if(!StringUtil.isNullOrEmpty(titleFromLaunchUrl)) {
            setTitle(titleFromLaunchUrl);
        }
        else {
            setTitle(R.string.loading);
        }
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate Instance state != null");
            // Restoring the flag keeps a recreated activity from reconnecting in onStart.
            urlLaunchHandled = savedInstanceState.getBoolean("urlLaunchHandled");

        }
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        assert !isFinishing();

        Intent intent = getIntent();
        // ACTION_VIEW is a static constant reached through the instance; any other action,
        // including null, goes to the server list.
        if(intent.ACTION_VIEW.equals(intent.getAction()))
        {
            //If the user is launching with a server connection in place, then we do not need
            //to reconnect. However, if they are launching without a previously established connection
            //we are creating a new connection. So we only have to connect to the server if we a) have launched
            //via a URL, and b) are handling that URL for the first time (i.e. not just going through a re-entry cycle).
            Uri viewModeUri =  intent.getData();
            // All four checks run before branching, and access is denied only when every one
            // fails. For example, /studylist?PatientID=42 is valid, while /imageviewer with
            // neither StudyInstanceUID nor AccessionNumber is denied.
            boolean seriesListURLIsValid = LaunchURLDecoder.seriesListURLIsValid(viewModeUri);
            boolean studyListURLIsValid = LaunchURLDecoder.studyListURLIsValid(viewModeUri);
            boolean imageViewerURLIsValid = LaunchURLDecoder.imageViewerURLIsValid(viewModeUri);
            boolean collaborationURLIsValid = LaunchURLDecoder.collaborationURLIsValid(viewModeUri);
            boolean accessDenied = !studyListURLIsValid && !seriesListURLIsValid && !imageViewerURLIsValid && !collaborationURLIsValid;

			if(!accessDenied)
			{
	    		// Collaboration URLs skip the server connection and are dispatched on every
	    		// onStart, without the urlLaunchHandled guard.
	    		if(LaunchURLDecoder.collaborationURLIsValid(viewModeUri)) {
					performURLLaunch(); 
				}
				else if(!urlLaunchHandled) {
                    // Set before connecting, so a later onStart, such as after ConnectionActivity
                    // returns, does not start another connection.
                    urlLaunchHandled = true;
                    connectToServer(viewModeUri);
                }
			}
			else
			{
				createAccessDeniedAlertDialog();
			}
        }
        else
        {
            Intent mainActivityIntent = new Intent(this,ServerListActivity.class);
            startActivity(mainActivityIntent);
        }
    }
        
    protected void connectToServer(Uri viewModeUri) {
        //Connect and post the connection event back to this activity
    	String serverAddress = viewModeUri.getHost();
        int port = viewModeUri.getPort();
        String protocol = viewModeUri.getScheme();
        // Any scheme ending in s counts as HTTPS, so https yields true and http yields false.
        boolean useHttps = protocol.endsWith("s");
        ResMDApplication application = (ResMDApplication)getApplication();
        ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();

       String username = viewModeUri.getQueryParameter("username");
       String password = viewModeUri.getQueryParameter("password");

       // Launch the connection activity
       Intent launchConnectionIntent = new Intent (getBaseContext(), ConnectionActivity.class);

       // Create a server object to pass through the intent.  Note that the friendly name is irrelevant, i'm setting it to the first part of the host
       Server tempServer = new Server(serverAddress.split("\\.")[0], serverAddress, port, useHttps, false);
       launchConnectionIntent.putExtra("server", tempServer);
       launchConnectionIntent.putExtra("userName", username);
       launchConnectionIntent.putExtra("password", password);
       // Username and password are forwarded as read, and are null when the URI lacks them.
       launchConnectionIntent.putExtra("isUrlLaunch", true);
       // The outcome returns to onActivityResult under request code 101.
       startActivityForResult(launchConnectionIntent,connectToServerRequest);
   }
    
    protected void performURLLaunch()
    {
        // Marked as handled here too, because collaboration URLs reach this method without passing
        // through connectToServer.
        urlLaunchHandled = true;
        // Get the original intent that launched us so that we can recast it as the launch for the next activity
        Intent intent = getIntent();

        //Now that the server is connected, build up all the normal params that we would need to launch
        Uri viewModeUri = intent.getData();
        URLLaunchDetails urlLaunchDetails = LaunchURLDecoder.decodeLaunchURL(intent.getAction(),  viewModeUri);
        // A return URL routes through ReturnURLActivity, which starts the destination itself and
        // waits for its result.
        if(LaunchURLDecoder.hasReturnURL(viewModeUri)) {
            launchReturnURLActivity(urlLaunchDetails);
        }
        else {
            launchDestinationActivity(urlLaunchDetails);        
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		Log.d("URLLaunchDispatcher", "RequestCode: " + requestCode);
		Log.d("URLLaunchDispatcher", "resultCode: " + resultCode);
        switch(requestCode)
        {
	        // Only the connection request is handled; other request codes, such as 102, are
	        // ignored.
	        case connectToServerRequest:
	        	
	        	// Result codes other than RESULT_OK and RESULT_CANCELED are ignored and leave the
	        	// activity open.
	        	switch(resultCode)
	        	{
		        	case RESULT_OK:
		        		performURLLaunch();
		        		break;
		        	case RESULT_CANCELED:
	                	// Clear the flag so the URL launch is not treated as handled
		        		urlLaunchHandled = false;
		        		Intent mainActivityIntent = new Intent(this,ServerListActivity.class);
		        		startActivity(mainActivityIntent);
		            	finish();
	            		break;
	        	}
	        	break;
	        default:
	        	break;
        }
    }

    
    protected void launchReturnURLActivity(URLLaunchDetails urlLaunchDetails)
    {
    	Intent mainIntent = getIntent();
        // The launching URI is forwarded as it is, so ReturnURLActivity can decode it again,
        // including its returnUrl. setFlagsOnLaunchIntent adds the RestrictedURImode extra that
        // ReturnURLActivity reads and passes on.
        Intent launchIntent = new Intent(urlLaunchDetails.getAction(), mainIntent.getData(), getBaseContext(), ReturnURLActivity.class);
        setFlagsOnLaunchIntent(launchIntent);
        // finish only schedules this activity's removal, so startActivity on the next line still
        // runs from it, and this activity does not remain beneath the new one.
        finish();
        startActivity(launchIntent);
    }
    
	protected void launchDestinationActivity(URLLaunchDetails urlLaunchDetails)
	{
        Intent launchIntent = new Intent(urlLaunchDetails.getAction(),  urlLaunchDetails.getData(), getBaseContext(), urlLaunchDetails.getDestinationActivity());
        setFlagsOnLaunchIntent(launchIntent);
        finish();
        startActivity(launchIntent);
	}
    
    public AlertDialog createAccessDeniedAlertDialog()
    {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(R.string.access_denied);
        builder.setMessage(R.string.contact_administrator);
        // The dialog cannot be cancelled, so OK is the only way out; it clears back to
        // ResolutionMD and finishes.
        builder.setCancelable(false);
        final Activity activity = this;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	Intent myIntent = new Intent(activity, ResolutionMD.class);
            	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(myIntent);
            	finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();  
        
        return alertDialog;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity keeps the guard set in onStart.
        outState.putBoolean("urlLaunchHandled", urlLaunchHandled);
    }

    @Override
    protected void onRestart()
    {
    	super.onRestart();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	
    }

    protected void setFlagsOnLaunchIntent(Intent launchIntent)
    {
        //This value is set only if the app configuration restricts URL launches
        //or if the server has enforced it
        
        //in order for this flag to work the server connection has to be established.
        ResMDApplication application = (ResMDApplication)getApplication();
        ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
        
		// Without a current connection the RestrictedURImode extra is left off, and
		// ReturnURLActivity then reads false.
		if(serverConnection != null)
		{
			Server server = serverConnection.getServer();
	        AppConfiguration configuration = AppConfiguration.getInstance(getApplication());
	        boolean restrictedURLMode = configuration.hasFeature(AppConfiguration.Feature.RESTRICTED_URL_LAUNCH_MODE);
	        // Restricted mode is on whenever the app configuration enables it, whatever the server
	        // says; otherwise the server's own setting decides.
	        launchIntent.putExtra("RestrictedURImode", restrictedURLMode ? true : server.isRestrictedLaunchMode());
		}
		// setFlags replaces any flags already on the intent with FLAG_ACTIVITY_CLEAR_TOP.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
