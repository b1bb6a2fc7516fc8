/*
 * Loads the non-DICOM data list for one study in the background. doInBackground unpacks the study
 * argument, submits a one-request MultiHttpCallable on the connection's executor and blocks until
 * it finishes, then runs the processing callback. The request's success handler stores the list
 * and stamps each entry with the study's UID, patient and repository fields. onPostExecute then
 * hands the original EnhancedStudy, or the plain Study, to the post-execute callback, and
 * onCancelled cancels the pending batch.
 */
package com.jalnetia.resmd.query;

import android.os.AsyncTask;
import android.os.Handler;

import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.model.EnhancedStudy;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.net.MultiHttpCallable;
import com.jalnetia.resmd.net.TaskStatusHandler;
import com.jalnetia.util.Log;
import com.jalnetia.util.concurrent.ExecutionException;
import com.jalnetia.util.concurrent.Future;

import java.util.List;

/**
 * Background thread task for loading the list of non-DICOM file data 
 * In an AsyncTask, onPreExecute() and onPostExecute() are invoked on the
 * UI thread, while doInBackground() runs on a background thread.  Use threads,
 * Handler classes, or the other Java threading primitives if your code needs the UI thread.
 */
public class NonDicomDataLoadingTask extends AsyncTask<Object, String, String> {
	public static final String TAG = "NonDicomLoadingTask";
	
	private ServerConnection connection;
	private Study study = null;
	private EnhancedStudy enhancedStudy = null;
	private List<NonDicomData> nonDicomDataList;
	
	//Callbacks for interrupted and post onPostExecute complete actions	
	private ResmdCallBack<Object> onInterruptedDuringLoadingCallback = null;
	private ResmdCallBack<Object> onPostExecuteCallback = null;
	private ResmdCallBack<NonDicomDataLoadingTask> onProcessingResultCompleteCallback = null;
	
    public Future<Boolean> queryTaskFuture = null; 
    /**
     * Created when the task is constructed, so it binds to that thread's looper. The success and
     * failure handlers and the interrupt callback all run there, and MultiHttpCallable waits for
     * each handler to finish, so that looper must keep running while doInBackground blocks.
     */
    private Handler handler = new Handler();

	public List<NonDicomData> getNonDicomDataList(){
		return nonDicomDataList;
	}

	public void setConnection(ServerConnection connection) {
		this.connection = connection;
	}	
	
	public void setOnInterruptedDuringLoadingCallback(ResmdCallBack<Object> onInterruptedDuringLoadingCallback) {
		this.onInterruptedDuringLoadingCallback = onInterruptedDuringLoadingCallback;
	}

	public void setOnPostExecuteCallback(ResmdCallBack<Object> onPostExecuteCallback) {
		this.onPostExecuteCallback = onPostExecuteCallback;
	}
	
	public void setOnProcessingResultCompleteCallback(ResmdCallBack<NonDicomDataLoadingTask> onProcessingResultCompleteCallback) {
		this.onProcessingResultCompleteCallback = onProcessingResultCompleteCallback;
	}

	@Override
	protected String doInBackground(Object... params) {
    	//The first param is the Study to load
    	if (params[0] instanceof EnhancedStudy){
    		// An EnhancedStudy wraps the Study that is actually queried; the wrapper is kept so
    		// onPostExecute can pass it back.
    		enhancedStudy = (EnhancedStudy) params[0];
    		study = enhancedStudy.getStudy();
    	} else {
    		enhancedStudy = null;
    		study = (Study) params[0];
    	}
    	try {
    		loadNonDicomDataForStudy(study);
    		processResults();
		} catch (InterruptedException e) {
			Log.d(TAG, "Interrupted during non dicom data list load");
			// Posted rather than called directly, so the interrupt callback runs on the handler's
			// thread instead of this background thread.
			handler.post(new Runnable() {
				public void run() {
					onInterruptedDuringLoadingCallback.execute(null);
				}
			});
		} catch (ExecutionException e) {
			Log.e(TAG,"Unhandled Execution Exception", e);
		}
		return null;
	}
	
	@Override
    protected void onPostExecute(String result){
		if (onPostExecuteCallback != null){
			if (enhancedStudy != null){
				onPostExecuteCallback.execute(enhancedStudy);
			} else {
				onPostExecuteCallback.execute(study);
			}
		}
        super.onPostExecute(result);
    }
	
	@Override
    protected void onCancelled(){
        if (queryTaskFuture != null && !queryTaskFuture.isDone()){
            queryTaskFuture.cancel(true);
        }
    }
	
	private void loadNonDicomDataForStudy(final Study study) throws InterruptedException, ExecutionException{
		MultiHttpCallable task = new MultiHttpCallable(handler);
		// Marked non-mandatory, so a failed request only logs through onFailure and does not
		// surface as an ExecutionException from the future; nonDicomDataList then stays null.
		task.add(connection.loadNonDicomData(study), false, new TaskStatusHandler<List<NonDicomData>>() {
			@Override
			protected void onSuccess(List<NonDicomData> incomingList){
				nonDicomDataList = incomingList;
				
				for (NonDicomData nonDicomDataInstance : nonDicomDataList){
					nonDicomDataInstance.setStudyInstanceUID(study.getStudyInstanceUID());
					nonDicomDataInstance.setPatientName(study.getPatientName());
					nonDicomDataInstance.setPatientID(study.getPatientID());
					nonDicomDataInstance.setRepositoryName(study.getRepositoryName());
			    }
			}

			@Override
			public void onFailure(Throwable ex) {
				Log.w(TAG, "loadNonDicomDataList: " + ex.getMessage());
			}	
		});
		queryTaskFuture = connection.getExecutor().submit(task);
		// Blocks this background thread until the batch, including the posted success or failure
		// handler, has completed, so processResults sees the stored list.
		queryTaskFuture.get();
	}
	
	private void processResults() {
        // Runs on the background thread, not the UI thread, and only if a callback was set.
        if (onProcessingResultCompleteCallback != null){
            onProcessingResultCompleteCallback.execute(this);
        }	
	}
	
}
