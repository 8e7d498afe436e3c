// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.io.IOException;
import java.net.Socket;

/**
 * A listener of the server, loaded by class name: accepts the connections of one port.
 */
public interface HTTPdConnectionAdapterInterface
{
    static String protocolToString(int protocol)
    {
        return protocol == 2 ? "HTTPS" : "HTTP";
    }

    int getProtocol();

    void init(QAHTTPdContext httpdContext, QAHTTPdIpPortAdapter ipPortAdapter, HTTPdConnectionList connectionList) throws IOException;

    /** Blocks until the next connection; null for a refused socket. */
    HTTPdConnection getNextConnection() throws IOException;

    boolean verifySocketAccept(Socket socket);

    void shutdown() throws IOException;
}
