/*
 * Extends Queue with operations that may wait: put, take and the timed offer and poll declare
 * InterruptedException, the timed forms take a duration plus a TimeUnit, and both drainTo forms
 * return a count.
 */
package com.jalnetia.util.concurrent;

import java.util.Collection;
import java.util.Queue;

public interface BlockingQueue<E> extends Queue<E> {
  boolean add(E paramE);

  boolean offer(E paramE);

  void put(E paramE)
    throws InterruptedException;

  boolean offer(E paramE, long paramLong, TimeUnit paramTimeUnit)
    throws InterruptedException;

  E take()
    throws InterruptedException;

  E poll(long paramLong, TimeUnit paramTimeUnit)
    throws InterruptedException;

  int remainingCapacity();

  boolean remove(Object paramObject);

  boolean contains(Object paramObject);

  int drainTo(Collection<? super E> paramCollection);

  int drainTo(Collection<? super E> paramCollection, int paramInt);
}
