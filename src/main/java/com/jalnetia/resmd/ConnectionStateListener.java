package com.jalnetia.resmd;

import java.util.EventListener;

/**
 * A listener interface for objects that need to change their state based on a connection state
 * event.
 */
public interface ConnectionStateListener extends EventListener {
  /**
   * isConnected is true when a connection is now established and false when it has been lost.
   */
  void onConnectionStateChanged(boolean isConnected);
}
