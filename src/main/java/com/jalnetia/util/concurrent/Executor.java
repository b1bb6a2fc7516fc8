/*
 * Single-method type that accepts a Runnable for execution.
 */
package com.jalnetia.util.concurrent;

public abstract interface Executor {
  public abstract void execute(Runnable paramRunnable);
}
