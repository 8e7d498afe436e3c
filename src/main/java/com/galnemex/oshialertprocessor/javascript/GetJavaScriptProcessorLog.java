/*
 * Fetches the JavaScript processor's internal log over a one-shot WebSocket connection and returns
 * the reply as a JSON object. executeGetLog starts the connection and then blocks the calling
 * thread. The listener callbacks run on the client's side: onOpen sends the getInternalLog
 * request, onText stores the parsed reply, and onClose clears the connected flag. The caller and
 * the callbacks share only the volatile fields, polling on responseObject. responseObject is never
 * reset, so a second call on the same instance returns the earlier reply at once, and each
 * instance serves a single request.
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

public class GetJavaScriptProcessorLog implements WebSocketClientListenerInterface {

    //------------------------------------------------
    // members
    //------------------------------------------------
    private final ServerContext serverContext;      // the application wide configuration context

    /**
     * Written by the listener callbacks and read by the thread blocked in executeGetLog; volatile
     * makes each write visible to the other thread without locking.
     */
    private volatile WebSocketClient webSocketClient = null;
    private volatile boolean webSocketConnected = false;
    private volatile JsonObject responseObject = null;


    //------------------------------------------------
    // constructor
    //------------------------------------------------
    public GetJavaScriptProcessorLog(ServerContext serverContext) {
        this.serverContext = serverContext;
    }


    //------------------------------------------------
    // execute get log
    //------------------------------------------------
    public JsonObject executeGetLog() throws Exception {
        try {
            this.webSocketClient = new WebSocketClient(this.serverContext.getJavaScriptProcessorHost(),
                    this.serverContext.getJavaScriptProcessorPort(), "/api", this);
            // The header is passed as one "name: value" string and sent during the handshake.
            this.webSocketClient.addHttpHeaderField("authToken: " + this.serverContext.getJavaScriptProcessorAuthToken());
            this.webSocketClient.setConnectTimeoutMillis(6000);
            // The request is not sent here; it goes out from onOpen once the handshake has
            // completed.
            this.webSocketClient.connect();

            long startWaitPongTimestamp = System.currentTimeMillis();
            // Polls once per second, so a reply is noticed up to about a second after onText
            // stores it.
            while(this.responseObject == null) {
                Thread.currentThread().sleep(1000);
                // The deadline is checked only after each one-second sleep, so the exception comes
                // after roughly 30 to 31 seconds with no reply.
                if (System.currentTimeMillis() - startWaitPongTimestamp > 30000) {
                    throw new RuntimeException("No response received from JavaScript processor");
                }
            }

            return this.responseObject;

        }
        finally {
            // Disconnects only while onOpen has been seen and onClose has not, so a failed connect
            // or a server-side close skips it. Status 1000 is the WebSocket normal-closure code.
            if (this.webSocketConnected)
                this.webSocketClient.disconnect(1000);      // normal shutdown
        }
    }


    //------------------------------------------------
    // onOpen
    //------------------------------------------------
    @Override
    public void onOpen(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException {
        // Lets the finally block in executeGetLog know that a disconnect is needed.
        this.webSocketConnected = true;

        // send request
        JsonObject requestObject = new JsonObject();
        requestObject.add("action", "getInternalLog");
        clientContext.sendTextFrame(requestObject.toString());
    }


    //------------------------------------------------
    // onText
    //------------------------------------------------
    @Override
    public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException {
        // Any non-null value ends the wait loop in executeGetLog, and a later frame would
        // overwrite this one.
        this.responseObject = Json.parse(text).asObject();      // ready
    }


    //------------------------------------------------
    // onClose
    //------------------------------------------------
    @Override
    public void onClose(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException {
        // Stops executeGetLog from disconnecting an already closed socket.
        this.webSocketConnected = false;
    }

}
