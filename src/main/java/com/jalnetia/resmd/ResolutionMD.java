/*
 * Launch activity that shows a loading screen and then routes the incoming intent to another
 * activity. onResume picks the path. After a timeout in the background it finishes quietly, and
 * after a timeout in the foreground it shows a warning. If the intent was already handled it
 * finishes. Otherwise it shows a disclaimer, waits out a 1500 ms splash delay, or routes at once.
 * handleIntent does the routing and sets intentHandled, which survives state saves and is cleared
 * by onNewIntent so a fresh intent is routed again.
 */
package com.jalnetia.resmd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.collaboration.UserInfoActivity;
import com.jalnetia.util.Log;

import java.lang.reflect.Field;

public class ResolutionMD extends SherlockActivity {
	
	private static final String TAG = "ResolutionMD";
	
	private static final int DISCLAIMER_DIALOG = 0;
	private static final int TIMEOUT_WARNING_DIALOG = 1;
	
	/**
	 * Once the intent has been routed, this flag makes the next resume finish the activity instead
	 * of routing again. It is stored in the saved-state bundle.
	 */
	private boolean intentHandled = false;
	private Handler handler = new Handler();
	/**
	 * Posted with a delay only when the splash screen feature is on; onPause removes it so routing
	 * never fires while the activity is paused.
	 */
	private Runnable handleIntentRunnable = new Runnable() {
		@Override
		public void run() {
			handleIntent();
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        if (savedInstanceState != null) {
        	Log.d(TAG, "onCreate Instance state != null");
        	// Restoring the flag keeps a recreated activity from routing the same intent a second
        	// time.
        	intentHandled = savedInstanceState.getBoolean("intentHandled");
        }
        setTitle(R.string.loading);
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		// A new intent has not been routed yet, so clearing the flag lets the following onResume
		// route it instead of finishing.
		intentHandled = false;
	}
	
	/**
	 * Shared URLs containing "/calrinor/share/" go to UserInfoActivity; other VIEW intents go to
	 * SearchActivity and need a server connection, which is created only if none exists yet.
	 */
	private void handleIntent() {
		assert(!this.isFinishing());

		Intent intent = this.getIntent();

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			if (intent.getData().getPath().contains("/calrinor/share/")) {
				Intent i = new Intent(intent.getAction(), intent.getData(), getBaseContext(), UserInfoActivity.class);
				startActivity(i);
			} else {
				ResMDApplication application = (ResMDApplication) getApplication();
				if (ResMDApplication.getCurrentServerConnection() == null) {
					ResMDApplication.setCurrentServerConnection(new ServerConnection(application));
				}
				
				Intent i = new Intent(intent.getAction(), intent.getData(), getBaseContext(), SearchActivity.class);
				startActivity(i);
			}
		} else {
			startActivity(new Intent(this, ServerListActivity.class));
		}
		
		// Set for all three branches, so coming back to this activity finishes it rather than
		// routing again.
		intentHandled = true;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			intentHandled = savedInstanceState.getBoolean("intentHandled");
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("RUNNING", true);
		outState.putBoolean("intentHandled", intentHandled);
	    super.onSaveInstanceState(outState);
	}
	
	/**
	 * Checks by reflection whether the generated string resources include disclaimer_text, so
	 * builds without that string skip the disclaimer instead of failing to build the dialog.
	 */
	private boolean disclaimerTextDefined() {
		boolean result = false;
		try {
			R.string.class.getField("disclaimer_text");
			result = true;
		} catch (NoSuchFieldException ignore) {
		}
		return result;
	}
	
	private Dialog createTimeoutWarningDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.session_timeout_title);
		builder.setMessage(R.string.session_timeout_warning);
		builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleIntent();
			}
		});
		return builder.create();
	}
	
	@Override
	protected void onPause() {
		// Cancels a pending delayed routing; if the flag is still unset, the next onResume decides
		// again and may post it anew.
		handler.removeCallbacks(handleIntentRunnable);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Missing extras default to no timeout and foreground, which leads to the normal routing
		// path.
		boolean didTimeOut = getIntent().getBooleanExtra("didTimeOut", false);
		boolean isForeground = getIntent().getBooleanExtra("isForeground", true);
		
		if (!isForeground && didTimeOut) {
			Log.d(TAG, "Application timed out, so we will quietly quit.");
			finish();
		} else if (didTimeOut) {
			// Removed so the next resume does not show the warning again; routing then waits for
			// the dialog's OK button.
			getIntent().removeExtra("didTimeOut");
			showDialog(TIMEOUT_WARNING_DIALOG);
		} else if (intentHandled) {
			Log.d(TAG, "intendHandled true, so finishing.");
			finish();
		} else {
			AppConfiguration config = AppConfiguration.getInstance(getBaseContext());
			// The disclaimer takes precedence over the splash delay, and routing waits for its OK
			// button.
			if (config.hasFeature(AppConfiguration.Feature.SHOW_DISCLAIMER) && disclaimerTextDefined()) {
				showDialog(DISCLAIMER_DIALOG);
			} else if (config.hasFeature(AppConfiguration.Feature.SHOW_SPLASH_SCREEN)) {
				handler.postDelayed(handleIntentRunnable, 1500);
			} else {
				handleIntent();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DISCLAIMER_DIALOG:
			dialog = createDisclaimerDialog();
			break;
		case TIMEOUT_WARNING_DIALOG:
			dialog = createTimeoutWarningDialog();
			break;
		}
		return dialog;
	}
	
	private Dialog createDisclaimerDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		try {
			Field disclaimerTextIdField = R.string.class.getField("disclaimer_text");
			// getInt reads the static field's resource id; for a static field the object argument
			// is ignored.
			builder.setMessage(disclaimerTextIdField.getInt(R.string.class));
		} catch (Exception e) {
			Log.w(TAG, "Unable to retrieve disclaimer text resource");
			return null;
		}
		
		builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleIntent();
			}
		});
		builder.setCancelable(false);
		Dialog disclaimerDialog = builder.create();
		// Back dismisses the dialog and finishes without routing, the search key is consumed, and
		// every other key is left unhandled.
		disclaimerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = true;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					finish();
				} else if (keyCode != KeyEvent.KEYCODE_SEARCH) {
					handled = false;
				}
				
				return handled;
			}
		});
		return disclaimerDialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and search presses are swallowed on the loading screen; any other key is passed to
		// super.onKeyUp.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		
		return handled;
	}

}
