package obrolio.common.utils;

/**
 * Use this class to notify cancel flag between threads. Note that setter and
 * getter are synchronized
 *
 */
public class CancelFlagHolder {

    // for multi-thread sync
    private volatile boolean value = false;

    public synchronized boolean get() {
        return value;
    }

    /**
     * Once set, the flag stays true until reset is called.
     */
    public synchronized void setCancelled() {
        this.value = true;
    }

    public synchronized void reset() {
        value = false;
    }
}
