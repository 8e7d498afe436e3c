// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.net.Socket;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the running server shares with the application: properties, log, an object map, SQL connection pools,
 * authenticated sessions and the IP blacklist.
 */
public class QAHTTPdContext
{
    /** A thread-safe map of named objects. */
    public static class ObjectMap
    {
        private final ConcurrentHashMap<String, Object> objects = new ConcurrentHashMap<>();

        public Object getObject(String key)
        {
            return objects.get(key);
        }

        public void putObject(String key, Object object)
        {
            objects.put(key, object);
        }
    }

    private static class SQLConnectionPool
    {
        final HTTPdSQLConnectionAdapterInterface adapter;
        final int maxIdleConnections;
        final ArrayDeque<Connection> idleConnections = new ArrayDeque<>();

        SQLConnectionPool(HTTPdSQLConnectionAdapterInterface adapter, int maxIdleConnections)
        {
            this.adapter = adapter;
            this.maxIdleConnections = maxIdleConnections;
        }
    }

    /** Failed logins, or anonymous form submits, of an IP within the block time that put it on the blacklist. */
    private static final int MAX_FAILED_AUTHENTICATION_ATTEMPTS = 10;
    private static final int MAX_ANONYMOUS_FORM_SUBMITS = 100;
    private static final long SESSION_IDLE_TIMEOUT_MILLIS = 8 * 3600 * 1000L;

    private final QAHTTPdProperties properties;
    private final ObjectMap hashMap = new ObjectMap();
    private final ConcurrentHashMap<String, SQLConnectionPool> sqlConnectionPools = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, HTTPdAuthenticatedSession> authenticatedSessions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, long[]> failedAuthentications = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, long[]> anonymousFormSubmits = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> blacklist = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    QAHTTPdContext(QAHTTPdProperties properties)
    {
        this.properties = properties;
    }

    public QAHTTPdProperties getProperties()
    {
        return properties;
    }

    public HTTPdLogAdapterInterface getLogAdapter()
    {
        return properties.getLogAdapter();
    }

    public ObjectMap getHashMap()
    {
        return hashMap;
    }

    void addSQLConnectionPool(String poolName, HTTPdSQLConnectionAdapterInterface adapter, HTTPdSQLConnectionPoolSettings settings)
    {
        sqlConnectionPools.put(poolName, new SQLConnectionPool(adapter, settings.maxIdleConnections));
    }

    /** A connection of the named pool, for the caller's use alone until it is returned. */
    public Connection getSQLConnectionFromPool(String poolName) throws SQLException
    {
        SQLConnectionPool pool = sqlConnectionPools.get(poolName);
        if (pool == null)
            throw new SQLException("Unknown SQL connection pool " + poolName);
        synchronized (pool)
        {
            while (!pool.idleConnections.isEmpty())
            {
                Connection connection = pool.idleConnections.pop();
                if (!connection.isClosed())
                    return connection;
            }
        }
        try
        {
            return pool.adapter.getNewConnection();
        }
        catch (Exception ex)
        {
            throw new SQLException("No new connection for pool " + poolName, ex);
        }
    }

    /** Gives a connection back to its pool; null is ignored. */
    public void returnSQLConnectionToPool(String poolName, Connection connection) throws SQLException
    {
        SQLConnectionPool pool = sqlConnectionPools.get(poolName);
        if (connection == null || pool == null)
            return;
        synchronized (pool)
        {
            if (pool.idleConnections.size() < pool.maxIdleConnections && !connection.isClosed())
            {
                pool.idleConnections.push(connection);
                return;
            }
        }
        connection.close();
    }

    public HTTPdAuthenticatedSession createNewAuthenticatedSession(HTTPdRequest req)
    {
        byte[] id = new byte[24];
        random.nextBytes(id);
        return new HTTPdAuthenticatedSession(Base64.getUrlEncoder().withoutPadding().encodeToString(id));
    }

    /** Registers the session; the response to the request sets its cookie. */
    public void addNewAuthenticatedSession(HTTPdAuthenticatedSession session, HTTPdRequest req)
    {
        authenticatedSessions.put(session.sessionId, session);
        req.newAuthenticatedSession = session;
    }

    public void removeAuthenticatedSession(HTTPdAuthenticatedSession session)
    {
        authenticatedSessions.remove(session.sessionId);
    }

    HTTPdAuthenticatedSession getAuthenticatedSession(String sessionId)
    {
        HTTPdAuthenticatedSession session = sessionId == null ? null : authenticatedSessions.get(sessionId);
        if (session == null)
            return null;
        long now = System.currentTimeMillis();
        if (now - session.lastAccessMillis > SESSION_IDLE_TIMEOUT_MILLIS)
        {
            authenticatedSessions.remove(sessionId);
            return null;
        }
        session.lastAccessMillis = now;
        return session;
    }

    public void reportFailedAuthenticationAttempt(String remoteIpAddress, String user)
    {
        count(failedAuthentications, remoteIpAddress, MAX_FAILED_AUTHENTICATION_ATTEMPTS);
    }

    public void reportAnonymousFormSubmit(String remoteIpAddress)
    {
        count(anonymousFormSubmits, remoteIpAddress, MAX_ANONYMOUS_FORM_SUBMITS);
    }

    /** Counts an event of the IP in the current block time window; the IP is blacklisted when the limit is reached. */
    private void count(ConcurrentHashMap<String, long[]> counters, String remoteIpAddress, int limit)
    {
        long blockMillis = properties.securityIpBlacklistBlockTime * 1000L;
        long now = System.currentTimeMillis();
        long[] counter = counters.compute(remoteIpAddress, (ip, c) -> (c == null || now - c[0] > blockMillis) ? new long[] {now, 1} : new long[] {c[0], c[1] + 1});
        if (counter[1] >= limit)
        {
            blacklist.put(remoteIpAddress, now + blockMillis);
            counters.remove(remoteIpAddress);
            getLogAdapter().message(8, "IP address " + remoteIpAddress + " blacklisted");
        }
    }

    /** False when its IP is on the blacklist; the caller closes the refused socket. */
    public boolean verifySocketAccept(Socket socket)
    {
        String ip = socket.getInetAddress().getHostAddress();
        Long blockedUntil = blacklist.get(ip);
        if (blockedUntil == null)
            return true;
        if (blockedUntil < System.currentTimeMillis())
        {
            blacklist.remove(ip);
            return true;
        }
        return false;
    }
}
