// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import com.dkfqa.qahttpd.websocket.Frame;

import java.io.IOException;

/**
 * A WebSocket endpoint, created for each connection to its class path. onOpen runs first; then execute runs on its own
 * thread, processReceivedFrame is called for each data frame received, and onClose runs once at the end.
 */
public interface HTTPdWebSocketProcessletInterface
{
    void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
            throws IOException, HTTPdWebSocketUnauthorizedAccessException;

    void processReceivedFrame(Frame frame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
            throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException;

    void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
            throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException;

    void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException;
}
