/*
 * Relays sensor callbacks to a wrapped listener until onDestroy clears it, after which callbacks
 * are dropped. All three methods synchronize on the forwarder, so a callback already in progress
 * finishes before the recipient is cleared.
 */
package com.jalnetia.view.gestures;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class SensorEventListenerForwarder
  implements SensorEventListener
{
  private SensorEventListener recipient;

  public SensorEventListenerForwarder(SensorEventListener recipient)
  {
    // Rejecting null here means a null recipient can only result from onDestroy.
    if (recipient == null) {
      throw new IllegalArgumentException("recipient cannot be null.");
    }

    this.recipient = recipient;
  }

  public synchronized void onAccuracyChanged(Sensor sensor, int accuracy)
  {
    if (this.recipient != null)
      this.recipient.onAccuracyChanged(sensor, accuracy);
  }

  public synchronized void onSensorChanged(SensorEvent event)
  {
    if (this.recipient != null)
      this.recipient.onSensorChanged(event);
  }

  public synchronized void onDestroy()
  {
    this.recipient = null;
  }
}
