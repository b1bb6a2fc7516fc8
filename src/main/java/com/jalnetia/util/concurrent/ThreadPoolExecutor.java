/*
 * Wraps a JDK ThreadPoolExecutor and translates between this package's types and the JDK's. The
 * TimeUnit is unwrapped, the queue is cast and handed over, tasks pass straight through, and every
 * returned Future is wrapped so that get throws this package's exceptions. The anonymous JDK pool
 * overrides its own beforeExecute to call this class's method, so a subclass's hook runs on the
 * worker thread before each task.
 */
package com.jalnetia.util.concurrent;

import java.util.List;

/**
 * A thread pool whose work is handed on to a java.util.concurrent.ThreadPoolExecutor. Subclasses
 * may override beforeExecute, which runs on the worker thread before each task. A task the pool
 * cannot take is refused with this package's RejectedExecutionException, and a task that fails
 * reaches Future.get as this package's ExecutionException.
 */
public class ThreadPoolExecutor implements ExecutorService {
  private final java.util.concurrent.ThreadPoolExecutor pool;

  /**
   * The queue must also be a java.util.concurrent.BlockingQueue, as this package's
   * LinkedBlockingQueue is, since the JDK pool takes it as it is.
   */
  @SuppressWarnings("unchecked")
  public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
    // The cast is unchecked, so a BlockingQueue that is not also a JDK BlockingQueue fails here
    // with ClassCastException when the executor is built.
    pool = new java.util.concurrent.ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit.unit,
        (java.util.concurrent.BlockingQueue<Runnable>) workQueue,
        new java.util.concurrent.RejectedExecutionHandler() {
          public void rejectedExecution(Runnable r, java.util.concurrent.ThreadPoolExecutor executor) {
            // Thrown from inside the JDK's execute, so it reaches whoever called execute or
            // submit. Both shutdownNow and a full queue with maximumPoolSize threads busy lead
            // here.
            throw new RejectedExecutionException("Task " + r + " rejected from " + ThreadPoolExecutor.this);
          }
        }) {
      @Override
      protected void beforeExecute(Thread t, Runnable r) {
        ThreadPoolExecutor.this.beforeExecute(t, r);
      }
    };
  }

  protected void beforeExecute(Thread t, Runnable r) {
  }

  public void execute(Runnable command) {
    pool.execute(command);
  }

  public <T> Future<T> submit(final Callable<T> task) {
    // The task is adapted to a JDK Callable so the pool can run it. Whatever it throws is stored
    // in the JDK future and later rethrown by get as this package's ExecutionException.
    return new FutureAdapter<T>(pool.submit(new java.util.concurrent.Callable<T>() {
      public T call() throws Exception {
        return task.call();
      }
    }));
  }

  public Future<?> submit(Runnable task) {
    // For a Runnable, the JDK future's get returns null on success.
    return new FutureAdapter<Object>(pool.submit(task));
  }

  public List<Runnable> shutdownNow() {
    return pool.shutdownNow();
  }

  /**
   * This package's Future over the JDK pool's, turning the JDK's ExecutionException and
   * TimeoutException into this package's.
   */
  private static class FutureAdapter<V> implements Future<V> {
    private final java.util.concurrent.Future<?> future;

    FutureAdapter(java.util.concurrent.Future<?> future) {
      this.future = future;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
      return future.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
      return future.isCancelled();
    }

    public boolean isDone() {
      return future.isDone();
    }

    @SuppressWarnings("unchecked")
    public V get()
      throws InterruptedException, ExecutionException {
      try {
        // Only the two checked JDK exceptions are caught, so a cancelled task makes get throw the
        // JDK's unchecked CancellationException unchanged.
        return (V) future.get();
      } catch (java.util.concurrent.ExecutionException e) {
        // Only the cause is kept, so callers see the task's own exception through getCause and not
        // the JDK wrapper.
        throw new ExecutionException(e.getCause());
      }
    }

    @SuppressWarnings("unchecked")
    public V get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
      try {
        return (V) future.get(timeout, unit.unit);
      } catch (java.util.concurrent.ExecutionException e) {
        throw new ExecutionException(e.getCause());
      } catch (java.util.concurrent.TimeoutException e) {
        // Only the message is carried over; the JDK exception is not attached as the cause.
        throw new TimeoutException(e.getMessage());
      }
    }
  }
}
