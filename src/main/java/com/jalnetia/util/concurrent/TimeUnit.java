/*
 * Mirrors the JDK units: each constant holds its JDK counterpart, which the executor, queue and
 * future classes read when they call the JDK.
 */
package com.jalnetia.util.concurrent;

/**
 * The units this package's timed calls take; each names the java.util.concurrent unit the work is
 * handed to.
 */
public enum TimeUnit {
  NANOSECONDS(java.util.concurrent.TimeUnit.NANOSECONDS),
  MICROSECONDS(java.util.concurrent.TimeUnit.MICROSECONDS),
  MILLISECONDS(java.util.concurrent.TimeUnit.MILLISECONDS),
  SECONDS(java.util.concurrent.TimeUnit.SECONDS),
  MINUTES(java.util.concurrent.TimeUnit.MINUTES),
  HOURS(java.util.concurrent.TimeUnit.HOURS),
  DAYS(java.util.concurrent.TimeUnit.DAYS);

  /**
   * Package-private, so only this package's classes do the conversion.
   */
  final java.util.concurrent.TimeUnit unit;

  private TimeUnit(java.util.concurrent.TimeUnit unit) {
    this.unit = unit;
  }
}
