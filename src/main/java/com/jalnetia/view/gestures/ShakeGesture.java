/*
 * Detects a shake from accelerometer readings and notifies a ShakeGestureListener. connect
 * registers a SensorEventListenerForwarder that wraps this object, and disconnect unregisters and
 * destroys it, so readings reach onSensorChanged only between those calls. A reading whose squared
 * change from the last counted reading exceeds a threshold counts as a direction change if it
 * follows the previous one quickly enough. Enough quick changes within a total window fire the
 * listener and reset the counters.
 */
package com.jalnetia.view.gestures;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeGesture
  implements SensorEventListener
{
  /**
   * Milliseconds allowed between consecutive counted readings; a longer gap discards the partial
   * shake.
   */
  private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 150;
  private static final int MIN_DIRECTION_CHANGE = 3;
  /**
   * Milliseconds from the first counted reading within which the required count must be reached.
   */
  private static final int MAX_TOTAL_DURATION_OF_SHAKE = 1500;
  /**
   * Compared against a sum of squared differences, so it is in squared sensor units.
   */
  private static final int MIN_MOVEMENT = 400;
  private final ShakeGestureListener listener;
  private final SensorManager sensorManager;
  private SensorEventListenerForwarder sensorEventForwarder;
  /**
   * Zero means no shake is in progress; the first strong reading sets it.
   */
  private long firstDirectionChangeTime;
  private int directionChangeCount;
  private long lastDirectionChangeTime;
  private float lastX;
  private float lastY;
  private float lastZ;
  private boolean connected;

  public ShakeGesture(Context context, ShakeGestureListener listener)
  {
    this.firstDirectionChangeTime = 0L;
    this.directionChangeCount = 0;

    this.lastX = 0.0F;
    this.lastY = 0.0F;
    this.lastZ = 0.0F;

    this.connected = false;

    this.listener = listener;

    // If this is null, connect returns false and disconnect does nothing.
    this.sensorManager = ((SensorManager)context.getSystemService("sensor"));
  }

  public boolean connect()
  {
    boolean retval = false;

    if (this.sensorManager != null)
    {
      if (this.connected)
      {
        retval = true;
      }
      else
      {
        this.sensorEventForwarder = new SensorEventListenerForwarder(this);
        // The forwarder, not this object, is registered, so destroying it in disconnect also drops
        // any reading delivered after unregistering; the same sensor type 1 is checked again in
        // onSensorChanged.
        boolean success = this.sensorManager.registerListener(this.sensorEventForwarder, this.sensorManager.getDefaultSensor(1), 2);

        if (!success)
        {
          // A failed registration still unregisters and destroys the new forwarder, leaving
          // connected false so that a later connect can retry.
          disconnectSensorListener();
        }
        else
        {
          this.connected = true;
          retval = true;
        }
      }
    }
    return retval;
  }

  public void disconnect()
  {
    if ((this.sensorManager != null) && (this.connected))
    {
      disconnectSensorListener();

      this.connected = false;
    }
  }

  public void onSensorChanged(SensorEvent event)
  {
    if (event.sensor.getType() == 1)
    {
      float currentX = event.values[0];
      float currentY = event.values[1];
      float currentZ = event.values[2];

      // Sum of squared per-axis differences from the last counted reading, with no square root;
      // for example, a change of (15, 12, 5) gives 225 + 144 + 25 = 394, below 400, so the reading
      // is ignored.
      float totalMovement = (float)(Math.pow(currentX - this.lastX, 2.0D) + Math.pow(currentY - this.lastY, 2.0D) + Math.pow(currentZ - this.lastZ, 2.0D));

      if (totalMovement > MIN_MOVEMENT)
      {
        long currentTime = System.currentTimeMillis();

        // The first strong reading starts a shake, and setting lastDirectionChangeTime too gives
        // it a zero gap so that it is counted.
        if (this.firstDirectionChangeTime == 0L)
        {
          this.firstDirectionChangeTime = currentTime;
          this.lastDirectionChangeTime = currentTime;
        }

        // Weak readings never update lastDirectionChangeTime, so a quiet spell longer than the
        // pause limit makes the next strong reading reset the shake.
        long timeSinceLastChange = currentTime - this.lastDirectionChangeTime;

        if (timeSinceLastChange < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE)
        {
          this.lastDirectionChangeTime = currentTime;
          this.directionChangeCount += 1;

          this.lastX = currentX;
          this.lastY = currentY;
          this.lastZ = currentZ;

          // Example: counted readings at 0, 100 and 200 ms reach a count of 3 at 200 ms, which is
          // under 1500, so the listener fires.
          if ((this.directionChangeCount >= MIN_DIRECTION_CHANGE) && (currentTime - this.firstDirectionChangeTime < MAX_TOTAL_DURATION_OF_SHAKE))
          {
            this.listener.shakeGesture();

            // Resetting after firing makes the next shake start again from a zero count.
            resetShakeParameters();
          }
        }
        else
        {
          // With a gap of 150 ms or more, the current reading is not counted, and the last values
          // return to zero, so the next reading is measured from the origin.
          resetShakeParameters();
        }
      }
    }
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  /**
   * Zeroing firstDirectionChangeTime is what makes the next strong reading start a new shake.
   */
  private void resetShakeParameters()
  {
    this.firstDirectionChangeTime = 0L;
    this.directionChangeCount = 0;
    this.lastDirectionChangeTime = 0L;
    this.lastX = 0.0F;
    this.lastY = 0.0F;
    this.lastZ = 0.0F;
  }

  /**
   * Requires sensorEventForwarder to be set; disconnect calls it only while connected, and connect
   * only right after creating the forwarder.
   */
  private void disconnectSensorListener()
  {
    this.sensorManager.unregisterListener(this.sensorEventForwarder);
    this.sensorEventForwarder.onDestroy();
    this.sensorEventForwarder = null;
  }
}
