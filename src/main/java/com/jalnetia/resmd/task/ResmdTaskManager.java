package com.jalnetia.resmd.task;

import com.jalnetia.resmd.ResMDFramework;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps one ResmdTask per guid, shared with the list and data handlers, which add and remove
 * entries themselves.
 */
public class ResmdTaskManager {
    
    public static final String TASKLIST_PATH = "/TaskList";
    public static final String TASKDATA_PATH = "/TaskData";
    
    private ResMDFramework framework = null;
        
    private Map<UUID,ResmdTask> taskMap = new HashMap<UUID,ResmdTask>();

    private TaskListChangedHandler taskListChangedHandler = null;
    private TaskDataChangedHandler taskDataChangedHandler = null;
    
    public ResmdTaskManager(ResMDFramework framework){
        this.framework= framework;
        // Handlers are attached at construction, so tasks the server starts are picked up without
        // any registerTask call.
        handleTasksStartedByServer();
    }

    private void handleTasksStartedByServer(){
        taskListChangedHandler = new TaskListChangedHandler(framework,TASKLIST_PATH,taskMap);
        taskDataChangedHandler = new TaskDataChangedHandler(taskMap);
        framework.getState().getStateManager().addChildChangedHandler(TASKLIST_PATH, taskListChangedHandler);
        framework.getState().getStateManager().addChildChangedHandler(TASKDATA_PATH, taskDataChangedHandler);
    }

    public UUID registerTask(TaskCallback<Map<String, Object>> callback,  Map<String, Object> callbackParameter){
        UUID taskGuid = UUID.randomUUID();	
        ResmdTask resmdTask = new ResmdTask(framework,taskGuid);
        resmdTask.setupCallback(callback, callbackParameter);
        // The task and its handler exist before the map entry, so a list change in between would
        // not create a duplicate.
        taskMap.put(taskGuid, resmdTask);
        return taskGuid;
    }

    /**
     *  Disposes the task and removes it from this manager.
     */    
    public void unregisterTask(UUID taskuuid){
        // An unknown uuid is ignored, for example after a data deletion already removed it.
        ResmdTask resmdTask = taskMap.get(taskuuid);
        if (resmdTask != null) {
            resmdTask.dispose();
        }
        taskMap.remove(taskuuid);
    }

    /**
     *  Returns if the provided task UUID is a task
     *  that was registered with this manager. 
     *  
     * @param taskuuid UUID of the task
     * @return true if the task is registered
     */
    public boolean isTaskRegistered(UUID taskuuid){
        return taskMap.containsKey(taskuuid);
    }
}
