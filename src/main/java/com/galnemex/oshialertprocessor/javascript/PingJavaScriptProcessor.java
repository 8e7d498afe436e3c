/*
 * Opens a one-off WebSocket to the JavaScript processor's "/api" path with the auth token header,
 * sends a getAboutJavaScriptProcessor action as soon as the connection opens, and returns the
 * first text frame parsed as a JSON object. The listener callbacks set volatile fields that
 * executePing polls, and the connection is closed in a finally block whenever it was still open.
 */
package com.galnemex.oshialertprocessor.javascript;

import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerException;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;

import java.io.IOException;

public class PingJavaScriptProcessor implements WebSocketClientListenerInterface
{
    private final ServerContext serverContext;
    /**
     * Volatile because the listener callbacks and executePing may run on different threads.
     */
    private volatile WebSocketClient webSocketClient = null;
    private volatile boolean webSocketConnected = false;
    private volatile JsonObject pongResponseObject = null;


    public PingJavaScriptProcessor(ServerContext serverContext)
    {
        this.serverContext = serverContext;
    }


    /**
     * Polls once per second and throws after more than 8 seconds without a response, so a missing
     * reply is reported after roughly 8 to 9 seconds.
     */
    public JsonObject executePing() throws Exception
    {
        try
        {
            // Reset so a previous reply is not returned when the same instance is used again.
            pongResponseObject = null;
            webSocketClient = new WebSocketClient(serverContext.getJavaScriptProcessorHost(), serverContext.getJavaScriptProcessorPort(), "/api", this);
            webSocketClient.addHttpHeaderField("authToken: " + serverContext.getJavaScriptProcessorAuthToken());
            webSocketClient.setConnectTimeoutMillis(6000); // 6 seconds
            webSocketClient.connect();

            long startWaitPongTimestamp = System.currentTimeMillis();
            while (pongResponseObject == null) // wait for response or abort
            {
                Thread.currentThread().sleep(1000);
                if ( (System.currentTimeMillis() - startWaitPongTimestamp) > 8000 ) // wait 8 seconds for response
                {
                    throw new RuntimeException("No response received from JavaScript processor");
                }
            }
            return pongResponseObject;
        }
        finally
        {
            // Disconnects only when onOpen ran and onClose has not yet cleared the flag; if the
            // connection never opened, nothing is closed.
            if (webSocketConnected)
            {
                webSocketClient.disconnect(1000);
            }
        }

    } /// executePing()


    //---WebSocketClientListenerInterface
    @Override
    public void onOpen(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException
    {
        webSocketConnected = true;
        JsonObject requestObject = new JsonObject();
        requestObject.add("action", "getAboutJavaScriptProcessor");
        clientContext.sendTextFrame( requestObject.toString() ); // send request
    }

    @Override
    public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) throws IOException, java.lang.InterruptedException, WebSocketClientListenerException
    {
        // Parse JSON object
        pongResponseObject = Json.parse(text).asObject();
    }

    @Override
    public void onClose(WebSocketClientContext clientContext) throws IOException, java.lang.InterruptedException, WebSocketClientListenerException
    {
        webSocketConnected = false;
    }


}
