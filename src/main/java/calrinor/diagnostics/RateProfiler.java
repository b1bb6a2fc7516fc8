/*
 * Turns an accumulated value into a per-second rate. Callers either replace or add to value. Every
 * updateFrequencyMs a timer divides it by the milliseconds elapsed since the previous update,
 * scales the result to seconds and resets value to zero.
 */
package calrinor.diagnostics;

import java.util.Timer;
import java.util.TimerTask;

import org.jdom.Element;

import calrinor.util.MonotonicTimeUtil;
import calrinor.xml.XmlUtility;

public class RateProfiler implements Profiler {
    private double rateHz;
    private final Object mutex = new Object();
    private final Timer updateTimer = new Timer();
    private double value;
    private long lastUpdate = MonotonicTimeUtil.currentTimeMillis();

    public RateProfiler(final long updateFrequencyMs) {
        this.updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (RateProfiler.this.mutex) {
                    final long now = MonotonicTimeUtil.currentTimeMillis();
                    final long deltaMs = now - RateProfiler.this.lastUpdate;

                    RateProfiler.this.lastUpdate = now;
                    // Example: changes totalling 300 over 1500 ms give 300/1500*1000 = 200.0 Hz.
                    RateProfiler.this.rateHz = (RateProfiler.this.value / (double) deltaMs) * 1000.0;
                    RateProfiler.this.value = 0;
                }
            }
        }, updateFrequencyMs, updateFrequencyMs);
    }

    public void appendAbsoluteValue(final double value) {
        synchronized (this.mutex) {
            // Replaces, rather than adds to, whatever has accumulated in the current window.
            this.value = value;
        }
    }

    public void appendRelativeChange(final double deltaValue) {
        synchronized (this.mutex) {
            this.value += deltaValue;
        }
    }

    @Override
    public Element getProfilerInfo() {
        synchronized (this.mutex) {
            return XmlUtility.createElement("Rate", String.format("%.2f", this.rateHz));
        }
    }

    @Override
    public void terminate() {
        // Stops future updates, and rateHz keeps its last value.
        this.updateTimer.cancel();
    }
}
