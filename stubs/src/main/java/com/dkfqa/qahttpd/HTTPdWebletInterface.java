// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.io.IOException;

/**
 * A servlet-like class, created for each request to its class path.
 */
public interface HTTPdWebletInterface
{
    String[] getAllowedHTTPRequestMethods();

    void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException;
}
