package com.galnemex.oshialertprocessor.monitoring;

import java.util.HashMap;

/******************************************************************************
 * Class to store monitoring groups last execution times.
 *
 ******************************************************************************/
public class MonitoringGroupsLastExecutedStatistic {

  private MonitoringGroupsLastExecutedStatistic() {
  }  
  
  /**
   * Outer key is the user id, inner key the monitoring group id, and the value is the last
   * execution time in epoch milliseconds. Entries are never removed.
   */
  private static final HashMap<Long, HashMap<Long, Long>> lastExecutedStatisticMap=new HashMap<Long, HashMap<Long, Long>>();

  /**
   * Add last execution time of a monitoring group 
   */
  public static void reportMonitoringGroupAsExecuted(long userId, long monitoringGroupId) {
	// All access goes through this monitor because HashMap is not thread safe.
	synchronized(lastExecutedStatisticMap) {
  	  if(!lastExecutedStatisticMap.containsKey(userId)) {
  	    lastExecutedStatisticMap.put(userId, new HashMap<Long, Long>());
  	  }
  	  
  	  HashMap<Long, Long> monitoringGroupIdsMap=lastExecutedStatisticMap.get(userId);
  	  monitoringGroupIdsMap.put(monitoringGroupId, System.currentTimeMillis());
	}
  }
  
  //**** Retrieve list of last executed monitoring groups statistic of given user
  public static HashMap<Long, Long> getUserSpecificMonitoringGroupsLastExecutedStatistic(long userId) {
	synchronized(lastExecutedStatisticMap) {
  	  HashMap<Long, Long> monitoringGroupIdsMap=lastExecutedStatisticMap.get(userId);
  	  if(monitoringGroupIdsMap==null) {
  	    // Null for a user with no group reported yet, not an empty map.
  	    return null;
	  }
		
      //**** Create and return a copy because this HashMap is not thread safe 
  	  return new HashMap<Long, Long>(monitoringGroupIdsMap);
	}
  }
  
}
