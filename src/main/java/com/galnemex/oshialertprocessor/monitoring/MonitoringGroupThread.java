package com.galnemex.oshialertprocessor.monitoring;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.oshialertprocessor.product.UserConfigurationLockMap;
import com.galnemex.server.oshi.SystemMonitoringAlertGroup;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringGroupAssignedAlertGroup;
import com.galnemex.server.oshi.SystemMonitoringGroupAssignedOshiSystem;
import com.galnemex.server.oshi.SystemMonitoringGroupAssignedRule;
import com.galnemex.server.oshi.SystemMonitoringRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/******************************************************************************
 * Thread class to perform all monitoring rules of one monitoring group of a
 * user in the configured time interval.
 *
 ******************************************************************************/
public class MonitoringGroupThread extends Thread {
	private static final long RULE_EXECUTION_THREADS_MAX_WAIT_TIME_MINUTES = 10;		// wait max to 10 minutes for all threads executing the rules of a monitoring group to finish

  private final ServerContext serverContext;
  private final long userId;
  private final long monitoringGroupId;
  private final HTTPdLogAdapterInterface log;
  private final UserAlertProcessorCircularLog userLog;


  /**
   * Standard constructor
   */
  public MonitoringGroupThread(ServerContext serverContext, long userId, long monitoringGroupId) {
    this.serverContext=serverContext;
    this.userId=userId;
    this.monitoringGroupId=monitoringGroupId;
    
    this.log=serverContext.getLogAdapter();
    
    this.userLog=UserAlertProcessorLogMap.getUserCircularLog(userId);
  }

  /**
   * Retrieve thread user id
   */
  public long getUserId() {
    return this.userId;
  }

  /**
   * Retrieve thread monitoring group id
   */
  public long getMonitoringGroupId() {
    return this.monitoringGroupId;
  }

  
  /**
   * Run code of thread - perform all monitoring rules of the monitoring group in the configured time interval.
   */
  public void run() {
    Thread.currentThread().setName("Monitoring-User["+this.userId+"]-Group["+this.monitoringGroupId+"]");
    
    this.log.message(7, "Thread started");
    
    try {
      // The loop ends only on the interrupt flag, a deleted group (break at 95), or an
      // InterruptedException raised in the body or while sleeping.
      while(!Thread.currentThread().isInterrupted()) {
        long currentLoopStartTimestamp=System.currentTimeMillis();
        // The 10 s default applies whenever the interval is not computed: group disabled, or an
        // exception before line 229. A disabled group is re-read every 10 s, so enabling it takes
        // effect within about that time.
        long currentLoopSleepMillis=10*1000;

        try {
          //**** Retrieve monitoring group of this thread object
          SystemMonitoringGroup monitoringGroup=null;
          // This is a per-user lock, held only around the file reads. It is never held while rule
          // threads run, so configuration changes of this user are not blocked for the whole wait.
          ReentrantLock configurationLock=UserConfigurationLockMap.getUserIdLockObject(this.userId);  // lock this long running operation does not affect all other users
          try {
            configurationLock.lock();
            monitoringGroup=UserDirAndFileLib.getOshiMonitoringGroup(this.serverContext.getAlertProcessorProperties(), this.userId, this.monitoringGroupId);
          }
          finally {
            configurationLock.unlock();
          }          
        
          // A missing group ends this thread.
          if(monitoringGroup==null) {
            this.log.message(7, "Monitoring group deleted - not exists on alert processor");
            break;
          }

          if(monitoringGroup.isGroupExecutionEnabled()) {
            this.userLog.addLogEntry(this.monitoringGroupId, -1, "INFO", "Monitoring group execution started");
            long groupExecutionIntervalSeconds=monitoringGroup.getExecutionIntervalSeconds();

            //**** Retrieve enabled OSHI systems of the group
            HashMap<String,OshiSystemTable.Data> appliedOshiSystemsMap=new HashMap<String,OshiSystemTable.Data>();
            for (SystemMonitoringGroupAssignedOshiSystem assignedOshiSystem : monitoringGroup.getAssignedOshiSystemsOfGroup(true)) {
              OshiSystemTable.Data oshiSystem=OshiSystem.getOshiSystemById(this.serverContext.getHttpdContext(), assignedOshiSystem.getAssignedOshiSystemId());
              if(oshiSystem!=null) {
                // Any value other than 1 counts as inactive. A null systemActive throws and is
                // handled by the generic catch.
                if(oshiSystem.systemActive.longValue()==1) {
                  // System is active
                  ConnectedOshiDaemon connectedOshiDaemon=this.serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiSystem.oshiDaemonUniqueId);
                  if(connectedOshiDaemon==null) {
                    // OSHI daemon of system not connected to alert processor - all rules for this system can not be executed.
                    this.userLog.addLogEntry(this.monitoringGroupId, -1, "WARN", "OSHI system ID["+oshiSystem.oshiSystemId+"] not connected to alert processor - rules for this OSHI system are not executed.");
                  }
                  else {
                    // Keyed by daemon unique id. Two active systems with the same daemon id keep
                    // only the last one read.
                    appliedOshiSystemsMap.put(oshiSystem.oshiDaemonUniqueId, oshiSystem);
                  }
                }
                else {
                  // System inactive
                  this.userLog.addLogEntry(this.monitoringGroupId, -1, "WARN", "OSHI system ID["+assignedOshiSystem.getAssignedOshiSystemId()+"] set to inactive - rules for this OSHI system are not executed.");
                }
              }
              else {
                // System not exist on alert processor 
                this.userLog.addLogEntry(this.monitoringGroupId, -1, "ERROR", "OSHI system ID["+assignedOshiSystem.getAssignedOshiSystemId()+"] not exists on alert processor");
              }
            }

            //**** Create and run all enabled monitoring rules of group
            List<SystemMonitoringGroupAssignedRule> assignedRulesList=monitoringGroup.getAssignedMonitoringRulesOfGroup(true);
            // With no usable system or no rule, nothing runs. Execution is still logged and
            // reported below, and the normal interval sleep applies.
            if(appliedOshiSystemsMap.size()>0 && assignedRulesList.size()>0) {
              // only create and start threads if any OSHI system assigned and any rule that can run on them is defined
              

              // create map of all enabled alert groups that can be assigned to alert rules
              HashMap<Long,SystemMonitoringAlertGroup> enabledAlertGroupsMap=new HashMap<Long,SystemMonitoringAlertGroup>();
              try {
                configurationLock.lock();
                for (SystemMonitoringGroupAssignedAlertGroup alertGroupAssigner : monitoringGroup.getAssignedAlertGroupsOfGroup(true)) {
                  long alertGroupId=alertGroupAssigner.getAssignedAlertGroupId();
                  // Checked by the assigned id, so an alert group assigned twice is read once.
                  if(!enabledAlertGroupsMap.containsKey(alertGroupId)) {
                    SystemMonitoringAlertGroup alertGroup=UserDirAndFileLib.getOshiAlertGroup(this.serverContext.getAlertProcessorProperties(), this.userId, alertGroupId);
                    if(alertGroup==null) {
                      // assigned alert group of monitoring group not exist on alert processor
                      this.userLog.addLogEntry(this.monitoringGroupId, -1, "WARN", "Alert Group["+alertGroupId+"] not exists on alert processor");
                    }
                    else {
                      if(alertGroup.isAlertGroupEnabled()) {
                        // Stored under the id from the loaded alert group, not the assigned id
                        // used by the check above.
                        enabledAlertGroupsMap.put(alertGroup.getAlertGroupId(), alertGroup);
                      }
                    }
                  }
                }
              }
              finally {
                configurationLock.unlock();
              }
              
              // create and start the threads that executes the assigned rule indipendently on all assigned OSHI systems of this monitoring group
              ArrayList<MonitoringRuleExecutionThread> ruleExecutionThreadList=new ArrayList<MonitoringRuleExecutionThread>();
              for (SystemMonitoringGroupAssignedRule ruleAssigner : assignedRulesList) {
                long ruleId=ruleAssigner.getAssignedRuleId();
                
                // retrieve monitoring rule object from alert processor internal storage
                SystemMonitoringRule monitoringRule=null;
                try {
                  configurationLock.lock();
                  monitoringRule=UserDirAndFileLib.getOshiMonitoringRule(this.serverContext.getAlertProcessorProperties(), this.userId, ruleId);
                }
                finally {
                  configurationLock.unlock();
                }          
                
                if(monitoringRule==null) {
                  // assigned rule of monitoring group not exist on alert processor
                  this.userLog.addLogEntry(this.monitoringGroupId, ruleId, "ERROR", "Monitoring rule["+ruleId+"] not exists on alert processor");
                }
                else {
                  // prepare for each thread its own copy of the map of enabled alert groups
                  HashMap<Long, SystemMonitoringAlertGroup> threadSpecificAlertGroupsMap=new HashMap<Long, SystemMonitoringAlertGroup>(enabledAlertGroupsMap);
                  // create and start rule execution threads that execute the rule indipendently on all OSHI systems of the group
                  MonitoringRuleExecutionThread ruleExecutionThread=new MonitoringRuleExecutionThread(this.serverContext, this.userId, monitoringGroup, ruleAssigner, monitoringRule, appliedOshiSystemsMap, threadSpecificAlertGroupsMap);
                  // Daemon rule threads do not keep the JVM alive at shutdown.
                  ruleExecutionThread.setDaemon(true);  // force each thread to be a daemon thread
                  ruleExecutionThread.start();
                  ruleExecutionThreadList.add(ruleExecutionThread);
                }
              }
              
              // wait till all threads executing the assigned rules of the group finish
              long startWaitThreadsTimestamp=System.currentTimeMillis();
              boolean allThreadsExecutionDone=false;
              while (!allThreadsExecutionDone) {
                // An InterruptedException here interrupts the started rule threads, then goes to
                // the catch below and ends this thread.
                try {
                  Thread.currentThread().sleep(200);
                }
                catch(InterruptedException iex) {
                  for (MonitoringRuleExecutionThread ruleExecutionThread : ruleExecutionThreadList) {
                    ruleExecutionThread.interrupt();
                  }
                  throw iex;
                }
                
                int numThreadsAlive=0;
                for (MonitoringRuleExecutionThread ruleExecutionThread : ruleExecutionThreadList) {
					if(ruleExecutionThread.isAlive()) {
					  numThreadsAlive++;
					}
				}
                
                if(numThreadsAlive==0) {
                  allThreadsExecutionDone=true;
                }
                else if(System.currentTimeMillis()-startWaitThreadsTimestamp>(RULE_EXECUTION_THREADS_MAX_WAIT_TIME_MINUTES*60*1000)) {
                  for (MonitoringRuleExecutionThread ruleExecutionThread : ruleExecutionThreadList) {
					if(ruleExecutionThread.isAlive()) {
					  ruleExecutionThread.interrupt();
					  this.userLog.addLogEntry(this.monitoringGroupId, ruleExecutionThread.getRuleId(), "ERROR", "Execute rule["+ruleExecutionThread.getRuleId()+"] internal timeout of "+RULE_EXECUTION_THREADS_MAX_WAIT_TIME_MINUTES+" minutes exceeded");
					}
				  }
                  allThreadsExecutionDone=true;
                  this.log.message(9,"Wait for execute rules of monitoring group internal timeout of "+RULE_EXECUTION_THREADS_MAX_WAIT_TIME_MINUTES+" minutes exceeded, userId = "+this.userId+", monitoringGroupId = "+this.monitoringGroupId);
                  this.userLog.addLogEntry(this.monitoringGroupId, -1, "ERROR", "Wait for execute rules of monitoring group internal timeout exceeded");
                }
              }
            }

            // This measures the whole iteration, including configuration reads and the wait for
            // rule threads, so the interval counts from start to start.
            long loopExecutionMillis=System.currentTimeMillis()-currentLoopStartTimestamp;
            this.userLog.addLogEntry(this.monitoringGroupId, -1, "INFO", "Monitoring group execution done ("+loopExecutionMillis+" ms)");
            
            // Reported after every enabled execution, even when no rule thread ran or the wait
            // timed out.
            MonitoringGroupsLastExecutedStatistic.reportMonitoringGroupAsExecuted(this.userId, this.monitoringGroupId);

            // calculate how long to wait in next loop before next iteration
            long sleepNextLoopMillis=groupExecutionIntervalSeconds*1000-loopExecutionMillis;

            // if execution had exceeded configured execution time don't wait longer as needed
            if(sleepNextLoopMillis>0) {
              currentLoopSleepMillis=sleepNextLoopMillis;
            }
            else {
              this.userLog.addLogEntry(this.monitoringGroupId, -1, "WARN", "Monitoring group execution time longer than configured execution interval");              
              currentLoopSleepMillis=0;
            }
          }
        }
        catch(InterruptedException iex) {
          this.log.message(7,"Thread aborted by interrupt",iex);
          this.userLog.addLogEntry(this.monitoringGroupId, -1, "ERROR", "Thread aborted by interrupt", iex);
          currentLoopSleepMillis=0;
          break;
        }
        catch(Exception ex) {
          this.log.message(9,"Error in thread, userId = "+this.userId+", monitoringGroupId = "+this.monitoringGroupId);
          this.userLog.addLogEntry(this.monitoringGroupId, -1, "ERROR", "Error in monitoring group thread", ex);
        }
        finally {
          try {
            // A break inside the try still passes through this finally. A deleted group
            // therefore still sleeps currentLoopSleepMillis (normally the 10 s default)
            // before the thread ends; an interrupt ends it without sleeping.
            if(currentLoopSleepMillis>0) {
              Thread.currentThread().sleep(currentLoopSleepMillis);
            }
          }
          catch(InterruptedException iex) {
            this.log.message(7,"Thread interrupted");
            break;
          }  
        }
      }	    
    }
    finally {
      this.log.message(7,"Thread terminated");
    }
  }
  

}
