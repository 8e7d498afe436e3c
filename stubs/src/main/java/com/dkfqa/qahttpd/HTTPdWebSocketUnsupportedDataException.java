// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

/**
 * Thrown by a processlet for a WebSocket frame it does not support; the connection is closed (1003).
 */
public class HTTPdWebSocketUnsupportedDataException extends Exception
{
    public HTTPdWebSocketUnsupportedDataException(String message)
    {
        super(message);
    }
}
