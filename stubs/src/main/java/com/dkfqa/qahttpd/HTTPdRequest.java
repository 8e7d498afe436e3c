// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

/**
 * A received HTTP request.
 */
public class HTTPdRequest
{
    final String method;
    final String path;
    private final HTTPdRequestHeader requestHeader;
    private final byte[] content;
    private final String remoteAddress;
    volatile HTTPdAuthenticatedSession newAuthenticatedSession;

    HTTPdRequest(String method, String path, HTTPdRequestHeader requestHeader, byte[] content, String remoteAddress)
    {
        this.method = method;
        this.path = path;
        this.requestHeader = requestHeader;
        this.content = content;
        this.remoteAddress = remoteAddress;
    }

    public HTTPdRequestHeader getRequestHeader()
    {
        return requestHeader;
    }

    public String getRemoteAddress()
    {
        return remoteAddress;
    }

    /** The Content-Type header, or "". */
    public String getContentType()
    {
        String contentType = requestHeader.getHeaderField("Content-Type");
        return contentType == null ? "" : contentType;
    }

    public byte[] getContent()
    {
        return content;
    }

    /** The path after rewriting, without the query string. */
    public String getPath()
    {
        return path;
    }
}
