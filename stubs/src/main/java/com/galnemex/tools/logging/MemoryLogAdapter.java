// Replaces the absent library com.galnemex.tools.logging; written from the project's callers.
package com.galnemex.tools.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the formatted log lines in memory (unbounded, thread-safe).
 */
public class MemoryLogAdapter implements LogAdapterInterface
{
    private final ArrayList<String> lines = new ArrayList<>();
    private volatile int logLevel = 0;

    @Override
    public void message(int level, String text)
    {
        message(level, text, null);
    }

    @Override
    public void message(int level, String text, Throwable throwable)
    {
        if (level < logLevel)
            return;
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + text;
        if (throwable != null)
        {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            line = line + System.lineSeparator() + stackTrace.toString().trim();
        }
        add(line);
    }

    protected synchronized void add(String line)
    {
        lines.add(line);
    }

    @Override
    public void setLogLevel(int level)
    {
        logLevel = level;
    }

    /** A snapshot of the lines logged so far. */
    public synchronized List<String> getLog()
    {
        return new ArrayList<>(lines);
    }

    /** Prints all buffered lines to stdout, then empties the buffer. */
    public synchronized void writeToStdoutAndClear()
    {
        lines.forEach(System.out::println);
        lines.clear();
    }
}
