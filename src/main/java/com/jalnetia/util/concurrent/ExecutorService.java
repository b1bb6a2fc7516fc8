/*
 * The package's executor contract: submit takes a Callable or a Runnable and returns this
 * package's Future, and shutdownNow stops the executor.
 */
package com.jalnetia.util.concurrent;

import java.util.List;

public abstract interface ExecutorService extends Executor
{
  public abstract <T> Future<T> submit(Callable<T> paramCallable);

  public abstract Future<?> submit(Runnable paramRunnable);

  /**
   * Interrupts running tasks and returns those that never started.
   */
  public abstract List<Runnable> shutdownNow();
}
