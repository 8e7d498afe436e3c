// Replaces the absent library com.galnemex.tools.lib; written from the project's callers.
package com.galnemex.tools.lib;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helpers.
 */
public class Utils
{
    /** The JVM's default time zone ID. */
    public static String getCurrentTimeZoneAsString()
    {
        return TimeZone.getDefault().getID();
    }

    /** A readable local date and time of a timestamp in milliseconds. */
    public static String formatTimestamp(long timestamp)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timestamp));
    }

    /** The lines that printStackTrace writes for a throwable. */
    public static List<String> getStackTraceLines(Throwable throwable)
    {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        return Arrays.asList(stackTrace.toString().split("\\R"));
    }
}
