/*
 * Builds Android dialogs for unbounded searches, access errors, load failures, generic messages
 * and date picking. promptForUnboundedSearch reads the current server's search defaults and either
 * runs the search callback directly or passes a dialog ID to the activity's showDialog, so that
 * dialog's content comes from whatever the activity builds for the ID. Every factory returns a
 * created but unshown dialog for the caller to show. Each path that starts a search hands the
 * callback the same two-entry map, with isRecentStudiesQuery and checkUnbounded both false.
 */
package com.jalnetia.resmd.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResMDConstants;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.SearchCriteriaDefaults;
import com.jalnetia.resmd.model.Server;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ResmdDialogUtil
{

    public static void promptForUnboundedSearch(Activity owner, final ResmdCallBack<Map<String, Boolean>> searchCallback)
    {
        /*If unbounded search is not allowed, show the not permitted dialog; if it should be warned about,
        * show the warning and confirm dialog; otherwise run the search callback directly
        * */
		Server server = ResMDApplication.getCurrentServerConnection().getServer();

        // With no server, nothing happens: no dialog is shown and the callback does not run.
        if(server != null){
            SearchCriteriaDefaults searchCriteriaDefaults = server.getSearchCriteriaDefaults();
            if(searchCriteriaDefaults != null){
                // Not-permitted is checked first, so the warn flag is ignored when unbounded
                // search is disallowed.
                if(!searchCriteriaDefaults.isAllowUnboundedSearch()){
                    owner.showDialog(ResMDConstants.DIALOG_ID_UNBOUNDED_NOT_PERMITTED); 
                }
                else if(searchCriteriaDefaults.isWarnOnUnboundedSearch()){
                    owner.showDialog(ResMDConstants.DIALOG_ID_UNBOUNDED_WARNING);

                }
                else{
                    // This is the same map that the warning dialog's Search button and search key
                    // build, so all three routes start the search with identical parameters.
                    Map<String, Boolean> param = new HashMap<String, Boolean>();
                    param.put("isRecentStudiesQuery", false);
                    param.put("checkUnbounded", false);
                    // With a null callback, no search runs and no dialog appears either.
                    if(searchCallback != null){
                        searchCallback.execute(param);
                    }
                }
            }
            else{
                owner.showDialog(ResMDConstants.DIALOG_ID_UNBOUNDED_WARNING); // show warning if user search defaults are not defined
            }
        }
    }

    /**
     * Both the Search button and the hardware search key run the callback. The Cancel button and
     * Back cancel the dialog without searching.
     */
    public static Dialog createUnboundedWarningDialog(Context context, final ResmdCallBack<Map<String, Boolean>> searchCallback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.search_unbounded_title);
        builder.setMessage(R.string.search_unbounded_warning);
        builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int id)
            {
                Map<String, Boolean> param = new HashMap<String, Boolean>();
                param.put("isRecentStudiesQuery", false);
                param.put("checkUnbounded", false);
                if(searchCallback != null){
                    searchCallback.execute(param);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int id)
            {
                // cancel() rather than dismiss() also fires any OnCancelListener set on the
                // dialog.
                dialog.cancel();
            }
        });
        // The key listener goes on the created AlertDialog, not the builder, so create must come
        // first.
        AlertDialog unboundedWarningDialog = builder.create();

        /*Back cancels the WarningDialog, search dismisses it and runs the search */
        unboundedWarningDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Returning true consumes the key; every key other than Back and Search returns
                // false and gets the dialog's default handling.
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    result = true;
                    dialog.cancel();
                }
                else if (keyCode == KeyEvent.KEYCODE_SEARCH)
                {
                    result = true;
                    // dismiss() closes the dialog without firing a cancel listener, because this
                    // path accepts the search rather than abandoning it.
                    dialog.dismiss();
                    Map<String, Boolean> param = new HashMap<String, Boolean>();
                    param.put("isRecentStudiesQuery", false);
                    param.put("checkUnbounded", false);
                    if(searchCallback != null){
                        searchCallback.execute(param);
                    }
                }
                return result;
            }
        });
        return unboundedWarningDialog;
    }

    /**
     * Informational only, with a single OK button that cancels; no search can start from this
     * dialog.
     */
    public static Dialog createUnboundedNotPermittedDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.search_unbounded_title);
        builder.setMessage(R.string.search_unbounded_not_permitted);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        AlertDialog unboundedNotPermittedDialog = builder.create();
        /*Back cancels the NotPermittedDialog, search is consumed */
        unboundedNotPermittedDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    result = true;
                    dialog.cancel();
                }
                else if (keyCode == KeyEvent.KEYCODE_SEARCH)
                {
                    // The search key is consumed but does nothing, so the dialog stays open and no
                    // search is started.
                    result = true;
                }
                return result;
            }
        });
        return unboundedNotPermittedDialog;
    }

	/**
	 * Creates an access denied dialog.
	 * 
	 */
	public static Dialog createAccessDeniedDialog(Context context, final ResmdCallBack<Object> stopActivityCallback) {
		// The OK button and any key press both run stopActivityCallback with a null argument; the
		// dialog itself never cancels in those paths.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.access_denied);
		builder.setMessage(R.string.contact_administrator);
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				if (stopActivityCallback != null) {
					stopActivityCallback.execute(null);
				}
			}
		});
		AlertDialog accessDeniedDialog = builder.create();
		// Touching outside does not close the dialog, so the user must go through OK or a key.
		accessDeniedDialog.setCanceledOnTouchOutside(false);
		accessDeniedDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				// Any key, Back included, runs the callback and is consumed. If the callback is
				// null, keys are not consumed and fall back to default handling.
				if (stopActivityCallback != null) {
					stopActivityCallback.execute(null);
					result = true;
				}
				return result;
			}
		});
		return accessDeniedDialog;
	}

	/**
	 * Creates a dialog that informs the user that Resmd failed to load the
	 * requested study.
	 */
	public static Dialog createLoadFailedDialog(Context context) {
		// create a new AlertDialog and set its params
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(R.string.viewing_task_failed_dialog_title);
		dialogBuilder.setMessage(R.string.viewing_task_failed_dialog_message);
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// A plain dialog whose only button, OK, cancels it; no callback is involved.
		AlertDialog dialog = dialogBuilder.create();

		return dialog;
	}

	/**
	 * Creates a dialog that uses the given title and message.
	 * @param param contains title id and message.
	 */
	public static Dialog createDialog(Context context, Map<String, Object> param) {
		// create a new AlertDialog and set its params
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		// param must hold an Integer resource ID under "titleId" and a non-null "message"; the
		// message is turned into text with toString, so any object type works.
		dialogBuilder.setTitle((Integer) param.get("titleId"));
		dialogBuilder.setMessage(param.get("message").toString());
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = dialogBuilder.create();
		return dialog;
	}

	/**
	 * Creates a warning dialog that informs the user that the data is unsupported.
	 */
	public static Dialog createUnsupportedDataDialog(Context context) {
		// create a new AlertDialog and set its params
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		// Same shape as the load-failed dialog, using the warning title and the unsupported-data
		// message.
		dialogBuilder.setTitle(R.string.warning_dialog_title);
		dialogBuilder.setMessage(R.string.unsupported_data);
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = dialogBuilder.create();
		return dialog;
	}

    /**
     * Returns a Datepicker dialog based on the calendar and listener parameters.
     */
    public static DatePickerDialog getDatePickerDialog(Context context, Calendar calendar, DatePickerDialog.OnDateSetListener listener)
    {
        // used to initialize the date-picker dialog:
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePickerDialog also expects, so it passes through
        // unchanged; for example, March is 2 in both.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // create the date-picker dialog:
        DatePickerDialog dpd = new DatePickerDialog(context, listener, year, month, day);

        return dpd;
    }
}
