/*
 * Keeps a bounded, per-user in-memory list of alert processor log entries that drops its oldest
 * entry when full. Writers append under a lock on the list. Readers copy the entries under that
 * same lock and sort the copy by timestamp outside it, optionally filtered by a minimum level.
 * Entries can be cleared all at once or by age.
 */
package com.galnemex.oshialertprocessor.product;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UserAlertProcessorCircularLog
{
	/**
	 * For example, with 2000 entries stored, adding one more removes the first and the size stays
	 * at 2000.
	 */
	public static final int MAX_LOG_CAPACITY = 2000;

	//---

	@SuppressWarnings("unused")
	private final long userId;
	private final LinkedList<UserAlertProcessorLogEntry> logEntryList = new LinkedList<>();

	//---

	public UserAlertProcessorCircularLog(long userId)
	{
		this.userId = userId;
	}

	//---

   public void addLogEntry(long monitoringGroupId, long monitoringRuleId, String logLevel, String message) throws IllegalArgumentException
   {
      addLogEntry(monitoringGroupId, monitoringRuleId, logLevel, message, null, null);
   }

	public void addLogEntry(long monitoringGroupId, long monitoringRuleId, String logLevel, String message, JsonObject additionalJsonObject) throws IllegalArgumentException
	{
	   addLogEntry(monitoringGroupId, monitoringRuleId, logLevel, message, additionalJsonObject, null);
	}

	public void addLogEntry(long monitoringGroupId, long monitoringRuleId, String logLevel, String message, Throwable throwable) throws IllegalArgumentException
   {
      addLogEntry(monitoringGroupId, monitoringRuleId, logLevel, message, null, throwable);
   }

	public void addLogEntry(long monitoringGroupId, long monitoringRuleId, String logLevel, String message, JsonObject additionalJsonObject, Throwable throwable) throws IllegalArgumentException
	{
		synchronized (logEntryList)
		{
			// The size check and the removal run under the same lock as the add, so concurrent
			// writers cannot push the list past capacity.
			if (logEntryList.size() == MAX_LOG_CAPACITY)
			{
				// log full - delete oldest entry
				logEntryList.removeFirst();
			}
			logEntryList.add(new UserAlertProcessorLogEntry(monitoringGroupId, monitoringRuleId, logLevel, message, additionalJsonObject, throwable));
		}
	}

	public List<UserAlertProcessorLogEntry> getLog()
	{
		// return complete log
		ArrayList<UserAlertProcessorLogEntry> resultList = new ArrayList<UserAlertProcessorLogEntry>(MAX_LOG_CAPACITY);
		synchronized (logEntryList)
		{
			// Only the copy is sorted, outside the lock. Collections.sort is stable, so entries
			// made in the same millisecond keep their insertion order.
			resultList.addAll(logEntryList);
		}

		// sort
		Collections.sort(resultList);

		return resultList;
	}

	public List<UserAlertProcessorLogEntry> getLog(String logLevel) throws IllegalArgumentException
	{
		// return subset of log entries
		if (UserAlertProcessorLogEntry.VALID_LOG_LEVELS_SET.contains(logLevel) == false)
		{
			// The level is checked before the lock is taken. An unknown level such as "TRACE"
			// throws instead of returning an empty list.
			throw new IllegalArgumentException("Invalid log level '" + logLevel + "'");
		}
		ArrayList<UserAlertProcessorLogEntry> resultList = new ArrayList<UserAlertProcessorLogEntry>(MAX_LOG_CAPACITY);
		synchronized (logEntryList)
		{
			switch (logLevel)
			{
   			case UserAlertProcessorLogEntry.LOG_DEBUG:
   			   // add all log entries
   			   resultList.addAll(logEntryList);
   			   break;
   			case UserAlertProcessorLogEntry.LOG_INFO:
               // add all log entries, except DEBUG
   			   for (UserAlertProcessorLogEntry logEntry : logEntryList)
   			   {
   			      // INFO is treated as a minimum level, so WARN and ERROR entries are returned
   			      // along with INFO ones.
   			      if (logEntry.getLogLevel().compareTo(UserAlertProcessorLogEntry.LOG_DEBUG) != 0)
   			      {
   			         resultList.add(logEntry);
   			      }
   			   }
   			   break;
            case UserAlertProcessorLogEntry.LOG_WARN:
               // add all log entries: WARN, ERROR
               for (UserAlertProcessorLogEntry logEntry : logEntryList)
               {
                  // The two explicit checks mean WARN returns WARN and ERROR entries but not INFO
                  // or DEBUG.
                  if ( (logEntry.getLogLevel().compareTo(UserAlertProcessorLogEntry.LOG_WARN) == 0)
                    || (logEntry.getLogLevel().compareTo(UserAlertProcessorLogEntry.LOG_ERROR) == 0)
                     )
                  {
                     resultList.add(logEntry);
                  }
               }
               break;
            case UserAlertProcessorLogEntry.LOG_ERROR:
               // add all log entries: ERROR
               for (UserAlertProcessorLogEntry logEntry : logEntryList)
               {
                  if (logEntry.getLogLevel().compareTo(UserAlertProcessorLogEntry.LOG_ERROR) == 0)
                  {
                     resultList.add(logEntry);
                  }
               }
               break;
			}  // end switch()
		}  // end synchronized()

		// sort
		Collections.sort(resultList);

		return resultList;
	}

	public void clearLog()
	{
		// clear log
		synchronized (logEntryList)
		{
			logEntryList.clear();
		}
	}

	public void clearLog(long olderThanTimestamp)
	{
		// clear all log entries before timestamp
		synchronized (logEntryList)
		{
	         // Entries with a timestamp equal to the cutoff are kept, since only strictly older
	         // ones are dropped. The list is refilled in place, so the field keeps the same list
	         // object and lock.
	         ArrayList<UserAlertProcessorLogEntry> newLogEntryList = new ArrayList<UserAlertProcessorLogEntry>();
	         for (UserAlertProcessorLogEntry logEntry : logEntryList)
	         {
	            if (logEntry.getTimestamp() >= olderThanTimestamp)
	            {
	               newLogEntryList.add(logEntry);
	            }
	         }
            logEntryList.clear();
            logEntryList.addAll(newLogEntryList);
		}
	}
}
