/*
 * Creates tasks for GUIDs that appear in the server task list. On each change it reads the list
 * under a state lock, walks the Task children and builds a ResmdTask for every GUID missing from
 * the shared map. Each new task registers its own data handler but has no callback.
 */
package com.jalnetia.resmd.task;

import com.jalnetia.resmd.ResMDFramework;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jdom.Element;

import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;

public class TaskListChangedHandler implements EventHandler<ValueChangedEventArgs> {

    private ResMDFramework framework = null;
    private Element taskListRoot;
    private String taskListPath;
    private Map<UUID,ResmdTask> taskMap;

    public TaskListChangedHandler( ResMDFramework framework,String taskListPath, Map<UUID,ResmdTask> taskMap){
        this.framework = framework;
        this.taskListPath = taskListPath;
        this.taskMap = taskMap;
    }

    @Override
    public void invoke(Object source, ValueChangedEventArgs args) {
        XmlStateLock lock = framework.getState().acquireLock();
        try{
            taskListRoot = lock.getTree(taskListPath);
        }finally{
            lock.release();
        }
        // JDOM getChildren returns a raw List, hence the cast.
        List<Element> list = (List<Element>) taskListRoot.getChildren("Task");
        for(int i=0; i<list.size();i++){
            // A Task without a GUID child yields null here and UUID.fromString throws.
            UUID taskGuid = UUID.fromString(list.get(i).getChildText("GUID"));
            //Check to see if resmd task has not been created
            if(!taskMap.containsKey(taskGuid)){
                registerResmdTaskByTaskGuid(taskGuid);
            }
        }
    }

    private void registerResmdTaskByTaskGuid(UUID taskGuid){
        ResmdTask resmdTask = new ResmdTask(framework,taskGuid);
        taskMap.put(taskGuid, resmdTask);
    }

}
