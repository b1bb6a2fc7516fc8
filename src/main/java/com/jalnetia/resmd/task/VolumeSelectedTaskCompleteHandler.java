package com.jalnetia.resmd.task;

import com.jalnetia.resmd.ResmdCallBack;

import java.util.Map;

/**
 * Only a Complete result triggers the callback; every other known result is ignored.
 */
public class VolumeSelectedTaskCompleteHandler implements TaskCallback<Map<String, Object>>{

    private ResmdCallBack<Object> onVolumeSelectionComplete = null;

    @Override
    public void execute(Map<String, Object> param, String taskResult,String taskExtendedResult) {
        try{
            //Inspect tasks results
            TaskResultType taskResultType = TaskResultType.fromString(taskResult);

            switch(taskResultType){
                case COMPLETE:
                    // Task completed without any failures
                    if (onVolumeSelectionComplete != null){
                        // The registration parameter is not passed on; the callback always
                        // receives null.
                        onVolumeSelectionComplete.execute(null);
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
     * Registers a callback with the task to execute after the volume has been
     * completely selected. The callback is invoked with null.
     * @param onVolumeSelectionComplete callback to run on completion
     */
    public void setOnVolumeCompleteCallback(ResmdCallBack<Object> onVolumeSelectionComplete){
        this.onVolumeSelectionComplete = onVolumeSelectionComplete;
    }

}
