package com.jalnetia.resmd.task;

import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.base.R;

import java.util.Map;

/**
 * Maps a finished load task's result onto the complete or failed callback; Incomplete and
 * Cancelled results are ignored.
 */
public class StudyLoadedTaskCompleteHandler implements TaskCallback<Map<String,Object>>{

    private ResmdCallBack<Map<String, Object>> onStudyLoadComplete = null;
    private ResmdCallBack<Map<String, Object>> onStudyPartialLoadComplete = null;
 
    @Override
    public void execute(Map<String, Object> param, String taskResult,String taskExtendedResult) {
        try{
            //Inspect tasks results
            TaskResultType taskResultType = TaskResultType.fromString(taskResult);

            switch(taskResultType){
                case COMPLETE:
                    // Load task completed without any failures
                    if (onStudyLoadComplete != null){
                        onStudyLoadComplete.execute(param);
                    }
                    break;

                case FAILED:
                    // Invoke callback and pass the error message
                    // from the extended results
                    if (onStudyPartialLoadComplete != null){

                        // The param map passed at registration is changed in place, so the same
                        // map carries titleId and message to the caller.
                        param.put("titleId", R.string.viewing_task_failed_dialog_title);
                        param.put("message", taskExtendedResult);
                        onStudyPartialLoadComplete.execute(param);
                    }
                    break;

                default:
                    //take no action
                    break;
            }
        }
        finally{

        }
    }

    /**
     *  Registers a callback with the task to execute after the server
     *  sends a notification of the study loaded task completing.
     *
     *  Note: Only executes when the task result is complete.
     */
    public void setOnStudyLoadComplete(ResmdCallBack<Map<String, Object>> onStudyLoadComplete) {
        this.onStudyLoadComplete = onStudyLoadComplete;
    }
    
    /**
     *  Registers a callback with the task to execute after the server
     *  sends a notification of the study loaded task completing.
     *
     *  Note: Only executes when the task result is failed.
     */
    public void setOnStudyPartialLoadComplete(ResmdCallBack<Map<String, Object>> onStudyPartialLoadComplete) {
        this.onStudyPartialLoadComplete = onStudyPartialLoadComplete;
    }
}
