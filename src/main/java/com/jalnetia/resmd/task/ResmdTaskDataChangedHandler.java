/*
 * Watches one task's data node and finishes the task once it reports Finished. Each event reads
 * the node under an app-state lock, then takes its Result, State and ExtendedResult values. On
 * Finished it unregisters itself, runs the optional callback with the stored parameter and the two
 * result strings, and sends AcknowledgeTask with the GUID. Any other state leaves it registered
 * for the next event.
 */
package com.jalnetia.resmd.task;

import com.jalnetia.resmd.ResMDFramework;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jdom.Element;

import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;

public class ResmdTaskDataChangedHandler implements EventHandler<ValueChangedEventArgs>{

    private Element taskData;
    private TaskCallback<Map<String, Object>> taskCallback = null;
    private Map<String, Object> callbackParameter = null;
    private ResMDFramework framework;
    private String taskDataPath;
    private UUID taskGuid;

    public ResmdTaskDataChangedHandler(ResMDFramework framework, String taskDataPath,UUID taskGuid) {
        this.framework = framework;
        this.taskDataPath = taskDataPath;
        this.taskGuid = taskGuid;
    }

    /**
     * A null callback skips the callback step, but acknowledgement is still sent.
     */
    public void setupCallback(TaskCallback<Map<String, Object>> callback, Map<String, Object> callbackParameter){
        this.taskCallback = callback;
        this.callbackParameter = callbackParameter;
    }
    
    public boolean isTaskCallbackSet(){
        return (this.taskCallback != null);
    }

    public void removeThisHandler(){
        framework.removeChildChangedHandler(taskDataPath,this);
    }

    @Override
    public void invoke(Object source, ValueChangedEventArgs args) {
        XmlStateLock lock = framework.aquireLockForAppState();
        try{
            taskData = lock.getTree(taskDataPath);
        }
        finally{
            // The lock is released before the values are read, so the callback and command run
            // without holding it.
            lock.release();
        }
        
        // JDOM getChild returns null for a missing child, so all three children must exist or this
        // throws.
        String taskResult = taskData.getChild("Result").getValue();
        String taskState =  taskData.getChild("State").getValue();
        String taskExtendedResult = taskData.getChild("ExtendedResult").getValue();
        
        // Finished is the only state that is indicative of the task finishing
        if (taskState.equals(TaskStateType.FINISHED.asText())) {
            
            // unregister self to prevent multiple callback execution
            removeThisHandler();
            
            if (taskCallback != null) {
                taskCallback.execute(callbackParameter,taskResult,taskExtendedResult);
            }
            
            //Acknowledge task completion back to the server
            Map<String, Object> parameter = new HashMap<String, Object>();
            parameter.put("TaskGuid", taskGuid.toString());
            framework.sendCommand("AcknowledgeTask", parameter);
        }
    }

}
