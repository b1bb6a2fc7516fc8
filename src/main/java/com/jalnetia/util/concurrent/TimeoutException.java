/*
 * A checked exception that FutureAdapter builds from the JDK TimeoutException, copying only its
 * message.
 */
package com.jalnetia.util.concurrent;

/**
 * Thrown by the timed Future.get when the wait bound passes before the result is there.
 */
public class TimeoutException extends Exception {
  private static final long serialVersionUID = 1900926677490660714L;

  public TimeoutException(String message) {
    super(message);
  }
}
