package com.galnemex.oshialertprocessor.internal;

import com.dkfqa.qahttpd.HTTPdSQLConnectionAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;

import java.sql.Connection;
import java.sql.DriverManager;

import org.sqlite.SQLiteConfig;

/**
 * SQLite connection adapter for the httpd's SQL layer. init builds one SQLiteConfig and a JDBC URL
 * from the first configuration argument, and getNewConnection opens a fresh connection with them.
 * init must run before getNewConnection, or the null fields fail.
 */
public class SQLiteDBAdapter implements HTTPdSQLConnectionAdapterInterface
	{
	public static final int CURRENT_PRODUCT_SQLITE_USER_VERSION = 1;
	
	private SQLiteConfig sqLiteConfig = null;
	private String jdbcUrl = null;
	
	
	public SQLiteDBAdapter()
		{
		}
	
	
	@Override
	public void init(String nickname, String[] configArgs, QAHTTPdContext httpdContext)
		{
		//In configArgs there is the database file specified, e.g. "c:/MyTest.db".
		//This file will be opened when the first connection is requested.
		sqLiteConfig = new SQLiteConfig();
		// Connections wait up to 30 seconds for a locked database, and FULL synchronous mode syncs
		// to disk at each commit.
		sqLiteConfig.setBusyTimeout(30000);
		sqLiteConfig.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
		// The configured user_version of 1 is applied to the database when a connection opens.
		sqLiteConfig.setUserVersion(CURRENT_PRODUCT_SQLITE_USER_VERSION);
		jdbcUrl = "jdbc:sqlite:" + configArgs[0];
		}
	
	
	@Override
	public Connection getNewConnection() throws Exception
		{
		// Each call opens a new connection, and the caller is responsible for closing it.
		return DriverManager.getConnection(jdbcUrl, sqLiteConfig.toProperties());
		}
	}
