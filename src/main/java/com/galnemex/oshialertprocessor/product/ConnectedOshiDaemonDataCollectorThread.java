package com.galnemex.oshialertprocessor.product;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Queues one request per collected subject into the daemon's output queue, 3 s apart, and repeats
 * the round about once a minute until interrupted or an error occurs.
 */
public class ConnectedOshiDaemonDataCollectorThread extends Thread
{
   private final ServerContext serverContext;
   private final HTTPdLogAdapterInterface log;
   private final String oshiDaemonUniqueId;

   private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue;

   private final HashSet<String> collectOshiSubjectsSet = new HashSet<String>();

   public ConnectedOshiDaemonDataCollectorThread(ConnectedOshiDaemon connectedOshiDaemon, HashSet<String> excludeOshiSubjectsSet)
   {
      this.serverContext = connectedOshiDaemon.getServerContext();
      this.log = this.serverContext.getLogAdapter();
      this.oshiDaemonUniqueId = connectedOshiDaemon.getOshiDaemonUniqueId();
      this.jsonOutputQueue = connectedOshiDaemon.getJsonOutputQueue();

      // The subject set is fixed here: subjects the daemon caches itself and excluded subjects are
      // never requested by this thread.
      for ( String oshiSubject : AbstractInfo.oshiSubjectsSet )
      {
         if ( AbstractInfo.oshiDaemonCachedSubjectsSet.contains(oshiSubject) == false && excludeOshiSubjectsSet.contains(oshiSubject) == false )
         {
            collectOshiSubjectsSet.add(oshiSubject);
         }
      }
   }

   @Override
   public void run()
   {
      this.log.message(7, "Thread started");

      try
      {
         // If the thread was interrupted by any remote entity, either by invoking this Thread's interrupt() method
         // or by invoking the interrupt() method on some other thread, then this Thread's interrupted status
         // will also be set.
         while ( Thread.currentThread().isInterrupted() == false )
         {
            long loopStartTimestamp = System.currentTimeMillis();
            try
            {
               for ( String oshiSubject : this.collectOshiSubjectsSet )
               {
                  log.message(4,  "Collecting OSHI subject " + oshiSubject);
                  JsonObject daemonRequestObject = new JsonObject();

                  switch ( oshiSubject )
                  {
                     case "OPERATING_SYSTEM":
                        daemonRequestObject.add("action", "getOperatingSystemInfo");
                        // putFirst places the request at the head of the queue, ahead of entries
                        // already waiting.
                        this.jsonOutputQueue.putFirst(daemonRequestObject);
                        break;
                     case "DISK":
                        daemonRequestObject.add("action", "getDiskInfo");
                        this.jsonOutputQueue.putFirst(daemonRequestObject);
                        break;
                     case "PROCESS_LIST":
                        daemonRequestObject.add("action", "getProcessListInfo");
                        this.jsonOutputQueue.putFirst(daemonRequestObject);
                        break;
                     case "NETWORK_CONNECTIONS_LIST":
                        daemonRequestObject.add("action", "getNetworkConnectionsListInfo");
                        this.jsonOutputQueue.putFirst(daemonRequestObject);
                        break;
                     case "FILE_SYSTEM":
                        daemonRequestObject.add("action", "getFileSystemInfo");
                        this.jsonOutputQueue.putFirst(daemonRequestObject);
                        break;
                     // A subject with no mapped action sends nothing but still costs the 3 s pause
                     // below.
                     default:
                        break;
                  }
                  // Now don't bombard the Daemon with all requests at once but wait between them
                  // so the CPU load is more equaled out.
                  Thread.sleep(3000);  // throws InterruptedException
               }

               long loopElapsedTimeMillis = System.currentTimeMillis() - loopStartTimestamp;
               // The target period is one minute from round start. For example, 5 subjects at 3 s
               // each take about 15 000 ms, leaving about 45 000 ms of sleep. If a round takes 60
               // s or more, the next one starts at once.
               long waitTimeMillis = 1*60*1000 - loopElapsedTimeMillis;
               if ( waitTimeMillis > 0 )
               {
                  this.log.message(4, "Sleeping for " + waitTimeMillis + " ms");
                  // If you invoke interrupt() on any Thread while it is executing sleep, it will throw an
                  // InterruptedException. This allows you to break out of an indefinite sleep.
                  Thread.sleep(waitTimeMillis);   // throws InterruptedException
               }
            }
            catch (InterruptedException iex)
            {
               // An interrupt during either sleep ends the thread; this is how the thread is
               // stopped when its daemon disconnects.
               return;
            }
            catch (Exception ex)
            {
               // Any other failure also ends the thread for good; nothing restarts collection for
               // this daemon.
               this.log.message(9, "Error in Thread", ex);
               return;
            }
         }
      }
      finally
      {
         this.log.message(7, "Thread terminated");
      }
   }
}
