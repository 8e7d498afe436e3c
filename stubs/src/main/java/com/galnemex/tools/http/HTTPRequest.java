// Replaces the absent library com.galnemex.tools.http; written from the project's callers.
package com.galnemex.tools.http;

import java.util.TreeMap;

/**
 * A request: method, URL, header fields and body; after the exchange, the exception that failed it, if any.
 */
public class HTTPRequest
{
    /** The header fields of a request (names case-insensitive). */
    public static class HTTPRequestHeader
    {
        final TreeMap<String, String> headerFields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        public void addOrReplaceHeaderField(String name, String value)
        {
            headerFields.remove(name);
            headerFields.put(name, value);
        }
    }

    final String method;
    final String url;
    private final HTTPRequestHeader httpRequestHeader = new HTTPRequestHeader();
    byte[] content = new byte[0];
    volatile Exception errorException = null;

    HTTPRequest(String method, String url)
    {
        this.method = method;
        this.url = url;
    }

    public HTTPRequestHeader getHttpRequestHeader()
    {
        return httpRequestHeader;
    }

    public void setHttpRequestContent(HTTPRequestContent httpRequestContent, String contentType)
    {
        content = httpRequestContent.content;
        httpRequestHeader.addOrReplaceHeaderField("Content-Type", contentType);
    }

    public boolean hasErrorException()
    {
        return errorException != null;
    }

    public Exception getErrorException()
    {
        return errorException;
    }
}
