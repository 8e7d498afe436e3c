// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

/**
 * A log adapter. Levels: 4 = debug, 7 = info, 8 = warning, 9 = error, 10 = fatal.
 */
public interface HTTPdLogAdapterInterface
{
    void message(int level, String text);

    void message(int level, String text, Throwable throwable);

    /**
     * Parses a log level: a number, or debug, info, warn(ing), error, fatal (case-insensitive). Null gives info (7).
     */
    static int stringToLogLevel(String logLevel)
    {
        if (logLevel == null || logLevel.isBlank())
            return 7;
        switch (logLevel.trim().toLowerCase())
        {
            case "debug": return 4;
            case "info": return 7;
            case "warn":
            case "warning": return 8;
            case "error": return 9;
            case "fatal": return 10;
            default: return Integer.parseInt(logLevel.trim());
        }
    }
}
