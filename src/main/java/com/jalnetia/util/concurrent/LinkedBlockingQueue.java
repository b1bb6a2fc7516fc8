/*
 * An unbounded FIFO queue inherited from the JDK. The two timed methods unwrap this package's
 * TimeUnit through its unit field and call the JDK overloads.
 */
package com.jalnetia.util.concurrent;

/**
 * A java.util.concurrent.LinkedBlockingQueue that is also this package's BlockingQueue, so a
 * ThreadPoolExecutor can hand it to the JDK pool as it is. Only the timed calls differ, by the
 * TimeUnit they take.
 */
public class LinkedBlockingQueue<E> extends java.util.concurrent.LinkedBlockingQueue<E> implements BlockingQueue<E> {
  private static final long serialVersionUID = -6903933977591709194L;

  public LinkedBlockingQueue() {
  }

  public boolean offer(E paramE, long paramLong, TimeUnit paramTimeUnit)
    throws InterruptedException {
    // This resolves to the inherited JDK overload, not to this method, because the last argument
    // is a java.util.concurrent.TimeUnit.
    return offer(paramE, paramLong, paramTimeUnit.unit);
  }

  public E poll(long paramLong, TimeUnit paramTimeUnit)
    throws InterruptedException {
    return poll(paramLong, paramTimeUnit.unit);
  }
}
