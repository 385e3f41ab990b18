package com.quateren.core.util;

/**
 * A timer that starts when it is made.
 */
public class PerfTimer {

    private final long startNanos = System.nanoTime();

    /**
     * @return the milliseconds since this timer was made
     */
    public long elapsedTime() {
        return (System.nanoTime() - startNanos) / 1000000L;
    }
}
