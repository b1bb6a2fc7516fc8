/*
 * Progress dialog for query screens. It always uses the spinner style, swallows the menu and
 * search keys while shown, picks its message text for the kind of query from string resources, and
 * forwards a dialog cancel to a caller-supplied callback.
 */
package com.jalnetia.resmd.query;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.base.R;

/**
 * An extension of ProgressDialog that configures the proper style
 * and keyboard interception.
 * <p>
 * The menu and search keys are intercepted while the dialog is shown.
 */
public class ResmdProgressDialog extends ProgressDialog {

    /**
     * Possible messages to display in the ProgressDialog.
     */
    public enum QueryMessage {
        Studies,
        RecentStudies,
        Series,
        NonDicom
    }
    
    public ResmdProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //Capture some KeyEvents
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed;
                // Returning true for menu and search marks the key event as consumed, so the
                // dialog does not pass it on; every other key returns false and gets normal
                // handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_SEARCH:
                        consumed = true;
                        break;
                    default:
                        consumed = false;
                        break;
                }
                return consumed;
            }
        });
    }
    
    public void setProgressString(QueryMessage messageType) {
        String progressStr;
        Context context = getContext();
        // Reads the feature flags for this dialog's context each time a message is set.
        AppConfiguration config = AppConfiguration.getInstance(context); 
        switch (messageType){
            case Studies:
                // With the GROUP_BY_EXAM feature on, the study and recent-study queries use the
                // exam wording instead of the study wording.
                if (config.hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM)){
                    progressStr = context.getResources().getString(R.string.search_query_for_exams);
                } else {
                    progressStr = context.getResources().getString(R.string.search_query_for_studies);
                }
                break;
            case RecentStudies:
                if (config.hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM)){
                    progressStr = context.getResources().getString(R.string.search_query_for_recent_exams);
                } else {
                    progressStr = context.getResources().getString(R.string.search_query_for_recent_studies);
                }
                break;
            case Series:
                progressStr = context.getResources().getString(R.string.search_query_for_series);
                break;
            case NonDicom:
                progressStr = context.getResources().getString(R.string.search_query_for_non_dicom);
                break;
            // Not reached by the four current enum values, but Java requires it so progressStr is
            // definitely assigned before setMessage; it falls back to the study wording.
            default:
                progressStr = context.getResources().getString(R.string.search_query_for_studies);
        }
        
        setMessage(progressStr);
    }
    
    /**
     * Each call replaces the dialog's cancel listener, so only the last callback is kept; a null
     * callback makes cancelling do nothing beyond the dialog's own dismissal.
     */
    public void setCancelCallback(final ResmdCallBack<Object> cancelQueryCallback){
        //This Dialog can be canceled
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                //Cancel the task
                if (cancelQueryCallback != null){
                    cancelQueryCallback.execute(null);
                }
            }
        });
    }
}
