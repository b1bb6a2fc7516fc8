/*
 * Handle for a pending result with cancel and status queries; both get forms declare
 * ExecutionException and InterruptedException, and the timed one also TimeoutException.
 */
package com.jalnetia.util.concurrent;

public abstract interface Future<V> {
  public abstract boolean cancel(boolean paramBoolean);

  public abstract boolean isCancelled();

  public abstract boolean isDone();

  public abstract V get()
    throws InterruptedException, ExecutionException;

  public abstract V get(long paramLong, TimeUnit paramTimeUnit)
    throws InterruptedException, ExecutionException, TimeoutException;
}
