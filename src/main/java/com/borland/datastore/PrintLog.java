/*
 * Destination for log text and stack traces that can be flushed and closed.
 */
package com.borland.datastore;

public interface PrintLog {
    Object getPrintLogObject();

    void printStackTraceEx(Throwable throwable);

    void close();

    void flush();

    void println();

    void println(String message);

    void print(String message);
}
