package calrinor.diagnostics;

import org.jdom.Element;

/**
 * Describes an entity that can provide information about how much time was spent
 * executing a particular block of code.
 */
public interface Profiler {
    /**
     * Gets information about this profiler. This information could include the
     * name of the profiler, statistics collected by the profiler, etc.
     * 
     */
    public Element getProfilerInfo();

    /**
     * Terminates this profiler so that it stops gathering information.
     * 
     */
    public void terminate();
}
