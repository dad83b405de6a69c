/*
 * Forwards status log output to a PrintWriter given at construction; each write, flush, stack
 * trace and close is skipped when that writer is null, so a log built without one discards
 * everything.
 */
package com.borland.datastore;

import java.io.PrintWriter;

/**
 * A status log that writes to a PrintWriter, such as the driver manager's log writer.
 */
public class PrintWriterLog implements PrintLog {
  private PrintWriter writer;

  public PrintWriterLog(PrintWriter writer) {
    this.writer = writer;
  }

  public Object getPrintLogObject() {
    return writer;
  }

  public void printStackTraceEx(Throwable throwable) {
    if (writer != null) throwable.printStackTrace(writer);
  }

  /**
   * Closes the caller's writer itself, not only this log.
   */
  public void close() {
    if (writer != null) writer.close();
  }

  public void flush() {
    if (writer != null) writer.flush();
  }

  public void println() {
    if (writer != null) writer.println();
  }

  public void println(String message) {
    if (writer != null) writer.println(message);
  }

  public void print(String message) {
    if (writer != null) writer.print(message);
  }
}
