// Replaces the absent library com.galnemex.tools.http; written from the project's callers.
package com.galnemex.tools.http;

/**
 * The body of a request.
 */
public class HTTPRequestContent
{
    final byte[] content;

    public HTTPRequestContent(byte[] content)
    {
        this.content = content;
    }
}
