package com.jalnetia.resmd.regulatory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.UserGuideHelper;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.model.WorklistDataSource;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.resmd.net.HttpCallable;
import com.jalnetia.util.Log;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * <h2>Overview</h2>
 * 
 * <p>
 * This data type provides a place in the code where regulatory-specific help
 * feature behavior is stored.
 * </p>
 * 
 */

public class RegulatoryHelpWorkflow implements UserGuideIntentHandler {

	/**
	 * Receives the IFU text, either fetched from the server or read from bundled resources.
	 */
	public interface IFUTextListener {
		void showIfu(String ifu);
	}

	public interface UrlListener {
		void showUrl(String url);
	}

	/**
	 * This activity is the parent of every dialog and the context for every intent started here.
	 */
	private final SherlockFragmentActivity activity;

	/**
	 * This holds the single user guide task that cancel() can stop.
	 */
	private AsyncTask<?, ?, ?> helpTask;

	private static final String TAG = "RegulatoryHelpWorkflow";

	private static final String ASK_USER_IF_AMERICAN_DIALOG = "askUserIfAmericanDialog";

	private static final String REGULATORY_INFO_URL = "%s/calrinor/documentation/regulatory/android";

	private static final String OLD_REGULATORY_ABOUT_URL = "%s/calrinor/%s/productinfo/android";

	/**
	 * 
	 * Constructor to create the regulatory help workflow for the android
	 * platform.
	 * 
	 * @param activity
	 *            Activity to use as the parent for any dialogs, and to start
	 *            intents off of.
	 */
	public RegulatoryHelpWorkflow(SherlockFragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * This method figures out which user guide to display, then calls
	 * {@link UserGuideHelper} to view it.
	 * 
	 * <p>
	 * Will display appropriate dialog to ask user which region their server is
	 * located, if not known.
	 * </p>
	 * 
	 * @param listener
	 *            Callback which should take a URL and use it in a web view.
	 */
	public void displayUserGuide(final UrlListener listener) {
		// Servers that answer regulatory queries host their own guide, so the region question is
		// only needed for older servers, which fall back to the bundled US or international guide.
		if (currentServerSupportRegulatoryQueries()) {
			listener.showUrl(getServerHostedUserGuideUrl());
		} else {
			askUserIfAmerican(new PositiveNegativeListener() {
				public void doPositiveClick() {
					displayIncludedUSUserGuide();
				}

				public void doNegativeClick() {
					displayIncludedInternationUserGuide();
				}
			});
		}
	}

	/**
	 * Passes the URL which should be used to display "about information" to
	 * the listener. Depending on the location of the server, this may be a
	 * different URL.
	 * <p>
	 * Will display appropriate dialog to ask user which region their server is
	 * located, if not known.
	 * </p>
	 * 
	 * @param listener
	 *            Callback which should take a URL and use it in a web view.
	 */
	public void getAboutUrl(final UrlListener listener) {
		// Same region rule as displayUserGuide. With a known region the listener is called
		// synchronously; otherwise it is called later from the dialog.
		if (currentServerSupportRegulatoryQueries()) {
			listener.showUrl(getServerHostedAboutUrl());
		} else {
			askUserIfAmerican(new PositiveNegativeListener() {
				public void doPositiveClick() {
					listener.showUrl(getIncludedUSAboutUrl());
				}

				public void doNegativeClick() {
					listener.showUrl(getIncludedInternationalAboutUrl());
				}
			});
		}
	}

	/**
	 * Bundled raw resource, loadable by a WebView through the android_res scheme.
	 */
	private String getIncludedUSAboutUrl() {
		return "file:///android_res/raw/about_usa.html";
	}

	private String getIncludedInternationalAboutUrl() {
		return "file:///android_res/raw/about.html";
	}

	/**
	 * Passes the IFU which should be displayed to the user to the listener.
	 * Depending on the location of the server, this may be a different IFU.
	 * <p>
	 * Will display appropriate dialog to ask user which region their server is
	 * located, if not known.
	 * </p>
	 * 
	 * @param listener
	 *            Callback which will be called when the request is complete to
	 *            handle the provided IFU.
	 */
	public void getIFU(final IFUTextListener listener) {
		// For a capable server the IFU text is fetched asynchronously; otherwise the bundled
		// string resource for the region is passed straight away.
		if (currentServerSupportRegulatoryQueries()) {
			getServerHostedIfu(listener);
		} else {
			askUserIfAmerican(new PositiveNegativeListener() {
				public void doPositiveClick() {
					listener.showIfu(getIncludedUSIfu());
				}

				public void doNegativeClick() {
					listener.showIfu(getIncludedInternationalIfu());
				}
			});
		}
	}

	private void getServerHostedIfu(final IFUTextListener listener) {
		final String url = getServerHostedIFUUrl();

		ServerConnection connection = ResMDApplication
				.getCurrentServerConnection();

		HttpCallable<String> callable = new HttpCallable<String>() {
			@Override
			protected String processResponse(HttpResponse response)
					throws Exception {
				return WorklistDataSource.decodeStringFromResponse(response);
			}

			@Override
			protected HttpUriRequest createRequest() throws Exception {
				return WorklistDataSource.getRequest(
						WorklistDataSource.HttpRequestType.GET, url);
			}
		};

		// The listener is called only from onSuccess, so it is never called if the request fails.
		HttpAsyncTask<String> task = new HttpAsyncTask<String>(
				connection.getExecutor(), callable) {

			@Override
			protected void onSuccess(String value) {
				listener.showIfu(value);
			}
		};

		task.execute();

	}

	private String getIncludedUSIfu() {
		return activity.getResources().getString(R.string.ifu_usa);
	}

	private String getIncludedInternationalIfu() {
		return activity.getResources().getString(R.string.ifu);
	}

	/**
	 * Decides between server-hosted content and bundled content. It reads the server and its
	 * compatibility from the connection that is current at call time.
	 */
	private boolean currentServerSupportRegulatoryQueries() {
		Server server = ResMDApplication.getCurrentServerConnection()
				.getServer();

		VersionCompatibility serverVersionCompatibility = ResMDApplication
				.getCurrentServerConnection().getVersionCompatibility();

		return serverVersionCompatibility
				.doesServerSupportRegulatoryQueries(server);

	}

	/**
	 * Picks which about URL template the server is given.
	 */
	private boolean currentServerSupportHTMLRegulatory() {
		Server server = ResMDApplication.getCurrentServerConnection()
				.getServer();
		ResMDApplication.getCurrentServerConnection().getVersionCompatibility();

		return VersionCompatibility
				.doesServerSupportHTMLRegulatory(server);

	}

	private boolean isCurrentServerLocationKnown() {
		return ResMDApplication.getCurrentServerConnection().isLocationKnown();
	}

	private boolean isCurrentServerAmerican() {
		return ResMDApplication.getCurrentServerConnection().isServerAmerican();
	}

	/**
	 * Asks the current user if they are American. This will cause a question
	 * dialog box to be displayed unless the server is known to be American or
	 * Non-American.
	 * 
	 * @param listener
	 *            Callable to call after identifying the user as being American
	 *            or non-American
	 */
	private void askUserIfAmerican(final PositiveNegativeListener listener) {

		// When the region is already stored on the connection, no dialog is shown and the listener
		// runs immediately on the calling thread.
		if (isCurrentServerLocationKnown()) {
			if (isCurrentServerAmerican()) {
				listener.doPositiveClick();
			} else {
				listener.doNegativeClick();
			}
		} else {

			// The answer is stored on the current server connection, so later calls for the same
			// connection skip the dialog.
			DialogFragment newFragment = AskUserDialogFragment.newInstance(
					android.R.drawable.ic_dialog_info, R.string.ask_if_american_doctor,
					R.string.yes, R.string.no, new PositiveNegativeListener() {
				@Override
				public void doPositiveClick() {
					// Remember that the user has clicked button so we don't
					// have to ask again
					ResMDApplication.getCurrentServerConnection()
							.setLocationKnown(true);
					ResMDApplication.getCurrentServerConnection()
							.setServerAmerican(true);
					listener.doPositiveClick();
				}

				@Override
				public void doNegativeClick() {
					// Remember that the user has clicked button so we don't
					// have to ask again
					ResMDApplication.getCurrentServerConnection()
							.setLocationKnown(true);
					ResMDApplication.getCurrentServerConnection()
							.setServerAmerican(false);
					listener.doNegativeClick();
				}
			});

			displayDialog(ASK_USER_IF_AMERICAN_DIALOG, newFragment);

		}
	}

	/**
	 * Any dialog already showing under the same tag is removed in the same transaction, so
	 * repeated requests leave at most one copy. The transaction is put on the back stack so Back
	 * pops it.
	 */
	private void displayDialog(String dialogName, DialogFragment newFragment) {
		FragmentManager supportFragmentManager = activity
				.getSupportFragmentManager();
		FragmentTransaction ft = supportFragmentManager.beginTransaction();
		Fragment prev = supportFragmentManager
				.findFragmentByTag(dialogName);
		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		newFragment.show(ft, dialogName);
	}

	private boolean hasRemoteUserGuideURL() {
		AppConfiguration appConfig = AppConfiguration.getInstance(activity);
		return appConfig.hasFeature(AppConfiguration.Feature.REMOTE_USER_GUIDE);
	}

	/**
	 * Returns a URL that points to the current server's CalriNor instance. In
	 * the event of an error, an empty string is returned and the error message
	 * is shown in a toast.
	 * 
	 * @return Returns an empty string if an error occurs.
	 */
	private String getServerHostedUserGuideUrl() {

		Log.d(TAG, "getServerHostedUserGuideUrl");
		// This stays empty unless the server supports HTML docs. In the PDF branch the guide is
		// opened through viewUserGuide and the caller still receives an empty string.
		String returnUrl = "";
		try {
			Server server = ResMDApplication.getCurrentServerConnection()
					.getServer();

			if (VersionCompatibility.doesServerSupportHTMLDocs(server)) {
				returnUrl = getHTMLUserGuide(server);
			} else {
				viewUserGuide(UserGuideHelper.viewRemoteGuide(activity, this,
						ResMDApplication.getCurrentServerConnection()));
			}
		} catch (UserGuideHelper.HelpException e) {
			Toast.makeText(activity.getApplicationContext(), e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
		
        return returnUrl;
	}


	private void displayIncludedInternationUserGuide() {
		Log.d(TAG, "displayIncludedInternationUserGuide");
		try {
			viewUserGuide(UserGuideHelper.viewLocalInternationalUserGuide(
					activity, this,
					ResMDApplication.getCurrentServerConnection()));
		} catch (UserGuideHelper.HelpException e) {
			Toast.makeText(activity.getApplicationContext(), e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

	}

	private void displayIncludedUSUserGuide() {
		Log.d(TAG, "displayIncludedUSUserGuide");
		try {
			viewUserGuide(UserGuideHelper.viewLocalUSUserGuide(activity, this,
					ResMDApplication.getCurrentServerConnection()));
		} catch (UserGuideHelper.HelpException e) {
			Toast.makeText(activity.getApplicationContext(), e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

	}

	private String getHTMLUserGuide(Server server) {
		AppConfiguration appConfig = AppConfiguration.getInstance(activity);
		String url = server.getBaseURIString() + "/calrinor/"
				+ appConfig.getShareUrlName() + "/userdocs/android";
		return url;

	}

	private void viewUserGuide(AsyncTask<?, ?, ?> newHelperTask) {
		// Without an installed PDF viewer the new task is ignored and the user is offered the
		// store page instead.
		if (!isPDFViewerAvailable()) {
			showNeedPDFViewerDialog();
		} else {
			// A task that is still running is kept, and the new one is dropped. Only a missing,
			// cancelled or finished task is replaced.
			if (helpTask == null || helpTask.isCancelled()
					|| helpTask.getStatus() == AsyncTask.Status.FINISHED) {
				helpTask = newHelperTask;
			}

			// If a newHelperTask is NULL that means it's not a real task, so
			// don't bother waiting around for the task to finish.
			if (helpTask == null) {
				// A null task means no download is pending, so the activity is finished at once.
				activity.finish();
			}
		}
	}

	/**
	 * Shows a dialog which asks the user to download Adobe Reader; if the
	 * market can't be opened, a dialog saying so is shown instead.
	 */
	private void showNeedPDFViewerDialog() {
		DialogFragment dialogFragment = new DialogFragment() {
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Use the Builder class for convenient dialog construction
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.help_need_pdf_reader_dialog_title);
				builder.setMessage(R.string.help_need_pdf_reader_dialog_message);

				// Make this dialog closable only through its buttons.
				builder.setCancelable(false);

				// Dialog ok button which will launch Market Place, or error
				// message if the user can't.
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// If the store activity cannot be started, the
									// ActivityNotFoundException is caught and the no-market dialog
									// is shown in its place.
									executePDFMarketIntent(activity);
								} catch (ActivityNotFoundException e) {
									// If they don't have Market Place then
									// just display an error
									Log.d(TAG,
											"Unable to launch to Market activity");
									showNoMarketDialog();
								}
							}
						});

				builder.setNegativeButton(R.string.cancel_button_label,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Do nothing.
							}
						});

				// Create the AlertDialog object and return it
				return builder.create();
			}

		};

		displayDialog("showNeedPDFViewerDialog", dialogFragment);

	}

	private void showNoMarketDialog() {
		DialogFragment dialogFragment = new DialogFragment() {
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Use the Builder class for convenient dialog construction
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.help_no_market_dialog_title);
				builder.setMessage(R.string.help_no_market_dialog_message);

				// Make this dialog closable only through its buttons.
				builder.setCancelable(false);

				builder.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Do nothing.
							}
						});

				// Create the AlertDialog object and return it
				return builder.create();
			}
		};

		displayDialog("showNoMarketDialog", dialogFragment);

	}

	private boolean isPDFViewerAvailable() {
		PackageManager packageManager = activity.getPackageManager();
		// This is a probe intent only. A dummy http URI with a PDF MIME type asks whether any
		// activity can view PDFs, and an empty result list means none can.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("application/pdf");
		intent.setData(Uri.fromParts("http", "localhost/dummy.pdf", null));
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				0);
		return list.size() > 0;
	}

	private static void executePDFMarketIntent(Context context) {
		Log.d(TAG, "Executing market intent.");

		// Create the market intent
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.adobe.reader"));

		// Execute the intent
		context.startActivity(intent);
	}

	@Override
	public void executeUserGuideIntent(File userGuideFile) {
		Log.d(TAG, "Executing user guide intent.");
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the viewer start as its own task from this context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Open the file as a PDF document.
			intent.setDataAndType(Uri.fromFile(userGuideFile),
					"application/pdf");

			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If they don't have a PDF viewer then just display an error
			showNeedPDFViewerDialog();
		}
	}

	public void cancel() {
		// Cancel any async that is running in the helpTask
		if (helpTask != null) {
			// Passing false lets a task that has already started run to completion; only its
			// result handling sees the cancel flag.
			helpTask.cancel(false);
		}
	}

	public String getLightTestURL(String page, int width, int height) {

        String baseURI = ResMDApplication.getCurrentServerConnection()
                .getServer().getBaseURIString();
        String urlPathName = AppConfiguration.getInstance(activity).getUrlPathName();
        
        return String.format("%s/pureweb/%s/lighttest/all?type=%s&width=%d&height=%d", baseURI,
        		urlPathName, page, width, height);
	}


    private String getServerHostedAboutUrl() {

        String baseURI = ResMDApplication.getCurrentServerConnection()
                .getServer().getBaseURIString();
        String urlPathName = AppConfiguration.getInstance(activity).getUrlPathName();
        
        String aboutURL;
        if (currentServerSupportHTMLRegulatory()) {
        	aboutURL = REGULATORY_INFO_URL; 
        } else {
        	aboutURL = OLD_REGULATORY_ABOUT_URL;
        }
        
        return String.format(aboutURL, baseURI, urlPathName);
    }
    
    private String getServerHostedIFUUrl() {
    	
        String baseURI = ResMDApplication.getCurrentServerConnection()
                .getServer().getBaseURIString();
        String urlPathName = AppConfiguration.getInstance(activity).getUrlPathName();
        
        return String.format("%s/calrinor/%s/ifu/android", baseURI, urlPathName);
    }
}
