/*
 * Keeps the registry of connected OSHI daemons keyed by unique id, pairs each one with a data
 * collector thread, and tells subscribed listeners about connects and disconnects.
 * addConnectedOshiDaemon stores the daemon and starts its collector, and
 * removeDisconnectedOshiDaemon interrupts that collector and drops both entries. The lock on
 * connectMap guards both maps together, while subscriberList has its own lock. Listener callbacks
 * run on a snapshot of the list outside every lock, and a listener that throws is unsubscribed.
 */
package com.galnemex.oshialertprocessor.product;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ConnectedOshiDaemonsMap
{
   private final HTTPdLogAdapterInterface log;
   /**
    * Read or changed only while holding the connectMap lock, together with dataCollectorThreadMap,
    * so that the two maps stay in step.
    */
   private final HashMap<String, ConnectedOshiDaemon> connectMap = new HashMap<String, ConnectedOshiDaemon>();
   private final HashMap<String, ConnectedOshiDaemonDataCollectorThread> dataCollectorThreadMap = new HashMap<String, ConnectedOshiDaemonDataCollectorThread>();
   /**
    * Listeners kept in subscription order; this list has its own lock and is copied before each
    * round of notifications.
    */
   private final ArrayList<ConnectedOshiDaemonsMapListenerInterface> subscriberList = new ArrayList<ConnectedOshiDaemonsMapListenerInterface>();

   public ConnectedOshiDaemonsMap(ServerContext serverContext)
   {
      this.log = serverContext.getLogAdapter();
   }

   /**
    * A second daemon whose id is already present is rejected by throwing before anything is
    * stored, so the existing entry and its collector thread stay untouched. Otherwise the daemon
    * is stored, and its collector thread is built with the excluded subjects, started and
    * recorded, all under the connectMap lock. After that, every current subscriber gets
    * onConnectedOshiDaemon.
    */
   public void addConnectedOshiDaemon(ConnectedOshiDaemon connectedOshiDaemon, HashSet<String> excludeOshiSubjectsSet) throws ConnectOshiDaemonException
   {
      synchronized (this.connectMap)
      {
         if ( this.connectMap.containsKey(connectedOshiDaemon.getOshiDaemonUniqueId()) == true )
         {
            throw new ConnectOshiDaemonException("Double connection with same oshiDaemonUniqueId detected: " + connectedOshiDaemon.getOshiDaemonUniqueId());
         }
         this.connectMap.put(connectedOshiDaemon.getOshiDaemonUniqueId(), connectedOshiDaemon);
         
         ConnectedOshiDaemonDataCollectorThread dataCollectorThread = new ConnectedOshiDaemonDataCollectorThread(connectedOshiDaemon, excludeOshiSubjectsSet);
         // For id abc the thread is named OSHI-Daemon-abc-Data-Collector. As a daemon thread it
         // does not keep the JVM running.
         dataCollectorThread.setName("OSHI-Daemon-" + connectedOshiDaemon.getOshiDaemonUniqueId() + "-Data-Collector");
         dataCollectorThread.setDaemon(true);
         dataCollectorThread.start();
         dataCollectorThreadMap.put(connectedOshiDaemon.getOshiDaemonUniqueId(), dataCollectorThread);
      }

      this.log.message(7, this.getClass().getSimpleName() + ": OSHI daemon connection added, unique id = " + connectedOshiDaemon.getOshiDaemonUniqueId());

      // Copying the list lets a listener subscribe or unsubscribe from inside a callback without
      // disturbing this loop, and keeps the callbacks outside the lock.
      ArrayList<ConnectedOshiDaemonsMapListenerInterface> allSubscriberList = new ArrayList<ConnectedOshiDaemonsMapListenerInterface> ();
      synchronized (this.subscriberList)
      {
         allSubscriberList.addAll(this.subscriberList);
      }
      for ( ConnectedOshiDaemonsMapListenerInterface subscriber : allSubscriberList )
      {
         try
         {
            subscriber.onConnectedOshiDaemon(connectedOshiDaemon);
         }
         catch (Exception ex)
         {
            // A listener that throws is logged and removed from the live list. The rest of the
            // snapshot is still notified.
            this.log.message(9, ":Implementation error ConnectedOshiDaemonsMapListenerInterface", ex);
            synchronized ( this.subscriberList )
            {
               this.subscriberList.remove(subscriber);
            }
         }
      }
   }

   /**
    * Returns null when no daemon with that id is connected.
    */
   public ConnectedOshiDaemon getConnectedOshiDaemon(String oshiDaemonUniqueId)
   {
      synchronized (this.connectMap)
      {
        ConnectedOshiDaemon connectedOshiDaemon = this.connectMap.get(oshiDaemonUniqueId);
        return connectedOshiDaemon;
      }
   }
   
   public ConnectedOshiDaemonDataCollectorThread getDataCollectorThread(String oshiDaemonUniqueId)
   {
      // Locks connectMap rather than the thread map, because that single lock guards both maps.
      synchronized (this.connectMap)
      {
         ConnectedOshiDaemonDataCollectorThread connectedOshiDaemonDataCollectorThread = this.dataCollectorThreadMap.get(oshiDaemonUniqueId);
        return connectedOshiDaemonDataCollectorThread;
      }
   }

   /**
    * Returns a new list that callers may keep or change. Sorting uses the natural ordering of
    * ConnectedOshiDaemon and runs after the lock is released.
    */
   public List<ConnectedOshiDaemon> getAllConnectedOshiDaemons()
   {
      ArrayList<ConnectedOshiDaemon> resultList = new ArrayList<ConnectedOshiDaemon>();
      synchronized (this.connectMap)
      {
         resultList.addAll(this.connectMap.values());
      }
      Collections.sort(resultList);
      return resultList;
   }

   /**
    * The collector thread is interrupted and dropped even when there is no daemon entry for the
    * id. Its loop ends because its sleeps and queue puts throw InterruptedException, which makes
    * run return. Subscribers get onDisconnectedOshiDaemon only when a daemon entry was really
    * removed; an unknown id is just logged at level 8.
    */
   public void removeDisconnectedOshiDaemon(String oshiDaemonUniqueId)
   {
      boolean oshiDaemonRemoved = false;
      synchronized (this.connectMap)
      {
         ConnectedOshiDaemonDataCollectorThread dataCollectorThread = this.dataCollectorThreadMap.get(oshiDaemonUniqueId);
         if ( dataCollectorThread != null )
         {
           dataCollectorThread.interrupt();
           this.dataCollectorThreadMap.remove(oshiDaemonUniqueId);
         }

         if ( this.connectMap.remove(oshiDaemonUniqueId) != null )
         {
            this.log.message(7, this.getClass().getSimpleName() + ": OSHI daemon connection removed, unique id = " + oshiDaemonUniqueId);
            oshiDaemonRemoved = true;
         }
         else
         {
            this.log.message(8, this.getClass().getSimpleName() + ": OSHI daemon not previously connected, unique id = " + oshiDaemonUniqueId);
         }
      }

      if ( oshiDaemonRemoved == true )
      {
         ArrayList<ConnectedOshiDaemonsMapListenerInterface> allSubscriberList = new ArrayList<ConnectedOshiDaemonsMapListenerInterface> ();
         synchronized (this.subscriberList)
         {
            allSubscriberList.addAll(this.subscriberList);
         }
         for ( ConnectedOshiDaemonsMapListenerInterface subscriber : allSubscriberList )
         {
            try
            {
               subscriber.onDisconnectedOshiDaemon(oshiDaemonUniqueId);
            }
            catch (Exception ex)
            {
               this.log.message(9, ":Implementation error ConnectedOshiDaemonsMapListenerInterface", ex);
               synchronized ( this.subscriberList )
               {
                  this.subscriberList.remove(subscriber);
               }
            }
         }
      }
   }

   /**
    * subscribe to all connected/disconnected Daemons
    * 
    * @param subscriber
    *
    * @return true if this is a new subscriber (false if subscriber is already subscribed) 
    */
   public boolean subscribeToConnectedAndDisconnectedDaemons(ConnectedOshiDaemonsMapListenerInterface subscriber)
   {
      // Duplicates are found with equals through contains, so a listener is held once and gets one
      // callback per event.
      synchronized (this.subscriberList)
      {
         if ( this.subscriberList.contains(subscriber) == true )
         {
            return false;
         }
         this.subscriberList.add(subscriber);
         return true;
      }
   }

   public boolean unsubscribeToConnectedAndDisconnectedDaemons(ConnectedOshiDaemonsMapListenerInterface subscriber)
   {
      synchronized (this.subscriberList)
      {
         return this.subscriberList.remove(subscriber);
      }
   }
}
