// Replaces the absent library com.galnemex.tools.websocket; written from the project's callers.
package com.galnemex.tools.websocket;

import java.io.IOException;

/**
 * Receives the events of a WebSocket client connection.
 */
public interface WebSocketClientListenerInterface
{
    void onOpen(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException;

    /** One complete text message. */
    void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException;

    /** Called once when the connection has ended. */
    void onClose(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException;
}
