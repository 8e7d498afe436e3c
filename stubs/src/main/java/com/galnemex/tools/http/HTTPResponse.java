// Replaces the absent library com.galnemex.tools.http; written from the project's callers.
package com.galnemex.tools.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The response to a request; status -1 and an empty body when the exchange failed.
 */
public class HTTPResponse
{
    /** The body of a response. */
    public static class HTTPResponseContent
    {
        private final byte[] content;
        private final Charset charset;

        HTTPResponseContent(byte[] content, Charset charset)
        {
            this.content = content;
            this.charset = charset;
        }

        public String getContentAsString()
        {
            return new String(content, charset);
        }
    }

    private final HTTPRequest httpRequest;
    private final int httpStatusCode;
    private final HTTPResponseContent httpResponseContent;

    HTTPResponse(HTTPRequest httpRequest, int httpStatusCode, byte[] content, String contentType)
    {
        this.httpRequest = httpRequest;
        this.httpStatusCode = httpStatusCode;
        Charset charset = StandardCharsets.UTF_8;
        int charsetStart = contentType.toLowerCase().indexOf("charset=");
        if (charsetStart >= 0)
            charset = Charset.forName(contentType.substring(charsetStart + 8).split(";")[0].trim().replace("\"", ""));
        this.httpResponseContent = new HTTPResponseContent(content, charset);
    }

    public HTTPRequest getHttpRequest()
    {
        return httpRequest;
    }

    public int getHttpStatusCode()
    {
        return httpStatusCode;
    }

    public HTTPResponseContent getHttpResponseContent()
    {
        return httpResponseContent;
    }
}
