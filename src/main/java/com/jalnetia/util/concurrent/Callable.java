/*
 * Single-method task type whose call returns a value or throws any Exception.
 */
package com.jalnetia.util.concurrent;

public abstract interface Callable<V>
{
  public abstract V call()
    throws Exception;
}
