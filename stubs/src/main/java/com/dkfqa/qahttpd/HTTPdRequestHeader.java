// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.util.Map;
import java.util.TreeMap;

/**
 * The header of a request: its fields (case-insensitive), query parameters and authenticated session.
 */
public class HTTPdRequestHeader
{
    final TreeMap<String, String> headerFields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, String> queryParams;
    volatile HTTPdAuthenticatedSession authenticatedSession;

    HTTPdRequestHeader(Map<String, String> queryParams)
    {
        this.queryParams = queryParams;
    }

    public boolean hasAuthenticatedSession()
    {
        return authenticatedSession != null;
    }

    /** The request's live authenticated session, or null. */
    public HTTPdAuthenticatedSession getAuthenticatedSession()
    {
        return authenticatedSession;
    }

    /** A URL-decoded query parameter, or null. */
    public String getQueryParam(String name)
    {
        return queryParams.get(name);
    }

    /** A header field, or null. */
    public String getHeaderField(String name)
    {
        return headerFields.get(name);
    }
}
