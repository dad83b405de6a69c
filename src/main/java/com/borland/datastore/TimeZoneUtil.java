/*
 * Both methods read the value as a number through DateTimeUtil with the connection's date
 * parameters and no calendar, then store it back with the given calendar, so the value is
 * reinterpreted in that zone.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;
import com.borland.platform.system.PlatformUtil;

import java.util.Calendar;

/**
 * Adjusts time and date values for the time zone of a calendar.
 */
public class TimeZoneUtil {

    public static void adjustTimeForTimeZone(DataStoreConnection conn, Variant value, Calendar timeZoneCalendar) {
        // No calendar, or one in the current time zone, leaves the value untouched.
        if (timeZoneCalendar == null || PlatformUtil.isCurrentTimeZone(timeZoneCalendar))
            return;
        int cParams = conn.getDateParams();
        long lTime = DateTimeUtil.getTimeAsLong(value.getTime(), cParams, null);
        DateTimeUtil.setAsTime(value, lTime, cParams, timeZoneCalendar);
    }

    public static void adjustDateForTimeZone(DataStoreConnection conn, Variant value, Calendar timeZoneCalendar) {
        if (timeZoneCalendar == null || PlatformUtil.isCurrentTimeZone(timeZoneCalendar))
            return;
        int cParams = conn.getDateParams();
        long lDate = DateTimeUtil.getDateAsLong(value.getDate(), cParams, null);
        DateTimeUtil.setAsDate(value, lDate, cParams, timeZoneCalendar);
    }
}
