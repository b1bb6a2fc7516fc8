/*
 * Comparable type that reports its remaining delay converted to a requested TimeUnit.
 */
package com.jalnetia.util.concurrent;

public abstract interface Delayed extends Comparable<Delayed> {
  public abstract long getDelay(TimeUnit paramTimeUnit);
}
