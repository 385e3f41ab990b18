package com.quateren.core.util;

/**
 * A counter that is safe across threads, as ObjectPool counts consecutive connect failures.
 */
public class AtomicInteger extends java.util.concurrent.atomic.AtomicInteger {

    private static final long serialVersionUID = 4302375718529218711L;

    /**
     * @return the current value
     */
    public int getVal() {
        return get();
    }

    /**
     * Sets the value back to 0.
     */
    public void reSetVal() {
        set(0);
    }
}
