package com.borland.datastore;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Scheduler that computes how long to wait before running
 * an item, by week, by day or by a fixed number of milliseconds.
 */
public class ScheduleTimer extends SchedulerBase {
  
  private Calendar referenceCalendar = new GregorianCalendar();
  
  /*
   * Returns the milliseconds to wait before the item runs again,
   * or Long.MAX_VALUE for an unknown period.
   */
  long getWaitTime(ScheduleItem item, long curTime) {
    long waitTime = Long.MAX_VALUE;

    // period must not be null; the match is exact and case-sensitive.
    if (item.period.equals("WEEK")) {
      //run once a week

      Calendar thisWeek = (Calendar) item.calendar;
      if (thisWeek == null) {
        thisWeek = createCalendar(item);
        // Field 7 is Calendar.DAY_OF_WEEK. The calendar is built once and cached, so later
        // setTimeOfDay or setDayOfWeek calls have no effect.
        thisWeek.set(7, item.dayOfWeek);
        item.calendar = thisWeek;
      }

      referenceCalendar.setTimeInMillis(curTime);
      int refWeekDay = referenceCalendar.get(7);
      int calWeekDay  = thisWeek.get(7);

      int dayDiff = calWeekDay - refWeekDay;
      int timeDiff = secondsOfDay(thisWeek) - secondsOfDay(referenceCalendar);
      // A day or time already reached this week moves to next week.
      if (dayDiff < 0 || (dayDiff == 0 && timeDiff <= 0)) {
        dayDiff += 7;
      }

      // Example: due Monday 09:00, now Wednesday 10:00 gives dayDiff 5 and timeDiff -3600, so the
      // wait is 428,400,000 ms. The maximum, about 604,800,000, fits in an int.
      waitTime = (dayDiff * 24 * 3600 + timeDiff) * 1000;
    } else if (item.period.equals("DAY")) {
      Calendar today = (Calendar) item.calendar;
      if (today == null) {
        today = createCalendar(item);
        item.calendar = today;
      }

      referenceCalendar.setTimeInMillis(curTime);
      int timeDiff = secondsOfDay(today) - secondsOfDay(referenceCalendar);
      // A time already reached today waits until that time tomorrow.
      if (timeDiff <= 0) {
        timeDiff += 24 * 3600;
      }

      waitTime = (timeDiff * 1000);
    } else if (item.period.equals("MILLIS")) {
      waitTime = item.millis;
    }

    return waitTime;
  }

  private int secondsOfDay(Calendar calendar) {
    return calendar.get(Calendar.HOUR_OF_DAY) * 3600
      + calendar.get(Calendar.MINUTE)  * 60
      + calendar.get(Calendar.SECOND);
  }

  private Calendar createCalendar(ScheduleItem item) {
    // timeOfDay is milliseconds after midnight, so 34,200,000 becomes 09:30:00.
    int ms = item.timeOfDay / 1000;
    int seconds = ms % 60;
    ms /= 60;
    int minutes = ms % 60;
    int hours = ms / 60;

    Calendar  result = new GregorianCalendar();
    // Only hour, minute, second and weekday are read later, so the date given here does not
    // matter.
    result.set(0, 0, 0, hours, minutes, seconds);
    return  result;
  }
  
  /**
   * Creates a timer with the given name.
   */
  public ScheduleTimer(String timerName) {
    super("ScheduleTimer:" + timerName);
  }
  
}
