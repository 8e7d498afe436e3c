// The portal's input checks and helpers, absent here; written from the project's callers.
package com.galnemex.server.utils;

import java.time.ZoneId;
import java.util.TimeZone;

/**
 * Syntax checks of user input.
 */
public class VerifyBasicInput
{
    /** One e-mail address. */
    public static boolean verifyEmail(String email)
    {
        return email != null && email.matches("[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    }

    /** A phone number of 6 to 15 digits, optionally with a leading "+". */
    public static boolean verifySMSPhone(String phone)
    {
        return phone != null && phone.matches("\\+?[0-9]{6,15}");
    }

    /** A non-empty message of at most 1600 characters. */
    public static boolean verifySMSMessageLength(String message)
    {
        return message != null && !message.isEmpty() && message.length() <= 1600;
    }

    /** A file or directory name of letters, digits, "_", "." and "-", not "." or "..". */
    public static boolean verifyFileOrDirectoryName(String name)
    {
        return name != null && name.matches("[A-Za-z0-9_.-]+") && !name.equals(".") && !name.equals("..");
    }

    public static boolean verifyJavaScriptVariableName(String name)
    {
        return name != null && name.matches("[A-Za-z_$][A-Za-z0-9_$]*");
    }

    /** The time zone of that ID, or null for an unknown ID. */
    public static TimeZone verifyAndGetTimeZone(String timeZoneId)
    {
        try
        {
            return TimeZone.getTimeZone(ZoneId.of(timeZoneId));
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
