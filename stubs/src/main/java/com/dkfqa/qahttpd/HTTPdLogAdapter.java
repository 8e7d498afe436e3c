// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each message as one stdout line (timestamp, level, text), then the stack trace if any.
 */
public class HTTPdLogAdapter implements HTTPdLogAdapterInterface
{
    @Override
    public void message(int level, String text)
    {
        message(level, text, null);
    }

    @Override
    public void message(int level, String text, Throwable throwable)
    {
        write(format(level, text, throwable));
    }

    protected synchronized void write(String line)
    {
        System.out.println(line);
    }

    static String format(int level, String text, Throwable throwable)
    {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + text;
        if (throwable != null)
        {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            line = line + System.lineSeparator() + stackTrace.toString().trim();
        }
        return line;
    }
}
