// The portal's input checks and helpers, absent here; written from the project's callers.
package com.galnemex.server.utils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date helpers.
 */
public class Lib
{
    /**
     * The time of an HTML date input (yyyy-MM-dd) and time input (HH:mm or HH:mm:ss) in the time zone; its seconds and
     * milliseconds are set to the given values. Invalid input throws.
     */
    public static Calendar convertHtmlDateAndTimeInputToCalendar(TimeZone timeZone, String htmlDate, String htmlTime, int seconds, int millis)
    {
        LocalDate date = LocalDate.parse(htmlDate);
        LocalTime time = LocalTime.parse(htmlTime);
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.clear();
        calendar.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), time.getHour(), time.getMinute(), seconds);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar;
    }

    public static int getCurrentYear()
    {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** The current month, 1 to 12. */
    public static int getCurrentMonth()
    {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }
}
