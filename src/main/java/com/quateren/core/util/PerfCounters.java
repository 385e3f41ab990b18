package com.quateren.core.util;

/**
 * Timings and pool counts of one use of a pooled object, or the total of one thread. Times are in
 * milliseconds. The time to create is -1 until an object is made, and again after
 * resetCounters().
 */
public class PerfCounters {

    private PerfTimer perfTimer;
    private PerfTimer stepTimer = new PerfTimer();

    private long tmToCreateObj = -1L;
    private long tmToWrite;
    private long tmToRead;
    private long tmToGetObjFromPool;
    private long tmToReleaseObjToPool;
    private int numBorrowed;
    private int numAvailable;

    /**
     * Sets all counters back to their initial values.
     */
    public void resetCounters() {
        perfTimer = null;
        tmToCreateObj = -1L;
        tmToWrite = 0;
        tmToRead = 0;
        tmToGetObjFromPool = 0;
        tmToReleaseObjToPool = 0;
        numBorrowed = 0;
        numAvailable = 0;
    }

    /**
     * Starts timing one step, which setTmToCreateObj() or addTmToWrite() then records.
     */
    public void reStartTimer() {
        stepTimer = new PerfTimer();
    }

    /**
     * Records the time since reStartTimer() as the time to create the object.
     */
    public void setTmToCreateObj() {
        tmToCreateObj = stepTimer.elapsedTime();
    }

    /**
     * Adds the time since reStartTimer() to the time to write.
     */
    public void addTmToWrite() {
        tmToWrite += stepTimer.elapsedTime();
    }

    /**
     * Adds the given counters into these; a time to create of -1 adds nothing.
     */
    synchronized void add(PerfCounters other) {
        if (other.tmToCreateObj != -1L) {
            tmToCreateObj = Math.max(tmToCreateObj, 0L) + other.tmToCreateObj;
        }
        tmToWrite += other.tmToWrite;
        tmToRead += other.tmToRead;
        tmToGetObjFromPool += other.tmToGetObjFromPool;
        tmToReleaseObjToPool += other.tmToReleaseObjToPool;
        numBorrowed += other.numBorrowed;
        numAvailable += other.numAvailable;
    }

    /**
     * @return the timer started when the object was borrowed, or null
     */
    public PerfTimer getPerfTimer() {
        return perfTimer;
    }

    /**
     * @param perfTimer
     *            the timer started when the object was borrowed
     */
    public void setPerfTimer(PerfTimer perfTimer) {
        this.perfTimer = perfTimer;
    }

    /**
     * @return the time to create the object, or -1 when none was made
     */
    public long getTmToCreateObj() {
        return tmToCreateObj;
    }

    /**
     * @return the time spent writing
     */
    public long getTmToWrite() {
        return tmToWrite;
    }

    /**
     * @return the time spent reading
     */
    public long getTmToRead() {
        return tmToRead;
    }

    /**
     * @param tmToRead
     *            the time spent reading
     */
    public void setTmToRead(long tmToRead) {
        this.tmToRead = tmToRead;
    }

    /**
     * @return the time to get the object from the pool
     */
    public long getTmToGetObjFromPool() {
        return tmToGetObjFromPool;
    }

    /**
     * @param tmToGetObjFromPool
     *            the time to get the object from the pool
     */
    public void setTmToGetObjFromPool(long tmToGetObjFromPool) {
        this.tmToGetObjFromPool = tmToGetObjFromPool;
    }

    /**
     * @return the time to release objects to the pool
     */
    public long getTmToReleaseObjToPool() {
        return tmToReleaseObjToPool;
    }

    /**
     * @param tm
     *            time to add to the time to release objects to the pool
     */
    public synchronized void addTmToReleaseObjToPool(long tm) {
        tmToReleaseObjToPool += tm;
    }

    /**
     * @return the number of objects borrowed from the pool
     */
    public int getNumBorrowed() {
        return numBorrowed;
    }

    /**
     * @param numBorrowed
     *            the number of objects borrowed from the pool
     */
    public void setNumBorrowed(int numBorrowed) {
        this.numBorrowed = numBorrowed;
    }

    /**
     * @return the number of objects idle in the pool
     */
    public int getNumAvailable() {
        return numAvailable;
    }

    /**
     * @param numAvailable
     *            the number of objects idle in the pool
     */
    public void setNumAvailable(int numAvailable) {
        this.numAvailable = numAvailable;
    }
}
