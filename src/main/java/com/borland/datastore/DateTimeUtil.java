package com.borland.datastore;

import com.borland.dx.dataset.LocalDateUtil;
import com.borland.dx.dataset.Variant;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Conversions between dates, times and timestamps and their long representations.
 * The int mode parameter selects the conversion: mode 1 shifts values by the time zone
 * offset, mode 2 uses the plain milliseconds and mode 3 uses the local or encoded form
 * of dates and times.
 */
public class DateTimeUtil extends LocalDateUtil {
  /**
   * Get a timestamp value in long terms, without its nanoseconds.
   * @param ts Timestamp to retrieve value from.
   * @param forDate the conversion mode.
   * @param locale Calendar whose time zone to use in mode 1; if null the Variant time zone offset is used.
   * @return the milliseconds of the timestamp, shifted by the time zone in mode 1; -1 for an unknown mode.
   */
  /** The date coding of a file format version: 3 from 655360, 2 from 327680, else 1. */
  public static int dateModeFor(int formatVersion) {
    return formatVersion >= 655360 ? 3 : formatVersion >= 327680 ? 2 : 1;
  }

  public static long getTimestampAsLong(Timestamp ts, int forDate, Calendar locale) {
    // Clearing the nanos makes getTime return whole seconds only, so 12:00:00.987 gives a value
    // ending in 000. The nanos are restored afterwards, so the caller's timestamp ends unchanged.
    int nanos = ts.getNanos();
    ts.setNanos(0);
    long millis = ts.getTime();
    ts.setNanos(nanos);
    
    switch (forDate) {
      case 1:
        // make the time zone part of the measurement

        if (locale != null)
          millis += locale.getTimeZone().getRawOffset(); 
        else
          millis -= Variant.getTimeZoneOffset(); 
      // Mode 1 falls through to here after its shift, so modes 1, 2 and 3 all return millis.
      case 2:
      case 3:
        return millis;
    }
    return -1;
  }

  /**
   * Get a time value in long terms.
   * @param t Time to retrieve value from.
   * @param volumeMode the conversion mode.
   * @param locale Calendar whose time zone to use; may be null.
   * @return the value of this time for the mode, or -1 for an unknown mode.
   */
  public static long getTimeAsLong(java.sql.Time t, int volumeMode, Calendar locale) {
    switch (volumeMode) {
      case 3:
        return LocalDateUtil.getLocalTimeAsLong(t, locale);
      // Mode 1 adds the calendar's raw offset, or subtracts the Variant offset when there is no
      // calendar. Daylight saving is not applied. With a raw offset of 3600000, time 0 becomes
      // 3600000.
      case 1:
        long millis = t.getTime();
        if (locale != null) 
          millis += locale.getTimeZone().getRawOffset();
        else 
          millis -= Variant.getTimeZoneOffset();
        return millis;
      case 2:
        return t.getTime();
    }
    return -1;

  }

  /**
   * Get a time value of a Variant in long terms.
   * @param v Variant to retrieve value from.
   * @param utcMode the conversion mode; mode 3 returns the encoded int value.
   * @return the value for the mode, or -1 for an unknown mode.
   */
  
  public static long getTimeAsLong(Variant v, int utcMode) {
    // Mode 3 reads the Variant's encoded int directly instead of its Time value.
    if (utcMode == 3) 
      return v.getAsInt();
    else
      return getTimeAsLong(v.getTime(), utcMode, null);
  }

  
  /**
   * Uses the same modes as getTimeAsLong, for a Date. Mode 3 uses the local date form, and an
   * unknown mode gives -1.
   */
  public static long getDateAsLong(java.sql.Date d, int utcMode, Calendar locale) {
    switch (utcMode) {
      case 3:
        return LocalDateUtil.getLocalDateAsLong(d, locale);
      case 1:
        long millis = d.getTime();
        if (locale!=null)
          millis += locale.getTimeZone().getRawOffset();
        else 
          millis -= Variant.getTimeZoneOffset();
  
        return millis;
      case 2:
        return d.getTime();
    }
    return -1;
  }
  
  public static long getDateAsLong(Variant v, int utcMode) {
    if (utcMode == 3) return v.getAsInt();
    return getDateAsLong(v.getDate(), utcMode, null);
  }
  
  /**
   * Reverses the mode 1 shift of getTimestampAsLong, so 3600000 with a raw offset of 3600000 is
   * stored as 0. Every other mode, known or not, stores l unchanged.
   */
  public static void setAsTimestamp(Variant newValue, long l, int nanos, int utcMode, Calendar locale){
    switch (utcMode) {
      case 3:
        break;
      case 1:
        if (locale!=null)
          l -= locale.getTimeZone().getRawOffset();
        else
          l += Variant.getTimeZoneOffset();
        break;
      case 2:
        break;
    }
    newValue.setTimestamp(l, nanos);
  }

  /**
   * Inverse of getTimeAsLong. An unknown mode leaves newValue untouched.
   */
  public static void setAsTime(Variant newValue, long l, int utcMode, Calendar locale){
    switch (utcMode) {
      case 3:
        // Without a calendar, mode 3 takes l as the encoded time. The cast to int drops its high
        // 32 bits.
        if (locale == null) {
          newValue.setEncodedTime((int)l);
          break;
        }
        newValue.setTime(LocalDateUtil.setAsLocalTime(null, l, locale));
        break;
      case 1:
        if (locale != null)
          l -= locale.getTimeZone().getRawOffset();
        else
          l += Variant.getTimeZoneOffset();
        newValue.setTime(l);
        break;
      case 2:
        newValue.setTime(l);
        break;
    }
  }
  
  /**
   * Inverse of getDateAsLong, with the same handling of mode 3 and unknown modes.
   */
  public static void setAsDate(Variant newValue, long l, int utcMode, Calendar locale){
    switch (utcMode) {
      case 3:
        if (locale == null) {
          newValue.setEncodedDate((int)l);
          break;
        }
        newValue.setDate(LocalDateUtil.setAsLocalDate(null, l, locale));
        break;
      case 1:
        if (locale != null)
          l -= locale.getTimeZone().getRawOffset();
        else
          l += Variant.getTimeZoneOffset();
        newValue.setDate(l);
        break;
      case 2:
        newValue.setDate(l);
        break;
    }
  }

  static String formatTimestamp( long timestampTime) {
    
    // Timestamp.toString renders the value in the JVM default time zone.
    Timestamp timeStamp = new Timestamp( timestampTime);
    return timeStamp.toString();
    
  } //  formatTimestamp()
  
  /**
   * Shared by all callers of getCurrentTime and updated in place.
   */
  private static Timestamp lastTimestamp;
  private static String currentTimeText;
  
  /**
   * The cached text is reused while at most 1000 ms have passed, so it can lag by up to a second.
   * A clock that moves backward also reuses it.
   */
  public static synchronized String getCurrentTime(){
    if (lastTimestamp == null){
      lastTimestamp = new Timestamp(System.currentTimeMillis());
    } else {
      long curr = System.currentTimeMillis();
      if (curr - lastTimestamp.getTime() <= 1000){
        return currentTimeText;
      } else {
        lastTimestamp.setTime(curr);
      }
    }

    currentTimeText = lastTimestamp.toString();
    // Drops the fractional seconds from Timestamp.toString, so "...12:00:05.0" becomes
    // "...12:00:05".
    int iP = currentTimeText.lastIndexOf('.');
    if (iP > 0)
      currentTimeText = currentTimeText.substring(0, iP);

    return currentTimeText;
  }
  
  
}
