/*
 * Static bridge to the IOMonitor diagnostics class: it probes once whether that class can be used,
 * remembers the answer, and forwards open, seek, read, write, sync and write-pause events for a
 * file to it.
 */
package com.borland.datastore;

import com.borland.diag.IOMonitor;

import java.io.IOException;

class IOMonitorBridge {

    /**
     * 0 until probed, then 1 if IOMonitor.canMonitor() returned normally or -1 if it threw.
     */
    private static int monitorState = 0;

    static final boolean isMonitorAvailable() {
        if (monitorState == 1) {
            return true;
        } else if (monitorState == -1) {
            return false;
        }

        try {
            IOMonitor.canMonitor();
            monitorState = 1;
        } catch (Throwable tr) {
            monitorState = -1;
        }
        // monitorState is now 1 or -1, so this second call returns at once.
        return isMonitorAvailable();
    }

    static final boolean isMonitorStreamSet() {
        if (isMonitorAvailable()) {
            return IOMonitor.getMonitorStream() != null;
        }
        return false;
    }

    static final boolean isWritesPaused() {
        return IOMonitor.pauseWrites;
    }

    static final boolean isPulseIgnored() {
        return IOMonitor.ignorePulse;
    }

    static final void pauseWritesFor(String alias, long begin, int length, long waitTime) throws IOException {
        String path = BlockStream.resolvePath(alias);
        IOMonitor.pauseWrites(path, begin, length, waitTime);
    }

    static void seek(String file) {
        IOMonitor.seek(file);
    }

    static void sync(String file) {
        IOMonitor.sync(file);
    }

    static void write(String file, long begin, int length) {
        IOMonitor.write(file, begin, length);
    }

    static void read(String file, long begin, int length) {
        IOMonitor.read(file, begin, length);
    }

    static void open(String file) {
        IOMonitor.open(file);
    }

}
