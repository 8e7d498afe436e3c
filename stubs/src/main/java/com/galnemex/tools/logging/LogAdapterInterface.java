// Replaces the absent library com.galnemex.tools.logging; written from the project's callers.
package com.galnemex.tools.logging;

/**
 * A log adapter. Levels: 4 = debug, 7 = info, 8 = warning, 9 = error, 10 = fatal.
 */
public interface LogAdapterInterface
{
    void message(int level, String text);

    void message(int level, String text, Throwable throwable);

    /** Keeps only messages with a level equal to or greater than the given level. */
    void setLogLevel(int level);
}
