/*
 * Unchecked, so execute and submit can throw it without declaring it; ThreadPoolExecutor builds
 * its message from the task and the executor.
 */
package com.jalnetia.util.concurrent;

/**
 * Thrown when an executor cannot take a task, for instance after shutdownNow.
 */
public class RejectedExecutionException extends RuntimeException {
  private static final long serialVersionUID = -375805702767069545L;

  public RejectedExecutionException(String message) {
    super(message);
  }
}
