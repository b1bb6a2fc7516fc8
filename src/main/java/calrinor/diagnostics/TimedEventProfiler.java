/*
 * Times one event from begin to end and notifies completion handlers when it ends. The start is
 * taken at construction, and begin() restarts it. end() records the finish and invokes every
 * registered handler with this object as sender.
 */
package calrinor.diagnostics;

import java.util.concurrent.atomic.AtomicLong;

import org.jdom.Element;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.MonotonicTimeUtil;
import calrinor.xml.XmlUtility;

public class TimedEventProfiler implements Profiler {
    private final AtomicLong beginTime = new AtomicLong(MonotonicTimeUtil.currentTimeMillis());
    /**
     * A value of -1 marks an unfinished event, so the duration stays negative until end() is
     * called.
     */
    private final AtomicLong endTime = new AtomicLong(-1);
    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> eventCompletedHandlers;

    public TimedEventProfiler() {
        this.eventCompletedHandlers = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
    }

    public void begin() {
        this.beginTime.set(MonotonicTimeUtil.currentTimeMillis());
    }

    public void end() {
        this.endTime.set(MonotonicTimeUtil.currentTimeMillis());
        // Each call notifies the handlers again, so an EventProfiler listener would record the
        // event twice.
        this.eventCompletedHandlers.invoke(this, EmptyArgs.getInstance());
    }

    public long getDurationMs() {
        return (this.endTime.get() - this.beginTime.get());
    }

    public long getBeginTime() {
        return this.beginTime.get();
    }

    public long getEndTime() {
        return this.endTime.get();
    }

    public void addCompletedHandler(final EventHandler<EmptyArgs> handler) {
        this.eventCompletedHandlers.add(handler);
    }

    public void removeCompletedHandler(final EventHandler<EmptyArgs> handler) {
        this.eventCompletedHandlers.remove(handler);
    }

    @Override
    public Element getProfilerInfo() {
        final long durationMs = getDurationMs();
        // A negative duration, meaning end() has not run, is reported as Incomplete.
        return XmlUtility.createElement("DurationMs", (durationMs >= 0) ? Long.toString(durationMs) : "Incomplete");
    }

    @Override
    public void terminate() {
        // Detaches all handlers, so later end() calls notify nobody.
        this.eventCompletedHandlers.removeAll();
    }
}
