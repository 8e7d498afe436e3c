// Replaces the absent library com.galnemex.tools.websocket; written from the project's callers.
package com.galnemex.tools.websocket;

/**
 * Thrown by a listener of a WebSocket client.
 */
public class WebSocketClientListenerException extends Exception
{
    public WebSocketClientListenerException(String message)
    {
        super(message);
    }

    public WebSocketClientListenerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
