/*
 * Removes a task from the shared task map when its data node is deleted, recovering the GUID from
 * the event path. Other change types are ignored.
 */
package com.jalnetia.resmd.task;

import java.util.Map;
import java.util.UUID;

import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlChangeType;

public class  TaskDataChangedHandler  implements EventHandler<ValueChangedEventArgs>{

    private Map<UUID,ResmdTask> taskMap;
    private XmlChangeType xmlChangeType;

    @Override
    public void invoke(Object source, ValueChangedEventArgs args) {
        xmlChangeType = args.getXmlChangeType();
        //Task data was removed from the state
        if(xmlChangeType.equals(XmlChangeType.Deletion)){
            // UUID.fromString also accepts uppercase hex, so legacy-format paths parse as well.
            String taskGuidString = args.getPath().replace("/TaskData/GUID-","");
            UUID taskGuid = UUID.fromString(taskGuidString);
            //Check to see if task is registered in the list
            if(taskMap.containsKey(taskGuid)){
                // The task is removed without dispose, so its own data handler stays registered.
                this.taskMap.remove(taskGuid);
            }
        }
    }

    public TaskDataChangedHandler(Map<UUID, ResmdTask> taskMap) {
        this.taskMap = taskMap;
    }

    
}
