/*
 * Serves one WebSocket connection from an OSHI daemon. onOpen takes the ServerContext from the
 * httpd context's shared map. processReceivedFrame parses each text frame as a JSON object and
 * dispatches on its "action" field, while execute drains jsonOutputQueue and sends each queued
 * object back as a text frame. Every handler except registration keys on oshiDaemonUniqueId, which
 * only a "registerOshiDaemon" message sets. That message validates the daemon, stores it in the
 * connected-daemons map and the data cache, writes connect history and queues a subscription
 * request. Replies are then routed by their "context" to client output queues, heartbeats fan out
 * to client heartbeat queues, and measurements are appended to per-subject CircularInfoLists.
 * onClose undoes the registration, writes disconnect history once and starts a thread that alerts
 * users.
 */
package com.galnemex.oshialertprocessor.daemonapi;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketContext;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.dkfqa.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.dkfqa.qahttpd.websocket.Frame;
import com.galnemex.oshialertprocessor.db.OshiDaemonConnectHistory;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.ProductSettings;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;
import com.galnemex.oshialertprocessor.oshi.CircularInfoList;
import com.galnemex.oshialertprocessor.oshi.CpuInfo;
import com.galnemex.oshialertprocessor.oshi.DiskInfo;
import com.galnemex.oshialertprocessor.oshi.FileSystemInfo;
import com.galnemex.oshialertprocessor.oshi.MemoryInfo;
import com.galnemex.oshialertprocessor.oshi.NetworkConnectionsListInfo;
import com.galnemex.oshialertprocessor.oshi.NetworkInfo;
import com.galnemex.oshialertprocessor.oshi.OperatingSystemInfo;
import com.galnemex.oshialertprocessor.oshi.ProcessListInfo;
import com.galnemex.oshialertprocessor.product.CachedOshiDaemonData;
import com.galnemex.oshialertprocessor.product.ConnectOshiDaemonException;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.NotifyDisconnectedOshiDaemonThread;
import com.galnemex.oshialertprocessor.product.NotifyDisconnectedOshiDaemonsMap;
import com.galnemex.oshialertprocessor.product.NotifyReconnectedOshiDaemonThread;
import com.galnemex.oshialertprocessor.product.UserConfigurationLockMap;
import com.galnemex.server.oshi.SystemMonitoringAlertGroup;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The fields hold the state of one daemon connection. They are written while frames are handled
 * and read by execute and onClose, so they are volatile to make the writes visible when those run
 * on other threads.
 */
public class DaemonApiProcesslet implements HTTPdWebSocketProcessletInterface
   {
    /**
     * Assigned in onOpen from the httpd context. It is null before onOpen runs, so every logging
     * call here depends on onOpen having run first.
     */
    private HTTPdLogAdapterInterface log                                  = null;

    /**
     * Looked up in onOpen under the key "ServerContext". It gives access to the connected-daemons
     * map, the alert processor data cache and the properties.
     */
    private volatile ServerContext serverContext                          = null;
    private volatile QAHTTPdContext httpdContext                          = null;
    /**
     * Outgoing messages for the daemon. Producers call putFirst and execute calls takeLast, so the
     * head is the newest entry and the tail the oldest, which makes sending first-in first-out.
     * The same queue is handed to ConnectedOshiDaemon at registration.
     */
    private volatile LinkedBlockingDeque< JsonObject > jsonOutputQueue    = new LinkedBlockingDeque< JsonObject >();

    /**
     * Stays null until registerOshiDaemon runs. It is assigned before any validation, so after a
     * rejected registration it still holds the announced id, or "" if none was sent.
     */
    private volatile String oshiDaemonUniqueId                            = null;
    private volatile boolean oshiDaemonJavaScriptProcessorEnabled         = false;
    /**
     * Becomes true only after every registration check passed and the daemon was added to the map
     * and the cache. onClose cleans up and sends alerts only when it is true.
     */
    private volatile boolean oshiDaemonRegistered                         = false;
    /**
     * Makes sure the disconnect history row is written at most once, whichever of execute or
     * onClose reaches that point first.
     */
    private volatile boolean disconnectedOshiDaemonHistoryEntryAdded      = false;


    /**
     * Only captures the contexts and logs the remote address. No daemon identity is known yet,
     * because that arrives later in the registerOshiDaemon message.
     */
    public void onOpen( HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext ) throws IOException,
                                                                                                         HTTPdWebSocketUnauthorizedAccessException
      {
       this.httpdContext   = httpdContext;
       this.log            = httpdContext.getLogAdapter();

       // The cast assumes the server stored a ServerContext under this key. A missing entry leaves
       // serverContext null, and the later map lookups depend on it.
       this.serverContext  = (ServerContext) httpdContext.getHashMap().getObject( "ServerContext" );

       log.message( 7, "Connection established from OSHI daemon " + webSocketContext.getConnection().getRemoteAddress() );
      }


    /**
     * Handles one incoming WebSocket frame. A text frame is parsed, its error flag is checked, the
     * daemon's last-received timestamp is refreshed and the action handler is called. Handler
     * failures come back as HTTPdWebSocketUnsupportedDataException or IOException.
     */
    public void processReceivedFrame( Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpContext ) throws IOException,
                                                                                                                                         InterruptedException,
                                                                                                                                         HTTPdWebSocketUnsupportedDataException,
                                                                                                                                         HTTPdWebSocketUnauthorizedAccessException
      {
       // WebSocket opcode 1 is a text frame and 2 is a binary frame. A text frame must have FIN
       // set, so fragmented messages are rejected and each JSON message must fit in one frame.
       switch ( receivedFrame.getOpcode() )
         {
          // text frame
          case 1                  : if ( !receivedFrame.isFin() ) throw new HTTPdWebSocketUnsupportedDataException( "FIN bit not set in received frame" );

                                  JsonObject inputObject;
                                  String action;
                                  try
                                    {
                                     // The payload is decoded as UTF-8. If it is not valid JSON,
                                     // or its root is not an object, parse or asObject throws and
                                     // the catch below reports malformed input.
                                     inputObject = Json.parse( new String( receivedFrame.getPayload(), StandardCharsets.UTF_8 ) ).asObject();
                                     // A missing "action" gives "", which matches no case in the
                                     // dispatch switch and is rejected there.
                                     action      = inputObject.getString( "action", "" );
                                    }
                                  catch ( Exception ex )
                                    {
                                     // Only a generic text is logged and thrown; the parser
                                     // exception itself is not passed on.
                                     String message = "Malformed input data in " + this.getClass().getSimpleName();
                                     log.message( 9, message );
                                     throw new HTTPdWebSocketUnsupportedDataException( message );
                                    }

                                  // A message flagged as an error is logged and dropped before
                                  // dispatch. It therefore also skips the last-received timestamp
                                  // update below.
                                  boolean isError = inputObject.getBoolean( "isError", false );
                                  if ( isError )
                                    {
                                     String genericErrorText = inputObject.getString( "genericErrorText", "" );
                                     log.message( 9, "Error received for response action  '" + action + "' from from OSHI daemon " + webSocketContext.getConnection().getRemoteAddress() );
                                     return;
                                    }

                                  // Skipped until registration has set the id. A null result from
                                  // the map is tolerated, so an unknown id only skips the refresh.
                                  if ( oshiDaemonUniqueId != null )
                                    {
                                     ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon( oshiDaemonUniqueId );
                                     if ( connectedOshiDaemon != null ) connectedOshiDaemon.updateLastReceivedWebSocketTimestamp();
                                    }

                                  try
                                    {
                                     // Each action maps to one private handler.
                                     // ConnectOshiDaemonException is the only exception kept
                                     // apart; all others are wrapped in an IOException below.
                                     switch ( action )
                                       {
                                        case "registerOshiDaemon"             : registerOshiDaemon( inputObject, webSocketContext );
                                                                                break;

                                        case "getAboutRealLoadOshiDaemon"     : getAboutRealLoadOshiDaemon( inputObject );
                                                                                break;

                                        // These three actions are accepted and ignored, so they
                                        // neither fail as unsupported nor reach a handler.
                                        case "subscribeToHeartbeat"           :
                                        case "unsubscribeFromHeartbeat"       :
                                        case "subscribeToOshiInformation"     : break;


                                        case "realtimeHeartbeat"              : forwardRealtimeHeartbeat( inputObject );
                                                                                break;

                                        case "onReceiveOshiHistoricalInfo"    : onReceiveOshiHistoricalInfo( inputObject );
                                                                                break;

                                        case "onReceiveOshiInfo"              : onReceiveOshiInfo( inputObject );
                                                                                break;

                                        case "getOperatingSystemInfo"         : getOperatingSystemInfo( inputObject );
                                                                                break;

                                        case "getDiskInfo"                    : getDiskInfo( inputObject );
                                                                                break;

                                        case "getFileSystemInfo"              : getFileSystemInfo( inputObject );
                                                                                break;

                                        case "getNetworkConnectionsListInfo"  : getNetworkConnectionsListInfo( inputObject );
                                                                                break;

                                        case "getProcessListInfo"             : getProcessListInfo( inputObject );
                                                                                break;

                                        case "getProcessInfo"                 : getProcessInfo( inputObject );
                                                                                break;


                                        case "callLocalJavaScriptProcessor"   : callLocalJavaScriptProcessor( inputObject );
                                                                                break;


                                        // This is thrown inside the try, so the catch-all below
                                        // rewraps it as an IOException with this exception as its
                                        // cause.
                                        default                               : throw new HTTPdWebSocketUnsupportedDataException( "Unsupported action '" + action + "' received in " + this.getClass().getSimpleName() );
                                       }
                                    }
                                  catch ( ConnectOshiDaemonException cex )
                                    {
                                     // Registration rejections and a missing cache entry surface
                                     // as unsupported data with the original message. This catch
                                     // must come before the catch-all, which would otherwise take
                                     // the exception.
                                     throw new HTTPdWebSocketUnsupportedDataException( cex.getMessage() );
                                    }
                                  catch ( Exception ex )
                                    {
                                     // Everything else lands here, including SQLException and
                                     // InterruptedException from the handlers, wrapped with the
                                     // action name for the log.
                                     throw new IOException( "Processing of action '" + action + "' failed", ex );
                                    }
                                  break;

          // binary frame
          case 2                  : throw new HTTPdWebSocketUnsupportedDataException( "Binary data not supported by " + this.getClass().getSimpleName() );

          // Other opcodes, such as continuation or control frames, are ignored here.
          default                 :
         }
      }


    /**
     * The sending loop for the connection. It blocks until a message is queued and writes it as a
     * text frame. The code after the loop runs only if the interrupt flag is seen at the loop
     * test. An interrupt while blocked in takeLast throws InterruptedException out of the method
     * instead, and an IOException from sendTextFrame also leaves early.
     */
    public void execute( HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext ) throws IOException,
                                                                                                      InterruptedException,
                                                                                                      HTTPdWebSocketUnsupportedDataException,
                                                                                                      HTTPdWebSocketUnauthorizedAccessException
      {
       while ( !Thread.currentThread().isInterrupted() )
         {
          // Takes the oldest entry. For example, if the subscription object was queued with
          // putFirst and a second object was queued after it, the subscription sits at the tail
          // and is sent first.
          JsonObject jsonObject = jsonOutputQueue.takeLast();
          webSocketContext.sendTextFrame( jsonObject.toString() );
         }

       // Checked here and again in onClose, so only the first of the two writes the disconnect
       // row.
       if ( !disconnectedOshiDaemonHistoryEntryAdded )
         {
          disconnectedOshiDaemonHistoryEntryAdded = true;
          try
            {
             OshiDaemonConnectHistory.registerDisconnectedOshiDaemon( serverContext, oshiDaemonUniqueId );
            }
          catch ( SQLException sex )
            {
             // A database failure is only logged, so the "connection lost" message below is still
             // written.
             log.message( 9, "Failed to update disconnection history of OSHI daemon " + oshiDaemonUniqueId, sex );
            }
         }

       log.message( 7, "Connection lost from OSHI daemon " + webSocketContext.getConnection().getRemoteAddress() );
      }


    /**
     * Runs when the connection closes. All cleanup depends on oshiDaemonRegistered, so a daemon
     * that never passed registration leaves no map, queue or alert changes behind.
     */
    public void onClose( HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext ) throws IOException
      {
       log.message( 7, "Connection closed from OSHI daemon " + webSocketContext.getConnection().getRemoteAddress() );
       // The client queues are cleared only when this connection registered and its entry is still
       // in the map.
       ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon( oshiDaemonUniqueId );
       if ( oshiDaemonRegistered && connectedOshiDaemon != null )
         {
          connectedOshiDaemon.removeAllClientOutputQueues();
          connectedOshiDaemon.removeAllClientHeartbeatOutputQueues();
         }

       if ( oshiDaemonRegistered )
         {
          // Removal uses the unique id, so the map no longer returns this daemon to client or
          // alert code.
          serverContext.getConnectedOshiDaemonsMap().removeDisconnectedOshiDaemon( oshiDaemonUniqueId );

          if ( !disconnectedOshiDaemonHistoryEntryAdded )
            {
             disconnectedOshiDaemonHistoryEntryAdded = true;
             try
               {
                OshiDaemonConnectHistory.registerDisconnectedOshiDaemon( serverContext, oshiDaemonUniqueId );
               }
             catch ( SQLException sex )
               {
                log.message( 9, "Failed to update disconnection history of OSHI daemon " + oshiDaemonUniqueId, sex );
               }
            }

          // send Alert notification about disconnected OSHI daemon in a separate thread
          try
            {
             // build map of all active disconnected OSHI systems by users
             HashMap< Long, HashSet< Long > > userIdOshiSystemIdsMap = new HashMap< Long, HashSet< Long > >();
             // Groups the matching OSHI systems by owner. For example, systems 11 and 12 owned by
             // user 5 and system 20 owned by user 7 give {5:{11,12}, 7:{20}}, and a repeated
             // system id collapses in the set.
             for ( OshiSystemTable.Data oshiSystem : OshiSystem.getAllOshiSystemsByUniqueId( httpdContext, oshiDaemonUniqueId, true ) )
               {
                // The set is created the first time an owner is seen, so each user key always has
                // a non-null set.
                if ( !userIdOshiSystemIdsMap.containsKey( oshiSystem.ownerUserId ) ) userIdOshiSystemIdsMap.put( oshiSystem.ownerUserId, new HashSet< Long >() );
                userIdOshiSystemIdsMap.get( oshiSystem.ownerUserId ).add( oshiSystem.oshiSystemId );
               }

             // With no matching systems nobody needs alerting, so no thread is created.
             if ( userIdOshiSystemIdsMap.size() > 0 )
               {
                // build map of the Oshi alert groups with a disconnect alert for all users
                HashMap< Long, ArrayList< SystemMonitoringAlertGroup > > userIdAlertGroupsListMap = new HashMap< Long, ArrayList< SystemMonitoringAlertGroup > >();
                for ( long userId : userIdOshiSystemIdsMap.keySet() )
                  {
                   // Every user from the systems map gets an entry, even if none of their alert
                   // groups wants a disconnect alert, so both maps have the same keys.
                   userIdAlertGroupsListMap.put( userId, new ArrayList< SystemMonitoringAlertGroup >() );
                   // A per-user lock from UserConfigurationLockMap is held while that user's alert
                   // groups are read. It is released in finally even if reading fails.
                   ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject( userId );
                   try
                     {
                      configurationLock.lock();
                      // Keeps only the alert groups whose disconnect alert type differs from "no
                      // alert". compareTo returning non-zero means the strings are not equal.
                      for ( SystemMonitoringAlertGroup alertGroup : UserDirAndFileLib.getAllOshiAlertGroupsOfUser( serverContext.getAlertProcessorProperties(), userId, true ) ) if ( alertGroup.getOnActiveOshiSystemsDisconnectAlertType().compareTo( "no alert" ) != 0 ) userIdAlertGroupsListMap.get( userId ).add( alertGroup );
                     }
                   finally
                     {
                      configurationLock.unlock();
                     }
                  }

                // Both maps go to the thread, so sending the notifications does not hold up
                // closing the connection.
                NotifyDisconnectedOshiDaemonThread notifyDisconnectedOshiDaemonThread = new NotifyDisconnectedOshiDaemonThread( serverContext, oshiDaemonUniqueId, userIdOshiSystemIdsMap, userIdAlertGroupsListMap );
                notifyDisconnectedOshiDaemonThread.setName( "Notify-Disconnect-OshiDaemon-" + oshiDaemonUniqueId );
                // As a daemon thread it does not keep the JVM alive at shutdown.
                notifyDisconnectedOshiDaemonThread.setDaemon( true );
                // The thread starts only if NotifyDisconnectedOshiDaemonsMap accepts it. Otherwise
                // it is dropped unstarted.
                if ( NotifyDisconnectedOshiDaemonsMap.addNotificationThread( notifyDisconnectedOshiDaemonThread ) ) notifyDisconnectedOshiDaemonThread.start();
                else notifyDisconnectedOshiDaemonThread = null;
               }
            }
          catch ( Exception ex )
            {
             // Any failure while building the maps or starting the thread is logged and swallowed,
             // so onClose itself does not throw from this block.
             log.message( 9, "Failed to notify users about disconnected OSHI daemon " + oshiDaemonUniqueId, ex );
            }
         }
      }



    /**
     * Validates the registration message in a fixed order: unique id known, product version,
     * collect subjects, interval and storage time, exclude subjects. Each rejection waits 5
     * seconds and then throws ConnectOshiDaemonException, which processReceivedFrame turns into
     * unsupported data. Only after every check passes is the daemon put into the map and the cache
     * and the subscription queued.
     */
    private void registerOshiDaemon( JsonObject inputObject, HTTPdWebSocketContext webSocketContext ) throws SQLException,
                                                                                                             ConnectOshiDaemonException,
                                                                                                             InterruptedException
      {
       // Both fields are set before any check, so they keep the announced values even when the
       // registration is rejected.
       oshiDaemonUniqueId                        = inputObject.getString( "oshiDaemonUniqueId", "" );
       oshiDaemonJavaScriptProcessorEnabled      = inputObject.getBoolean( "javaScriptProcessorEnabled", false );

       // At least one OSHI system row must carry this unique id. A missing id is looked up as ""
       // and is rejected when no row has it.
       if ( OshiSystem.getCountOfOshiSystemsWithUniqueId( httpdContext, oshiDaemonUniqueId ) == 0 )
         {
          Thread.sleep( 5000 ); // delay before rejecting the connection

          throw new ConnectOshiDaemonException( "OSHI daemon unique id " + oshiDaemonUniqueId + " unknown in OSHI system database" );
         }

       // A missing version defaults to "0.0.0" and is compared against
       // MIN_REQUIRED_OSHI_DAEMON_PRODUCT_VERSION.
       String oshiDaemonProductVersion           = inputObject.getString( "productVersion", "0.0.0" );
       if ( !ProductSettings.isEqualOrNewerProductVersion( oshiDaemonProductVersion, ProductSettings.MIN_REQUIRED_OSHI_DAEMON_PRODUCT_VERSION ) )
         {
          Thread.sleep( 5000 ); // delay before rejecting the connection

          throw new ConnectOshiDaemonException( "OSHI daemon unique id " + oshiDaemonUniqueId + " connected with outdated product version " + oshiDaemonProductVersion + " | min. required product version is " + ProductSettings.MIN_REQUIRED_OSHI_DAEMON_PRODUCT_VERSION );
         }

// List only supported Oshi subjects, that are from AbstractInfo.oshiSubjectsSet, in this set.
       HashSet< String > collectOshiSubjectsSet = new HashSet< String >();
       JsonArray collectOshiSubjectsArray       = inputObject.get( "collectOshiSubjectsArray" ).asArray();
       // Each entry must be in AbstractInfo.oshiSubjectsSet. One unknown value rejects the whole
       // registration, and duplicates collapse in the set.
       for ( JsonValue jsonValue : collectOshiSubjectsArray )
         {
          String collectOshiSubject = jsonValue.asString();
          if ( !AbstractInfo.oshiSubjectsSet.contains( collectOshiSubject ) )
            {
             Thread.sleep( 5000 ); // delay before rejecting the connection

             throw new ConnectOshiDaemonException( "OSHI daemon unique id " + oshiDaemonUniqueId + " : invalid received value in collectOshiSubjectsArray = '" + collectOshiSubject + "'" );
            }
          collectOshiSubjectsSet.add( collectOshiSubject );
         }
       // CPU, MEMORY and NETWORK are the three subjects subscribed at the end of this method and
       // the only ones onReceiveOshiInfo stores.
       if ( !collectOshiSubjectsSet.contains( "CPU" ) || !collectOshiSubjectsSet.contains( "MEMORY" ) || !collectOshiSubjectsSet.contains( "NETWORK" ) )
         {
          Thread.sleep( 5000 ); // delay before rejecting the connection

          throw new ConnectOshiDaemonException( "OSHI daemon unique id " + oshiDaemonUniqueId + " : invalid received collectOshiSubjectsArray. Required OSHI subjects are CPU,MEMORY,NETWORK" );
         }

       // The default of -1 makes a missing field fail the check below. Both values must be at
       // least 1, so an interval of 0 is rejected.
       long collectOshiSubjectsIntervalSeconds   = inputObject.getLong( "collectOshiSubjectsIntervalSeconds", -1L );
       long collectOshiSubjectsMaxStorageTimeSeconds = inputObject.getLong( "collectOshiSubjectsMaxStorageTimeSeconds", -1L );
       if ( collectOshiSubjectsIntervalSeconds < 1 )
         {
          Thread.sleep( 5000 ); // delay before rejecting the connection

          throw new ConnectOshiDaemonException( "OSHI daemon unique id " + oshiDaemonUniqueId + " : invalid received value for collectOshiSubjectsIntervalSeconds = " + collectOshiSubjectsIntervalSeconds );
         }
       if ( collectOshiSubjectsMaxStorageTimeSeconds < 1 )
         {
          Thread.sleep( 5000 ); // delay before rejecting the connection

          throw new ConnectOshiDaemonException( "OSHI daemon unique id " + oshiDaemonUniqueId + " : invalid received value for collectOshiSubjectsMaxStorageTimeSeconds = " + collectOshiSubjectsMaxStorageTimeSeconds );
         }

// List only supported Oshi subjects, that are from AbstractInfo.oshiSubjectsSet, in this set.
       HashSet< String > excludeOshiSubjectsSet     = new HashSet< String >();
       // Checked against the same supported set as the collect list. Unlike the collect list, it
       // has no required members and may be empty.
       JsonArray excludeOshiSubjectsArray           = inputObject.get( "excludeOshiSubjectsArray" ).asArray();
       for ( JsonValue jsonValue : excludeOshiSubjectsArray )
         {
          String excludeOshiSubject = jsonValue.asString();
          if ( !AbstractInfo.oshiSubjectsSet.contains( excludeOshiSubject ) )
            {
             Thread.sleep( 5000 ); // delay before rejecting the connection

             throw new ConnectOshiDaemonException( "OSHI daemon unique id " + oshiDaemonUniqueId + " : invalid received value in excludeOshiSubjectsArray = '" + excludeOshiSubject + "'" );
            }
          excludeOshiSubjectsSet.add( excludeOshiSubject );
         }

       // Bundles the id, version, JavaScript flag, WebSocket context and jsonOutputQueue. Anything
       // holding this object can therefore queue messages for execute to send.
       ConnectedOshiDaemon connectedOshiDaemon = new ConnectedOshiDaemon( serverContext, oshiDaemonUniqueId,
                                                                          oshiDaemonProductVersion, oshiDaemonJavaScriptProcessorEnabled,
                                                                          webSocketContext, jsonOutputQueue );
       // The exclude set goes into the map together with the connection.
       serverContext.getConnectedOshiDaemonsMap().addConnectedOshiDaemon( connectedOshiDaemon, excludeOshiSubjectsSet );

       // The cache gets the request's remote address, while the connect history below uses the
       // connection's remote address.
       String oshiDaemonRemoteIpAddress = webSocketContext.getHttpdRequest().getRemoteAddress();

       // A null result means this id has no cache entry yet, so a new one is added. An existing
       // entry is marked as reconnected, and in both cases it gets the current address and
       // interval.
       CachedOshiDaemonData cachedOshiDaemonData = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData( oshiDaemonUniqueId );
       if ( cachedOshiDaemonData == null )
         {
          serverContext.getAlertProcessorDataCache().addNewConnectedOshiDaemon( oshiDaemonUniqueId,
                                                                                oshiDaemonRemoteIpAddress,
                                                                                collectOshiSubjectsIntervalSeconds );
         }
       else
         {
          serverContext.getAlertProcessorDataCache().setReconnectedOshiDaemon( oshiDaemonUniqueId,
                                                                               oshiDaemonRemoteIpAddress,
                                                                               collectOshiSubjectsIntervalSeconds );
         }

       // Set before the history write, so if registerConnectedOshiDaemon throws, onClose still
       // removes the daemon from the map.
       oshiDaemonRegistered = true;

       OshiDaemonConnectHistory.registerConnectedOshiDaemon( serverContext, oshiDaemonUniqueId, webSocketContext.getConnection().getRemoteAddress() );

       // On a reconnect the pending disconnect notification is cancelled when possible. Only if
       // cancelling fails is a reconnect notification thread started.
       if ( NotifyDisconnectedOshiDaemonsMap.isReconnectedOshiDaemon( oshiDaemonUniqueId ) )
         {
          if ( !NotifyDisconnectedOshiDaemonsMap.cancelNotifyDisconnectedOshiDaemonThread( oshiDaemonUniqueId ) )
            {
             NotifyReconnectedOshiDaemonThread notifyReconnectedOshiDaemonThread = new NotifyReconnectedOshiDaemonThread( serverContext, oshiDaemonUniqueId );
             notifyReconnectedOshiDaemonThread.setName( "Notify-Reconnect-OshiDaemon-" + oshiDaemonUniqueId );
             notifyReconnectedOshiDaemonThread.setDaemon( true );
             notifyReconnectedOshiDaemonThread.start();
            }
         }

       // The subscription request goes through jsonOutputQueue, so it is sent by execute rather
       // than written from this thread.
       JsonObject subscribeObject = new JsonObject();
       subscribeObject.add( "action", "subscribeToOshiInformation" );

       JsonArray subscribeToOshiSubjectsArray = new JsonArray();
       subscribeToOshiSubjectsArray.add( "CPU"    );
       subscribeToOshiSubjectsArray.add( "MEMORY" );
       subscribeToOshiSubjectsArray.add( "NETWORK" );
       subscribeObject.add( "subscribeToOshiSubjectsArray", subscribeToOshiSubjectsArray );

       subscribeObject.add( "includeHistoricalData", true );

       // putFirst places it at the head, so any objects already queued reach the daemon before it.
       jsonOutputQueue.putFirst( subscribeObject );
      }


    /**
     * Forwards the reply to the client output queue named by "context". An empty context, or a
     * context with no queue, drops the message. The map lookup assumes this daemon is registered.
     */
    private void getAboutRealLoadOshiDaemon( JsonObject inputObject ) throws InterruptedException
      {
       // put json object received from OSHI daemon into the client output queue of the given context
       String context = inputObject.getString( "context", "" ).trim();
       if ( context.length() > 0 )
         {
          LinkedBlockingDeque< JsonObject > clientOutputQueue = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon( oshiDaemonUniqueId ).getClientOutputQueue( context );
          if ( clientOutputQueue != null ) clientOutputQueue.putFirst( inputObject );
         }
      }


    /**
     * Adds the id to the heartbeat and puts the same object into every client heartbeat queue. A
     * daemon missing from the map forwards nothing.
     */
    private void forwardRealtimeHeartbeat( JsonObject inputObject ) throws InterruptedException
      {
       // add oshi daemon unique id to the heartbeat object
       inputObject.add( "oshiDaemonUniqueId", oshiDaemonUniqueId );

       ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon( oshiDaemonUniqueId );
       if ( connectedOshiDaemon != null )
         {
          // put json object received from OSHI daemon into all client heartbeat output queues
          for ( LinkedBlockingDeque< JsonObject > clientHeartbeatOutputQueue : connectedOshiDaemon.getAllClientHeartbeatOutputQueues() ) clientHeartbeatOutputQueue.putFirst( inputObject );
         }
      }


    /**
     * Appends a batch of past samples for CPU, MEMORY or NETWORK to the matching cached list,
     * passing true to addLast where live samples pass false. Any other subject is ignored. A
     * missing cache entry throws ConnectOshiDaemonException, which processReceivedFrame reports as
     * unsupported data.
     */
    private void onReceiveOshiHistoricalInfo( JsonObject inputObject ) throws ConnectOshiDaemonException
      {
       String oshiSubject  = inputObject.getString( "oshiSubject", "" );
       JsonArray oshiInfoArray = inputObject.get( "oshiInfoArray" ).asArray();

       CircularInfoList cpuInfoList;
       CircularInfoList memoryInfoList;
       CircularInfoList networkInfoList;

       CachedOshiDaemonData cachedOshiDaemonData = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData( oshiDaemonUniqueId );
       if ( cachedOshiDaemonData == null ) throw new ConnectOshiDaemonException( "OSHI daemon unique id " + oshiDaemonUniqueId + ", onReceiveOshiHistoricalInfo: no CachedOshiDaemonData available" );

       switch ( oshiSubject )
         {
          // Samples are built and appended in array order, so the last array element ends up last
          // in the list.
          case "CPU"    : cpuInfoList = cachedOshiDaemonData.getCircularInfoList( "CPU" );
                                                  for ( JsonValue jsonValue : oshiInfoArray )
                                                    {
                                                     CpuInfo cpuInfo = new CpuInfo( jsonValue.asObject() );
                                                     cpuInfoList.addLast( cpuInfo, true );
                                                    }
                                                  break;

          case "MEMORY" : memoryInfoList = cachedOshiDaemonData.getCircularInfoList( "MEMORY" );
                                                  for ( JsonValue jsonValue : oshiInfoArray )
                                                    {
                                                     MemoryInfo memoryInfo = new MemoryInfo( jsonValue.asObject() );
                                                     memoryInfoList.addLast( memoryInfo, true );
                                                    }
                                                  break;

          // NETWORK is the last case, so no break is needed.
          case "NETWORK": networkInfoList = cachedOshiDaemonData.getCircularInfoList( "NETWORK" );
                                                  for ( JsonValue jsonValue : oshiInfoArray )
                                                    {
                                                     NetworkInfo networkInfo = new NetworkInfo( jsonValue.asObject() );
                                                     networkInfoList.addLast( networkInfo, true );
                                                    }

         }
      }


    /**
     * Stores one live sample for CPU, MEMORY or NETWORK by passing false to addLast. Any other
     * subject is silently ignored, and a missing cache entry throws as in
     * onReceiveOshiHistoricalInfo.
     */
    private void onReceiveOshiInfo( JsonObject inputObject ) throws ConnectOshiDaemonException
      {
       String oshiSubject  = inputObject.getString( "oshiSubject", "" );
       JsonObject oshiInfo = inputObject.get( "oshiInfo" ).asObject();

       CircularInfoList cpuInfoList;
       CircularInfoList memoryInfoList;
       CircularInfoList networkInfoList;

       CachedOshiDaemonData cachedOshiDaemonData = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData( oshiDaemonUniqueId );
       if ( cachedOshiDaemonData == null ) throw new ConnectOshiDaemonException( "OSHI daemon unique id " + oshiDaemonUniqueId + ", onReceiveOshiInfo: no CachedOshiDaemonData available" );

       switch ( oshiSubject )
         {
          case "CPU"    : CpuInfo cpuInfo = new CpuInfo( oshiInfo );
                                                  cpuInfoList = cachedOshiDaemonData.getCircularInfoList( "CPU" );
                                                  cpuInfoList.addLast( cpuInfo, false );
                                                  break;

          case "MEMORY" : MemoryInfo memoryInfo = new MemoryInfo( oshiInfo );
                                                  memoryInfoList = cachedOshiDaemonData.getCircularInfoList( "MEMORY" );
                                                  memoryInfoList.addLast( memoryInfo, false );
                                                  break;

          case "NETWORK": NetworkInfo networkInfo = new NetworkInfo( oshiInfo );
                                                  networkInfoList = cachedOshiDaemonData.getCircularInfoList( "NETWORK" );
                                                  networkInfoList.addLast( networkInfo, false );
         }
      }


    /**
     * Has two modes. A non-empty context forwards the reply to that client's queue and returns. An
     * empty context parses "operatingSystemInfo" and appends it to the OPERATING_SYSTEM list in
     * the daemon's cache. getDiskInfo, getFileSystemInfo, getNetworkConnectionsListInfo and
     * getProcessListInfo follow the same pattern.
     */
    private void getOperatingSystemInfo( JsonObject inputObject ) throws InterruptedException
      {
// put json object received from OSHI daemon into the client output queue of the given context
       String context = inputObject.getString( "context", "" ).trim();
       if ( context.length() > 0 )
         {
          // The chained lookup assumes the daemon is still in the connected map.
          LinkedBlockingDeque< JsonObject > clientOutputQueue = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon( oshiDaemonUniqueId ).getClientOutputQueue( context );
          if ( clientOutputQueue != null ) clientOutputQueue.putFirst( inputObject );

          return;
         }
// context is empty -> put operating system info object into CircularInfoList

       JsonObject operatingSystemInfoObject = inputObject.get( "operatingSystemInfo" ).asObject();
       OperatingSystemInfo operatingSystemInfo = new OperatingSystemInfo( operatingSystemInfoObject );
       // Assumes the cache entry created during registration still exists for this id.
       serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData( oshiDaemonUniqueId ).getCircularInfoList( "OPERATING_SYSTEM" ).addLast( operatingSystemInfo, false );
      }


    /**
     * Same two modes as getOperatingSystemInfo: a non-empty context forwards the reply to that
     * client's queue, and an empty context parses "diskInfo" and appends it to the DISK list.
     */
    private void getDiskInfo( JsonObject inputObject ) throws InterruptedException
      {
       // put json object received from OSHI daemon into the client output queue of the given context
       String context = inputObject.getString( "context", "" ).trim();
       if ( context.length() > 0 )
         {
          LinkedBlockingDeque< JsonObject > clientOutputQueue = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon( oshiDaemonUniqueId ).getClientOutputQueue( context );
          if ( clientOutputQueue != null ) clientOutputQueue.putFirst( inputObject );

          return;
         }
// context is empty -> put disk info object into CircularInfoList

       JsonObject diskInfoObject = inputObject.get( "diskInfo" ).asObject();
       DiskInfo diskInfo = new DiskInfo( diskInfoObject );
       serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData( oshiDaemonUniqueId ).getCircularInfoList( "DISK" ).addLast( diskInfo, false );
      }


    /**
     * A non-empty context forwards the reply to that client's queue; an empty context parses
     * "fileSystemInfo" and appends it to the FILE_SYSTEM list.
     */
    private void getFileSystemInfo( JsonObject inputObject ) throws InterruptedException
      {
       // put json object received from OSHI daemon into the client output queue of the given context
       String context = inputObject.getString( "context", "" ).trim();
       if ( context.length() > 0 )
         {
          LinkedBlockingDeque< JsonObject > clientOutputQueue = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon( oshiDaemonUniqueId ).getClientOutputQueue( context );
          if ( clientOutputQueue != null ) clientOutputQueue.putFirst( inputObject );

          return;
         }
// context is empty -> put filesystem info object into CircularInfoList

       JsonObject fileSystemInfoObject = inputObject.get( "fileSystemInfo" ).asObject();
       FileSystemInfo fileSystemInfo = new FileSystemInfo( fileSystemInfoObject );
       serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData( oshiDaemonUniqueId ).getCircularInfoList( "FILE_SYSTEM" ).addLast( fileSystemInfo, false );
      }


    /**
     * A non-empty context forwards the reply to that client's queue; an empty context parses
     * "networkConnectionsListInfo" and appends it to the NETWORK_CONNECTIONS_LIST list.
     */
    private void getNetworkConnectionsListInfo( JsonObject inputObject ) throws InterruptedException
      {
       // put json object received from OSHI daemon into the client output queue of the given context
       String context = inputObject.getString( "context", "" ).trim();
       if ( context.length() > 0 )
         {
          LinkedBlockingDeque< JsonObject > clientOutputQueue = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon( oshiDaemonUniqueId ).getClientOutputQueue( context );
          if ( clientOutputQueue != null ) clientOutputQueue.putFirst( inputObject );

          return;
         }
// context is empty -> put network connections object into CircularInfoList

       JsonObject networkConnectionsListInfoObject = inputObject.get( "networkConnectionsListInfo" ).asObject();
       NetworkConnectionsListInfo networkConnectionsListInfo = new NetworkConnectionsListInfo( networkConnectionsListInfoObject );
       serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData( oshiDaemonUniqueId ).getCircularInfoList( "NETWORK_CONNECTIONS_LIST" ).addLast( networkConnectionsListInfo, false );
      }


    /**
     * A non-empty context forwards the reply to that client's queue; an empty context parses
     * "processListInfo" and appends it to the PROCESS_LIST list.
     */
    private void getProcessListInfo( JsonObject inputObject ) throws InterruptedException
      {
       // put json object received from OSHI daemon into the client output queue of the given context
       String context = inputObject.getString( "context", "" ).trim();
       if ( context.length() > 0 )
         {
          LinkedBlockingDeque< JsonObject > clientOutputQueue = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon( oshiDaemonUniqueId ).getClientOutputQueue( context );
          if ( clientOutputQueue != null ) clientOutputQueue.putFirst( inputObject );

          return;
         }
// context is empty -> put process list info object into CircularInfoList

       JsonObject processListInfoObject = inputObject.get( "processListInfo" ).asObject();
       ProcessListInfo processListInfo = new ProcessListInfo( processListInfoObject );
       serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData( oshiDaemonUniqueId ).getCircularInfoList( "PROCESS_LIST" ).addLast( processListInfo, false );
      }


    /**
     * Only forwards to the client named by "context". With an empty context the message is
     * dropped, because there is no cache step.
     */
    private void getProcessInfo( JsonObject inputObject ) throws InterruptedException
      {
       // put json object received from OSHI daemon into the client output queue of the given context
       String context = inputObject.getString( "context", "" ).trim();
       if ( context.length() > 0 )
         {
          LinkedBlockingDeque< JsonObject > clientOutputQueue = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon( oshiDaemonUniqueId ).getClientOutputQueue( context );
          if ( clientOutputQueue != null ) clientOutputQueue.putFirst( inputObject );

          return;
         }
      }


    /**
     * Same as getProcessInfo: the JavaScript processor result is passed on only when a context is
     * given, otherwise it is dropped.
     */
    private void callLocalJavaScriptProcessor( JsonObject inputObject ) throws InterruptedException
      {
       // put json object received from OSHI daemon into the client output queue of the given context
       String context = inputObject.getString( "context", "" ).trim();
       if ( context.length() > 0 )
         {
          LinkedBlockingDeque< JsonObject > clientOutputQueue = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon( oshiDaemonUniqueId ).getClientOutputQueue( context );
          if ( clientOutputQueue != null ) clientOutputQueue.putFirst( inputObject );

          return;
         }
      }
   }
