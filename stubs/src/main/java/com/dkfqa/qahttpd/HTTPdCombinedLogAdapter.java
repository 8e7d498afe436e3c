// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards each message at or above its level to every added adapter.
 */
public class HTTPdCombinedLogAdapter implements HTTPdLogAdapterInterface
{
    private final CopyOnWriteArrayList<HTTPdLogAdapterInterface> logAdapters = new CopyOnWriteArrayList<>();
    private volatile int logLevel = 7;

    public void addLogAdapter(HTTPdLogAdapterInterface logAdapter)
    {
        logAdapters.add(logAdapter);
    }

    public void setLogLevel(int logLevel)
    {
        this.logLevel = logLevel;
    }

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
        for (HTTPdLogAdapterInterface logAdapter : logAdapters)
            logAdapter.message(level, text, throwable);
    }
}
