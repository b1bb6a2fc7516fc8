/*
 * Extends ExecutorService with scheduling: schedule takes a Callable or Runnable plus one delay,
 * while scheduleAtFixedRate and scheduleWithFixedDelay take a Runnable, two long values and a
 * single TimeUnit for both. Each returns a ScheduledFuture.
 */
package com.jalnetia.util.concurrent;

public abstract interface ScheduledExecutorService extends ExecutorService
{
  public abstract <V> ScheduledFuture<V> schedule(Callable<V> paramCallable, long paramLong, TimeUnit paramTimeUnit);

  public abstract ScheduledFuture<?> schedule(Runnable paramRunnable, long paramLong, TimeUnit paramTimeUnit);

  public abstract ScheduledFuture<?> scheduleAtFixedRate(Runnable paramRunnable, long paramLong1, long paramLong2, TimeUnit paramTimeUnit);

  public abstract ScheduledFuture<?> scheduleWithFixedDelay(Runnable paramRunnable, long paramLong1, long paramLong2, TimeUnit paramTimeUnit);
}
