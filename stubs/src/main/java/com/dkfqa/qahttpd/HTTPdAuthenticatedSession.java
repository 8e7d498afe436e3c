// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

/**
 * An authenticated session, named by the session cookie.
 */
public class HTTPdAuthenticatedSession
{
    final String sessionId;
    volatile long lastAccessMillis = System.currentTimeMillis();

    HTTPdAuthenticatedSession(String sessionId)
    {
        this.sessionId = sessionId;
    }
}
