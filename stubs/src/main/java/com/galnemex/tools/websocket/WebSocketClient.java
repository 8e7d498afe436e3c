// Replaces the absent library com.galnemex.tools.websocket; written from the project's callers.
package com.galnemex.tools.websocket;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A WebSocket client of ws://host:port/path, on the JDK's java.net.http WebSocket.
 */
public class WebSocketClient
{
    private final String host;
    private final int port;
    private final String path;
    private final WebSocketClientListenerInterface listener;
    private final ArrayList<String> httpHeaderFields = new ArrayList<>();
    private int connectTimeoutMillis = 30000;
    private final WebSocketClientContext clientContext = new WebSocketClientContext();
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public WebSocketClient(String host, int port, String path, WebSocketClientListenerInterface listener)
    {
        this.host = host;
        this.port = port;
        this.path = path;
        this.listener = listener;
    }

    /** A header line of the handshake request, such as "authToken: abc". */
    public void addHttpHeaderField(String headerLine)
    {
        httpHeaderFields.add(headerLine);
    }

    public void setConnectTimeoutMillis(int millis)
    {
        connectTimeoutMillis = millis;
    }

    /** Connects; the listener's onOpen has been called or is about to be. */
    public WebSocketClientContext connect() throws IOException
    {
        WebSocket.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectTimeoutMillis)).build().newWebSocketBuilder()
                .connectTimeout(Duration.ofMillis(connectTimeoutMillis));
        for (String headerLine : httpHeaderFields)
        {
            int colon = headerLine.indexOf(':');
            builder.header(headerLine.substring(0, colon).trim(), headerLine.substring(colon + 1).trim());
        }
        try
        {
            builder.buildAsync(URI.create("ws://" + host + ":" + port + path), new Receiver()).get();
            return clientContext;
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while connecting", ex);
        }
        catch (ExecutionException ex)
        {
            if (ex.getCause() instanceof IOException)
                throw (IOException) ex.getCause();
            throw new IOException("Connect failed", ex.getCause());
        }
    }

    /** Sends a close frame, waits up to timeoutMillis for the peer's, then drops the connection. */
    public void disconnect(int timeoutMillis) throws Exception
    {
        WebSocket webSocket = clientContext.webSocket;
        try
        {
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(timeoutMillis, TimeUnit.MILLISECONDS);
        }
        finally
        {
            webSocket.abort();
            fireOnClose();
        }
    }

    private void fireOnClose()
    {
        if (closed.compareAndSet(false, true))
            callListener(() -> listener.onClose(clientContext));
    }

    private interface ListenerCall
    {
        void call() throws Exception;
    }

    private void callListener(ListenerCall call)
    {
        try
        {
            call.call();
        }
        catch (Exception ex)
        {
            System.err.println("WebSocket client listener of " + host + ":" + port + path + " failed: " + ex);
            ex.printStackTrace();
        }
    }

    private class Receiver implements WebSocket.Listener
    {
        private final StringBuilder message = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket)
        {
            clientContext.webSocket = webSocket;
            webSocket.request(1);
            callListener(() -> listener.onOpen(clientContext));
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
        {
            message.append(data);
            if (last)
            {
                String text = message.toString();
                message.setLength(0);
                callListener(() -> listener.onText(clientContext, text, System.currentTimeMillis()));
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last)
        {
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
        {
            fireOnClose();
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error)
        {
            fireOnClose();
        }
    }
}
