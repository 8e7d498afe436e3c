/*
 * Accepts TLS client connections for the embedded HTTP server. init takes the socket factory,
 * internal port, backlog and optional bind address from the IP port adapter and opens a server
 * socket restricted to TLSv1.2. getNextConnection blocks in accept, applies the linger and read
 * time-out settings, lets the httpd context approve or reject the socket and wraps approved
 * sockets in an HTTPdConnection. init must run first, since the server socket stays null until
 * then; shutdown closes it.
 */
package com.galnemex.oshialertprocessor.internal;

import com.dkfqa.qahttpd.HTTPdConnection;
import com.dkfqa.qahttpd.HTTPdConnectionAdapterInterface;
import com.dkfqa.qahttpd.HTTPdConnectionList;
import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.dkfqa.qahttpd.QAHTTPdIpPortAdapter;
import com.dkfqa.qahttpd.QAHTTPdProperties;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

   // TLS connection adapter.
   // 
   // Listens on the internal server port of the IP port adapter,
   // optionally bound to its bind address.


public class TLSConnectionAdapter
implements HTTPdConnectionAdapterInterface
{

   // Instance data

   private QAHTTPdContext httpdContext;
   private QAHTTPdIpPortAdapter ipPortAdapter;
   private HTTPdConnectionList connectionList;
   private QAHTTPdProperties httpdProperties;
   private HTTPdLogAdapterInterface log;
   private SSLServerSocket sslServerSocket = null;



   // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
   // 
   // HTTPdConnectionAdapterInterface implementation
   // 
   // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

   public int getProtocol()
   {
      // This protocol value is passed to every HTTPdConnection and turned into log text through
      // protocolToString.
      return 2;
   }

	

	public void init(QAHTTPdContext httpdContext, QAHTTPdIpPortAdapter ipPortAdapter, HTTPdConnectionList connectionList)
	throws IOException
   {

      this.httpdContext = httpdContext;
      
      this.ipPortAdapter = ipPortAdapter;

      this.connectionList = connectionList;
      
      this.httpdProperties = httpdContext.getProperties();

      this.log = httpdProperties.getLogAdapter();




      // Use 2048 bit ephemeral Diffie-Hellman keys
      
      System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");




      // The ephemeral Diffie-Hellman key size property set just above is process-wide and is set
      // before this server socket is created.
      SSLServerSocketFactory sslServerSocketfactory = ipPortAdapter.getSslServerSocketFactory();


      log.message(7, HTTPdConnectionAdapterInterface.protocolToString(this.getProtocol()) + " server starting at port " + ipPortAdapter.getInternalServerPort());


      // With no bind address the socket listens on all local addresses; otherwise only on the
      // given one.
      if (ipPortAdapter.getBindAddress() == null) {
         sslServerSocket = (SSLServerSocket)sslServerSocketfactory.createServerSocket(ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog());
      }
      else {
         sslServerSocket = (SSLServerSocket)sslServerSocketfactory.createServerSocket(ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog(), ipPortAdapter.getBindAddress());
      }
      
      // Enable TLS 1.2 only
      
      sslServerSocket.setEnabledProtocols(ENABLED_SSL_PROTOCOLS);
	    
      log.message(4, HTTPdConnectionAdapterInterface.protocolToString(this.getProtocol()) + " server listening on port " + ipPortAdapter.getInternalServerPort());
   }

   /**
    * Only this one protocol is enabled, so clients that cannot negotiate TLSv1.2 fail the
    * handshake.
    */
   private static final String[] ENABLED_SSL_PROTOCOLS = new String[] {"TLSv1.2"};




   public HTTPdConnection getNextConnection()
   throws IOException
   {

      // Blocks until the next client connects (no time-out)
      
      
      SSLSocket sslSocket = (SSLSocket)sslServerSocket.accept();


      // Set SO_LINGER if configured
      
      if (httpdProperties.getClientSocketsSoLingerSeconds() >= 0) {
         // A negative configured value leaves linger unchanged; zero enables linger with a zero
         // time-out.
         sslSocket.setSoLinger(true, httpdProperties.getClientSocketsSoLingerSeconds());
      }


      // Connection accepted?
      
      if (verifySocketAccept(sslSocket) == false) {
         try {
            sslSocket.close();
         }
         catch (IOException e) {
            // the rejected socket is discarded either way
         }
         // Rejected sockets are closed and reported as null, so the caller must expect null as
         // well as a connection.
         return null;
      }
        
      
      // Setup socket
      
      sslSocket.setSoTimeout(httpdProperties.getClientConnectionReadTimeoutSeconds() * 1000);


      //
      // Create HTTP connection
      //

      HTTPdConnection httpdConnection = new HTTPdConnection(connectionList, sslSocket, this.getProtocol(), ipPortAdapter.getExternalServerPort(), ipPortAdapter.getInternalServerPort(), System.currentTimeMillis(), this.httpdContext);

            
      log.message(4, HTTPdConnectionAdapterInterface.protocolToString(this.getProtocol()) + " client connected from " + httpdConnection.getRemoteAddress() + " : " + httpdConnection.getRemotePort());

      
      // The read time-out set above is the configured seconds times 1000, for example 30 gives
      // 30000 ms; the returned connection carries both ports and its accept time in milliseconds.
      return httpdConnection;
   }
   


   public boolean verifySocketAccept(Socket s)
   {
      // The decision is made entirely by the httpd context; this adapter adds no check of its own.
      return httpdContext.verifySocketAccept(s);
   }


	public void shutdown()
	throws IOException
	{
		// Closing the server socket makes a thread blocked in accept fail with an exception, which
		// ends the wait in getNextConnection.
		sslServerSocket.close();
	}


}
