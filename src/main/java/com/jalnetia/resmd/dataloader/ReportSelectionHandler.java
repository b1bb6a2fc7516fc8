/*
 * Opens the viewer that fits a selected report series and, once the viewer starts, sends a local
 * broadcast marking that study as loaded. An encapsulated PDF that is also an Instance is first
 * downloaded through the current server connection on its executor. When the download returns a
 * URI, the PDF is opened with an ACTION_VIEW intent aimed at the secure file content provider. URL
 * reports open in the web view activity, and text reports open in the text report activity. The
 * context passed in is cast to Activity on every selection, so it must be an Activity.
 */
package com.jalnetia.resmd.dataloader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.jalnetia.resmd.DicomUtilities;
import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.SecureFileContentProvider;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.TextReportActivity;
import com.jalnetia.resmd.WebViewReportActivity;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.URLReport;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.resmd.net.HttpCallable;

public class ReportSelectionHandler {
    /**
     * Used as the Activity that starts the viewers and as the context for LocalBroadcastManager.
     */
    private final Context context;
    private final ReportSelectedCallback reportSelectedCallback;

    public ReportSelectionHandler(Context context) {
        this.context = context;
        reportSelectedCallback = new ReportSelectedCallback();
    }

    /**
     * Always returns the one callback built in the constructor, so every caller registers the same
     * instance.
     */
    public ResmdCallBack<Series> getReportSelectedCallback() {
        return reportSelectedCallback;
    }

    private class ReportSelectedCallback implements ResmdCallBack<Series> {

        @Override
        public void execute(final Series resmdSeries) {
            // Throws ClassCastException here if the handler was built with a context that is not
            // an Activity.
            Activity resmdActivity = ((Activity) context);
            Series series = resmdSeries;
            // Both tests must pass: a PDF series that is not an Instance drops through to the URL
            // and text checks, and a series matching none of the three branches is silently
            // ignored.
            if (series.isEncapsulatedPdf() && series instanceof Instance) {
                Toast.makeText(resmdActivity.getApplication(), R.string.report_downloading, Toast.LENGTH_LONG).show();
                ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
                HttpCallable<Uri> callable = serverConnection.cacheReport(resmdActivity.getApplication(), (Instance) series);
                // The callable runs on the server connection's executor, and onSuccess receives
                // the URI of the cached file.
                HttpAsyncTask<Uri> task = new HttpAsyncTask<Uri>(serverConnection.getExecutor(), callable) {
                    @Override
                    protected void onSuccess(Uri value) {
                        // A null result opens nothing, shows no error and sends no broadcast.
                        if (value != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The viewer URI is rebuilt from the SOP instance UID rather than
                            // taken from the download result: a UID "1.2.3" gives
                            // CONTENT_URI/1.2.3.pdf. The returned value is only used to delete the
                            // cache on failure.
                            String filePath = ((Instance) series).getSopInstanceUID() + ".pdf";
                            Uri uri = Uri.withAppendedPath(SecureFileContentProvider.CONTENT_URI, filePath);
                            intent.setData(uri);
                            try {
                                resmdActivity.startActivity(intent);
                                // Runs only if startActivity returned without throwing, so a
                                // failed launch never marks the study.
                                markLoadedStudyForReport(series.getIdentifierKey());
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(resmdActivity.getApplication(), R.string.report_launch_failed, Toast.LENGTH_LONG).show();
                                // With no app able to view the PDF, the cached download is deleted
                                // instead of being kept.
                                ResMDApplication.getCurrentServerConnection().deleteCachedReport(value);
                            }
                        }
                    }
                };
                // Returns at once, so execute() finishes before the download completes and
                // onSuccess runs later.
                task.execute();
            } else if (series instanceof URLReport) {
                URLReport report = (URLReport) series;
                Intent intent = new Intent(context, WebViewReportActivity.class);
                // These extra keys must match the ones WebViewReportActivity reads, and the title
                // is the patient name after formatting.
                intent.putExtra("WebViewReportTitle", DicomUtilities.formatNameString(report.getPatientName()));
                intent.putExtra("WebViewReportUrl", report.getReportURL());
                try {
                    // Request code 4 marks a web report and code 5 marks a text report when
                    // results reach the activity's onActivityResult.
                    resmdActivity.startActivityForResult(intent, 4);
                    markLoadedStudyForReport(series.getIdentifierKey());
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(resmdActivity.getApplication(), R.string.report_launch_failed, Toast.LENGTH_LONG).show();
                }
            } else if (series instanceof TextReport) {
                TextReport report = (TextReport) series;
                Intent intent = new Intent(context, TextReportActivity.class);
                intent.putExtra("TextReportTitle", DicomUtilities.formatNameString(report.getPatientName()));
                intent.putExtra("TextReportContent", report.getReportContent());
                try {
                    ((Activity) context).startActivityForResult(intent, 5);
                    // As in the other branches, the study is marked only after a successful
                    // launch.
                    markLoadedStudyForReport(series.getIdentifierKey());
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(resmdActivity.getApplication(), R.string.report_launch_failed, Toast.LENGTH_LONG).show();
                }
            }
        }


    }

    // Broadcasts locally that the study with the given identifier key has been loaded.
    private void markLoadedStudyForReport(final String identifierKeyForStudy) {
        // Receivers must listen for the "MarkLoadedStudy" action through LocalBroadcastManager and
        // read the study key from "UniqueHashForStudy".
        Intent markLoadedStudy = new Intent("MarkLoadedStudy");
        markLoadedStudy.putExtra("UniqueHashForStudy", identifierKeyForStudy);
        LocalBroadcastManager.getInstance(context).sendBroadcast(markLoadedStudy);
    }
}
