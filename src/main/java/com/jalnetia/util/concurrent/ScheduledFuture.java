/*
 * Marker combining Delayed and Future, with no methods of its own.
 */
package com.jalnetia.util.concurrent;

public abstract interface ScheduledFuture<V> extends Delayed, Future<V>
{
}
