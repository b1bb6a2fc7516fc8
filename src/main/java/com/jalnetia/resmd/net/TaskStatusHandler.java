package com.jalnetia.resmd.net;

/**
 * TaskStatusHandler handles the success and failure callbacks of HttpCallables
 * when passed to a {@link MultiHttpCallable}.
 * <p>
 * The methods will always be executed on the UI thread.
 * The handler should expect only one of its methods to be called based on whether the {@link HttpCallable}
 * completed successfully or not.
 */
public class TaskStatusHandler<T> {
    /**
     * All callbacks default to no-ops, so subclasses override only the outcomes they care about.
     */
    protected void onSuccess(T value) {}
    protected void onFailure(Throwable ex) {}
    /**
     * MultiHttpCallable only ever calls onSuccess or onFailure, never this method.
     */
    protected void onCancelled() {} //NOT IMPLEMENTED
    
}
