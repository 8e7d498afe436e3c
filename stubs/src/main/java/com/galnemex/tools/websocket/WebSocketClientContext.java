// Replaces the absent library com.galnemex.tools.websocket; written from the project's callers.
package com.galnemex.tools.websocket;

import java.io.IOException;
import java.net.http.WebSocket;
import java.util.concurrent.ExecutionException;

/**
 * An open WebSocket client connection.
 */
public class WebSocketClientContext
{
    volatile WebSocket webSocket;

    /** Sends one text message. */
    public synchronized void sendTextFrame(String text) throws IOException
    {
        try
        {
            webSocket.sendText(text, true).get();
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while sending", ex);
        }
        catch (ExecutionException ex)
        {
            throw new IOException("Send failed", ex.getCause());
        }
    }
}
