/*
 * Combines RunnableFuture and ScheduledFuture, adding only the boolean isPeriodic query.
 */
package com.jalnetia.util.concurrent;

public abstract interface RunnableScheduledFuture<V> extends RunnableFuture<V>, ScheduledFuture<V>
{
  public abstract boolean isPeriodic();
}
