/*
 * Callback receiving a Runnable together with the ThreadPoolExecutor that passed it on.
 */
package com.jalnetia.util.concurrent;

public abstract interface RejectedExecutionHandler
{
  public abstract void rejectedExecution(Runnable paramRunnable, ThreadPoolExecutor paramThreadPoolExecutor);
}
