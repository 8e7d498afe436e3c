// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.util.ArrayList;
import java.util.List;

/**
 * The response to a request: status, content type, header fields and body text.
 */
public class HTTPdResponse
{
    /** The header fields that a response adds. */
    public static class ResponseHeader
    {
        final List<String[]> headerFields = new ArrayList<>();
        boolean forceDeleteAuthenticatedSession = false;

        public void addHeaderField(String name, String value)
        {
            headerFields.add(new String[] {name, value});
        }

        /** Sends the session cookie expired. */
        public void setForceDeleteAuthenticatedSession()
        {
            forceDeleteAuthenticatedSession = true;
        }
    }

    int statusCode = 200;
    String contentType = null;
    final StringBuilder body = new StringBuilder();
    byte[] content = null;
    private final ResponseHeader responseHeader = new ResponseHeader();

    public HTTPdResponse(HTTPdRequest req, HTTPdConnection connection, QAHTTPdContext httpdContext)
    {
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    /** Appends text to the body. */
    public void print(String text)
    {
        body.append(text);
    }

    public ResponseHeader getResponseHeader()
    {
        return responseHeader;
    }
}
