// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.net.InetAddress;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * One configured listener: adapter class, TLS factory, bind address and ports.
 */
public class QAHTTPdIpPortAdapter
{
    final String adapterClassName;
    private final SSLServerSocketFactory sslServerSocketFactory;
    private final InetAddress bindAddress;
    private final int externalServerPort;
    private final int internalServerPort;

    QAHTTPdIpPortAdapter(String adapterClassName, SSLServerSocketFactory sslServerSocketFactory, InetAddress bindAddress, int externalServerPort, int internalServerPort)
    {
        this.adapterClassName = adapterClassName;
        this.sslServerSocketFactory = sslServerSocketFactory;
        this.bindAddress = bindAddress;
        this.externalServerPort = externalServerPort;
        this.internalServerPort = internalServerPort;
    }

    public SSLServerSocketFactory getSslServerSocketFactory() { return sslServerSocketFactory; }
    public InetAddress getBindAddress() { return bindAddress; }
    public int getExternalServerPort() { return externalServerPort; }
    public int getInternalServerPort() { return internalServerPort; }
    public int getServerBacklog() { return 50; }
}
