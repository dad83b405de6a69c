/*
 * Fans log output out to up to three PrintLog targets: a per-driver log, a global driver log and a
 * status log. Each output method is synchronized and writes to the two driver logs only when its
 * filter argument shares a bit with driverFilters; absent logs are skipped. Setting or closing a
 * log notifies the change listener so a PrintLogContext can recompute its flags. statusFilters and
 * driverFilters are written directly by that context.
 */
package com.borland.datastore;

public class PrintLogMultiplex {
    private PrintLog statusLog;
    private PrintLog globalDriverLog;
    private PrintLog driverLog;
    int statusFilters;
    int driverFilters;
    private PrintLogChange changeListener;

    public synchronized void flush(int filter) {
        // The driver log comes first, then the global driver log, then the status log, and every
        // output method keeps this order.
        if ((filter & this.driverFilters) != 0 && this.driverLog != null) {
            this.driverLog.flush();
        }

        if ((filter & this.driverFilters) != 0 && this.globalDriverLog != null) {
            this.globalDriverLog.flush();
        }

        if ((filter & filter) != 0 && this.statusLog != null) {
            this.statusLog.flush();
        }
    }

    public synchronized void printStackTraceEx(int filter, Throwable e) {
        if ((filter & this.driverFilters) != 0) {
            this.printStackTraceTo(this.driverLog, e);
        }

        if ((filter & this.driverFilters) != 0) {
            this.printStackTraceTo(this.globalDriverLog, e);
        }

        if ((filter & filter) != 0) {
            this.printStackTraceTo(this.statusLog, e);
        }

    }

    /**
     * Null targets are skipped, so callers need not check which logs exist.
     */
    private void printStackTraceTo(PrintLog log, Throwable e) {
        if (log != null) {
            log.printStackTraceEx(e);
        }

    }

    public synchronized void print(int filter, String message) {
        if ((filter & this.driverFilters) != 0) {
            this.printTo(this.driverLog, message);
        }

        if ((filter & this.driverFilters) != 0) {
            this.printTo(this.globalDriverLog, message);
        }

        if ((filter & filter) != 0) {
            this.printTo(this.statusLog, message);
        }

    }

    private void printTo(PrintLog log, String message) {
        if (log != null) {
            log.print(message);
        }

    }

    public synchronized void println(int filter, String message) {
        if ((filter & this.driverFilters) != 0) {
            this.printlnTo(this.driverLog, message);
        }

        if ((filter & this.driverFilters) != 0) {
            this.printlnTo(this.globalDriverLog, message);
        }

        if ((filter & filter) != 0) {
            this.printlnTo(this.statusLog, message);
        }

    }

    private void printlnTo(PrintLog log, String message) {
        if (log != null) {
            log.println(message);
        }

    }

    public synchronized void println(int filter) {
        if ((filter & this.driverFilters) != 0) {
            this.printEmptyLineTo(this.driverLog);
        }

        if ((filter & this.driverFilters) != 0) {
            this.printEmptyLineTo(this.globalDriverLog);
        }

        if ((filter & filter) != 0) {
            this.printEmptyLineTo(this.statusLog);
        }

    }

    private void printEmptyLineTo(PrintLog log) {
        if (log != null) {
            log.println();
        }

    }

    public final boolean isDriverLogging() {
        return this.driverLog != null;
    }

    public final boolean isGlobalDriverLogging() {
        return this.globalDriverLog != null;
    }

    public final boolean isStatusLogging() {
        return this.statusLog != null;
    }

    /**
     * True when at least one of the three logs is set.
     */
    public final boolean isLogging() {
        return this.globalDriverLog != null || this.statusLog != null || this.driverLog != null;
    }

    public synchronized void closeStatusPrintLog() {
        if (this.statusLog != null) {
            // The log is closed before the field is cleared, and the listener is told only when a
            // log was actually present.
            this.statusLog.close();
            this.statusLog = null;
            if (this.changeListener != null) {
                this.changeListener.printLogChange();
            }
        }

    }

    public synchronized void setStatusPrintLog(PrintLog log) {
        // The listener runs before the empty line is written, so the flags are current when that
        // line goes out.
        this.statusLog = log;
        if (this.changeListener != null) {
            this.changeListener.printLogChange();
        }

        // Writes an empty line at once; with a PrintStreamLog that has a prefix, this starts the
        // first timestamped line.
        log.println();
    }

    synchronized void setGlobalDriverLog(PrintLog log) {
        this.globalDriverLog = log;
        if (this.changeListener != null) {
            this.changeListener.printLogChange();
        }

    }

    synchronized void setDriverLog(PrintLog log) {
        this.driverLog = log;
        if (this.changeListener != null) {
            this.changeListener.printLogChange();
        }

    }

    /**
     * Only one listener is kept, and a later call replaces it.
     */
    public void setChangeListener(PrintLogChange listener) {
        this.changeListener = listener;
    }
}
