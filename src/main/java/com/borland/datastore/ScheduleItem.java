/*
 * The abstract base for a scheduled task. Subclasses supply run, close and the owner comparison,
 * while the public timing fields carry what ScheduleTimer reads.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A task run by a scheduler.
 */
public abstract class ScheduleItem {
  long timestamp;
  abstract void run();
  abstract void close();
  abstract boolean hasSameOwner(ScheduleItem item);
  /**
   * Timing information
   */
  public int timeOfDay, dayOfWeek;
  public long millis;
  public String period;
  void setTimeOfDay(Variant arg) {
    timeOfDay = arg.getAsInt();
  }
  /**
   * Starts as null. ScheduleTimer fills it on its first wait computation and then reuses it.
   */
  public Object calendar;
  void setDayOfWeek(int i) {
    dayOfWeek = i;
  }
}
