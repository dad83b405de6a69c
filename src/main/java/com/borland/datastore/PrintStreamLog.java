/*
 * PrintStream that also implements PrintLog. When it is constructed with a non-null prefix, it
 * writes a cached timestamp and "| " after every line break, so each new line starts with a
 * timestamp.
 */
package com.borland.datastore;

import com.borland.jb.util.FastStringBuffer;

import java.io.OutputStream;
import java.io.PrintStream;

public class PrintStreamLog extends PrintStream implements PrintLog {
    private String prefix;
    FastStringBuffer buffer = new FastStringBuffer();
    private String lastTimestamp;
    private long lastTimestampMillis;
    PrintStream printStream;

    private final void printPrefixTo(PrintLog log) {
        if (log != null) {
            // The cached timestamp is replaced when lastTimestampMillis plus 1000 ms lies before
            // the current time.
            if (this.lastTimestampMillis + 1000L < System.currentTimeMillis()) {
                this.lastTimestamp = DateTimeUtil.getCurrentTime();
            }

            log.print(this.lastTimestamp);
            log.print("| ");
        }

    }

    public final void println(String message) {
        this.print(message);
        this.println();
    }

    public final void println() {
        super.println();
        // The prefix text is never printed; only its presence turns the timestamps on.
        if (this.prefix != null) {
            this.printPrefixTo(this);
        }

    }

    public void printStackTraceEx(Throwable e) {
        e.printStackTrace(this);
    }

    public Object getPrintLogObject() {
        return this.printStream;
    }

    public PrintStreamLog(OutputStream stream, String prefix) {
        super(stream);
        this.prefix = prefix;
    }
}
