// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

/**
 * Thrown by a processlet to refuse a WebSocket connection; the connection is closed (1008).
 */
public class HTTPdWebSocketUnauthorizedAccessException extends Exception
{
    public HTTPdWebSocketUnauthorizedAccessException(String message)
    {
        super(message);
    }
}
