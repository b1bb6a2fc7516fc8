/*
 * Ties one task GUID to its data node in the framework state tree. The constructor builds the node
 * path, creates a ResmdTaskDataChangedHandler for that path and registers it with the framework,
 * so changes under the node reach the handler. setupCallback passes a completion callback to that
 * handler. dispose unregisters the handler and clears it, after which both status queries return
 * false.
 */
package com.jalnetia.resmd.task;

import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;

import java.util.Map;
import java.util.UUID;

public class ResmdTask {

	private static final String TAG = "ResMDTask";
	
	private ResMDFramework framework = null;
	private String taskDataPath;
    private ResmdTaskDataChangedHandler taskDataChangedHandler = null;
    
    private UUID taskGuid;

    public ResmdTask(ResMDFramework framework, UUID taskGuid){
    	
        this.framework =  framework;
        this.taskGuid = taskGuid;

        // Build the task data path. If the server uses the legacy guid format,
        // make modifications to the string so the path built is correct.
        String taskGuidStr = taskGuid.toString();
        Server server =  ResMDApplication.getCurrentServerConnection().getServer();
        // UUID.toString gives lowercase hex, so the path ends in lowercase unless the server uses
        // the legacy format, in which case the whole GUID is uppercased.
        if (VersionCompatibility.doesServerUseLegacyGuidFormat(server)) {
        	taskGuidStr = taskGuidStr.toUpperCase();
        }
        taskDataPath = ResmdTaskManager.TASKDATA_PATH + "/GUID-" + taskGuidStr;
       	// The handler is given the UUID object, not the adjusted string, so the GUID it later
       	// sends back is in lowercase form.
       	taskDataChangedHandler = new ResmdTaskDataChangedHandler(this.framework,taskDataPath,taskGuid);
       	framework.addChildChangedHandler(taskDataPath,  taskDataChangedHandler);
    }
 
    /**
     * Must be called before dispose, since it dereferences the handler, which dispose sets to
     * null.
     */
    public void setupCallback(TaskCallback<Map<String, Object>> callback,  Map<String, Object> callbackParameter){
        taskDataChangedHandler.setupCallback(callback,callbackParameter);
    }
    
    /**
     * The null check makes a second call do nothing.
     */
    public void dispose(){
        if (taskDataChangedHandler != null){
            framework.removeChildChangedHandler(taskDataPath, taskDataChangedHandler);
            taskDataChangedHandler = null;
        }
    }

    /**
     * Only this field changes; the handler keeps the framework it was built with.
     */
    public void setFramework(ResMDFramework framework){
        this.framework = framework;
    }

    public UUID getUuid(){
        return taskGuid;
    }

    /**
     * The path and handler stay tied to the GUID given at construction.
     */
    public void setUuid( UUID uuid){
        this.taskGuid = uuid;
    }
    
    public String getTaskDataPath(){
        String taskDataPathValue = new String(taskDataPath);
        return taskDataPathValue;
    }
    
    public boolean isTaskDataChangedHandlerCreated(){
        return (taskDataChangedHandler != null);
    }
    
    public boolean isTaskCallbackSet(){
        return ((taskDataChangedHandler!= null) && (taskDataChangedHandler.isTaskCallbackSet()));
    }
}
