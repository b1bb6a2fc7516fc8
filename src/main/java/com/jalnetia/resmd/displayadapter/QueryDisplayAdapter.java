/*
 * Drives an expandable list in which each group is a study from the host-supplied results and each
 * child is a displayable item of that study: series, reports, non-DICOM items, and possibly a
 * whole-study stack entry. Expanding a study with no seriesMap entry starts a
 * SeriesListLoadingTask. Its callbacks store the series list and KO references, then either start
 * a NonDicomDataLoadingTask, when the server supports it, or build the child list at once. Both
 * paths end by rebuilding that study's children, refreshing the list, dismissing the search
 * indicator and launching the viewer. The host must supply results, both maps, config, the
 * progress dialog, the fragment and the callbacks before any group is expanded. Child rows use the
 * adapter itself as click listener and hand the tapped item to openSeriesCallback.
 */
package com.jalnetia.resmd.displayadapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.DicomUtilities;
import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResMDConstants;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.query.NonDicomDataLoadingTask;
import com.jalnetia.resmd.query.SeriesListLoadingTask;
import com.jalnetia.resmd.search.SearchResultsFragment;
import com.jalnetia.resmd.util.ResmdUtil;
import com.jalnetia.resmd.util.StudyContentUtil;
import com.jalnetia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import calrinor.util.StringUtil;

public class QueryDisplayAdapter extends BaseExpandableListAdapter implements View.OnClickListener
{
    public static final String TAG = "QueryDisplayAdapter";

    /**
     * Position of the most recently expanded group; -1 means none has been expanded yet.
     * onGroupCollapsed does not reset it, so after a collapse it still holds the last expanded
     * position, which an interrupted load collapses.
     */
    private int currentGroupPosition = -1;
    /**
     * Study of the most recently expanded group. Each task factory copies it at creation time, and
     * onClick pairs every tapped child with it.
     */
    private Study selectedStudy = null;

    private final Context context;
    private final LayoutInflater inflater;

    private SearchResultsFragment resultsFragment = null;
    /**
     * Host-supplied callbacks. Only indicateSearchInProgressCallback is checked for null before
     * use; each other one must be set before the path that calls it runs.
     */
    private ResmdCallBack<Object> cancelSearchInProgressCallback = null;
    private ResmdCallBack<String> indicateSearchInProgressCallback = null;
    private ResmdCallBack<Study> launchImageViewerUriCallback = null;
    private ResmdCallBack<DisplaySeriesInfo> openSeriesCallback = null;
    private ResmdCallBack<Object> cancelNonDicomSearchInProgressCallback = null;
    private ResmdCallBack<Object> showDialogCallback = null;
    /**
     * Its cancel listener is replaced at each loading stage, so cancelling the dialog stops
     * whichever task is current: the series task first, then the non-DICOM task.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Group data and per-study caches supplied by the host; both maps are keyed by
     * Study.getIdentifierKey().
     */
    private List<Study> results;
    private Map<String, List<Series>> seriesMap;
    private Map<String, List<NonDicomData>> nonDicomDataMap;

    /**
     * Icons decoded once in the constructor and shared by every row that shows them.
     */
    private final Bitmap pdfIconBitmap;
    private final Bitmap reportIconBitmap;
    private final Bitmap risReportIconBitmap;
    private final Bitmap koThumbnailBitmap;
    private final Bitmap koIconBitmap;
    private final Bitmap jpgIconBitmap;
    private final Bitmap pngIconBitmap;
    private final Bitmap tiffIconBitmap;
    private final Bitmap mpgIconBitmap;
    private final Bitmap unsupportedIconBitmap;
    private final Bitmap stackIconBitmap;

    /**
     * KO references of the study whose series list loaded most recently or which was re-expanded
     * from cache; onClick passes them along with the tapped item.
     */
    private HashSet<String> koReferencedInstances = null;
    /**
     * Saved KO references per study key, so that re-expanding a cached study can restore them
     * without a server query.
     */
    private Map<String, HashSet<String>> koReferencedInstancesMap = new HashMap<String, HashSet<String>>();

    private boolean showThumbnails = true;
    private AppConfiguration config = null;
    /**
     * Child lists actually shown, per study key; getChild and getChildrenCount read only this map,
     * so a study has children only after loading has finished and its list was built.
     */
    private Map<String, List<Series>> displayableStudyContentMap = new HashMap<String, List<Series>>();

    /**
     * Kept in a field because the progress dialog's cancel listener reads it when the user
     * cancels, so it always cancels the most recently created series task.
     */
    private SeriesListLoadingTask seriesLoadingTask = null;

    /**
     * Every drawable is cast to BitmapDrawable, so each of these resources must be a bitmap
     * drawable or the constructor throws ClassCastException.
     */
    public QueryDisplayAdapter(final Context context)
    {
        this.context = context;

        inflater = LayoutInflater.from(this.context);

        BitmapDrawable pdfDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.pdf_icon);
        pdfIconBitmap = pdfDrawable.getBitmap();

        BitmapDrawable reportDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.report_icon);
        reportIconBitmap = reportDrawable.getBitmap();

        BitmapDrawable risReportDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.ris_report_icon);
        risReportIconBitmap = risReportDrawable.getBitmap();

        BitmapDrawable koThumbnailDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.ko_thumbnail);
        koThumbnailBitmap = koThumbnailDrawable.getBitmap();

        BitmapDrawable koIconDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.ko_icon);
        koIconBitmap = koIconDrawable.getBitmap();

        BitmapDrawable jpgIconBitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.jpg_icon);
        jpgIconBitmap = jpgIconBitmapDrawable.getBitmap();

        BitmapDrawable pngIconBitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.png_icon);
        pngIconBitmap = pngIconBitmapDrawable.getBitmap();

        BitmapDrawable tiffIconBitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.tiff_icon);
        tiffIconBitmap = tiffIconBitmapDrawable.getBitmap();

        BitmapDrawable mpgIconBitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.mpg_icon);
        mpgIconBitmap = mpgIconBitmapDrawable.getBitmap();

        BitmapDrawable unsupportedIconBitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.unsupported_icon);
        unsupportedIconBitmap = unsupportedIconBitmapDrawable.getBitmap();

        BitmapDrawable stackIconBitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.stack_icon);
        stackIconBitmap = stackIconBitmapDrawable.getBitmap();
    }

    /**
     * Builds a series task whose report flags mirror the config features and whose callbacks route
     * back into this adapter; config must be non-null here, unlike in getGroupView.
     */
    private SeriesListLoadingTask createSeriesListLoadingTask(AppConfiguration config, ServerConnection connection)
    {
        final SeriesListLoadingTask seriesListLoadingTask = new SeriesListLoadingTask();
        // Captured now so the result is stored under the study that started the load, not under
        // whatever selectedStudy holds when the callback fires.
        final Study loadingStudy = selectedStudy;

        // Cleared before loading so that, until this task's processing callback supplies new
        // references, the previous study's set is neither stored for this study nor attached to
        // clicks.
        koReferencedInstances = null;

        // determine whether to load textReports, stuctured dicom reports, and encapsulatedPDFReports
        boolean loadTextReports = config.hasFeature(AppConfiguration.Feature.CENTRICITY_TEXT_REPORTS);
        // Each flag is read independently, so any combination of report kinds can be requested.
        boolean loadEncapsulatedPdfReports = config.hasFeature(AppConfiguration.Feature.ENCAPSULATED_PDF_REPORTS);
        boolean loadStructuredReports = config.hasFeature(AppConfiguration.Feature.STRUCTURED_REPORTS);

        seriesListLoadingTask.setLoadEncapsulatedPdfReports(loadEncapsulatedPdfReports);
        seriesListLoadingTask.setLoadStructuredReports(loadStructuredReports);
        seriesListLoadingTask.setLoadTextReports(loadTextReports);

        seriesListLoadingTask.setConnection(connection);

        // An interrupted series load collapses the expanded group instead of leaving it open with
        // no children.
        ResmdCallBack<Object> onInterruptionDuringLoadingCallback = new ResmdCallBack<Object>()
        {
            @Override
            public void execute(Object param)
            {
                onSeriesListLoadingInterrupted();
            }
        };

        // The task hands back the Study it loaded as the parameter, hence the cast.
        ResmdCallBack<Object> onPostExecuteCallback = new ResmdCallBack<Object>()
        {
            @Override
            public void execute(Object param)
            {
                onSeriesListLoadedPostExecute((Study) param);
            }
        };

        ResmdCallBack<SeriesListLoadingTask> onProcessingResultCompleteCallback = new ResmdCallBack<SeriesListLoadingTask>()
        {
            @Override
            public void execute(SeriesListLoadingTask seriesListLoadingTask)
            {
                // Key-object references are replaced every time a series list loads; each study's
                // are kept as well, for when it is expanded again.
                koReferencedInstances = seriesListLoadingTask.getKOReferencedInstances();
                List<Series> seriesList = seriesListLoadingTask.getSeriesList();

                onSeriesListProcessingResultComplete(loadingStudy, seriesList);
            }
        };

        seriesListLoadingTask.setOnInterruptedDuringLoadingCallback(onInterruptionDuringLoadingCallback);
        seriesListLoadingTask.setOnPostExecuteCallback(onPostExecuteCallback);
        seriesListLoadingTask.setOnProcessingResultCompleteCallback(onProcessingResultCompleteCallback);

        return seriesListLoadingTask;
    }

    /**
     * Runs when the series task finishes. It saves the current koReferencedInstances under the
     * study, which is whatever the processing callback set, or null if it never ran. It then
     * decides whether a second, non-DICOM stage is needed before the study's children are shown.
     */
    private void onSeriesListLoadedPostExecute(Study study)
    {
        koReferencedInstancesMap.put(study.getIdentifierKey(), koReferencedInstances);
        ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();

        if (VersionCompatibility.doesServerSupportNonDicomQueries(serverConnection.getServer()))
        {
            // The second stage captures selectedStudy again, so its results are also keyed to the
            // study selected at this moment.
            final NonDicomDataLoadingTask nonDicomDataLoadingTask = createNonDicomListLoadingTask(serverConnection);
            nonDicomDataLoadingTask.execute(study);

            // Re-pointed at the new task, because the series task this dialog was cancelling has
            // already finished.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Log.d(TAG, "Cancelling non-dicom loading...");
                    nonDicomDataLoadingTask.cancel(true);
                    cancelNonDicomSearchInProgressCallback.execute(null);
                }
            });
        }
        else
        {
            // Without non-DICOM support the list is final now: series plus an optional stack
            // entry, built from seriesMap alone.
            displayableStudyContentMap.put(study.getIdentifierKey(), getDisplayableStudyContentListForStudy(study));

            notifyDataSetChanged();
            cancelSearchInProgressCallback.execute(null);
            launchImageViewerUriCallback.execute(study);
        }
    }

    private void onSeriesListLoadingInterrupted()
    {
        // Skipped while no group has ever been expanded, since -1 is not a valid position to
        // collapse.
        if (currentGroupPosition != -1)
            resultsFragment.getExpandableListView().collapseGroup(currentGroupPosition);
    }

    /**
     * Locks on the map instance itself, so any other code that synchronizes on the same shared map
     * sees each put whole.
     */
    private void onSeriesListProcessingResultComplete(Study study, List<Series> seriesList)
    {
        // put the data we loaded into the seriesMap
        synchronized (seriesMap)
        {
            seriesMap.put(study.getIdentifierKey(), seriesList);
        }
    }

    /**
     * Mirrors the series task factory, but an interruption here only dismisses the non-DICOM
     * indicator and does not collapse the group.
     */
    private NonDicomDataLoadingTask createNonDicomListLoadingTask(ServerConnection serverConnection)
    {
        final NonDicomDataLoadingTask nonDicomDataLoadingTask = new NonDicomDataLoadingTask();
        final Study loadingStudy = selectedStudy;

        nonDicomDataLoadingTask.setConnection(serverConnection);

        ResmdCallBack<Object> onInterruptionDuringLoadingCallback = new ResmdCallBack<Object>()
        {
            @Override
            public void execute(Object param)
            {
                cancelNonDicomSearchInProgressCallback.execute(null);
            }
        };

        ResmdCallBack<Object> onPostExecuteCallback = new ResmdCallBack<Object>()
        {
            @Override
            public void execute(Object param)
            {
                Study study = (Study)param;
                onNonDicomDataListLoadedPostExecute(study);
            }
        };

        ResmdCallBack<NonDicomDataLoadingTask> onProcessingResultCompleteCallback = new ResmdCallBack<NonDicomDataLoadingTask>()
        {
            @Override
            public void execute(NonDicomDataLoadingTask nonDicomDataLoadingTask)
            {
                List<NonDicomData> nonDicomDataList = nonDicomDataLoadingTask.getNonDicomDataList();
                onNonDicomDataListProcessingResultsComplete(loadingStudy, nonDicomDataList);
            }
        };

        nonDicomDataLoadingTask.setOnInterruptedDuringLoadingCallback(onInterruptionDuringLoadingCallback);
        nonDicomDataLoadingTask.setOnPostExecuteCallback(onPostExecuteCallback);
        nonDicomDataLoadingTask.setOnProcessingResultCompleteCallback(onProcessingResultCompleteCallback);

        return nonDicomDataLoadingTask;
    }

    /**
     * Final step of the two-stage load: the child list now merges seriesMap and nonDicomDataMap
     * for this study.
     */
    private void onNonDicomDataListLoadedPostExecute(Study study)
    {
        displayableStudyContentMap.put(study.getIdentifierKey(), getDisplayableStudyContentListForStudy(study));

        notifyDataSetChanged();
        cancelSearchInProgressCallback.execute(null);
        // The viewer is launched with the study that was loaded, even if another group was
        // expanded while loading.
        launchImageViewerUriCallback.execute(study);
    }

    /**
     * Same locking rule as for seriesMap, using the non-DICOM map's own instance as the lock.
     */
    private void onNonDicomDataListProcessingResultsComplete(Study study, List<NonDicomData> nonDicomDataList)
    {
        // put the data we loaded into the nonDicomDataMap
        synchronized (nonDicomDataMap)
        {
            nonDicomDataMap.put(study.getIdentifierKey(), nonDicomDataList);
        }
    }

    /**
     * Replacing the list does not refresh the view; group positions index straight into this list.
     */
    public void setResults(List<Study> results)
    {
        this.results = results;
    }

    /**
     * Must be non-null before a group is expanded, because onGroupExpanded checks it for a cached
     * entry first.
     */
    public void setSeriesMap(Map<String, List<Series>> seriesMap)
    {
        this.seriesMap = seriesMap;
    }

    public void setNonDicomDataMap(Map<String, List<NonDicomData>> nonDicomDataMap)
    {
        this.nonDicomDataMap = nonDicomDataMap;
    }

    public void setShowThumbnails(boolean showThumbnails)
    {
        this.showThumbnails = showThumbnails;
    }

    public void setConfig(AppConfiguration config)
    {
        this.config = config;
    }

    /**
     * Needed before any uncached group is expanded, because onGroupExpanded installs a cancel
     * listener on it.
     */
    public void setProgressDialog(ProgressDialog progressDialog)
    {
        this.progressDialog = progressDialog;
    }

    public void setResultsFragment(SearchResultsFragment resultsFragment)
    {
        this.resultsFragment = resultsFragment;
    }

    public void setCancelSearchInProgressCallback(ResmdCallBack<Object> cancelSearchInProgressCallback)
    {
        this.cancelSearchInProgressCallback = cancelSearchInProgressCallback;
    }

    /**
     * The only callback checked for null before use; leaving it unset just skips the progress
     * message.
     */
    public void setIndicateSearchInProgressCallback(ResmdCallBack<String> indicateSearchInProgressCallback)
    {
        this.indicateSearchInProgressCallback = indicateSearchInProgressCallback;
    }

    public void setLaunchImageViewerUriCallback(ResmdCallBack<Study> launchImageViewerUriCallback)
    {
        this.launchImageViewerUriCallback = launchImageViewerUriCallback;
    }

    public void setOpenStudyContentCallback(ResmdCallBack<DisplaySeriesInfo> openSeriesCallback)
    {
        this.openSeriesCallback = openSeriesCallback;
    }

    public void setCancelNonDicomSearchInProgressCallback(ResmdCallBack<Object> cancelNonDicomSearchInProgressCallback)
    {
        this.cancelNonDicomSearchInProgressCallback = cancelNonDicomSearchInProgressCallback;
    }

    public void setShowDialogCallback(ResmdCallBack<Object> showDialogCallback)
    {
        this.showDialogCallback = showDialogCallback;
    }

    /**
     * Returns the references of the last loaded or re-expanded study, which may be null if none
     * were supplied.
     */
    public HashSet<String> getKOReferencedInstances()
    {
        return koReferencedInstances;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        Study study = results.get(groupPosition);
        // Requires a built entry for the study; positions index into the list made by
        // getDisplayableStudyContentListForStudy.
        return displayableStudyContentMap.get(study.getIdentifierKey()).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Every child id is 0, which fits with hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View v = null;
        // Order of the checks matters: Report and NonDicomData are tested before the generic
        // branch, because every child here is typed as Series and would otherwise fall through to
        // getSeriesView.
        Series series = (Series)getChild(groupPosition, childPosition);

        if (series == null)
        {
            // A null entry gets a freshly inflated, unfilled row; convertView is ignored in this
            // case.
            v = createChildView();
        }
        else if (series instanceof Report)
        {
            v = getReportView((Report)series, convertView);
        }
        else if (series instanceof NonDicomData)
        {
            v = getNonDicomDataView((NonDicomData)series, convertView);
        }
        else
        {
            v = getSeriesView(series, convertView);
        }

        return v;
    }

    private View createChildView()
    {
        // Inflated with no parent, and the holder caches every subview so that rebinding a
        // recycled row needs no further lookups.
        View child = inflater.inflate(R.layout.series_list_row, null);

        ChildViewHolder holder = new ChildViewHolder();

        holder.seriesDateTime = (TextView)child.findViewById(R.id.series_date_time);
        holder.institutionName = (TextView)child.findViewById(R.id.institution_name);
        holder.seriesDescription = (TextView)child.findViewById(R.id.series_description);
        holder.seriesInstanceCount = (TextView)child.findViewById(R.id.series_instance_count);
        holder.seriesModalities = (TextView)child.findViewById(R.id.series_modalities);
        holder.icon = (ImageView)child.findViewById(R.id.rowicon);
        holder.KOReferenceIcon = (ImageView)child.findViewById(R.id.koicon);

        // Rows created while thumbnails are off start with their icon gone.
        if (!showThumbnails)
            holder.icon.setVisibility(View.GONE);

        child.setTag(holder);
        // The adapter itself handles row clicks and reads the bound item back from the holder.
        child.setOnClickListener(this);
        return child;
    }

    private View getSeriesView(Series series, View convertView)
    {
        View v = convertView;

        // a view needs to be created because one wasn't recycled
        if (v == null)
            v = createChildView();

        // Each holder field is null-checked below because the layout may lack that view.
        ChildViewHolder holder = (ChildViewHolder)v.getTag();

        if (holder.seriesDateTime != null)
        {
            String seriesDate = DicomUtilities.formatDateString(context.getApplicationContext(), series.getSeriesDate());
            String seriesTime = DicomUtilities.formatTimeString(context.getApplicationContext(), series.getSeriesTime());

            // Blank only when both parts are empty; otherwise both are joined with a space, so a
            // date "D" with an empty time shows "D ".
            if (StringUtil.isNullOrEmpty(seriesDate) && StringUtil.isNullOrEmpty(seriesTime))
                holder.seriesDateTime.setText("");
            else
                holder.seriesDateTime.setText(String.format("%1$s %2$s", seriesDate, seriesTime));
        }

        if (holder.institutionName != null)
        {
            // display institution
            if (StringUtil.isNullOrEmpty(series.getInstitutionName()))
                holder.institutionName.setText("");
            else
                holder.institutionName.setText(series.getInstitutionName());
        }

        if (holder.seriesDescription != null)
        {
            // A series number "3" becomes the prefix "3: ", giving "3: Axial"; a null number gives
            // no prefix.
            String seriesNumber = series.getFormattedSeriesNumber();

            if (seriesNumber != null)
                seriesNumber += ": ";
            else
                seriesNumber = "";

            String description = series.getSeriesDescription();

            if (StringUtil.isNullOrEmpty(description))
            {
                // getModality may be null here, as the modality check further down allows.
                if ("KO".equals(series.getModality()))
                    description = context.getResources().getString(R.string.key_images);
                else if (series.getSeriesInstanceUID().endsWith("studystack"))
                    description = context.getResources().getString(R.string.all_images);
                else
                {
                    // Fallback order: KO modality, which here must match case-sensitively unlike
                    // the icon check below, then a stack UID, then the configured empty or "no
                    // description" label.
                    description = ResmdUtil.useEmptyLabelForNoDescription(context) ? "" : context.getResources().getString(R.string.series_no_description);
                }
            }

            holder.seriesDescription.setText(seriesNumber + description);
        }

        if (holder.seriesModalities != null)
        {
            // Shown verbatim; null becomes blank.
            if (series.getModality() == null)
            {
                holder.seriesModalities.setText("");
            }
            else
            {
                holder.seriesModalities.setText(series.getModality());
            }
        }

        if (holder.seriesInstanceCount != null)
        {
            // A count of "12" shows as "(12)"; a null count or "0", which the stack entry carries,
            // shows nothing.
            String numberOfInstances = "";

            // if there is a number for instance count
            if (series.getNumberOfSeriesRelatedInstances() != null && !series.getNumberOfSeriesRelatedInstances().equals("0"))
            {
                numberOfInstances = String.format("(%1$s)", series.getNumberOfSeriesRelatedInstances());
            }

            holder.seriesInstanceCount.setText(numberOfInstances);
        }

        if (holder.KOReferenceIcon != null)
        {
            // Both branches set visibility, so a recycled row never keeps another series' KO
            // marker.
            if (series.HasKOInstance())
            {
                holder.KOReferenceIcon.setImageBitmap(koIconBitmap);
                holder.KOReferenceIcon.setVisibility(View.VISIBLE);
            }
            else
                holder.KOReferenceIcon.setVisibility(View.GONE);
        }

        // First match wins, in this order: thumbnails off, encapsulated PDF, KO modality (any
        // case), stack entry, loaded thumbnail; otherwise the icon is made invisible but keeps its
        // space.
        if (holder.icon != null)
        {
            // if thumbnail setting is false, hide the thumbnail
            if (!showThumbnails)
            {
                holder.icon.setVisibility(View.GONE);
            }
            // if there is an encapsulated pdf, show the pdf icon
            else if (series.isEncapsulatedPdf())
            {
                holder.icon.setImageBitmap(pdfIconBitmap);
                holder.icon.setVisibility(View.VISIBLE);
            }
            // if the series modality is KO, show the KO icon
            else if ("KO".equalsIgnoreCase(series.getModality()))
            {
                holder.icon.setImageBitmap(koThumbnailBitmap);
                holder.icon.setVisibility(View.VISIBLE);
            }
            // the whole-study stack entry gets the stack icon
            else if (series.getSeriesInstanceUID().endsWith("studystack"))
            {
                holder.icon.setImageBitmap(stackIconBitmap);
                holder.icon.setVisibility(View.VISIBLE);
            }
            // if the series has a thumbnail, show it
            else if (series.getThumbnailIcon() != null)
            {
                holder.icon.setImageBitmap(series.getThumbnailIcon());
                holder.icon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.icon.setVisibility(View.INVISIBLE);
            }
        }

        // Bound so that onClick knows which item this row shows.
        holder.series = series;

        return v;
    }

    private View getReportView(Report report, View convertView)
    {
        View v = convertView;

        // a view needs to be created because one wasn't recycled
        if (v == null)
            v = createChildView();

        ChildViewHolder holder = (ChildViewHolder)v.getTag();

        // Report rows reuse the series row's fields for patient data: this slot shows the
        // formatted patient name.
        if (holder.seriesDateTime != null)
            holder.seriesDateTime.setText(DicomUtilities.formatNameString(report.getPatientName()));

        if (holder.institutionName != null)
        {
            // Label and value are joined with a space; a null patient ID is formatted as "null".
            String patientIDString = String.format("%s %s", context.getResources().getString(R.string.patient_id_label), report.getPatientID());
            holder.institutionName.setText(patientIDString);
        }

        // A null accession number is replaced by an empty string, leaving just the label and a
        // space.
        if (holder.seriesDescription != null)
            holder.seriesDescription.setText(String.format("%s %s", context.getResources().getString(R.string.accession_label), report.getAccessionNumber() == null ? "" : report.getAccessionNumber()));

        if (holder.seriesModalities != null)
        {
            // The modalities slot carries the formatted date of birth here.
            String dateOfBirthString = String.format("%s %s", context.getResources().getString(R.string.date_of_birth_label), DicomUtilities.formatDateString(context.getApplicationContext(), report.getPatientBirthDate()));
            holder.seriesModalities.setText(dateOfBirthString);
        }

        // The instance-count slot carries the gender here.
        if (holder.seriesInstanceCount != null)
        {
            // Default to O (other) if there is no gender information
            String gender = "O";

            if (!StringUtil.isNullOrEmpty(report.getPatientSex()))
                gender = report.getPatientSex();

            holder.seriesInstanceCount.setText(String.format("%s %s", context.getResources().getString(R.string.gender_label), gender));
        }

        if (holder.icon != null)
        {
            // With thumbnails off the icon is left untouched, keeping whatever visibility it
            // already had.
            if (showThumbnails)
            {
                // RIS reports get their own icon, all other reports the generic one.
                if (report.isRISReport())
                    holder.icon.setImageBitmap(risReportIconBitmap);
                else
                    holder.icon.setImageBitmap(reportIconBitmap);

                holder.icon.setVisibility(View.VISIBLE);
            }
        }

        // Report rows never show the KO marker.
        holder.KOReferenceIcon.setVisibility(View.GONE);

        holder.series = report;

        return v;
    }

    private View getNonDicomDataView(NonDicomData nonDicomData, View convertView)
    {
        // Unlike the other row builders, a recycled view with no tag is also replaced here, so the
        // cast of the tag below always has a holder.
        View v = convertView;

        // a view needs to be created because one wasn't recycled
        if (v == null)
            v = createChildView();
        else if (v.getTag() == null)
            v = createChildView();

        ChildViewHolder holder = (ChildViewHolder)v.getTag();

        if (holder.seriesDateTime != null)
        {
            String seriesDate = DicomUtilities.formatDateString(context.getApplicationContext(), nonDicomData.getDate());
            String seriesTime = DicomUtilities.formatTimeString(context.getApplicationContext(), nonDicomData.getTime());

            if (StringUtil.isNullOrEmpty(seriesDate) && StringUtil.isNullOrEmpty(seriesTime))
                holder.seriesDateTime.setText("");
            else
                holder.seriesDateTime.setText(String.format("%1$s %2$s", seriesDate, seriesTime));
        }

        if (holder.institutionName != null)
        {
            // display the name
            if (StringUtil.isNullOrEmpty(nonDicomData.getName()))
                holder.institutionName.setText("");
            else
                holder.institutionName.setText(nonDicomData.getName());
        }

        // A missing description shows blank, with no fallback label as series rows have.
        if (holder.seriesDescription != null)
        {
            String description = nonDicomData.getDescription();

            if (StringUtil.isNullOrEmpty(description))
                holder.seriesDescription.setText("");
            else
                holder.seriesDescription.setText(description);
        }

        // The MIME type fills the modalities slot.
        if (holder.seriesModalities != null)
        {
            if (nonDicomData.getMimeType() == null)
            {
                holder.seriesModalities.setText("");
            }
            else
            {
                holder.seriesModalities.setText(nonDicomData.getMimeType());
            }
        }

        // Each non-DICOM item counts as a single instance.
        if (holder.seriesInstanceCount != null)
            holder.seriesInstanceCount.setText("(1)");

        holder.KOReferenceIcon.setVisibility(View.GONE);

        // This icon is chosen regardless of showThumbnails. For example, "IMAGE/JPEG" gets the JPG
        // icon and "application/pdf" gets the unsupported icon.
        if (holder.icon != null)
        {
            // A null MIME type falls through to the unsupported icon, and the matching ignores case.
            if ("image/png".equalsIgnoreCase(nonDicomData.getMimeType()))
            {
                holder.icon.setImageBitmap(pngIconBitmap);
                holder.icon.setVisibility(View.VISIBLE);
            }
            else if ("image/jpg".equalsIgnoreCase(nonDicomData.getMimeType()) ||
                    "image/jpeg".equalsIgnoreCase(nonDicomData.getMimeType()))
            {
                holder.icon.setImageBitmap(jpgIconBitmap);
                holder.icon.setVisibility(View.VISIBLE);
            }
            else if ("image/tif".equalsIgnoreCase(nonDicomData.getMimeType()) ||
                    "image/tiff".equalsIgnoreCase(nonDicomData.getMimeType()))
            {
                holder.icon.setImageBitmap(tiffIconBitmap);
                holder.icon.setVisibility(View.VISIBLE);
            }
            else if ("video/mp4".equalsIgnoreCase(nonDicomData.getMimeType()))
            {
                holder.icon.setImageBitmap(mpgIconBitmap);
                holder.icon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.icon.setImageBitmap(unsupportedIconBitmap);
                holder.icon.setVisibility(View.VISIBLE);
            }
        }

        holder.series = nonDicomData;

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        Study study = results.get(groupPosition);
        // A study with no built child list reports 0 children, so it expands empty until loading
        // completes.
        return displayableStudyContentMap.get(study.getIdentifierKey()) == null ? 0 : displayableStudyContentMap.get(study.getIdentifierKey()).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return results.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        // With no results set, the list shows no groups.
        return results == null ? 0 : results.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View v = convertView;
        GroupViewHolder holder;

        // Holder pattern: subviews are looked up only when a row is first inflated, and a recycled
        // row reuses its cached holder.
        if (v == null)
        {
            v = inflater.inflate(R.layout.study_list_row, null);

            holder = new GroupViewHolder();
            holder.patientName = (TextView)v.findViewById(R.id.patient_name);
            holder.patientId = (TextView)v.findViewById(R.id.patient_id);
            holder.patientBirthdateLabel = (TextView)v.findViewById(R.id.label_patient_birthdate);
            holder.patientBirthdate = (TextView)v.findViewById(R.id.patient_birthdate);
            holder.patientSexLabel = (TextView)v.findViewById(R.id.label_patient_sex);
            holder.patientSex = (TextView)v.findViewById(R.id.patient_sex);
            holder.studyDate = (TextView)v.findViewById(R.id.study_date);
            holder.studyTime = (TextView)v.findViewById(R.id.study_time);
            holder.studyDescription = (TextView)v.findViewById(R.id.study_description);
            holder.studyArchive = (TextView)v.findViewById(R.id.study_archive);
            holder.icon = (ImageView)v.findViewById(R.id.rowicon);
            v.setTag(holder);
        }
        else
        {
            holder = (GroupViewHolder)v.getTag();
        }

        Study study = results.get(groupPosition);

        if (holder.patientName != null)
            holder.patientName.setText(DicomUtilities.formatNameString(study.getPatientName()));

        if (holder.patientId != null)
            holder.patientId.setText(study.getPatientID());

        // The label is assumed present whenever the value view is, and both are blanked together
        // so a recycled row shows no stale label.
        if (holder.patientBirthdate != null)
        {
            String patientBirthdate = study.getPatientBirthDate();
            if (!StringUtil.isNullOrEmpty(patientBirthdate))
            {
                holder.patientBirthdateLabel.setText(context.getResources().getString(R.string.date_of_birth_label));
                holder.patientBirthdate.setText(DicomUtilities.formatDateString(context.getApplicationContext(), patientBirthdate));
            }
            else
            {
                holder.patientBirthdateLabel.setText("");
                holder.patientBirthdate.setText("");
            }
        }

        // Same label-and-value pairing as for the birth date.
        if (holder.patientSex != null)
        {
            String patientSex = study.getPatientSex();
            if (!StringUtil.isNullOrEmpty(patientSex))
            {
                holder.patientSexLabel.setText(context.getResources().getString(R.string.gender_label));
                holder.patientSex.setText(patientSex);
            }
            else
            {
                holder.patientSexLabel.setText("");
                holder.patientSex.setText("");
            }
        }

        if (holder.studyDate != null)
        {
            String studyDate = DicomUtilities.formatDateString(context.getApplicationContext(), study.getStudyDate());
            if (!StringUtil.isNullOrEmpty(studyDate))
                holder.studyDate.setText(studyDate);
            else
                holder.studyDate.setText("");
        }

        if (holder.studyTime != null)
        {
            String studyTime = DicomUtilities.formatTimeString(context.getApplicationContext(), study.getStudyTime());
            if (!StringUtil.isNullOrEmpty(studyTime))
                holder.studyTime.setText(studyTime);
            else
                holder.studyTime.setText("");
        }

        if (holder.studyDescription != null)
        {
            String s = StringUtil.isNullOrEmpty(study.getStudyDescription()) ? "" : study.getStudyDescription();
            String modalities = DicomUtilities.formatModalityString(context.getApplicationContext(), study.getModalitiesInStudy());

            // Modalities come first in parentheses: "CT" with "Chest" gives "(CT)Chest", and an
            // empty description gives "(CT)".
            holder.studyDescription.setText(String.format("(%s)%s", modalities, s));
        }

        if (holder.studyArchive != null)
        {
            // With the feature on, the accession number replaces the archive name; with config
            // unset, the repository name is shown.
            if (config != null && config.hasFeature(AppConfiguration.Feature.REPLACE_ARCHIVE_WITH_ACCESSION))
                holder.studyArchive.setText(study.getAccessionNumber());
            else
                holder.studyArchive.setText(study.getRepositoryName());
        }

        if (holder.icon != null)
        {
        }

        return v;
    }

    @Override
    public void onGroupCollapsed(int groupPosition)
    {
        // Only forwards to the base class; currentGroupPosition and selectedStudy keep their
        // values.
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition)
    {
        // Kicks off loading for an uncached study; a cached study just restores its KO references.
        super.onGroupExpanded(groupPosition);

        // store the currently expanded group position
        currentGroupPosition = groupPosition;

        // Set before the cache check, so clicks in this group use this study even when nothing is
        // loaded.
        selectedStudy = results.get(groupPosition);

        // if the data has already been loaded for this study, don't requery the server
        // instead just display the data that is already in the dataset
        if (seriesMap.containsKey(selectedStudy.getIdentifierKey()))
        {
            // Cached path: children already sit in displayableStudyContentMap, so no task starts
            // and the list is not refreshed here.
            koReferencedInstances = koReferencedInstancesMap.get(selectedStudy.getIdentifierKey());
            return;
        }

        ServerConnection connection = ResMDApplication.getCurrentServerConnection();

        // initial message in the progressdialog
        String messageStr = context.getResources().getString(R.string.search_query_for_series);

        // Shows the progress message only when the host supplied a callback for it.
        if (indicateSearchInProgressCallback != null)
            indicateSearchInProgressCallback.execute(messageStr);

        // Must come after selectedStudy is set, because the factory captures it.
        seriesLoadingTask = createSeriesListLoadingTask(config, connection);

        // The task's callbacks write into seriesMap under the study that was selected when the
        // task was created, even if another group is expanded before they fire.
        seriesLoadingTask.execute(selectedStudy);

        // The listener reads the seriesLoadingTask field when it fires, not a captured value, so
        // it cancels the most recently created task.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Log.d(TAG, "Cancelling series loading...");
                seriesLoadingTask.cancel(true);
                cancelSearchInProgressCallback.execute(null);
            }
        });
    }

    @Override
    public boolean hasStableIds()
    {
        // Matches the constant 0 ids returned for groups and children.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public void onClick(View v)
    {
        // The holder's series was bound by whichever row builder last filled this view.
        Series selectedSeries = ((ChildViewHolder)v.getTag()).series;

        // Only non-DICOM items are screened for support; series and reports always open.
        if (selectedSeries instanceof NonDicomData)
        {
            // Unsupported non-dicom type can't be viewed
            if (!StudyContentUtil.isSupportedNonDicomDataType(((NonDicomData)selectedSeries).getMimeType()))
                showDialogCallback.execute(ResMDConstants.DIALOG_ID_UNSUPPORTED_DATA);
            else
            {
                // Pairs the item with selectedStudy, the study of the most recently expanded
                // group, and the current KO references.
                DisplaySeriesInfo info = new DisplaySeriesInfo(selectedStudy, ((ChildViewHolder)v.getTag()).series, koReferencedInstances);
                openSeriesCallback.execute(info);
            }
        }
        else
        {
            DisplaySeriesInfo info = new DisplaySeriesInfo(selectedStudy, ((ChildViewHolder)v.getTag()).series, koReferencedInstances);
            openSeriesCallback.execute(info);
        }
    }

    private List<Series> getDisplayableStudyContentListForStudy(Study study)
    {
        // Builds a new list, leaving the shared seriesMap and nonDicomDataMap lists unchanged.
        List<Series> displayableList = new ArrayList<Series>();

        List<Series> seriesList = seriesMap.get(study.getIdentifierKey());
        // Ordering rule: the series come first, then the stack entry, then the non-DICOM items.
        // Three series and two files with stacks supported give six entries: s1, s2, s3, stack,
        // f1, f2.
        if (seriesList != null && seriesList.size() != 0)
        {
            displayableList.addAll(seriesList);
            // Called only when at least one series exists, so a study with only non-DICOM items
            // gets no stack entry.
            addAllImagesSeriesForFullStudyStack(displayableList);
        }

        List<NonDicomData> nonDicomDataList = nonDicomDataMap.get(study.getIdentifierKey());
        if (nonDicomDataList != null && nonDicomDataList.size() != 0)
        {
            displayableList.addAll(nonDicomDataList);
        }

        return displayableList;
    }

    private void addAllImagesSeriesForFullStudyStack(List<Series> displayableList)
    {
        // Unboxed in the condition below, so the server check must return a non-null value.
        Boolean imageStackSupported = VersionCompatibility.doesServerSupportImageStacks(ResMDApplication.getCurrentServerConnection().getServer());

        if ((displayableList.size() > 0) && imageStackSupported)
        {
            Series wholeStudyStack = new Series();
            // Study-level properties are copied from the first series in the list.
            wholeStudyStack.setPropertiesFromStudy(displayableList.get(0));

            // The suffix is what getSeriesView matches with endsWith("studystack") to pick the
            // stack icon.
            StringBuilder studyStackUID = new StringBuilder(wholeStudyStack.getStudyInstanceUID());
            studyStackUID.append(".studystack");
            wholeStudyStack.setSeriesInstanceUID(studyStackUID.toString());

            // A non-empty description means getSeriesView shows this literal text and never falls
            // back to its localized all-images label for this entry.
            wholeStudyStack.setSeriesDescription("All Images");
            // An empty modality shows as blank and never matches "KO".
            wholeStudyStack.setModality("");
            // "0" hides the instance count in getSeriesView.
            wholeStudyStack.setNumberOfSeriesRelatedInstances("0");
            wholeStudyStack.setSeriesNumber("");

            displayableList.add(wholeStudyStack);
        }
    }

    /**
     * These variable represent the UI objects for the group view
     */
    static class GroupViewHolder
    {
        TextView patientName;
        TextView patientId;
        TextView patientBirthdateLabel;
        TextView patientBirthdate;
        TextView patientSexLabel;
        TextView patientSex;
        TextView studyDate;
        TextView studyTime;
        TextView studyDescription;
        TextView studyArchive;
        ImageView icon;
    }

    /**
     * These variable represent the UI objects for the series view
     */
    static class ChildViewHolder
    {
        TextView seriesDateTime;
        TextView institutionName;
        TextView seriesDescription;
        TextView seriesInstanceCount;
        TextView seriesModalities;
        ImageView icon;
        ImageView KOReferenceIcon;
        /**
         * The item this row currently shows; onClick reads it.
         */
        Series series;
    }
}
