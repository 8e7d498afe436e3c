/*
 * Holds one per-user alert processor log record. It accepts only four level strings, and its
 * timestamp and thread name are stamped at construction. The entry can be written to and rebuilt
 * from a JSON object with matching keys. Entries order by timestamp alone, which is what the
 * circular log uses to sort its results.
 */
package com.galnemex.oshialertprocessor.product;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;
import com.galnemex.tools.lib.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class UserAlertProcessorLogEntry implements Comparable<UserAlertProcessorLogEntry>
{
   public static final String LOG_DEBUG = "DEBUG";
   public static final String LOG_INFO  = "INFO";
   public static final String LOG_WARN  = "WARN";
   public static final String LOG_ERROR = "ERROR";

   /**
    * Both the constructors and the circular log's filtered read check against this set, so a level
    * outside these four is rejected everywhere.
    */
   public static final HashSet<String> VALID_LOG_LEVELS_SET = new HashSet<>(Arrays.asList
   (
         new String[]
         {
            LOG_DEBUG,
            LOG_INFO,
            LOG_WARN,
            LOG_ERROR
         }
   ));

   //---

	private final long   timestamp;
	private final long   monitoringGroupId;
	private final long   monitoringRuleId;
	/**
	 * Holds the name of the thread that created the entry, such as a notifier thread, not the
	 * thread that later reads the log.
	 */
	private final String threadName;
	private final String logLevel;
	private final String message;
	private JsonObject  additionalJsonObject = null;
	private final ArrayList<String> stackTraceLines = new ArrayList<>();

	//---

   public UserAlertProcessorLogEntry(long monitoringGroupId, long monitoringRuleId, String logLevel, String message) throws IllegalArgumentException
   {
      this(monitoringGroupId, monitoringRuleId, logLevel, message, null, null);
   }

	public UserAlertProcessorLogEntry(long monitoringGroupId, long monitoringRuleId, String logLevel, String message, JsonObject additionalJsonObject) throws IllegalArgumentException
	{
	   this(monitoringGroupId, monitoringRuleId, logLevel, message, additionalJsonObject, null);
	}

	public UserAlertProcessorLogEntry(long monitoringGroupId, long monitoringRuleId, String logLevel, String message, Throwable throwable) throws IllegalArgumentException
   {
      this(monitoringGroupId, monitoringRuleId, logLevel, message, null, throwable);
   }

	public UserAlertProcessorLogEntry(long monitoringGroupId, long monitoringRuleId, String logLevel, String message, JsonObject additionalJsonObject, Throwable throwable) throws IllegalArgumentException
	{
		if (VALID_LOG_LEVELS_SET.contains(logLevel) == false)
		{
			throw new IllegalArgumentException("Invalid log level '" + logLevel + "'");
		}
		// Taken at construction, so an entry built before it is added to the log carries its build
		// time.
		this.timestamp      = System.currentTimeMillis();
		this.monitoringGroupId = monitoringGroupId;
		this.monitoringRuleId  = monitoringRuleId;
		this.threadName     = Thread.currentThread().getName();
		this.logLevel       = logLevel;
		this.message        = message;
		this.additionalJsonObject = additionalJsonObject;
		if (throwable != null)
		{
		   this.stackTraceLines.addAll(Utils.getStackTraceLines(throwable));
		}
	}

	public UserAlertProcessorLogEntry(JsonObject o) throws IllegalArgumentException
	{
		// Missing numeric fields fall back to -1 and missing text fields fall back to "", so
		// partial JSON still loads as long as the level check passes.
		this.timestamp      = o.getLong("timestamp", -1);
		this.monitoringGroupId = o.getLong("monitoringGroupId", -1);
		this.monitoringRuleId  = o.getLong("monitoringRuleId", -1);
		this.threadName     = o.getString("threadName", "");
		this.logLevel       = o.getString("logLevel", "");
		this.message        = o.getString("message", "");
		// The flag written by toJsonObject decides whether the object is read, so an entry without
		// additional data round-trips with a null object.
		boolean hasAdditionalJsonObject = o.getBoolean("hasAdditionalJsonObject", false);
		if (hasAdditionalJsonObject == true)
		{
		   this.additionalJsonObject = o.get("additionalJsonObject").asObject();
		}
		// Unlike the other fields, the stack trace array is read without a default, so the JSON
		// must contain it. toJsonObject always writes it, even when empty.
		JsonArray stackTraceArray = o.get("stackTraceArray").asArray();
		for (JsonValue jsonValue : stackTraceArray)
		{
		   this.stackTraceLines.add(jsonValue.asString());
		}
		// The level is checked only after every field is read. A missing logLevel falls back to a
		// value outside the valid set, so this throws.
		if (VALID_LOG_LEVELS_SET.contains(logLevel) == false)
		{
			throw new IllegalArgumentException("Invalid log level '" + logLevel + "'");
		}
	}

	//--

	public long   getTimestamp()  { return timestamp;  }
	public long   getMonitoringGroupId()
   {
      return monitoringGroupId;
   }
   public long   getMonitoringRuleId()
   {
      return monitoringRuleId;
   }
   public String getThreadName() { return threadName; }
	public String getLogLevel()   { return logLevel;   }
	public String getMessage()    { return message;    }
	public JsonObject getAdditionalJsonObject()   { return additionalJsonObject;  }
	/**
	 * Callers receive the entry's own list, not a copy.
	 */
	public List<String> getStackTraceLines()      { return stackTraceLines;       }

	//---

	@Override
	public int compareTo(UserAlertProcessorLogEntry otherInstance)
	{
		// Only the timestamp is compared, so two entries from the same millisecond compare as
		// equal whatever their level or message.
		return Long.compare(this.timestamp, otherInstance.timestamp);
	}

	//---

	public JsonObject toJsonObject()
	{
		JsonObject o = new JsonObject();
		o.add("timestamp",      timestamp);
		o.add("monitoringGroupId", monitoringGroupId);
		o.add("monitoringRuleId",  monitoringRuleId);
		o.add("threadName",     threadName);
		o.add("logLevel",       logLevel);
		o.add("message",        message);
		// The flag is written in every case so the JSON constructor can tell an absent object
		// apart without probing for the key.
		o.add("hasAdditionalJsonObject", additionalJsonObject != null);
		if (additionalJsonObject != null)
		{
		   o.add("additionalJsonObject", additionalJsonObject);
		}
		JsonArray stackTraceArray = new JsonArray();
		for (String stackTraceLine : stackTraceLines)
		{
		   stackTraceArray.add(stackTraceLine);
		}
		o.add("stackTraceArray", stackTraceArray);
		return o;
	}
}
