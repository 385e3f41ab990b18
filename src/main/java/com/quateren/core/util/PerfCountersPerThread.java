package com.quateren.core.util;

/**
 * Keeps one total of PerfCounters per thread.
 */
public class PerfCountersPerThread {

    private static final ThreadLocal COUNTERS = new ThreadLocal() {
        protected Object initialValue() {
            return new PerfCounters();
        }
    };

    private PerfCountersPerThread() {
    }

    /**
     * @return the calling thread's counters
     */
    public static PerfCounters getCounters() {
        return (PerfCounters) COUNTERS.get();
    }

    /**
     * Adds the values of the given counters into the calling thread's counters.
     */
    public static void addCounters(PerfCounters counters) {
        getCounters().add(counters);
    }
}
