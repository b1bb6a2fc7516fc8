/*
 * A checked exception carrying a task's failure; ThreadPoolExecutor's future builds it from the
 * cause of the JDK's ExecutionException.
 */
package com.jalnetia.util.concurrent;

/**
 * Thrown by Future.get when the task ended with an exception; getCause is that exception.
 */
public class ExecutionException extends Exception {
  private static final long serialVersionUID = 7830266012832686185L;

  protected ExecutionException() {
  }

  public ExecutionException(Throwable cause) {
    super(cause);
  }
}
