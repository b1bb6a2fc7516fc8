/*
 * Joins Runnable and Future so one object can both run and be queried.
 */
package com.jalnetia.util.concurrent;

public abstract interface RunnableFuture<V> extends Runnable, Future<V>
{
  public abstract void run();
}
