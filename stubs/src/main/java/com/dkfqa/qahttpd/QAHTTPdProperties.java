// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The settings of a server, filled in before it is created.
 */
public class QAHTTPdProperties
{
    /** Exact request paths mapped to other paths; the query string is kept. */
    public static class RequestPathRewriteMap
    {
        private final ConcurrentHashMap<String, String> rewrites = new ConcurrentHashMap<>();

        public void addRewritePath(String fromPath, String toPath)
        {
            rewrites.put(fromPath, toPath);
        }

        String rewrite(String path)
        {
            return rewrites.getOrDefault(path, path);
        }
    }

    static class RequestFilter
    {
        final String className;
        final String[] configArgs;

        RequestFilter(String className, String[] configArgs)
        {
            this.className = className;
            this.configArgs = configArgs;
        }
    }

    static class SQLConnectionAdapter
    {
        final String poolName, className;
        final String[] configArgs;
        final HTTPdSQLConnectionPoolSettings settings;

        SQLConnectionAdapter(String poolName, String className, String[] configArgs, HTTPdSQLConnectionPoolSettings settings)
        {
            this.poolName = poolName;
            this.className = className;
            this.configArgs = configArgs;
            this.settings = settings;
        }
    }

    String serverName = "QAHTTPd";
    String serverDNSName;
    int logLevel = 7;
    String logAdapterClass = HTTPdLogAdapter.class.getName();
    int staticContentMaxAgeSeconds = 3600;
    int securityIpBlacklistBlockTime = 1800;
    int maxWebSocketConnectTimeSeconds;
    long securityMaxInboundWebSocketTrafficPerConnection, securityMaxInboundWebSocketPayloadLengthPerFrame;
    int securityMaxInboundWebSocketFramesPerIpTimeFrame, securityMaxInboundWebSocketFramesPerIpLimit;
    int securityMaxUnwantedWebSocketFramesPerIpTimeFrame, securityMaxUnwantedWebSocketFramesPerIpLimit;
    boolean enableAnonymousSessions, enableAuthenticatedSessions;
    String authenticatedSessionCookieName = "QAHTTPdAuthSessionId";
    final List<QAHTTPdIpPortAdapter> ipPortAdapters = new ArrayList<>();
    final List<String> loadableClassPaths = new ArrayList<>();
    final RequestPathRewriteMap requestPathRewriteMap = new RequestPathRewriteMap();
    final List<RequestFilter> requestFilters = new ArrayList<>();
    final List<SQLConnectionAdapter> sqlConnectionAdapters = new ArrayList<>();
    volatile HTTPdLogAdapterInterface logAdapter;

    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setServerDNSName(String serverDNSName) { this.serverDNSName = serverDNSName; }
    public void setLogLevel(int logLevel) { this.logLevel = logLevel; }
    public void setLogAdapterClass(String logAdapterClass) { this.logAdapterClass = logAdapterClass; }
    public void setStaticContentMaxAgeSeconds(int seconds) { this.staticContentMaxAgeSeconds = seconds; }
    public void setSecurityIpBlacklistBlockTime(int seconds) { this.securityIpBlacklistBlockTime = seconds; }
    public void setMaxWebSocketConnectTimeSeconds(int seconds) { this.maxWebSocketConnectTimeSeconds = seconds; }
    public void setSecurityMaxInboundWebSocketTrafficPerConnection(long bytes) { this.securityMaxInboundWebSocketTrafficPerConnection = bytes; }
    public void setSecurityMaxInboundWebSocketPayloadLengthPerFrame(long bytes) { this.securityMaxInboundWebSocketPayloadLengthPerFrame = bytes; }
    public void setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(int seconds) { this.securityMaxInboundWebSocketFramesPerIpTimeFrame = seconds; }
    public void setSecurityMaxInboundWebSocketFramesPerIpLimit(int frames) { this.securityMaxInboundWebSocketFramesPerIpLimit = frames; }
    public void setSecurityMaxUnwantedWebSocketFramesPerIpTimeFrame(int seconds) { this.securityMaxUnwantedWebSocketFramesPerIpTimeFrame = seconds; }
    public void setSecurityMaxUnwantedWebSocketFramesPerIpLimit(int frames) { this.securityMaxUnwantedWebSocketFramesPerIpLimit = frames; }
    public void setEnableAnonymousSessions(boolean enable) { this.enableAnonymousSessions = enable; }
    public void setEnableAuthenticatedSessions(boolean enable) { this.enableAuthenticatedSessions = enable; }
    public void setAuthenticatedSessionCookieName(String cookieName) { this.authenticatedSessionCookieName = cookieName; }

    public void addIpPortAdapter(String adapterClassName, SSLServerSocketFactory sslServerSocketFactory, InetAddress bindAddress, int externalServerPort, int internalServerPort)
    {
        ipPortAdapters.add(new QAHTTPdIpPortAdapter(adapterClassName, sslServerSocketFactory, bindAddress, externalServerPort, internalServerPort));
    }

    /** A class path such as "com/x/y/*" below which classes and resources may be served. */
    public void addLoadableClassPath(String classPath)
    {
        loadableClassPaths.add(classPath);
    }

    public RequestPathRewriteMap getRequestPathRewriteMap()
    {
        return requestPathRewriteMap;
    }

    public void addRequestFilter(String className, String[] configArgs, String displayName)
    {
        requestFilters.add(new RequestFilter(className, configArgs));
    }

    public void addSQLConnectionAdapter(String poolName, String className, String[] configArgs, HTTPdSQLConnectionPoolSettings settings)
    {
        sqlConnectionAdapters.add(new SQLConnectionAdapter(poolName, className, configArgs, settings));
    }

    /** The log adapter that the server created from setLogAdapterClass. */
    public HTTPdLogAdapterInterface getLogAdapter()
    {
        return logAdapter;
    }

    /** SO_LINGER of client sockets; -1 = not set. */
    public int getClientSocketsSoLingerSeconds()
    {
        return -1;
    }

    /** The read timeout of an HTTP request. */
    public int getClientConnectionReadTimeoutSeconds()
    {
        return 30;
    }
}
