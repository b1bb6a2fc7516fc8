package com.jalnetia.resmd.net;

import android.os.Handler;

import com.jalnetia.resmd.AndroidHttpClient;
import com.jalnetia.util.concurrent.Callable;
import com.jalnetia.util.concurrent.CountDownLatch;
import com.jalnetia.util.concurrent.Future;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * MultiHttpCallable simply runs a series of asynchronous HTTP requests.
 * <p>
 * {@link #call()} is designed to block the calling thread until the completion of all of the
 * specified tasks. Failures of tasks added as mandatory are rethrown together as a
 * {@link MultipleExecutionException}.
 */
public class MultiHttpCallable implements Callable<Boolean>, HttpExecutorAware {
    
    private List<CallableTaskStatusHolder<?>> tasks = new ArrayList<CallableTaskStatusHolder<?>>();
    private Handler uiHandler;
    private HttpThreadPoolExecutor executor;
    private AndroidHttpClient client;



    /**
     * Instantiates a new MultiHttpCallable. 
     */
    public MultiHttpCallable() {
        // The no-argument constructor binds the Handler to the constructing thread's Looper, so it
        // must be built on a thread that has one; callbacks then run on that thread.
        this.uiHandler = new Handler();
    }
    
    /**
     * Instantiates a new MultiHttpCallable.
     * @param uiHandler - The {@link Handler} to be used for the execution of the TaskStatusHandler's success and failure callbacks.
     */
    public MultiHttpCallable(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }
    
    @Override
    public void setExecutor(HttpThreadPoolExecutor executor) {
        this.executor = executor;
    }
    
    @Override
    public void setClient(AndroidHttpClient httpClient) {
        this.client = httpClient;
    }
    
    /**
     * Adds a {@link HttpCallable} task to the list of tasks that this object will execute.<br />
     * This method tells this object to ignore the response of the specified task. Use the
     * overload that allows specification of a {@link TaskStatusHandler} if the response is of
     * interest.
     * 
     * @param task - The asynchronous http task to be added.
     */
    public <T> void add(HttpCallable<T> task) {
        tasks.add(new CallableTaskStatusHolder<T>(task));
    }
    
    /**
     * Adds a {@link HttpCallable} task to the list of tasks that this object will execute.  This
     * will provide a (UI thread) callback for successful and failed execution of the
     * specified {@link HttpCallable}.
     * 
     * @param task - The asynchronous http task to be added.
     * @param handler - The {@link TaskStatusHandler} to be executed on the success / failure of the task.
     */
    public <T> void add(HttpCallable<T> task, TaskStatusHandler<T> handler) {
        tasks.add(new CallableTaskStatusHolder<T>(task, handler));
    }

    /**
     * Adds a {@link HttpCallable} task to the list of tasks that this object will execute.  This
     * will provide a (UI thread) callback for successful and failed execution of the
     * specified {@link HttpCallable}.
     * 
     * @param task - The asynchronous http task to be added.
     * @param isMandatory - Whether the task must be executed successfully for the execution to have succeeded
     * @param handler - The {@link TaskStatusHandler} to be executed on the success / failure of the task.
     */
    public <T> void add(HttpCallable<T> task, boolean isMandatory, TaskStatusHandler<T> handler) {
        tasks.add(new CallableTaskStatusHolder<T>(task, isMandatory, handler));
    }
    
    @Override
    public Boolean call() throws Exception {
        boolean result = true;
        // All tasks are submitted before any result is awaited, so the requests run in parallel
        // rather than one after another.
        for (CallableTaskStatusHolder<?> taskStatusHolder : tasks) {
            taskStatusHolder.startTask();
        }

        ArrayList<Throwable> mandatoryTaskErrors = new ArrayList<Throwable>();
        // Results are collected in the order tasks were added, and each status callback finishes
        // before the next task is examined, so callbacks also run in add order.
        for (CallableTaskStatusHolder<?> taskStatusHolder : tasks) {
            boolean success = taskStatusHolder.processTaskStatus();
            if (!success){
                result = false;
                if (taskStatusHolder.isMandatory()){
                    mandatoryTaskErrors.add(taskStatusHolder.getError());
                }
            } 
        }
        // A failing optional task only turns the result false; the exception is thrown only when
        // at least one mandatory task failed, and it carries every mandatory error, not just the
        // first.
        if (!result && mandatoryTaskErrors.size() > 0){
            throw new MultipleExecutionException(mandatoryTaskErrors); 
        }
        return result;
    }
    
    private class CallableTaskStatusHolder<T> {
        
        HttpCallable<T> task;
        TaskStatusHandler<T> handler;
        Future<T> future;
        private Throwable error;
        private boolean isMandatory;
        
        public CallableTaskStatusHolder(HttpCallable<T> task) {
            this.task = task;
        }
        public CallableTaskStatusHolder(HttpCallable<T> task, TaskStatusHandler<T> handler) {
            this.task = task;
            this.handler = handler;
        }
        public CallableTaskStatusHolder(HttpCallable<T> task, boolean isMandatory, TaskStatusHandler<T> handler) {
            this.task = task;
            this.handler = handler;
            this.isMandatory = isMandatory;
        }
        
        public void startTask() {
            // The executor and client must be set on this object before call(), because each task
            // receives them here and a null executor fails at submit.
            task.setExecutor(executor);
            task.setClient(client);
            future = executor.submit(task);
        }
        
        public boolean processTaskStatus() throws InterruptedException {
            boolean success = true;
            try {
                // This first get() waits for completion and throws on task failure before any UI
                // work is posted, so onSuccess is reached only for a successful task.
                future.get(); //As it executes the task waiting to execute handler on UI thread
                if (handler != null){
                    /** Get the value returned by the task executing the HttpCallable. If it went smoothly,
                     *  the TaskStatusHandler object's onSuccess() method will be called.
                     * */ 
                    final T value = future.get();
                    // The latch makes this worker thread wait until the UI thread has run the
                    // callback, so callbacks never overlap and their side effects are visible once
                    // call() returns. If uiHandler's thread is the one blocked in call(), this
                    // waits forever.
                    final CountDownLatch latch = new CountDownLatch(1);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(value);
                            latch.countDown();
                        }
                    });
                    latch.await();
                }
            } catch(InterruptedException ex) {
                throw ex;
            } catch(final Throwable ex) {
                if (handler != null){
                    final CountDownLatch latch = new CountDownLatch(1);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(ex);
                            latch.countDown();
                        }
                    });
                    latch.await();
                }
                setError(ex);
                success = false;
            }
            return success;
        }
        
        public void setError(Throwable error){
           this.error = error; 
        }
        public Throwable getError(){
            return error;
        }
        public boolean isMandatory(){
            return isMandatory;
        }
    }

}
