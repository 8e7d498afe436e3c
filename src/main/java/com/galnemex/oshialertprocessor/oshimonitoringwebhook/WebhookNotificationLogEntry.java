/*
 * Captures a WebhookNotification, with an optional JavaScript execution log, as a flat record of
 * IDs, titles, state label, timestamps and transmit log lines, and converts that record to and
 * from a JsonObject. The first constructor reads the notification's current values; the second
 * rebuilds an entry from an object produced by toJsonObject, which writes the same key names. Two
 * nested comparators order entries by creation time, oldest first or newest first.
 */
package com.galnemex.oshialertprocessor.oshimonitoringwebhook;

import com.galnemex.oshialertprocessor.javascript.JavaScriptExecutionLog;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class WebhookNotificationLogEntry
{
  /**
   * Sorts oldest first: entries created at 100 and 200 come out as 100, 200. Long.compare gives
   * the sign without the overflow that subtracting two longs could cause.
   */
  public static class CreateTimeStampComparator implements Comparator<WebhookNotificationLogEntry>
  {
    @Override
    public int compare(WebhookNotificationLogEntry o1, WebhookNotificationLogEntry o2)
    {
      return(Long.compare(o1.createTimestamp, o2.createTimestamp));
    }
  }

  /**
   * Same key with the arguments swapped, so the entry created at 200 sorts before the one at 100.
   */
  public static class CreateTimeStampReverseComparator implements Comparator<WebhookNotificationLogEntry>
  {
    @Override
    public int compare(WebhookNotificationLogEntry o1, WebhookNotificationLogEntry o2)
    {
      return(Long.compare(o2.createTimestamp, o1.createTimestamp));
    }
  }

  private final long           webhookNotificationId;
  private final long           webhookAlertDeviceId;
  private final String         webhookAlertDeviceDescription;
  /**
   * Holds the label from transmitStateToString, not the code, fixed when the entry is built; later
   * state changes on the notification do not reach it.
   */
  private final String         webhookTransmitState;
  private final long           createTimestamp;
  private final long           executionTimestamp;
  private final long           alertId;
  private final String         alertType;
  private final String         alertStatus;
  private final String         alertMessage;
  private final long           oshiSystemId;
  private final String         oshiSystemDescription;
  private final String         oshiDaemonUniqueId;
  private final long           monitoringGroupId;
  private final String         monitoringGroupTitle;
  private final long           ruleAssignerId;
  private final long           monitoringRuleId;
  private final String         monitoringRuleTitle;
  /**
   * When built from a notification this is the notification's own list, so lines it appends
   * afterwards appear here and in toJsonObject.
   */
  private final List<String>   transmitLog;
  /**
   * Decides whether toJsonObject writes, and the JSON constructor reads, the
   * javaScriptExecutionLog key.
   */
  private final boolean        hasJavaScriptExecutionLog;
  private JavaScriptExecutionLog javaScriptExecutionLog = null;

  /**
   * The notification's device, system, group, rule and current alert context are each
   * dereferenced, so all must be non-null; only the previous alert context may be null.
   */
  public WebhookNotificationLogEntry(WebhookNotification webhookNotification, JavaScriptExecutionLog javaScriptExecutionLog)
  {
    this.webhookNotificationId     = webhookNotification.getWebhookNotificationId();
    this.webhookAlertDeviceId      = webhookNotification.getWebhookAlertDevice().alertDeviceId;
    this.webhookAlertDeviceDescription = webhookNotification.getWebhookAlertDevice().deviceDescription;
    this.webhookTransmitState      = WebhookNotification.transmitStateToString(webhookNotification.getTransmitState());
    this.createTimestamp           = webhookNotification.getCreateTimestamp();
    this.executionTimestamp        = webhookNotification.getExecutionTimestamp();
    // An alert ID of -1 on the current context falls back to the previous context's ID: current -1
    // with previous 42 gives 42, current 17 keeps 17, and current -1 with no previous context
    // stays -1.
    long appliedAlertId = webhookNotification.getAlertContextData().getAlertId();
    if ( (appliedAlertId == -1) && (webhookNotification.getPreviousAlertContextData() != null) )
    {
      appliedAlertId = webhookNotification.getPreviousAlertContextData().getAlertId();
    }
    this.alertId                   = appliedAlertId;
    this.alertType                 = webhookNotification.getAlertType();
    // Status, message and rule assigner always come from the current context, even when the ID
    // came from the previous one.
    this.alertStatus               = webhookNotification.getAlertContextData().getAlertStatus();
    this.alertMessage              = webhookNotification.getAlertContextData().getAlertMessage();
    this.oshiSystemId              = webhookNotification.getOshiSystem().oshiSystemId;
    this.oshiSystemDescription     = webhookNotification.getOshiSystem().systemDescription;
    this.oshiDaemonUniqueId        = webhookNotification.getOshiSystem().oshiDaemonUniqueId;
    this.monitoringGroupId         = webhookNotification.getMonitoringGroup().getMonitoringGroupId();
    this.monitoringGroupTitle      = webhookNotification.getMonitoringGroup().getMonitoringGroupTitle();
    this.ruleAssignerId            = webhookNotification.getAlertContextData().getRuleAssignerId();
    this.monitoringRuleId          = webhookNotification.getMonitoringRule().getRuleId();
    this.monitoringRuleTitle       = webhookNotification.getMonitoringRule().getRuleTitle();
    this.transmitLog               = webhookNotification.getTransmitLog();
    // A null execution log clears the flag, so toJsonObject leaves that key out.
    this.hasJavaScriptExecutionLog = javaScriptExecutionLog != null;
    this.javaScriptExecutionLog    = javaScriptExecutionLog;
  }

  /**
   * Missing numeric keys default to -1 and missing string keys to the empty string, matching the
   * -1 used for unknown IDs and timestamps.
   */
  public WebhookNotificationLogEntry(JsonObject o)
  {
    this.webhookNotificationId     = o.getLong("webhookNotificationId", -1);
    this.webhookAlertDeviceId      = o.getLong("webhookAlertDeviceId", -1);
    this.webhookAlertDeviceDescription = o.getString("webhookAlertDeviceDescription", "");
    this.webhookTransmitState      = o.getString("webhookTransmitState", "");
    this.createTimestamp           = o.getLong("createTimestamp", -1);
    this.executionTimestamp        = o.getLong("executionTimestamp", -1);
    this.alertId                   = o.getLong("alertId", -1);
    this.alertType                 = o.getString("alertType", "");
    this.alertStatus               = o.getString("alertStatus", "");
    this.alertMessage              = o.getString("alertMessage", "");
    this.oshiSystemId              = o.getLong("oshiSystemId", -1);
    this.oshiSystemDescription     = o.getString("oshiSystemDescription", "");
    this.oshiDaemonUniqueId        = o.getString("oshiDaemonUniqueId", "");
    this.monitoringGroupId         = o.getLong("monitoringGroupId", -1);
    this.monitoringGroupTitle      = o.getString("monitoringGroupTitle", "");
    this.ruleAssignerId            = o.getLong("ruleAssignerId", -1);
    this.monitoringRuleId          = o.getLong("monitoringRuleId", -1);
    this.monitoringRuleTitle       = o.getString("monitoringRuleTitle", "");
    this.transmitLog               = new ArrayList<String>();
    // Unlike the other keys this one has no default, so the object must contain transmitLogArray
    // as an array of strings, which toJsonObject always writes.
    JsonArray transmitLogArray = o.get("transmitLogArray").asArray();
    for (JsonValue jsonValue: transmitLogArray)
    {
      this.transmitLog.add(jsonValue.asString());
    }
    this.hasJavaScriptExecutionLog     = o.getBoolean("hasJavaScriptExecutionLog", false);
    // The nested log is read only when the flag is true, and then the javaScriptExecutionLog key
    // must hold an object.
    if (this.hasJavaScriptExecutionLog == true)
    {
      this.javaScriptExecutionLog    = new JavaScriptExecutionLog(o.get("javaScriptExecutionLog").asObject());
    }
  }

  public long getWebhookNotificationId()
  {
    return this.webhookNotificationId;
  }

  public long getWebhookAlertDeviceId()
  {
    return this.webhookAlertDeviceId;
  }

  public String getWebhookAlertDeviceDescription()
  {
    return this.webhookAlertDeviceDescription;
  }

  public String getWebhookTransmitState()
  {
    return this.webhookTransmitState;
  }

  public long getCreateTimestamp()
  {
    return this.createTimestamp;
  }

  public long getExecutionTimestamp()
  {
    return this.executionTimestamp;
  }

  public long getAlertId()
  {
    return this.alertId;
  }

  public String getAlertType()
  {
    return this.alertType;
  }

  public String getAlertStatus()
  {
    return this.alertStatus;
  }

  public String getAlertMessage()
  {
    return this.alertMessage;
  }

  public long getOshiSystemId()
  {
    return this.oshiSystemId;
  }

  public String getOshiSystemDescription()
  {
    return this.oshiSystemDescription;
  }

  public String getOshiDaemonUniqueId()
  {
    return this.oshiDaemonUniqueId;
  }

  public long getMonitoringGroupId()
  {
    return this.monitoringGroupId;
  }

  public String getMonitoringGroupTitle()
  {
    return this.monitoringGroupTitle;
  }

  public long getMonitoringRuleId()
  {
    return this.monitoringRuleId;
  }

  public long getRuleAssignerId()
  {
    return this.ruleAssignerId;
  }

  public String getMonitoringRuleTitle()
  {
    return this.monitoringRuleTitle;
  }

  public List<String> getTransmitLog()
  {
    return this.transmitLog;
  }

  public boolean isHasJavaScriptExecutionLog()
  {
    return this.hasJavaScriptExecutionLog;
  }

  public JavaScriptExecutionLog getJavaScriptExecutionLog()
  {
    return this.javaScriptExecutionLog;
  }

  /**
   * Writes every field under the key the JSON constructor reads, so parsing the result gives back
   * the same values; the transmit log becomes a JSON array, one string per line.
   */
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();
    o.add("webhookNotificationId", this.webhookNotificationId);
    o.add("webhookAlertDeviceId", this.webhookAlertDeviceId);
    o.add("webhookAlertDeviceDescription", this.webhookAlertDeviceDescription);
    o.add("webhookTransmitState", this.webhookTransmitState);
    o.add("createTimestamp", this.createTimestamp);
    o.add("executionTimestamp", this.executionTimestamp);
    o.add("alertId", this.alertId);
    o.add("alertType", this.alertType);
    o.add("alertStatus", this.alertStatus);
    o.add("alertMessage", this.alertMessage);
    o.add("oshiSystemId", this.oshiSystemId);
    o.add("oshiSystemDescription", this.oshiSystemDescription);
    o.add("oshiDaemonUniqueId", this.oshiDaemonUniqueId);
    o.add("monitoringGroupId", this.monitoringGroupId);
    o.add("monitoringGroupTitle", this.monitoringGroupTitle);
    o.add("ruleAssignerId", this.ruleAssignerId);
    o.add("monitoringRuleId", this.monitoringRuleId);
    o.add("monitoringRuleTitle", this.monitoringRuleTitle);
    JsonArray transmitLogArray = new JsonArray();
    for (String transmitLogLine : this.transmitLog)
    {
      transmitLogArray.add(transmitLogLine);
    }
    o.add("transmitLogArray", transmitLogArray);
    o.add("hasJavaScriptExecutionLog", this.hasJavaScriptExecutionLog);
    // The flag alone guards this call; it holds because both constructors set the log whenever
    // they set the flag to true.
    if (this.hasJavaScriptExecutionLog == true)
    {
      o.add("javaScriptExecutionLog", this.javaScriptExecutionLog.toJsonObject());
    }
    return(o);
  }


}
