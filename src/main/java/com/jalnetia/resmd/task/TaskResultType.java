package com.jalnetia.resmd.task;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Server result strings; lookups are exact and case-sensitive.
 */
public enum TaskResultType {

    //The task cannot be run because it has been unregistered
    //or cancelled by its initiator and still has a task result of pending OR
    //The task was acknowledged before it completed
    INCOMPLETE("Incomplete"),

    //The task ran successfully to completion.
    COMPLETE("Complete"),

    //The task did not complete successfully.
    FAILED("Failed"),

    //The task was cancelled.
    CANCELLED("Cancelled");

    private String text;

    TaskResultType(String text) {
        this.text = text;
    }

    public String asText(){
        return text;
    }

    /**
     * Filled from values() in the static block, so each added constant becomes parsable
     * automatically.
     */
    private static final Map<String, TaskResultType> stringMap = new HashMap<String, TaskResultType>();
    static {
        for(TaskResultType e : TaskResultType.values()){
            stringMap.put(e.text, e);
        }
    }

    /**
     * Static method to return the enum based on the string passed
     */
    public static TaskResultType fromString(String name) {
        if( !stringMap.containsKey(name)){
            // The message has no space before "not found", and null input also ends up here.
            throw new NoSuchElementException(name +"not found");
        }
        return stringMap.get(name);
    }

}
