// Replaces the absent library com.galnemex.tools.logging; written from the project's callers.
package com.galnemex.tools.logging;

/**
 * Writes each message that passes the level filter to stdout.
 */
public class StdoutLogAdapter extends MemoryLogAdapter
{
    @Override
    protected synchronized void add(String line)
    {
        System.out.println(line);
    }
}
