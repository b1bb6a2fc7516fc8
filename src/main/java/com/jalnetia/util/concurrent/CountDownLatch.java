/*
 * A thin wrapper with the JDK latch's rules: countDown at zero has no effect, and await returns at
 * once if the count is already zero.
 */
package com.jalnetia.util.concurrent;

/**
 * await blocks until countDown has been called count times; the work is done by
 * java.util.concurrent.CountDownLatch.
 */
public class CountDownLatch {
  private final java.util.concurrent.CountDownLatch latch;

  public CountDownLatch(int count) {
    latch = new java.util.concurrent.CountDownLatch(count);
  }

  public void await()
    throws InterruptedException {
    latch.await();
  }

  public void countDown() {
    latch.countDown();
  }
}
