/*
 * Measures how busy and how frequent timed events are over successive windows. begin() hands out a
 * TimedEventProfiler registered with this object, and when that event ends, invoke() records its
 * begin and end as a +1 and a -1 marker in a shared list. A timer task periodically sorts the
 * markers, sums the time during which at least one event was active, and derives duty cycle and
 * events per second for the window since the last tick. It then clears the list. Both the list and
 * the results are guarded by mutex.
 */
package calrinor.diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom.Element;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.util.MonotonicTimeUtil;
import calrinor.xml.XmlUtility;

public class EventProfiler implements Profiler, EventHandler<EmptyArgs> {
    private double dutyCycle = 0.0; //0 to 1
    private double frequency = 0.0; //events/s

    /**
     * Orders markers by time, and at equal times by active, so an end (-1) sorts before a begin
     * (+1); touching intervals therefore close before the next one opens.
     */
    private final Comparator<BeginOrEndTime> sortOnTimeThenActive = new Comparator<EventProfiler.BeginOrEndTime>() {
        public int compare(final BeginOrEndTime item1, final BeginOrEndTime item2) {
            int difference = -1;
            if (item1.time >= item2.time) {
                if (item1.time > item2.time) {
                    difference = 1;
                } else {
                    difference = item1.active - item2.active;
                }
            }
            return difference;
        }
    };

    private final Object mutex = new Object();
    private final ArrayList<BeginOrEndTime> beginAndEndTimes = new ArrayList<BeginOrEndTime>();
    /**
     * Start of the current measuring window, replaced by each timer run.
     */
    private long lastTick = MonotonicTimeUtil.currentTimeMillis();
    private final Timer updateTimer = new Timer();

    public EventProfiler(final long updateFrequencyMs) {
        // The first update runs after one period and then every period, on the timer's own thread.
        this.updateTimer.schedule(new TimerUpdate(), updateFrequencyMs, updateFrequencyMs);
    }

    public TimedEventProfiler begin() {
        final TimedEventProfiler profiler = new TimedEventProfiler();
        profiler.addCompletedHandler(this);
        return profiler;
    }

    @Override
    public Element getProfilerInfo() {
        final Element element = new Element("EventTimer");
        synchronized (this.mutex) {
            XmlUtility.setText(element, "Frequency", String.format("%.1f", this.frequency));
            XmlUtility.setText(element, "DutyCycle", String.format("%.3f", this.dutyCycle));
        }
        return element;
    }

    @Override
    public void invoke(final Object sender, final EmptyArgs args) {
        // The sender must be the TimedEventProfiler that ended, or a ClassCastException is thrown.
        final TimedEventProfiler event = (TimedEventProfiler) sender;

        synchronized (this.mutex) {
            this.beginAndEndTimes.add(new BeginOrEndTime(1, event.getBeginTime()));
            this.beginAndEndTimes.add(new BeginOrEndTime(-1, event.getEndTime()));
        }
    }

    @Override
    public void terminate() {
        this.updateTimer.cancel();
    }

    private static class BeginOrEndTime {
        int active;
        long time;

        BeginOrEndTime(final int active, final long time) {
            this.active = active;
            this.time = time;
        }
    }

    private class TimerUpdate extends TimerTask {

        @Override
        public void run() {
            long activeTime = 0;

            synchronized (EventProfiler.this.mutex) {
                final long now = MonotonicTimeUtil.currentTimeMillis();
                final long deltaMs = now - EventProfiler.this.lastTick;

                Collections.sort(EventProfiler.this.beginAndEndTimes, EventProfiler.this.sortOnTimeThenActive);

                int activeCount = 0;
                long lastBegin = 0;
                // Sweeps the markers as a union of intervals: events [0,10] and [5,20] give counts
                // 1, 2, 1, 0, so activeTime grows by 20-0 = 20, not 25.
                for (final BeginOrEndTime finishedEvent : EventProfiler.this.beginAndEndTimes) {
                    if (activeCount == 0) {
                        lastBegin = finishedEvent.time;
                    }

                    activeCount += finishedEvent.active;

                    if (activeCount != 0) {
                        continue;
                    }

                    activeTime += finishedEvent.time - lastBegin;
                }

                // Example: 4 markers over a deltaMs of 1000 give a frequency of 2/1000*1000 = 2.0
                // events/s, and an activeTime of 250 gives a duty cycle of 0.25.
                EventProfiler.this.dutyCycle = (double) activeTime / (double) deltaMs;
                EventProfiler.this.frequency = (EventProfiler.this.beginAndEndTimes.size() / 2.0 / (double) deltaMs) * 1000.0;
                EventProfiler.this.lastTick = now;
                EventProfiler.this.beginAndEndTimes.clear();
            }
        }

    }
}
