/*
 * Runs one thread per user that holds a WebSocket connection to the JavaScript processor. The
 * thread sends queued JSON objects over it and hands each incoming text frame to the request
 * handler by requestId. run optionally sleeps, connects, waits up to five seconds for onOpen to
 * switch connectionState to connected, and then loops taking objects from the outbound queue and
 * sending them. The loop ends when the thread is interrupted or a send fails. onClose runs from
 * the WebSocket client, marks the connection lost and interrupts the run thread so that it leaves
 * its blocking wait on the queue. connectionState is volatile because run, the callbacks and
 * outside callers all read or write it.
 */
package com.galnemex.oshialertprocessor.javascript;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerException;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.LinkedBlockingDeque;

public class JavaScriptProcessorConnectionThread extends Thread implements WebSocketClientListenerInterface {

    //------------------------------------------------
    // constants
    //------------------------------------------------
    public static final int CONNECTION_STATE_NONE               = -1;
    public static final int CONNECTION_STATE_TRY_CONNECTING     = 0;
    public static final int CONNECTION_STATE_CONNECTED          = 1;
    public static final int CONNECTION_STATE_CONNECTION_LOST    = 2;


    //------------------------------------------------
    // members
    //------------------------------------------------
    private final ServerContext serverContext;      // the application wide configuration context
    private final HTTPdLogAdapterInterface log;

    private final long userId;
    private final long startDelayMillis;
    private final JavaScriptProcessorRequestHandler javaScriptProcessorRequestHandler;

    /**
     * Set by run so that onClose can interrupt the sending thread, which is not the thread the
     * callback runs on.
     */
    private volatile Thread internalThread = null;
    private volatile int connectionState = CONNECTION_STATE_NONE;
    /**
     * Assigned in run and set back to null by onClose.
     */
    private WebSocketClient webSocketClient = null;
    private WebSocketClientContext webSocketClientContext = null;
    /**
     * Producers add at the head and run takes from the tail, so the objects leave in the order
     * they were queued.
     */
    private volatile LinkedBlockingDeque<JsonObject> javaScriptProcessorOutboundQueue = new LinkedBlockingDeque<JsonObject>();


    //------------------------------------------------
    // constructor
    //------------------------------------------------
    public JavaScriptProcessorConnectionThread(ServerContext serverContext, long userId, long startDelayMillis, JavaScriptProcessorRequestHandler javaScriptProcessorRequestHandler) throws JavaScriptProcessorConnectionException {
        this.serverContext = serverContext;
        this.log = serverContext.getLogAdapter();

        this.userId = userId;

        this.startDelayMillis = startDelayMillis;

        // Checked here because onText sends every response to this handler; failing early beats a
        // NullPointerException on the first frame.
        if (javaScriptProcessorRequestHandler == null) {
            throw new JavaScriptProcessorConnectionException("javaScriptProcessorRequestHandler is null");
        }
        this.javaScriptProcessorRequestHandler = javaScriptProcessorRequestHandler;
    }


    //------------------------------------------------
    // getConnectionState
    //------------------------------------------------
    public int getConnectionState() {
        return this.connectionState;
    }


    //------------------------------------------------
    // connectionStateToString
    //------------------------------------------------
    public static String connectionStateToString(int connectionState) {
        // Any value other than the four constants maps to "???".
        switch(connectionState) {
            case CONNECTION_STATE_NONE:
                return "none";
            case CONNECTION_STATE_TRY_CONNECTING:
                return "try connecting";
            case CONNECTION_STATE_CONNECTED:
                return "connected";
            case CONNECTION_STATE_CONNECTION_LOST:
                return "connection lost";
            default:
                return "???";
        }
    }


    //------------------------------------------------
    // sendJavaScriptProcessorObject
    //------------------------------------------------
    public void sendJavaScriptProcessorObject(JsonObject jsonObject) throws InterruptedException {
        // Paired with takeLast in run, the queue works first in, first out: if A is added and then
        // B, A is sent first. The queue has no capacity bound, so this does not wait for space,
        // and an object added before the connection opens is sent once the loop starts.
        javaScriptProcessorOutboundQueue.putFirst(jsonObject);
    }


    //------------------------------------------------
    // run
    //------------------------------------------------
    @Override
    public void run() {
        // Recorded before anything else so that onClose can interrupt this thread even during
        // connecting.
        this.internalThread = Thread.currentThread();
        try {
            // An interrupt during this sleep jumps to the outer InterruptedException handler, and
            // no connection is attempted.
            if (this.startDelayMillis > 0) {
                this.log.message(7, "Thread start delay = " + this.startDelayMillis + " ms");
                Thread.currentThread().sleep(this.startDelayMillis);
            }
            this.log.message(7, "Thread started");

            this.connectionState = CONNECTION_STATE_TRY_CONNECTING;
            this.webSocketClient = new WebSocketClient(this.serverContext.getJavaScriptProcessorHost(), this.serverContext.getJavaScriptProcessorPort(), "/api", this);
            this.webSocketClient.addHttpHeaderField("authToken: " + this.serverContext.getJavaScriptProcessorAuthToken());
            // Identifies the user on whose behalf this connection sends requests.
            this.webSocketClient.addHttpHeaderField("remoteUserId: " + this.userId);
            try {
                this.log.message(7, "Connecting to JavaScript processor ...");
                // The returned context is used for every send in the loop below.
                this.webSocketClientContext = this.webSocketClient.connect();
            } catch (ConnectException nex) {
                this.log.message(9, "... connect failed to JavaScript processor : " + nex.getMessage());
                return;
            } catch (Exception ex) {
                this.log.message(9, "... connect failed to JavaScript processor", ex);
                return;
            }

            // wait for confirmation
            long waitOpenConnectTimestamp = System.currentTimeMillis();
            // Polls every 20 ms for onOpen, so the five-second limit allows about 250 checks
            // before the connection is closed again.
            while(true) {
                Thread.currentThread().sleep(20);
                if (this.connectionState == CONNECTION_STATE_CONNECTED) {
                    this.log.message(7, "... connected to JavaScript processor");
                    break;
                }
                else if (System.currentTimeMillis() - waitOpenConnectTimestamp > 5000) {
                    this.log.message(9, "... connect failed to JavaScript processor: no connect confirmation received");
                    this.webSocketClient.disconnect(2000);
                    return;
                }
            }


            // loop until interrupted and wait for outbound objects to send to JavaScript processor
            try {
                while (true) {
                    // Catches an interrupt that arrives while a frame is being sent; an interrupt
                    // while waiting on the queue surfaces as an InterruptedException from
                    // takeLast.
                    if (Thread.currentThread().isInterrupted()) {
                        break;  // shutdown
                    }

                    // wait for outbound objects
                    JsonObject jsonObject = javaScriptProcessorOutboundQueue.takeLast();

                    // send object
                    this.webSocketClientContext.sendTextFrame(jsonObject.toString());
                }
            } catch (InterruptedException iex) {
                // The normal shutdown path: onClose or an outside interrupt ends the wait on the
                // queue.
                this.log.message(7, "Thread interrupted to JavaScript processor");
            } catch (IOException ioex) {
                // A failed send ends the loop, and with it this connection, rather than retrying
                // the same object.
                this.log.message(9, "Failed to send WebSocket frame to JavaScript processor", ioex);
            }


            // terminate gracefully
            if (this.connectionState == CONNECTION_STATE_CONNECTED) {
                this.webSocketClient.disconnect(2000);
            }
            this.connectionState = CONNECTION_STATE_CONNECTION_LOST;
        }
        catch(InterruptedException iex) {
            this.log.message(7, "Thread interrupted to JavaScript processor");
        }
        catch(Exception ex) {
            this.log.message(9, "Error in thread", ex);
        }
        finally {
            this.log.message(7, "Thread terminated");
        }
    }


    //------------------------------------------------
    // onOpen
    //------------------------------------------------
    @Override
    public void onOpen(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException {
        this.connectionState = CONNECTION_STATE_CONNECTED;
        this.log.message(7, "WebSocket open to JavaScript processor");
    }


    //------------------------------------------------
    // onText
    //------------------------------------------------
    @Override
    public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException {
        // A response without a requestId gets -1, which the handler rejects as unknown and logs.
        JsonObject alertProcessorResponseObject = Json.parse(text).asObject();
        final long requestId = alertProcessorResponseObject.getLong("requestId", -1);
        // The boolean result is ignored, so a response for an unknown or already finished request
        // is dropped once the handler has logged it.
        this.javaScriptProcessorRequestHandler.setResponseObject(requestId, alertProcessorResponseObject);
    }


    //------------------------------------------------
    // onClose
    //------------------------------------------------
    @Override
    public void onClose(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException {
        // Set before the interrupt so that run sees the lost state and skips its own disconnect.
        this.connectionState = CONNECTION_STATE_CONNECTION_LOST;
        this.log.message(7, "WebSocket closed to JavaScript processor");

        // Wakes run from takeLast so that the thread ends instead of waiting forever on a dead
        // connection.
        if (this.internalThread != null && this.internalThread.isAlive()) {
            this.internalThread.interrupt();
        }

        // cleanup
        this.webSocketClient = null;
        this.webSocketClientContext = null;
    }


}
