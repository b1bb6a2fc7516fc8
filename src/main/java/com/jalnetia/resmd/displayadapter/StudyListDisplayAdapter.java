package com.jalnetia.resmd.displayadapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.DicomUtilities;
import com.jalnetia.resmd.DrawerPagerAdapter;
import com.jalnetia.resmd.EnhancedStudyManager;
import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDLayoutView;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.EnhancedStudy;
import com.jalnetia.resmd.model.EnhancedStudyHeader;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.query.NonDicomDataLoadingTask;
import com.jalnetia.resmd.query.ResmdProgressDialog;
import com.jalnetia.resmd.query.SeriesListLoadingTask;
import com.jalnetia.resmd.util.LayoutUtil;
import com.jalnetia.resmd.util.ResmdDrawerUtil;
import com.jalnetia.resmd.util.StudyContentUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import calrinor.util.StringUtil;

/**
 *
 * @description    Study List Display Adapter
 * 
 */
public class StudyListDisplayAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = "StudyListDisplayAdapter";// Constant that represents the name of the class

    private boolean isGroupByExamEnabled = false;

    private final Context context;
    private final LayoutInflater inflater;
    private final AppConfiguration appConfig;
    private EnhancedStudyManager studyManager;
    private List<Series> queriedSeriesList; 
    private HashSet<String> koReferencedInstances;
    private ResmdProgressDialog progressDialog;
    private SeriesListLoadingTask queryTask;
    private List<NonDicomData> queriedNonDicomDataList;
    private ArrayList<EnhancedStudy> displayableStudyList;
    private ResMDFramework framework;
    private ResMDLayoutView layoutView;

    public StudyListDisplayAdapter(Context context,
            EnhancedStudyManager resmdStudyManager,
            ResMDFramework framework,
            ResMDLayoutView layoutView) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.framework = framework;
        this.layoutView = layoutView;
        this.studyManager = resmdStudyManager;
        appConfig = AppConfiguration.getInstance(context.getApplicationContext());
        this.queriedSeriesList = null;
        this.koReferencedInstances = null;
        this.progressDialog = new ResmdProgressDialog(context);
        this.progressDialog.setCancelCallback(cancelQueryCallback);
        this.queryTask = null;
        this.displayableStudyList = null;
        
        // Check app settings to figure out if we need group by exam or not
        AppConfiguration appConfiguration = AppConfiguration.getInstance(context);
        // Controls whether section headers say exams or studies.
        isGroupByExamEnabled = appConfiguration.hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM);
    }

    @Override
    public int getCount() {
        return getDisplayableStudyList().size();
    }

    @Override
    public Object getItem(int position) {
        return getDisplayableStudyList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable identifiers.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EnhancedStudy study = getDisplayableStudyList().get(position);
        View childView;

        // Header and study rows use different layouts, so each builder checks whether the recycled
        // view suits it.
        if ( study instanceof EnhancedStudyHeader ) {

            childView = getHeaderView(study, convertView, position, parent);
        }
        else {

            childView = getStudyView(study, convertView, position, parent);
        }

        return childView;
    }

    private View getHeaderView(EnhancedStudy enhancedStudy, View convertView, int position, ViewGroup parent) {

        // Check if the view is already available for reuse
        View headerView = convertView;

        // Check the view to see if it is able to be reused. If not then go
        // create a new view.
        if (headerView == null || 
            !(headerView instanceof TextView)) {

            headerView = inflater.inflate(com.jalnetia.resmd.base.R.layout.sectional_list_header, null);
        }

        if (enhancedStudy instanceof EnhancedStudyHeader) {

            switch ( ((EnhancedStudyHeader) enhancedStudy).headerType() ) {

                case LoadedStudies:
                    // Determine if we have the grouping feature enabled and display the
                    // appropriate string. 
                    if ( isGroupByExamEnabled ) {
                        ((TextView) headerView).setText(R.string.loaded_exams);
                    }
                    else {
                        ((TextView) headerView).setText(R.string.loaded_studies);
                    }
                    break;
                    
                case SearchResults:
                    ((TextView) headerView).setText(R.string.search_results);
                    break;

                case RelatedStudies:
                    // Determine if we have the grouping feature enabled and display the
                    // appropriate string. 
                    if ( isGroupByExamEnabled ) {
                        ((TextView) headerView).setText(R.string.related_exams);   
                    }
                    else {
                        ((TextView) headerView).setText(R.string.related_studies);
                    }
                    break;

                case IncompleteSearchResults:
                    ((TextView) headerView).setText(R.string.incomplete_search_results);
                    break;

                case NoSearchResults:
                    ((TextView) headerView).setText(R.string.search_results_empty);
                    break;

                default:
                    ((TextView) headerView).setText(R.string.search_results);
            }
        }
        else {

            ((TextView) headerView).setText("");
        }

        return headerView;
    }

    public static class ResmdStudyViewHolder {

        public TextView patientName;
        public TextView patientId;
        public TextView patientBirthdateLabel;
        public TextView patientBirthdate;
        public TextView patientSexLabel;
        public TextView patientSex;
        public TextView studyDate;
        public TextView studyTime;
        public TextView studyDescription;
        public TextView studyArchive;
        public ImageView icon;
    }

    private View getStudyView(EnhancedStudy enhancedStudy, View convertView, int position, ViewGroup parent) {

        // Check if the view is already available for reuse
        View studyView = convertView;

        // Check the view to see if it is able to be reused. If not then go
        // create a new view.
        if (studyView == null) {

            studyView = createStudyView();
        } else {
            if (studyView.getTag() == null) {
                studyView = createStudyView();
            }
        }

        ResmdStudyViewHolder holder = (ResmdStudyViewHolder) studyView.getTag();

        // Patient name
        if ( holder.patientName != null ) {
            holder.patientName.setText(DicomUtilities.formatNameString(enhancedStudy.getStudy().getPatientName()));
        }

        // Patient Id
        if (holder.patientId != null) {
            holder.patientId.setText(enhancedStudy.getStudy().getPatientID());
        }
        
        // Patient DOB
        if (holder.patientBirthdate != null) {

            String patientBirthdate = enhancedStudy.getStudy().getPatientBirthDate();

            if(!StringUtil.isNullOrEmpty(patientBirthdate)) {

                holder.patientBirthdateLabel.setText(context.getResources().getString(R.string.date_of_birth_label));

                holder.patientBirthdate.setText(DicomUtilities.formatDateString(context.getApplicationContext(), patientBirthdate));

            }
            else {
                // Cleared explicitly because recycled rows keep the previous study's text.
                holder.patientBirthdateLabel.setText("");
                holder.patientBirthdate.setText("");
            }
        }

        // Patient Sex
        if (holder.patientSex != null) {

            String patientSex = enhancedStudy.getStudy().getPatientSex(); 

            if(!StringUtil.isNullOrEmpty(patientSex)) {

                holder.patientSexLabel.setText(context.getResources().getString(R.string.gender_label));

                holder.patientSex.setText(patientSex);
            }
            else {
                holder.patientSexLabel.setText("");
                holder.patientSex.setText("");
            }
        }
        
        // Study Date
        if (holder.studyDate != null) {

            String studyDate = DicomUtilities.formatDateString(context.getApplicationContext(), enhancedStudy.getStudy().getStudyDate());

            if(!StringUtil.isNullOrEmpty(studyDate)) {

                holder.studyDate.setText(studyDate);
            }
            else {
                holder.studyDate.setText("");
            }
        }

        // Study Time
        if (holder.studyTime != null) {

            String studyTime = DicomUtilities.formatTimeString(context.getApplicationContext(), enhancedStudy.getStudy().getStudyTime());

            if(!StringUtil.isNullOrEmpty(studyTime)) {

                holder.studyTime.setText(studyTime);
            }
            else {
                holder.studyTime.setText("");
            }
        }

        // Study Description - with modalities
        if (holder.studyDescription != null) {

            String description = "";

            if (!StringUtil.isNullOrEmpty(enhancedStudy.getStudy().getStudyDescription())) {
                description = enhancedStudy.getStudy().getStudyDescription();
            }

            String modalities = DicomUtilities.formatModalityString(context.getApplicationContext(), enhancedStudy.getStudy().getModalitiesInStudy());

            // Modalities come first in parentheses, for example "(CT)Chest" for CT modalities and
            // a "Chest" description.
            holder.studyDescription.setText( String.format("(%s)%s",modalities,description));
        }

        // Study archive, or accession number if configured
        if (holder.studyArchive != null) {

            // With the feature on, the accession number replaces the repository name in the
            // archive field.
            if(appConfig != null && appConfig.hasFeature(AppConfiguration.Feature.REPLACE_ARCHIVE_WITH_ACCESSION)){
                holder.studyArchive.setText(enhancedStudy.getStudy().getAccessionNumber());
            }
            else {
                holder.studyArchive.setText(enhancedStudy.getStudy().getRepositoryName());
            }
        }

        // Highlighted only when loaded and shown in a viewer; every row sets its colour so
        // recycled rows lose an old highlight.
        if (enhancedStudy.isLoaded() && imageViewerContainsStudy(enhancedStudy) ) {
            
            studyView.setBackgroundColor(context.getResources().getColor(R.color.volume_selected_color));
            
        } else {
            
            studyView.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
            
        }
        
        studyView.refreshDrawableState();
        
        return studyView;
    }

    private View createStudyView() {

        View v = inflater.inflate(R.layout.drawer_study_list_row, null);

        ResmdStudyViewHolder holder = new ResmdStudyViewHolder();

        holder.patientName = (TextView) v.findViewById(R.id.patient_name);
        holder.patientId = (TextView) v.findViewById(R.id.patient_id);
        holder.patientBirthdateLabel = (TextView) v.findViewById(R.id.label_patient_birthdate);
        holder.patientBirthdate = (TextView) v.findViewById(R.id.patient_birthdate);
        holder.patientSexLabel = (TextView) v.findViewById(R.id.label_patient_sex);
        holder.patientSex = (TextView) v.findViewById(R.id.patient_sex);
        holder.studyDate = (TextView) v.findViewById(R.id.study_date);
        holder.studyTime = (TextView) v.findViewById(R.id.study_time);
        holder.studyDescription = (TextView) v.findViewById(R.id.study_description);
        holder.studyArchive = (TextView) v.findViewById(R.id.study_archive);
        holder.icon = (ImageView)v.findViewById(R.id.rowicon);

        v.setTag(holder);
        
        v.setDrawingCacheBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // select item
        EnhancedStudy selectedEnhancedStudy = getDisplayableStudyList().get(position);

        // Header rows only label sections and ignore clicks.
        if (selectedEnhancedStudy instanceof EnhancedStudyHeader) {

            // don't allow click on header items
        }
        else {

            // Check whether the series list has already been loaded for this study
            if ( null == selectedEnhancedStudy.getSeriesList() ) {

                // Case where the study item selected does not currently contain information about the
                // series that belong to it so we need to run the task to load it from the server. Show
                // the progress dialog and tell the user what we are going to being waiting for.
                progressDialog.setProgressString(ResmdProgressDialog.QueryMessage.Series);
                progressDialog.show();

                // Create series list loading task
                SeriesListLoadingTask seriesLoadingTask = createSeriesListLoadingTask();
                queryTask = seriesLoadingTask;

                // Execute the task passing in the information
                seriesLoadingTask.execute( selectedEnhancedStudy );
            }
            else {

                // Populate the series list adapter now we have the list
                setupSeriesListDisplayAdapter(selectedEnhancedStudy);
            }
        }
    }

    /**
     *  Setup the series list adapter with the given series information. This will move
     *  the user to the series page of the side pager containing the series information
     */
    private void setupSeriesListDisplayAdapter(EnhancedStudy enhancedStudy) {


        // The context must be the activity hosting the drawer pager, or this cast fails.
        Activity resmdActivity = (Activity) context;

        // Now we need to do the same things from the activation as we would do on the
        // select for a already activated study. So we are going to have to stuff all the 
        // information into the series list adapter again.
        ViewPager drawerViewPager = (ViewPager) resmdActivity.findViewById(R.id.drawer_viewpager);

        DrawerPagerAdapter drawerPagerAdapter = (DrawerPagerAdapter) drawerViewPager.getAdapter();

        SeriesListDisplayAdapter seriesListDisplayAdapter = new SeriesListDisplayAdapter(this.context, 
                enhancedStudy.getIdentifierKey(), 
                enhancedStudy.getSeriesList(), 
                enhancedStudy.getNonDicomList(), 
                enhancedStudy.getKOReferencedInstances(), 
                this.framework, 
                this.layoutView,
                drawerPagerAdapter.getDataLoader());

        drawerPagerAdapter.setSeriesListDisplayAdapter(seriesListDisplayAdapter);
        // Forces the pager to rebuild the series page, since only the adapter behind it changed.
        drawerPagerAdapter.forceResetSeriesListView();

        // Move the user to the series list
        drawerViewPager.setCurrentItem(ResmdDrawerUtil.DrawerPage.SeriesPage.getPageNumber());

    }

    /* ------------------------------------------------------------------------
                                 Callbacks
       ------------------------------------------------------------------------ */

    private ResmdCallBack<Object> cancelQueryCallback = new ResmdCallBack<Object>() {

        @Override
        public void execute(Object param) {
            // Cancel the query task & null out the reference
            if (queryTask != null) {

                queryTask.cancel(true);
                // Nulled so a second call does not cancel the same task again.
                queryTask = null;
            }

            // Now make sure the progress dialog gets dismissed
            if (progressDialog != null) {

                progressDialog.dismiss();
            }
        }
    };

    /* ------------------------------------------------------------------------
                               Series List Loading
       ------------------------------------------------------------------------
     */

    private SeriesListLoadingTask createSeriesListLoadingTask() {

        // Grab the connection
        ServerConnection connection = ResMDApplication.getCurrentServerConnection();

        // Create the series list loading task to perform the query
        SeriesListLoadingTask loadingTask = new SeriesListLoadingTask();

        // Reset KO Referenced instances before running query
        this.koReferencedInstances = null;
        
        boolean loadTextReports = appConfig.hasFeature(AppConfiguration.Feature.CENTRICITY_TEXT_REPORTS);
        boolean loadEncapsulatedPdfReports = appConfig.hasFeature(AppConfiguration.Feature.ENCAPSULATED_PDF_REPORTS);
        boolean loadStructuredReports = appConfig.hasFeature(AppConfiguration.Feature.STRUCTURED_REPORTS);
        loadingTask.setLoadEncapsulatedPdfReports(loadEncapsulatedPdfReports);
        loadingTask.setLoadStructuredReports(loadStructuredReports);
        loadingTask.setLoadTextReports(loadTextReports);

        loadingTask.setConnection(connection);

        loadingTask.setOnInterruptedDuringLoadingCallback(new ResmdCallBack<Object>() {

            @Override
            public void execute(Object param) {

                // Hide the progress dialog
                cancelQueryCallback.execute(null);
            }
        });

        loadingTask.setOnPostExecuteCallback(new ResmdCallBack<Object>() {

            @Override
            public void execute(Object param) {

                onSeriesListLoadedPostExecute((EnhancedStudy) param);
            }
        });

        loadingTask.setOnProcessingResultCompleteCallback(new ResmdCallBack<SeriesListLoadingTask>() {

            @Override
            public void execute(SeriesListLoadingTask seriesListLoadingTask) {

                // Grab the KO referenced instances for later
                koReferencedInstances = seriesListLoadingTask.getKOReferencedInstances();
                // Grab the series list from the task
                List<Series> seriesList = seriesListLoadingTask.getSeriesList();
                
                onSeriesListProcessingResultComplete(seriesList);
            }
        });

        return loadingTask;
    }

    private void onSeriesListLoadedPostExecute(EnhancedStudy selectedEnhancedStudy) {

        // Now after we have attempted to get the cross linked information for our study we can continue on
        // and populate the series list with the same data that exists in the system
        Server server = ResMDApplication.getCurrentServerConnection().getServer();

        // An empty or null series result still goes on to the non-DICOM query when the server
        // supports it, but then nothing is shown if it does not, and no progress dialog is raised
        // for that query.
        if ( this.queriedSeriesList == null || this.queriedSeriesList.size() == 0) {

            if ( VersionCompatibility.doesServerSupportNonDicomQueries(server) ) {

                EnhancedStudy enhancedStudy = new EnhancedStudy( selectedEnhancedStudy );

                NonDicomDataLoadingTask nonDicomDataLoadingTask = createNonDicomDataListLoadingTask();

                nonDicomDataLoadingTask.execute(enhancedStudy);
            }
        }
        else {

            if ( VersionCompatibility.doesServerSupportNonDicomQueries(server) ) {

                // Show the progress dialog while the non-DICOM data is queried
                progressDialog.setProgressString(ResmdProgressDialog.QueryMessage.NonDicom);
                progressDialog.show();

                // Copy the study and attach the queried series list
                EnhancedStudy enhancedStudy = new EnhancedStudy( selectedEnhancedStudy );
                // The list is copied so the new study does not share storage with the adapter
                // field, which the next series query replaces.
                enhancedStudy.setSeriesList( new ArrayList<Series>(this.queriedSeriesList) );
                enhancedStudy.setKOReferencedInstances( this.koReferencedInstances );

                NonDicomDataLoadingTask nonDicomDataLoadingTask = createNonDicomDataListLoadingTask();

                nonDicomDataLoadingTask.execute(enhancedStudy);
            }
            else {

                EnhancedStudy enhancedStudy = new EnhancedStudy( selectedEnhancedStudy );
                enhancedStudy.setSeriesList( new ArrayList<Series>(this.queriedSeriesList) );
                enhancedStudy.setKOReferencedInstances( this.koReferencedInstances );
                setupSeriesListDisplayAdapter(enhancedStudy);
            }
        }
    }

    private void onSeriesListProcessingResultComplete(List<Series> seriesList) {

        // Runs before the post-execute callback reads this field; dismissing the dialog here also
        // ends the progress display for this query.
        this.queriedSeriesList = seriesList;
        this.cancelQueryCallback.execute(null);
    }

    /* ------------------------------------------------------------------------
        Non DICOM Data List Loading
       ------------------------------------------------------------------------
     */

    private NonDicomDataLoadingTask createNonDicomDataListLoadingTask() {

        // Grab the connection
        ServerConnection connection = ResMDApplication.getCurrentServerConnection();

        // Create the non-DICOM data loading task to perform the query
        NonDicomDataLoadingTask loadingTask = new NonDicomDataLoadingTask();

        loadingTask.setConnection(connection);

        loadingTask.setOnInterruptedDuringLoadingCallback(new ResmdCallBack<Object>() {

            @Override
            public void execute(Object param) {

                // Hide the progress dialog
                cancelQueryCallback.execute(null);
            }
        });

        loadingTask.setOnPostExecuteCallback(new ResmdCallBack<Object>() {

            @Override
            public void execute(Object param) {

                onNonDicomDataListLoadedPostExecute((EnhancedStudy) param);
            }
        });

        loadingTask.setOnProcessingResultCompleteCallback(new ResmdCallBack<NonDicomDataLoadingTask>() {

            @Override
            public void execute(NonDicomDataLoadingTask nonDicomDataLoadingTask) {

                // Grab the list of ND-data references for this study
                List<NonDicomData> nonDicomDataList = nonDicomDataLoadingTask.getNonDicomDataList();
                
                onNonDicomDataListProcessingResultsComplete(nonDicomDataList);
            }
        });

        return loadingTask;
    }

    private void onNonDicomDataListLoadedPostExecute( EnhancedStudy activatedEnhancedStudy ) {

        // Grab the non-dicom list and stuff it
        if ( this.queriedNonDicomDataList != null && this.queriedNonDicomDataList.size() != 0) {
            activatedEnhancedStudy.setNonDicomList( new ArrayList<NonDicomData>(this.queriedNonDicomDataList) );
        }
        
        setupSeriesListDisplayAdapter(activatedEnhancedStudy);
    }

    private void onNonDicomDataListProcessingResultsComplete(List<NonDicomData> nonDicomDataList) {

        // The field persists across queries and is never cleared, so a later query that returns
        // null leaves the previous study's list here to be attached.
        this.queriedNonDicomDataList = nonDicomDataList;
        this.cancelQueryCallback.execute(null);
    }
    
    /* ------------------------------------------------------------------------
                    External State Checking
       ------------------------------------------------------------------------
    */
        
    private boolean imageViewerContainsStudy(EnhancedStudy enhancedStudy) {
        
        boolean studyIsSelected = checkTopLeftViewForStudy(enhancedStudy);
        
        // A match in the top-left view is enough; the bottom-right view is checked only in split
        // layout mode.
        if(studyIsSelected){
            // no need to continue
            studyIsSelected = true;
        }
        // check other side of view
        else if(LayoutUtil.getLayoutMode(framework).equals("Split")){
             studyIsSelected = checkBottomRightViewForStudy( enhancedStudy);
        }
        
        return studyIsSelected;
    }
    
    private boolean checkTopLeftViewForStudy(EnhancedStudy enhancedStudy){
        boolean result = false;
        boolean studyIsSelected = false;
        // Returns on the first match; the volume check runs before the non-DICOM check, which is
        // skipped when the study has no non-DICOM list.
        UUID viewGuid_top_left = layoutView.getTopLeftViewId();
        String selectedVolume_top_left = StudyContentUtil.getSelectedVolume(this.framework, viewGuid_top_left);
        if(!StringUtil.isNullOrEmpty(selectedVolume_top_left)){
            studyIsSelected = StudyContentUtil.checkVolumeExistsInSeriesList(selectedVolume_top_left, enhancedStudy.getSeriesList());
            if(studyIsSelected){
                result = true;
                return result;
            }
        }
        // check the non-dicom to see if it is in this list
        if(enhancedStudy.getNonDicomList() != null){
            String selectedNonDicom_top_left = StudyContentUtil.getSelectedNonDicomURL(this.framework, viewGuid_top_left);
            if(!StringUtil.isNullOrEmpty(selectedNonDicom_top_left)){
                studyIsSelected = StudyContentUtil.checkNonDicomDataExistsInNonDicomList(selectedNonDicom_top_left, enhancedStudy.getNonDicomList());
                if(studyIsSelected){
                    result = true;
                    return result;
                }
            }
        }
        
        result = studyIsSelected;
        
        return result;
    }
    
    private boolean checkBottomRightViewForStudy(EnhancedStudy enhancedStudy){
        boolean result = false;
        boolean studyIsSelected = false;
        // Same checks as the top-left view, applied to the bottom-right view.
        UUID viewGuid_bottom_right = layoutView.getBottomRightViewId();
        String selectedVolume_bottom_right = StudyContentUtil.getSelectedVolume(this.framework, viewGuid_bottom_right);
        if(!StringUtil.isNullOrEmpty(selectedVolume_bottom_right)){
            studyIsSelected = StudyContentUtil.checkVolumeExistsInSeriesList(selectedVolume_bottom_right, enhancedStudy.getSeriesList());
            if(studyIsSelected){
                result = true;
                return result;
            }
        }
        // check the non-dicom to see if it is in this list
        if(enhancedStudy.getNonDicomList() != null){
            String selectedNonDicom_bottom_right = StudyContentUtil.getSelectedNonDicomURL(this.framework, viewGuid_bottom_right);
            if(!StringUtil.isNullOrEmpty(selectedNonDicom_bottom_right)){
                studyIsSelected = StudyContentUtil.checkNonDicomDataExistsInNonDicomList(selectedNonDicom_bottom_right, enhancedStudy.getNonDicomList());
                if(studyIsSelected){
                    result = true;
                    return result;
                }
            }
        }
        
        result = studyIsSelected;
        
        return result;
    }


    /* ------------------------------------------------------------------------
        Study List
       ------------------------------------------------------------------------
    */
    
    private ArrayList<EnhancedStudy> getDisplayableStudyList() {
        // check to see if the study list was already retrieved
        if(this.displayableStudyList == null){
            // Fetched once and cached; after the manager's list changes, resetDisplayableStudyList
            // must be called before notifying the list view, or counts and positions stay stale.
            this.displayableStudyList = studyManager.getDisplayableStudyList();
        }
        
        return this.displayableStudyList;
    }
    
    // Reset the current study list from the studyManager
    public void resetDisplayableStudyList(){
        // Next access refetches from the study manager.
        this.displayableStudyList = null;
    }

}
