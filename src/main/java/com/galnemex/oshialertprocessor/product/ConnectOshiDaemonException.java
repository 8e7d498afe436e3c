/*
 * Checked exception whose four constructors pass their message and cause unchanged to Exception,
 * so callers must catch or declare it.
 */
package com.galnemex.oshialertprocessor.product;

public class ConnectOshiDaemonException extends Exception
{

	public ConnectOshiDaemonException()
		{
		super();
		}


	public ConnectOshiDaemonException(String message)
		{
		super(message);
		}


	public ConnectOshiDaemonException(String message, Throwable cause)
		{
		super(message, cause);
		}


	public ConnectOshiDaemonException(Throwable cause)
		{
		super(cause);
		}

}
