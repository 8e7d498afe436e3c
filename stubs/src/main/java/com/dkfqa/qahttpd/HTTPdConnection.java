// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.net.Socket;

/**
 * An accepted client connection.
 */
public class HTTPdConnection
{
    final Socket socket;
    private final int protocol;

    public HTTPdConnection(HTTPdConnectionList connectionList, Socket socket, int protocol, int externalPort, int internalPort, long connectTimeMillis, QAHTTPdContext httpdContext)
    {
        this.socket = socket;
        this.protocol = protocol;
    }

    /** The remote IP address as plain text. */
    public String getRemoteAddress()
    {
        return socket.getInetAddress().getHostAddress();
    }

    public int getRemotePort()
    {
        return socket.getPort();
    }

    int getProtocol()
    {
        return protocol;
    }
}
