/*
 * Reports how many times tick() is called per second. Ticks are counted under a mutex, and every
 * windowMs a timer runs the shared update task. That task divides the count by the milliseconds
 * elapsed since the last update, stores the rate and zeroes the count. reset() restarts both the
 * count and the timer schedule.
 */
package calrinor.diagnostics;

import java.util.Timer;
import java.util.TimerTask;

import org.jdom.Element;

import calrinor.util.MonotonicTimeUtil;
import calrinor.xml.XmlUtility;

public class FrequencyProfiler implements Profiler {
    private double frequency;
    private int ticks;
    private Timer updateTimer;
    private final Object mutex = new Object();
    private final long windowMs;
    private long lastUpdate;
    /**
     * Shared update logic that is never scheduled itself; it is only called from the wrapper each
     * new timer receives.
     */
    private final TimerTask onUpdateTimer;

    public FrequencyProfiler(final long windowMs) {
        this.windowMs = windowMs;
        this.lastUpdate = MonotonicTimeUtil.currentTimeMillis();

        // timer task to calculate the frequency
        this.onUpdateTimer = new TimerTask() {
            @Override
            public void run() {
                synchronized (FrequencyProfiler.this.mutex) {
                    final long now = MonotonicTimeUtil.currentTimeMillis();
                    final long throughputTimeMs = now - FrequencyProfiler.this.lastUpdate;

                    FrequencyProfiler.this.lastUpdate = now;

                    // Example: 50 ticks over 2000 ms give 0.025 per ms, stored as 25.0.
                    final double throughput = (double) FrequencyProfiler.this.ticks / (double) throughputTimeMs;
                    final double frequency = throughput * 1000.0;

                    FrequencyProfiler.this.frequency = frequency;
                    FrequencyProfiler.this.ticks = 0;
                }
            }
        };

        // start the update timer
        startUpdateTimer();
    }

    public void tick() {
        synchronized (this.mutex) {
            // Counted until the next update zeroes it.
            this.ticks++;
        }
    }

    public void reset() {
        synchronized (this.mutex) {
            // A cancelled Timer cannot schedule again, so startUpdateTimer builds a new one.
            this.updateTimer.cancel();

            this.ticks = 0;
            this.lastUpdate = MonotonicTimeUtil.currentTimeMillis();

            startUpdateTimer();
        }
    }

    @Override
    public Element getProfilerInfo() {
        synchronized (this.mutex) {
            return XmlUtility.createElement("Frequency", String.format("%.2f", this.frequency));
        }
    }

    private void startUpdateTimer() {
        // Reentrant when reached from reset, which already holds the mutex.
        synchronized (this.mutex) {
            this.updateTimer = new Timer();

            // schedule next update; a TimerTask can only be scheduled once, so wrap it for each new timer
            this.updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    FrequencyProfiler.this.onUpdateTimer.run();
                }
            }, this.windowMs, this.windowMs);
        }
    }

    @Override
    public void terminate() {
        // Cancels whichever timer the latest reset or the constructor created.
        this.updateTimer.cancel();
    }
}
