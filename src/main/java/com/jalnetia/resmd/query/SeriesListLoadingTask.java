/*
 * Loads everything the series list of a study needs in the background. doInBackground resolves the
 * study, then for a plain study, or for each study inside an Exam, submits a batch of parallel
 * requests for series, key objects, PDF reports and, if enabled, text and structured reports,
 * blocking until each batch completes. The success handlers of those requests add into shared
 * maps, sets and lists held in fields, so all of an Exam's studies feed one set of results.
 * processResults then passes those collections to SeriesListLoadingUtilities together with an
 * empty series list, and the two callbacks report completion.
 */
package com.jalnetia.resmd.query;

import android.os.AsyncTask;
import android.os.Handler;

import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.model.EnhancedStudy;
import com.jalnetia.resmd.model.Exam;
import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.KeyObject;
import com.jalnetia.resmd.model.ReferencedInstance;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.SeriesDateTimeComparator;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.net.MultiHttpCallable;
import com.jalnetia.resmd.net.TaskStatusHandler;
import com.jalnetia.resmd.util.SeriesListLoadingUtilities;
import com.jalnetia.util.Log;
import com.jalnetia.util.concurrent.ExecutionException;
import com.jalnetia.util.concurrent.Future;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Background thread task for loading the series list 
 * In an AsyncTask, onPreExecute() and onPostExecute() are invoked on the
 * UI thread, while doInBackground() runs on a background thread.  Use threads,
 * Handler classes, or the other Java threading primitives if your code needs the UI thread.
 */
public class SeriesListLoadingTask extends AsyncTask<Object, String, String> {
	public static final String TAG = "SeriesListLoadingTask";
	
	private ServerConnection connection;
	private Study study = null;
	private EnhancedStudy enhancedStudy = null;
	private List<Series> seriesList;

    /**
     * Keyed by series instance UID. The linked map keeps the order in which series were first
     * added, and a repeated UID replaces the stored series without moving it.
     */
    final Map<String, Series> foundSeriesMap = new LinkedHashMap<String, Series>();
    final List<Instance> foundReportList  = new ArrayList<Instance>();
    final List<TextReport> foundTextReportList = new ArrayList<TextReport>();
    final List<Report> foundStructuredReportList = new ArrayList<Report>();
    final HashSet<String> koReferencedSeriesList = new HashSet<String>();
    final HashSet<String> koReferencedInstances = new HashSet<String>();        
    /**
     * Maps a key object's own series UID to the referenced-instance count it reports; a second key
     * object in the same series overwrites the first entry.
     */
    final Map<String, String> numReferencesForEachKOSeries = new HashMap<String, String>();

	private boolean loadTextReports;
    private boolean loadEncapsulatedPdfReports;
    private boolean loadStructuredReports;
	
	//Callbacks for interrupted and post onPostExecute complete actions	
	private ResmdCallBack<Object> onInterruptedDuringLoadingCallback;
	private ResmdCallBack<Object> onPostExecuteCallback;
	private ResmdCallBack<SeriesListLoadingTask> onProcessingResultCompleteCallback;
	
    public Future<Boolean> queryTaskFuture = null; 
    /**
     * Bound to the looper of the thread that constructs this task. All TaskStatusHandler callbacks
     * and the interrupt callback run there one at a time, so they never touch the accumulators
     * concurrently with each other.
     */
    private Handler handler = new Handler();
    
    private String KODescription;

	public ServerConnection getConnection() {
		return connection;
	}

	public void setConnection(ServerConnection connection) {
		this.connection = connection;
	}	
	
	public void setLoadTextReports(boolean loadTextReports){
		this.loadTextReports = loadTextReports;
	}

	public void setLoadEncapsulatedPdfReports(boolean loadEncapsulatedPdfReports){
		this.loadEncapsulatedPdfReports = loadEncapsulatedPdfReports;
	}
	
    public void setLoadStructuredReports(boolean loadStructuredReports) {
        this.loadStructuredReports = loadStructuredReports;
    }
	
	public void setOnInterruptedDuringLoadingCallback(ResmdCallBack<Object> onInterruptedDuringLoadingCallback) {
		this.onInterruptedDuringLoadingCallback = onInterruptedDuringLoadingCallback;
	}

	public void setOnPostExecuteCallback(ResmdCallBack<Object> onPostExecuteCallback) {
		this.onPostExecuteCallback = onPostExecuteCallback;
	}
	
	public void setOnProcessingResultCompleteCallback(ResmdCallBack<SeriesListLoadingTask> onProcessingResultCompleteCallback) {
		this.onProcessingResultCompleteCallback = onProcessingResultCompleteCallback;
	}

	public List<Series> getSeriesList(){
		return seriesList;
	}

	/**
	 * Returns the field itself, not a copy, so callers see the set that doInBackground filled.
	 */
	public HashSet<String> getKOReferencedInstances(){
		return koReferencedInstances;
	}
	
	@Override
	protected String doInBackground(Object... params) {
    	//The first param is the Study to load
    	if (params[0] instanceof EnhancedStudy){
    		enhancedStudy = (EnhancedStudy) params[0];
    		study = enhancedStudy.getStudy();
    	} else {
    		enhancedStudy = null;
    		study = (Study) params[0];
    	}

    	// Before any batch runs, the three key-object collections are emptied, so the handlers
    	// below start from empty sets.
    	try {
			/*Clear the HashSets and HashMap of any values added 
			 * in this procedure in earlier executions
			 */
	        numReferencesForEachKOSeries.clear();
	        koReferencedSeriesList.clear();
	        koReferencedInstances.clear();

			if( study instanceof Exam ) //if this is a composite Exam made of several studies
			{
				//load series list for each study within a Exam type; text reports only for the first one
				boolean firstStudyInExam = true;
				// Studies are loaded one after another, each as its own blocking batch. Text
				// reports are requested only for the first study, so an Exam of three studies
				// makes three batches but at most one text-report request.
				for( Study s : ((Exam)study).getStudiesInExam() )
				{
					loadSeriesForStudy(s, loadTextReports && firstStudyInExam, loadEncapsulatedPdfReports, loadStructuredReports);
					firstStudyInExam = false;
				}
			}
			else //if this is a "normal" study
			{
				loadSeriesForStudy(study, loadTextReports, loadEncapsulatedPdfReports, loadStructuredReports);
			}
			
    		// Reached only after every batch has returned; an interrupt or ExecutionException
    		// skips it, leaving seriesList null.
    		processResults();
		} catch (InterruptedException e) {
			Log.d(TAG, "Interrupted during series loading.");
			// The interrupt callback is posted to the handler's thread and must be set, because it
			// is called without a null check.
			handler.post(new Runnable() {
				public void run() {
					onInterruptedDuringLoadingCallback.execute(null);
				}
			});
		} catch (ExecutionException ex) {
			Log.e(TAG,"Unhandled Execution Exception", ex);
		}
		return null;
	}
	
	@Override
    protected void onPostExecute(String result){
		// Runs on the UI thread after doInBackground returns, so onPostExecuteCallback must be
		// set. It receives the EnhancedStudy wrapper when one was passed in, and otherwise the
		// Study.
		if (enhancedStudy != null){
			onPostExecuteCallback.execute(enhancedStudy);
		} else {
			onPostExecuteCallback.execute(study);
		}
        super.onPostExecute(result);
    }
	
	//helper to load series, key objects and reports of one study as a single batch of parallel queries
	private void loadSeriesForStudy( final Study studyToLoad, boolean loadTextReports, boolean loadEncapsulatedPdfReports, boolean loadStructuredReports ) throws InterruptedException, ExecutionException
	{
		MultiHttpCallable task = new MultiHttpCallable(handler);
		// Every request is added as non-mandatory, so a failure is only logged by its onFailure,
		// and the batch future returns false instead of throwing.
		task.add(connection.loadSeriesList(studyToLoad), false, new TaskStatusHandler<List<Series>>() {
			@Override
			protected void onSuccess(List<Series> value) {
				//needed in case there are no series
				if (value != null){
					for (Series series : value){
						String seriesInstanceUID = series.getSeriesInstanceUID();
						// Series without a UID, or not visible on the client, are left out of the
						// map.
						if (seriesInstanceUID != null && !seriesInstanceUID.equals("")) {
							if (series.isVisibleOnClient()){
								foundSeriesMap.put(series.getSeriesInstanceUID(), series);
							}
						}
					}
					if (!value.isEmpty()){
						value.get(0).getStudyInstanceUID();
					}
				}
			}
			@Override
			public void onFailure(Throwable ex) {
				Log.w(TAG, "loadSeriesList failure: " + ex.getMessage());
			}
			
		});
		
		//Load the list of KeyObjects
		task.add(connection.loadKeyObjectList(studyToLoad), false, new TaskStatusHandler<List<KeyObject>>() {
			@Override
			public void onSuccess(List<KeyObject> resultKOList) {
				if (resultKOList != null){
					for (KeyObject keyObject : resultKOList){
						if (keyObject != null){
	                        numReferencesForEachKOSeries.put(keyObject.getSeriesInstanceUID(), keyObject.getNumberReferencedInstances());
	                        for (ReferencedInstance referencedInstance : keyObject.getReferencedInstanceList()){
	                        	// Each referenced instance adds its series UID and SOP instance
	                        	// UID to hash sets, so a series or instance referenced by several
	                        	// key objects is stored once.
	                        	koReferencedSeriesList.add(referencedInstance.getSeriesInstanceUID());
	                            koReferencedInstances.add(referencedInstance.getSOPInstanceUID());
	                        }
						}
					}				
				}
			}
			@Override
			public void onFailure(Throwable ex) {
				Log.w(TAG, "loadKeyObjectList failure: " + ex.getMessage());
			}
		});
		
		//try to load any PDF reports that may exist...
		task.add(connection.loadEncapsulatedPdfInstances(studyToLoad), false, new TaskStatusHandler<List<Instance>>() {
			@Override
			public void onSuccess(List<Instance> resultInstanceList) {
				if (resultInstanceList != null){
					// The PDF query is added whatever loadEncapsulatedPdfReports says; that flag
					// only reaches SeriesListLoadingUtilities. New instances are appended and the
					// whole accumulated list is re-sorted, so across an Exam it stays in one
					// order.
					foundReportList.addAll(resultInstanceList);
					Collections.sort(foundReportList, new OrderByMostRecent());
				}
			}
			
			@Override
			public void onFailure(Throwable ex) {
				Log.w(TAG, "loadEncapsulatedPdfInstances failure: " + ex.getMessage());
			}
			
		});
		
		//try to load any text reports that may exist...
		if (loadTextReports){
            task.add(connection.loadTextReports(studyToLoad), false, new TaskStatusHandler<List<TextReport>>() {
                @Override
                public void onSuccess(List<TextReport> textReportList) {
                    if (textReportList != null){
                        // Fill in the study properties and zero counts on each text report
                        for (TextReport textReport : textReportList) {
                            textReport.setPropertiesFromStudy(studyToLoad);
                            textReport.setNumberOfSeriesRelatedInstances("0");
                            textReport.setNumberOfStudyRelatedInstances("0");
                            textReport.setNumberOfStudyRelatedSeries("0");
                        }
                        // Unlike the PDF and structured lists, each text-report response is sorted
                        // on its own before being appended. Since only one study per run requests
                        // text reports, the appended list is still in one order.
                        Collections.sort(textReportList, new OrderByMostRecent());                      
                        foundTextReportList.addAll(textReportList);
                    }
                }
                
                @Override
                public void onFailure(Throwable ex) {
                    Log.w(TAG, "loadTextReports failure: " + ex.getMessage());
                }
                
            });
		}
        
        if (loadStructuredReports) {
            task.add(connection.loadStructuredReports(studyToLoad), false, new TaskStatusHandler<List<Report>>() {
                @Override
                public void onSuccess(List<Report> value) {
                    if (value != null && value.size() > 0) {
                        // Empty or null responses are skipped; otherwise the new reports are
                        // appended and the accumulated list is re-sorted.
                        foundStructuredReportList.addAll(value);
                        Collections.sort(foundStructuredReportList, new OrderByMostRecent());
                    }
                }
                @Override
                public void onFailure(Throwable ex) {
                    Log.w(TAG, "loadStructuredReports failure: " + ex.getMessage());
                }
                
            });
        }
		
		queryTaskFuture = connection.getExecutor().submit(task);
		// Blocks until every request in this batch and its posted handler have finished, so the
		// next study's batch or processResults sees complete results.
		queryTaskFuture.get();
	}
	
	private void processResults() {
        //properties for the series that were found
        seriesList = new ArrayList<Series>(foundSeriesMap.size());
        // seriesList is created empty with room for the found series and handed to the utility.
        // getSeriesList returns this same list, so its contents are whatever
        // processSeriesLoadingTaskResults leaves in it.
        SeriesListLoadingUtilities seriesListLoadingUtilities = new SeriesListLoadingUtilities.Builder()
                .loadEncapsulatedPdfReports(loadEncapsulatedPdfReports)
                .foundSeriesMap(foundSeriesMap)
                .foundReportList(foundReportList)
                .foundTextReportList(foundTextReportList)
                .foundStructuredReportList(foundStructuredReportList)
                .koReferencedSeriesList(koReferencedSeriesList)
                .koReferencedInstances(koReferencedInstances)
                .numReferencesForEachKOSeries(numReferencesForEachKOSeries)
                .seriesList(seriesList)
                .build();
        
        // Runs on the background thread. The completion callback after it is called without a null
        // check, so it must be set before the task executes.
        seriesListLoadingUtilities.processSeriesLoadingTaskResults();
        
        // Execute the callback
        onProcessingResultCompleteCallback.execute(this);	
	}
	
	@Override
    protected void onCancelled(){
        // Cancels the batch only while it is still running, passing true so its worker thread may
        // be interrupted.
        if (queryTaskFuture != null && !queryTaskFuture.isDone()){
            queryTaskFuture.cancel(true);
        }
    }

	/**
	 * Orders by study date and, only when the dates compare equal, by study time, both through
	 * doComparison. It is used for the PDF, text and structured report lists.
	 */
	public static class OrderByMostRecent extends SeriesDateTimeComparator {

        @Override
        public int compare(Series series1, Series series2) {
            int dateComparison = doComparison(series1.getStudyDate(), series2.getStudyDate());
            if (dateComparison == 0){
                dateComparison = doComparison(series1.getStudyTime(), series2.getStudyTime());
            }
            return dateComparison;
        }
        
    }	
}
