/*
 * Holds a single value in an AtomicReference so it can be read and replaced from any thread, and
 * reports its string form as profiler info.
 */
package calrinor.diagnostics;

import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;

import calrinor.xml.XmlUtility;

public class SimpleValueProfiler<T> implements Profiler {
    private final AtomicReference<T> value;

    public SimpleValueProfiler(final T initialValue) {
        this.value = new AtomicReference<T>(initialValue);
    }

    public T getValue() {
        return this.value.get();
    }

    public void setValue(final T newValue) {
        this.value.set(newValue);
    }

    @Override
    public Element getProfilerInfo() {
        // A null value makes toString throw a NullPointerException.
        return XmlUtility.createElement("Value", this.value.get().toString());
    }

    @Override
    public void terminate() {
        // nothing to do...
    }
}
