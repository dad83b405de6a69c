/*
 * Lets one owner object hold the queue at a time and counts its re-entries; other callers wait on
 * a private monitor until release or timeout. lock returns null once the caller holds the queue,
 * else the current holder.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

public class ThreadQueue {
    Object source;
    private int count;
    boolean pending;
    private Object monitor = new Object();

    public final Object getSource() {
        return source;
    }

    public final int getCount() {
        return count;
    }

    /**
     * Example: after three locks, two plain unlocks bring count to 1 and the third releases; while
     * pending is set a plain unlock never releases, and only flag true clears pending and
     * releases.
     */
    public final void unlock(Object obj, boolean flag) {
        if (source != obj) return;
        if (count > 1 && !flag) {
            --count;
            return;
        }
        if (pending) {
            if (!flag) return;
            pending = false;
        }
        synchronized (monitor) {
            count = 0;
            source = null;
            monitor.notify();
        }
    }

    public final Object lock(Object source, long time) {
        if (this.source == source) {
            ++count;
            return null;
        }
        synchronized (this) {
            if (this.source == null) {
                this.source = source;
                this.count = 1;
                return null;
            }
            synchronized (monitor) {
                if (this.source != null) {
                    try {
                        // As with Object.wait, a time of 0 waits with no timeout.
                        monitor.wait(time);
                    } catch (Exception exception) {
                        DataSetException.throwExceptionChain(exception);
                        return source;
                    }
                }
                Object current = this.source;
                if (current != null) return current;
                count = 1;
                this.source = source;
                return null;
            }
        }
    }
}
