/*
 * Keeps one MonitoringGroupThread running for each monitoring group id that is currently
 * configured for one user. Every ten seconds the loop reads the user's group ids while holding
 * that user's configuration lock. It then starts daemon threads for new ids and for ids whose
 * thread has died, and interrupts and drops threads whose ids have disappeared. The thread map is
 * touched only inside blocks synchronized on itself. A failing pass is logged and the loop goes
 * on, while an interrupt ends the loop and interrupts every group thread still held.
 */
package com.galnemex.oshialertprocessor.monitoring;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.oshialertprocessor.product.UserConfigurationLockMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MonitoringUserThread extends Thread {
   /**
    * Pause between passes, multiplied by 1000 for sleep, so 10 gives 10000 ms; it also bounds how
    * long a new or removed group waits before its thread is started or stopped.
    */
   private static final long THREAD_INTERVAL_SECONDS = 10L; 
   
   private final ServerContext serverContext;
   private final long userId;
   private final HTTPdLogAdapterInterface log;
   private final UserAlertProcessorCircularLog userLog;

   /**
    * Maps each group id to the last thread started for it; a dead thread stays in the map until
    * the next pass replaces it.
    */
   private final HashMap<Long,MonitoringGroupThread> monitoringGroupThreadMap = new HashMap<>();

   //------------------------------------------------------------------------------------
   public MonitoringUserThread(final ServerContext serverContext, final long userId) {
      this.serverContext = serverContext;
      this.userId = userId;
      this.log = serverContext.getLogAdapter();
      // Per-user log that receives errors not tied to one group, hence the -1 ids passed to it
      // below.
      this.userLog = UserAlertProcessorLogMap.getUserCircularLog(userId);
   }

   //------------------------------------------------------------------------------------
   public void run() {
      // The name carries the user id, so user 42 shows up as "Monitoring-User[42]" in thread dumps
      // and log lines.
      Thread.currentThread().setName("Monitoring-User["+this.userId+"]");
      log.message(7, "Thread started");

      while(true) {
         try {
            // Catches an interrupt that arrives while a pass is running; an interrupt during the
            // sleep is handled in the finally block instead.
            if(Thread.currentThread().isInterrupted()) {
               break;
            }

            /* Bezogen auf UserId prüfen ob es neue oder entfernte MonitoringGroupIds gibt */

            /* monitoringGroup Ids oder Threads verwalten und starten */
            List<Long> monitoringGroupIdsList;
            // The lock object is shared per user id, so this directory read never overlaps other
            // code that holds the same user's lock while changing the configuration.
            ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
            try {
               configurationLock.lock();

               monitoringGroupIdsList = UserDirAndFileLib.getAllOshiMonitoringGroupIdsOfUser(serverContext.getAlertProcessorProperties(), userId);

            } finally {
               configurationLock.unlock();
            }


            synchronized(monitoringGroupThreadMap) {
               for(long monitoringGroupId : monitoringGroupIdsList) { // Alle auf dem Server aktuell definierte MonitoringGroupIds loopen
                  // Example: with ids [1, 2] on disk and only 1 in the map, id 2 gets a new daemon
                  // thread, so group threads never keep the JVM alive on their own.
                  if(!monitoringGroupThreadMap.containsKey(monitoringGroupId)) { // Monitroing Group für welche (vorher) kein Thread existiert
                     MonitoringGroupThread monitoringGroupThread = new MonitoringGroupThread(serverContext, userId, monitoringGroupId);
                     monitoringGroupThread.setDaemon(true);
                     monitoringGroupThread.start();
                     monitoringGroupThreadMap.put(monitoringGroupId, monitoringGroupThread);

                     log.message(7, "Group["+monitoringGroupId+"] thread started");

                  } else { // Thread existiert bereits, ist aber evtl. gestoppt
                     // A finished Thread cannot be started again, so a fresh instance replaces the
                     // dead one under the same key.
                     if(!monitoringGroupThreadMap.get(monitoringGroupId).isAlive()) {
                        MonitoringGroupThread monitoringGroupThread = new MonitoringGroupThread(serverContext, userId, monitoringGroupId);
                        monitoringGroupThread.setDaemon(true);
                        monitoringGroupThread.start();
                        monitoringGroupThreadMap.put(monitoringGroupId, monitoringGroupThread);

                        log.message(8, "Group["+monitoringGroupId+"] thread dead - now restarted");
                     }

                  }
               }
            }

            /* Unnötige Threads löschen (Stop) */
            HashSet<Long> currentMonitoringGroupIdSet = new HashSet<Long>(monitoringGroupIdsList);
            // The set gives constant-time membership checks while the loop walks the map's keys.
            synchronized(monitoringGroupThreadMap) {
               // Ids are collected first and removed after the loop, because removing entries
               // while iterating keySet would throw ConcurrentModificationException.
               ArrayList<Long> removeMonitoringGroupIdList = new ArrayList<>();
               for(long monitoringGroupId : monitoringGroupThreadMap.keySet()) {
                  if(!currentMonitoringGroupIdSet.contains(monitoringGroupId)) { // MonitoringGroupId ist nicht in der aktuellen Liste
                     MonitoringGroupThread monitoringGroupThread = monitoringGroupThreadMap.get(monitoringGroupId);
                     // interrupt only asks the group thread to stop; the entry is dropped without
                     // waiting, so the thread may still run briefly.
                     if(monitoringGroupThread.isAlive()) monitoringGroupThread.interrupt();
                     removeMonitoringGroupIdList.add(monitoringGroupId);
                  }
               }
               for(long monitoringGroupId : removeMonitoringGroupIdList) {
                  monitoringGroupThreadMap.remove(monitoringGroupId);

                  log.message(7, "Group["+monitoringGroupId+"] unused thread stopped");
               }

            }

         } catch(Exception ex) {
            // Any exception from one pass is logged here and the loop carries on after the normal
            // sleep.
            log.message(9, "Internal error in thread, userId = " + userId);
            userLog.addLogEntry(-1L, -1L, "ERROR", "Internal Error in User Thread", ex);

         } finally {
            // Wartezeit vor Wiederholung (muss in jedem Fall ausgeführt werden)
            try { Thread.currentThread().sleep(THREAD_INTERVAL_SECONDS *1000); } catch(InterruptedException iex) { 
               // sleep clears the interrupt flag when it throws, so the loop is left by this break
               // rather than by the isInterrupted check.
               log.message(7, "Thread interrupted");  // InterruptedException is drawn when thread is still sleeping.
               break;
            }
         }         
      }

      // On the way out, every live group thread is interrupted and the map is emptied, so no group
      // keeps running for this user.
      synchronized(monitoringGroupThreadMap) {
         for(MonitoringGroupThread monitoringGroupThread : monitoringGroupThreadMap.values()) {
            if(monitoringGroupThread.isAlive()) monitoringGroupThread.interrupt();
         }
         monitoringGroupThreadMap.clear();
      }

      log.message(7, "Thread terminated");
   }

}
