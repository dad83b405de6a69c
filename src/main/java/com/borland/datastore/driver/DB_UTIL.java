package com.borland.datastore.driver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * The scalar functions of the {fn ...} escapes that the SQL engine does not evaluate itself. The
 * method registry registers every public static method here as SYS.DB_UTIL.NAME, so the Java
 * names are the upper-case SQL names, and overloads are picked by the argument types. A null
 * argument gives a null result: the engine does so itself for primitive parameters, the methods
 * for object ones.
 **/
public class DB_UTIL {

  // ------------------------------------------------------------------ numeric

  public static final long ABS(long x) { return Math.abs(x); }

  public static final BigDecimal ABS(BigDecimal x) { return x == null ? null : x.abs(); }

  public static final double ABS(double x) { return Math.abs(x); }

  public static final double ACOS(double x) { return Math.acos(x); }

  public static final double ASIN(double x) { return Math.asin(x); }

  public static final double ATAN(double x) { return Math.atan(x); }

  public static final double ATAN2(double y, double x) { return Math.atan2(y, x); }

  public static final long CEILING(long x) { return x; }

  public static final BigDecimal CEILING(BigDecimal x) {
    return x == null ? null : x.setScale(0, RoundingMode.CEILING);
  }

  public static final double CEILING(double x) { return Math.ceil(x); }

  public static final double COS(double x) { return Math.cos(x); }

  public static final double COT(double x) { return 1.0 / Math.tan(x); }

  public static final double DEGREES(double x) { return Math.toDegrees(x); }

  public static final double EXP(double x) { return Math.exp(x); }

  public static final long FLOOR(long x) { return x; }

  public static final BigDecimal FLOOR(BigDecimal x) {
    return x == null ? null : x.setScale(0, RoundingMode.FLOOR);
  }

  public static final double FLOOR(double x) { return Math.floor(x); }

  /** Natural logarithm. */
  public static final double LOG(double x) { return Math.log(x); }

  public static final double LOG10(double x) { return Math.log10(x); }

  // The remainder takes the sign of the dividend, as SQL's MOD does.
  public static final long MOD(long x, long y) { return x % y; }

  public static final BigDecimal MOD(BigDecimal x, BigDecimal y) {
    return x == null || y == null ? null : x.remainder(y);
  }

  public static final double MOD(double x, double y) { return x % y; }

  public static final double PI() { return Math.PI; }

  public static final double POWER(double x, double y) { return Math.pow(x, y); }

  public static final double RADIANS(double x) { return Math.toRadians(x); }

  public static final double RAND() { return Math.random(); }

  /** The first value of the sequence that the seed starts, so one seed always gives one value. */
  public static final double RAND(int seed) { return new Random(seed).nextDouble(); }

  // ROUND and TRUNCATE keep places digits right of the point; a negative count works left of it.
  public static final long ROUND(long x, int places) { return scale(x, places, RoundingMode.HALF_UP); }

  public static final BigDecimal ROUND(BigDecimal x, int places) { return scale(x, places, RoundingMode.HALF_UP); }

  public static final double ROUND(double x, int places) { return scale(x, places, RoundingMode.HALF_UP); }

  public static final int SIGN(long x) { return Long.signum(x); }

  public static final Integer SIGN(BigDecimal x) { return x == null ? null : Integer.valueOf(x.signum()); }

  public static final int SIGN(double x) { return (int) Math.signum(x); }

  public static final double SIN(double x) { return Math.sin(x); }

  public static final double SQRT(double x) { return Math.sqrt(x); }

  public static final double TAN(double x) { return Math.tan(x); }

  public static final long TRUNCATE(long x, int places) { return scale(x, places, RoundingMode.DOWN); }

  public static final BigDecimal TRUNCATE(BigDecimal x, int places) { return scale(x, places, RoundingMode.DOWN); }

  public static final double TRUNCATE(double x, int places) { return scale(x, places, RoundingMode.DOWN); }

  private static long scale(long x, int places, RoundingMode mode) {
    return places >= 0 ? x : BigDecimal.valueOf(x).setScale(places, mode).longValue();
  }

  private static BigDecimal scale(BigDecimal x, int places, RoundingMode mode) {
    if (x == null)
      return null;
    BigDecimal result = x.setScale(places, mode);
    // A negative scale would show as an exponent; the value keeps no digits right of the point.
    return places < 0 ? result.setScale(0) : result;
  }

  private static double scale(double x, int places, RoundingMode mode) {
    if (Double.isNaN(x) || Double.isInfinite(x))
      return x;
    return BigDecimal.valueOf(x).setScale(places, mode).doubleValue();
  }

  // ------------------------------------------------------------------ string

  /** The code of the first character; null for an empty string. */
  public static final Integer ASCII(String s) {
    return s == null || s.length() == 0 ? null : Integer.valueOf(s.charAt(0));
  }

  public static final String CHAR(int code) { return String.valueOf((char) code); }

  /** How many of the four SOUNDEX characters of the two strings agree, from 0 to 4. */
  public static final Integer DIFFERENCE(String s1, String s2) {
    if (s1 == null || s2 == null)
      return null;
    String a = SOUNDEX(s1), b = SOUNDEX(s2);
    int same = 0;
    for (int i = 0; i < a.length() && i < b.length(); i++)
      if (a.charAt(i) == b.charAt(i))
        same++;
    return Integer.valueOf(same);
  }

  /**
   * s with length characters from position start (the first is 1) deleted and insert put in their
   * place.
   */
  public static final String INSERT(String s, int start, int length, String insert) {
    if (s == null || insert == null)
      return null;
    int from = Math.min(Math.max(start - 1, 0), s.length());
    int to = Math.min(from + Math.max(length, 0), s.length());
    return s.substring(0, from) + insert + s.substring(to);
  }

  public static final String LEFT(String s, int count) {
    return s == null ? null : s.substring(0, Math.min(Math.max(count, 0), s.length()));
  }

  public static final String REPEAT(String s, int count) {
    return s == null ? null : s.repeat(Math.max(count, 0));
  }

  /** Every occurrence of find in s replaced by replacement. */
  public static final String REPLACE(String s, String find, String replacement) {
    if (s == null || find == null || replacement == null)
      return null;
    return find.length() == 0 ? s : s.replace(find, replacement);
  }

  public static final String RIGHT(String s, int count) {
    return s == null ? null : s.substring(s.length() - Math.min(Math.max(count, 0), s.length()));
  }

  // The SOUNDEX digit of each letter A to Z; 0 marks a letter that gets no digit.
  private static final String SOUNDEX_DIGITS = "01230120022455012623010202";

  /**
   * The first letter and the digits of the following consonants, padded with 0 to four
   * characters. Letters with the same digit count once unless a vowel separates them (H and W do
   * not); characters other than A to Z are passed over, and a string with none gives "".
   */
  public static final String SOUNDEX(String s) {
    if (s == null)
      return null;
    StringBuilder code = new StringBuilder(4);
    char last = 0;
    for (int i = 0; i < s.length() && code.length() < 4; i++) {
      char c = Character.toUpperCase(s.charAt(i));
      if (c < 'A' || c > 'Z')
        continue;
      char digit = SOUNDEX_DIGITS.charAt(c - 'A');
      if (code.length() == 0)
        code.append(c);
      else if (digit != '0' && digit != last)
        code.append(digit);
      if (c != 'H' && c != 'W')
        last = digit;
    }
    while (code.length() > 0 && code.length() < 4)
      code.append('0');
    return code.toString();
  }

  public static final String SPACE(int count) { return " ".repeat(Math.max(count, 0)); }

  // ------------------------------------------------------------------ date and time

  // A date argument may be a DATE, TIME or TIMESTAMP value; weeks start on Sunday, and week 1 is
  // the one holding January 1.
  private static Calendar calendar(Date date) {
    Calendar cal = new GregorianCalendar();
    cal.setFirstDayOfWeek(Calendar.SUNDAY);
    cal.setMinimalDaysInFirstWeek(1);
    cal.setTime(date);
    return cal;
  }

  private static Integer field(Date date, int field) {
    return date == null ? null : Integer.valueOf(calendar(date).get(field));
  }

  public static final String DAYNAME(Date date) {
    return date == null ? null : new DateFormatSymbols().getWeekdays()[calendar(date).get(Calendar.DAY_OF_WEEK)];
  }

  /** 1 for Sunday to 7 for Saturday. */
  public static final Integer DAYOFWEEK(Date date) { return field(date, Calendar.DAY_OF_WEEK); }

  public static final Integer DAYOFYEAR(Date date) { return field(date, Calendar.DAY_OF_YEAR); }

  public static final String MONTHNAME(Date date) {
    return date == null ? null : new DateFormatSymbols().getMonths()[calendar(date).get(Calendar.MONTH)];
  }

  public static final Integer QUARTER(Date date) {
    return date == null ? null : Integer.valueOf(calendar(date).get(Calendar.MONTH) / 3 + 1);
  }

  public static final Integer WEEK(Date date) { return field(date, Calendar.WEEK_OF_YEAR); }

  // The intervals of TIMESTAMPADD and TIMESTAMPDIFF, named with or without the SQL_TSI_ prefix.
  private static final String[] INTERVALS = {
    "FRAC_SECOND", "SECOND", "MINUTE", "HOUR", "DAY", "WEEK", "MONTH", "QUARTER", "YEAR"};

  private static int interval(String name) {
    String n = name.trim().toUpperCase();
    if (n.startsWith("SQL_TSI_"))
      n = n.substring(8);
    for (int i = 0; i < INTERVALS.length; i++)
      if (INTERVALS[i].equals(n))
        return i;
    throw new IllegalArgumentException(name);
  }

  // Nanoseconds since the epoch; FRAC_SECOND counts nanoseconds.
  private static long nanos(Date date) {
    long millis = date.getTime();
    if (date instanceof Timestamp)
      return Math.floorDiv(millis, 1000L) * 1000000000L + ((Timestamp) date).getNanos();
    return millis * 1000000L;
  }

  /** ts moved by count intervals; days and longer follow the calendar, the rest elapsed time. */
  public static final Timestamp TIMESTAMPADD(String interval, long count, Date ts) {
    if (interval == null || ts == null)
      return null;
    int unit = interval(interval);
    Calendar cal = calendar(ts);
    long nanos = Math.floorMod(nanos(ts), 1000000000L);
    switch (unit) {
      case 0:
        nanos += count;
        cal.add(Calendar.SECOND, Math.toIntExact(Math.floorDiv(nanos, 1000000000L)));
        nanos = Math.floorMod(nanos, 1000000000L);
        break;
      case 1: cal.add(Calendar.SECOND, Math.toIntExact(count)); break;
      case 2: cal.add(Calendar.MINUTE, Math.toIntExact(count)); break;
      case 3: cal.add(Calendar.HOUR_OF_DAY, Math.toIntExact(count)); break;
      case 4: cal.add(Calendar.DAY_OF_MONTH, Math.toIntExact(count)); break;
      case 5: cal.add(Calendar.DAY_OF_MONTH, Math.toIntExact(count * 7)); break;
      case 6: cal.add(Calendar.MONTH, Math.toIntExact(count)); break;
      case 7: cal.add(Calendar.MONTH, Math.toIntExact(count * 3)); break;
      default: cal.add(Calendar.YEAR, Math.toIntExact(count)); break;
    }
    Timestamp result = new Timestamp(cal.getTimeInMillis());
    result.setNanos((int) nanos);
    return result;
  }

  /**
   * The number of whole intervals from ts1 to ts2, negative when ts2 is earlier. Days and weeks
   * count local clock time, months, quarters and years calendar months.
   */
  public static final Long TIMESTAMPDIFF(String interval, Date ts1, Date ts2) {
    if (interval == null || ts1 == null || ts2 == null)
      return null;
    int unit = interval(interval);
    long diff = nanos(ts2) - nanos(ts1);
    final long second = 1000000000L;
    switch (unit) {
      case 0: return Long.valueOf(diff);
      case 1: return Long.valueOf(diff / second);
      case 2: return Long.valueOf(diff / (60 * second));
      case 3: return Long.valueOf(diff / (3600 * second));
      case 4:
      case 5:
        Calendar c1 = calendar(ts1), c2 = calendar(ts2);
        int zones = c2.get(Calendar.ZONE_OFFSET) + c2.get(Calendar.DST_OFFSET)
                    - c1.get(Calendar.ZONE_OFFSET) - c1.get(Calendar.DST_OFFSET);
        diff += zones * 1000000L;
        return Long.valueOf(diff / ((unit == 4 ? 1 : 7) * 86400 * second));
    }
    Calendar c1 = calendar(ts1), c2 = calendar(ts2);
    long months = (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12L + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
    // A month counts only once the day and time of ts1 are reached in the last one.
    long rest = inMonth(c2, ts2) - inMonth(c1, ts1);
    if (months > 0 && rest < 0)
      months--;
    else if (months < 0 && rest > 0)
      months++;
    return Long.valueOf(unit == 6 ? months : unit == 7 ? months / 3 : months / 12);
  }

  // Nanoseconds of local clock time since the start of the month.
  private static long inMonth(Calendar cal, Date date) {
    long seconds = ((cal.get(Calendar.DAY_OF_MONTH) - 1) * 24L + cal.get(Calendar.HOUR_OF_DAY)) * 3600L
                   + cal.get(Calendar.MINUTE) * 60L + cal.get(Calendar.SECOND);
    return seconds * 1000000000L + Math.floorMod(nanos(date), 1000000000L);
  }
}
