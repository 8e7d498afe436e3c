// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.sql.Connection;

/**
 * Opens the connections of a named SQL connection pool; loaded by class name.
 */
public interface HTTPdSQLConnectionAdapterInterface
{
    void init(String nickname, String[] configArgs, QAHTTPdContext httpdContext);

    Connection getNewConnection() throws Exception;
}
