// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last lines logged in memory.
 */
public class HTTPdCircularMemoryLogAdapter extends HTTPdLogAdapter
{
    private static final int MAX_MEMORY_LINES_CAPACITY = 2000;

    private final ArrayDeque<String> lines = new ArrayDeque<>();

    @Override
    protected synchronized void write(String line)
    {
        if (lines.size() == MAX_MEMORY_LINES_CAPACITY)
            lines.removeFirst();
        lines.addLast(line);
    }

    public int getMaxMemoryLinesCapacity()
    {
        return MAX_MEMORY_LINES_CAPACITY;
    }

    /** A snapshot of the kept lines, oldest first. */
    public synchronized List<String> getLog()
    {
        return new ArrayList<>(lines);
    }
}
