// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

/**
 * The connections of a server; handed through the listeners.
 */
public class HTTPdConnectionList
{
}
