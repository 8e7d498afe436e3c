// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

/**
 * A filter that sees every request before it is served; it may answer it instead. A new instance serves each request.
 */
public abstract class HTTPdAbstractRequestFilter
{
    private HTTPdResponse abortResponse = null;

    public abstract void filterRequest(HTTPdConnection connection, HTTPdRequest req, QAHTTPdContext httpdContext, String[] configurationArgs);

    /** Answers the request with this response instead of serving it. */
    protected void setAbortRequest(HTTPdResponse response)
    {
        abortResponse = response;
    }

    HTTPdResponse getAbortResponse()
    {
        return abortResponse;
    }
}
