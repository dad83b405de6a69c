package com.borland.diag;

import java.io.PrintStream;

/**
 * Stand-in for an outside library that can't be had: a monitor of a program's file I/O. While a
 * monitor stream is set, each open, seek, read, write and sync is written to it as one line.
 * pauseWrites and ignorePulse are switches that a test harness sets.
 */
public class IOMonitor
{
  public static volatile boolean pauseWrites;
  public static volatile boolean ignorePulse;
  private static volatile PrintStream monitorStream;

  /** Returns normally when monitoring can be done here. */
  public static void canMonitor() {
  }

  public static PrintStream getMonitorStream() {
    return monitorStream;
  }

  private static void log(String what, String file, String rest) {
    PrintStream out = monitorStream;
    if (out != null)
      out.println(what + " " + file + rest);
  }

  /** Tells of a write held back while pauseWrites is set. */
  public static void pauseWrites(String file, long begin, int length, long sequence) {
    log("paused write", file, " at " + begin + " length " + length + " sequence " + sequence);
  }

  public static void open(String file) {
    log("open", file, "");
  }

  public static void seek(String file) {
    log("seek", file, "");
  }

  public static void sync(String file) {
    log("sync", file, "");
  }

  public static void read(String file, long begin, int length) {
    log("read", file, " at " + begin + " length " + length);
  }

  public static void write(String file, long begin, int length) {
    log("write", file, " at " + begin + " length " + length);
  }
}
