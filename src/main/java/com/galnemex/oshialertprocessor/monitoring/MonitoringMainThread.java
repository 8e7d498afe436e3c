package com.galnemex.oshialertprocessor.monitoring;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.internal.ServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/******************************************************************************
 * Thread class that creates each X seconds a thread for each object owner user
 * that will execute it's object configuration.
 ******************************************************************************/
public class MonitoringMainThread extends Thread {
  private static final long THREAD_INTERVAL_SECONDS = 10;		// time interval in seconds each execution iteration start
  
  private final ServerContext serverContext;
  private final HTTPdLogAdapterInterface log;
  private final HashMap<Long,MonitoringUserThread> monitoringUserThreadMap;


  /**
   * Standard constructor
   */
  public MonitoringMainThread(ServerContext serverContext) {
    this.serverContext=serverContext;
    this.log=serverContext.getLogAdapter();
    this.monitoringUserThreadMap=new HashMap<Long,MonitoringUserThread>();
  }
  

  /**
   * Run code of thread - start user threads or terminate user threads.
   */
  public void run() {
    Thread.currentThread().setName("Monitoring-Main");
    
    this.log.message(7, "Thread started");

    // The loop never exits. An interrupt during the sleep is only logged, and the loop continues.
    while (true) {
      try {
        // retrieve all current user ids of current OSHI systems of alert processor
        List<Long> currentUserIdList=OshiSystem.getDistinctOwnerUserIdList(this.serverContext.getHttpdContext());
        
        // Every read and write of the map happens inside this block.
        synchronized (this.monitoringUserThreadMap) {
          //**** Start new monitoring thread for all new user ids
          for (Long userIdObject : currentUserIdList) {
			long userId=userIdObject.longValue();
            
            if(!this.monitoringUserThreadMap.containsKey(userId)) {
              // Create new monitoring thread for this new user id
              MonitoringUserThread monitoringUserThread=new MonitoringUserThread(this.serverContext, userId);
              monitoringUserThread.setDaemon(true);  // set daemon flag of the new thread to true because if the JVM shutting down the user specific thread shall also terminate
              monitoringUserThread.start();
              this.monitoringUserThreadMap.put(userId, monitoringUserThread);
              this.log.message(7, "User["+userId+"] thread started");
            }
            else {
              // A user thread that has ended for any reason is replaced within one 10 s iteration
              // while the user still owns an OSHI system.
              if(!this.monitoringUserThreadMap.get(userId).isAlive()) {
                // Existing monitoring thread dead (error) - replace dead monitoring thread by a new monitoring thread for this user id
            	MonitoringUserThread monitoringUserThread=new MonitoringUserThread(this.serverContext, userId);
                monitoringUserThread.setDaemon(true);  // set daemon flag of the new thread to true because if the JVM shutting down the user specific thread shall also terminate
                monitoringUserThread.start();
                this.monitoringUserThreadMap.put(userId, monitoringUserThread);
                this.log.message(8, "User["+userId+"] thread dead - now restarted");
              }
            }
          }

          //**** Interrupt monitoring user threads that not exists anymore (no more user own OSHI systems)
          HashSet<Long> currentUserIdSet=new HashSet<Long>(currentUserIdList);
          
          // first pass - terminate old unused monitoring threads (user does not exists anymore)
          ArrayList<Long> removeUserIdList=new ArrayList<Long>();
          for (Long userIdObject : this.monitoringUserThreadMap.keySet()) {
			long userId=userIdObject.longValue();
            
            // Threads of users without OSHI systems are interrupted if alive and removed from the
            // map either way. Removal does not wait for them to finish.
            if(!currentUserIdSet.contains(userId)) {
              // monitoring user thread of this user not needed anymore
              MonitoringUserThread monitoringUserThread=this.monitoringUserThreadMap.get(userId);
              if(monitoringUserThread.isAlive()) {
                monitoringUserThread.interrupt();
              }
              removeUserIdList.add(userId);
            }
          }
          
          // second pass - remove unused monitoring threads from main thread map (separate pass to avoid a concurrent modification exception of map)
          for (Long userIdObject : removeUserIdList) {
			long userId=userIdObject.longValue();
			
            this.monitoringUserThreadMap.remove(userId);
            this.log.message(7, "User["+userId+"] unused thread stopped");
          }
        }
      }
      catch(Exception ex) {
        this.log.message(9, "Internal error in monitoring main thread", ex);
      }
      finally {
        try {
          // The sleep follows the work, so iterations start about 10 s plus the iteration time
          // apart.
          Thread.currentThread().sleep(THREAD_INTERVAL_SECONDS*1000);
        } catch (InterruptedException iex) {
          this.log.message(10, "Thread unexpected interrupted", iex);
        }
      }	    
    }
  }
}
