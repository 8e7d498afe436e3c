// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

/**
 * Settings of an SQL connection pool: up to maxIdleConnections returned connections are kept open.
 */
public class HTTPdSQLConnectionPoolSettings
{
    int maxIdleConnections = 10;
}
