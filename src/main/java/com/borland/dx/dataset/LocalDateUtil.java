package com.borland.dx.dataset;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Dates and times in their local (encoded) form, which holds the fields as a calendar shows them and
 * so does not depend on a time zone. A date is encoded as year * 512 + month * 32 + day (month 1 to
 * 12), a time as its milliseconds since midnight. Both are never negative and order as the values
 * do. A null calendar means the default time zone.
 */
public class LocalDateUtil {

  private static Calendar calendar(Calendar zone) {
    return new GregorianCalendar(zone == null ? TimeZone.getDefault() : zone.getTimeZone());
  }

  public static long getLocalDateAsLong(Date date, Calendar zone) {
    Calendar c = calendar(zone);
    c.setTime(date);
    return c.get(Calendar.YEAR) * 512L + (c.get(Calendar.MONTH) + 1) * 32 + c.get(Calendar.DAY_OF_MONTH);
  }

  /** The midnight that starts the encoded date in the calendar's zone, put in date if not null. */
  public static Date setAsLocalDate(Date date, long local, Calendar zone) {
    Calendar c = calendar(zone);
    c.clear();
    c.set((int) (local >> 9), (int) ((local >> 5) & 15) - 1, (int) (local & 31));
    if (date == null)
      return new Date(c.getTimeInMillis());
    date.setTime(c.getTimeInMillis());
    return date;
  }

  public static long getLocalTimeAsLong(Time time, Calendar zone) {
    Calendar c = calendar(zone);
    c.setTime(time);
    return ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000L
        + c.get(Calendar.MILLISECOND);
  }

  /** The encoded time of day on 1970-01-01 in the calendar's zone, put in time if not null. */
  public static Time setAsLocalTime(Time time, long local, Calendar zone) {
    Calendar c = calendar(zone);
    c.clear();
    c.set(1970, 0, 1, (int) (local / 3600000), (int) (local / 60000 % 60), (int) (local / 1000 % 60));
    c.set(Calendar.MILLISECOND, (int) (local % 1000));
    if (time == null)
      return new Time(c.getTimeInMillis());
    time.setTime(c.getTimeInMillis());
    return time;
  }

  /** A copy of ts holding millis, with nanos as its fraction of a second; ts is left as it was. */
  public static Timestamp duplicateTimestamp(Timestamp ts, long millis, int nanos) {
    Timestamp copy = (Timestamp) ts.clone();
    copy.setTime(millis);
    copy.setNanos(nanos);
    return copy;
  }
}
