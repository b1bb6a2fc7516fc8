/*
 * Accepts Callable tasks or a Runnable plus a result and returns Futures; take, untimed poll and
 * timed poll hand back Futures, with take and timed poll interruptible.
 */
package com.jalnetia.util.concurrent;

public abstract interface CompletionService<V>
{
  public abstract Future<V> submit(Callable<V> paramCallable);

  public abstract Future<V> submit(Runnable paramRunnable, V paramV);

  public abstract Future<V> take()
    throws InterruptedException;

  public abstract Future<V> poll();

  public abstract Future<V> poll(long paramLong, TimeUnit paramTimeUnit)
    throws InterruptedException;
}
