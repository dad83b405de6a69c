/*
 * Turns filter bitmasks held in a PrintLogMultiplex into public boolean flags that callers test
 * before they log, and forwards output calls to that multiplex. initFilters ORs together the
 * status filters when a status log exists, the parent context's status filters, and the driver
 * filters when either driver log exists. It then maps bits 1 through 1024 onto the eleven flags.
 * The filter, parent and multiplex setters recompute the flags, and so does printLogChange, which
 * a multiplex calls when its logs change if this context is its listener.
 */
package com.borland.datastore;

import com.borland.datastore.driver.LogController;

public class PrintLogContext implements PrintLogChange {
    private PrintLogContext parentContext;
    private PrintLogMultiplex multiplex;
    /**
     * Set from the global driver log's getPrintLogObject, and null when no global driver log is
     * accepted.
     */
    public Object driverPrintLogObject;
    public boolean logInit;
    public boolean logConnect;
    public boolean logPrepare;
    public boolean logSetParameter;
    public boolean logExecute;
    public boolean logTransactions;
    public boolean logErrors;
    public boolean logLockErrors;
    public boolean logXA;
    public boolean logMirror;
    public boolean logSystem;

    public final void setDriverPrintLog(PrintLog log) {
        this.multiplex.setDriverLog(log);
    }

    public final void setGlobalDriverPrintLog(PrintLog log) {
        if (log == null) {
            this.driverPrintLogObject = null;
        } else {
            this.driverPrintLogObject = log.getPrintLogObject();
            // A log whose getPrintLogObject returns null is treated as no log, so the global
            // driver log is cleared.
            if (this.driverPrintLogObject == null) {
                log = null;
            }
        }

        this.multiplex.setGlobalDriverLog(log);
    }

    public final PrintLogMultiplex getPrintLogMultiplex() {
        return this.multiplex;
    }

    public final void flush(int filter) {
        this.multiplex.flush(filter);
    }

    public final void printStackTraceEx(int filter, Throwable e) {
        this.refreshLogging();
        this.multiplex.printStackTraceEx(filter, e);
    }

    public final void println(int filter) {
        this.refreshLogging();
        this.multiplex.println(filter);
    }

    public final void println(int filter, String message) {
        this.refreshLogging();
        this.multiplex.println(filter, message);
    }

    public final void print(int filter, String message) {
        this.refreshLogging();
        this.multiplex.print(filter, message);
    }

    private final void refreshLogging() {
        // Runs before each output call; the returned value is not used.
        LogController.isLogging(this);
    }

    final PrintLogContext getParentContext() {
        return this.parentContext;
    }

    final void setParentContext(PrintLogContext parentContext) {
        this.parentContext = parentContext;
        this.printLogChange();
    }

    final void setMultiplex(PrintLogMultiplex multiplex) {
        this.multiplex = multiplex;
        if (multiplex != null) {
            // The default status filters 1536 set bits 512 and 1024, so a status log alone enables
            // only logMirror and logSystem; the driver filters enable every bit.
            multiplex.statusFilters = 1536;
            multiplex.driverFilters = Integer.MAX_VALUE;
            this.printLogChange();
        }

    }

    public final void printLogChange() {
        if (this.multiplex != null) {
            this.initFilters();
        }

    }

    public final int getStatusLogFilters() {
        return this.multiplex.statusFilters;
    }

    public final void initFilters() {
        int filters = 0;
        // When the multiplex has no log at all, every flag ends up false.
        if (this.multiplex != null && !this.multiplex.isLogging()) {
            filters = 0;
        } else {
            if (this.multiplex.isStatusLogging()) {
                filters |= this.multiplex.statusFilters;
            }

            if (this.parentContext != null) {
                // The parent's status filters apply whether or not the parent has a status log.
                filters |= this.parentContext.multiplex.statusFilters;
            }

            if (this.multiplex.isGlobalDriverLogging() || this.multiplex.isDriverLogging()) {
                filters |= this.multiplex.driverFilters;
            }
        }

        // Example: a status log with filters 1536 and no parent or driver log gives 1536, which
        // sets only logMirror and logSystem.
        this.logInit = (filters & 1) != 0;
        this.logConnect = (filters & 2) != 0;
        this.logPrepare = (filters & 4) != 0;
        this.logSetParameter = (filters & 8) != 0;
        this.logExecute = (filters & 16) != 0;
        this.logTransactions = (filters & 32) != 0;
        this.logErrors = (filters & 64) != 0;
        this.logLockErrors = (filters & 128) != 0;
        this.logXA = (filters & 256) != 0;
        this.logMirror = (filters & 512) != 0;
        this.logSystem = (filters & 1024) != 0;
    }

    public final void setStatusLogFilter(int filters) {
        // The mask lives in the shared multiplex, so other contexts on the same multiplex pick it
        // up the next time they run initFilters.
        this.multiplex.statusFilters = filters;
        this.initFilters();
    }

    public final void setDriverLogFilter(int filters) {
        this.multiplex.driverFilters = filters;
        this.initFilters();
    }

    public PrintLogContext(PrintLogMultiplex multiplex) {
        this.setMultiplex(multiplex);
    }
}
