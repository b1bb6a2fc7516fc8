/*
 * Builds a Thread around a given Runnable through one method.
 */
package com.jalnetia.util.concurrent;

public abstract interface ThreadFactory
{
  public abstract Thread newThread(Runnable paramRunnable);
}
