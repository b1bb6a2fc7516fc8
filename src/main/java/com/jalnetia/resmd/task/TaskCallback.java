package com.jalnetia.resmd.task;

/**
 * Called once per finished task with the registration parameter and the server's raw result
 * strings.
 */
public interface TaskCallback<T> {

    /*
     * The call back that user specifies while 
     * building task. Or any object that implements this
     * interface.
     * @param param
     */
    public void execute(T param,String taskResult,String taskExtendedResult);

}
