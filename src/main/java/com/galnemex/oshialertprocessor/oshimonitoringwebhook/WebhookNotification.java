/*
 * Holds one webhook notification for an alert: the alert context, the system, monitoring group,
 * rule and webhook device it concerns, and a transmit state that moves from initial through
 * pending and executing to call executed or call failed. The constructor draws a fresh ID from a
 * persistent counter and stamps the creation time. WebhookTransmitQueue moves the state from
 * initial to pending, and the other setters record when execution started and how it ended,
 * together with the transmit log lines. The state field is volatile so other threads can poll it
 * while the notification is in flight.
 */
package com.galnemex.oshialertprocessor.oshimonitoringwebhook;

import com.galnemex.oshialertprocessor.db.AlertContextData;
import com.galnemex.oshialertprocessor.db.EndlessIncCounters;
import com.galnemex.oshialertprocessor.db.autogen.OshiMonitoringAlertDeviceWebhookTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class WebhookNotification
{
  /**
   * State codes 0 to 4 in the order a notification passes through them; no setter ever writes
   * initial again, so once queued a notification cannot be queued a second time.
   */
  public static final int TRANSMIT_STATE_INITIAL       = 0;
  public static final int TRANSMIT_STATE_PENDING       = 1;
  public static final int TRANSMIT_STATE_EXECUTING     = 2;
  public static final int TRANSMIT_STATE_CALL_EXECUTED = 3;
  public static final int TRANSMIT_STATE_CALL_FAILED   = 4;

  /**
   * Contains exactly the five codes above, so contains(3) is true and contains(5) is false.
   */
  public static final HashSet<Integer> VALID_TRANSMIT_STATES_SET = new HashSet<Integer>(Arrays.asList(TRANSMIT_STATE_INITIAL, TRANSMIT_STATE_PENDING, TRANSMIT_STATE_EXECUTING,
                                                                                                        TRANSMIT_STATE_CALL_EXECUTED, TRANSMIT_STATE_CALL_FAILED));

  private final long                                  webhookNotificationId;
  private final long                                  createTimestamp;
  /**
   * Volatile because it is written and read by different threads; each setter writes it last, so a
   * thread that reads the new state also sees the timestamp or log lines written just before it.
   */
  private volatile int                                transmitState            = TRANSMIT_STATE_INITIAL;
  /**
   * Stays -1 until setTransmitStateExecuting runs.
   */
  private long                                        executionTimestamp       = -1;
  private final long                                  userId;
  private final SystemMonitoringGroup                 monitoringGroup;
  private final SystemMonitoringRule                  monitoringRule;
  private final OshiSystemTable.Data                  oshiSystem;
  private final OshiMonitoringAlertDeviceWebhookTable.Data webhookAlertDevice;
  private final AlertContextData                      previousAlertContextData;
  private final AlertContextData                      alertContextData;
  private final String                                alertType;
  private final JsonObject                            alertContextObject;
  /**
   * Only ever appended to; the same list object is handed out by getTransmitLog.
   */
  private final List<String>                          transmitLog              = new ArrayList<String>();
  private WebhookTransmitCallbackInterface            transmitCallbackInterface = null;


  public WebhookNotification(ServerContext serverContext, long userId, SystemMonitoringGroup monitoringGroup, SystemMonitoringRule monitoringRule, OshiSystemTable.Data oshiSystem,
                            OshiMonitoringAlertDeviceWebhookTable.Data webhookAlertDevice, AlertContextData previousAlertContextData, AlertContextData alertContextData, String alertType,
                            JsonObject alertContextObject) throws SQLException
  {
    // The ID comes from a counter named webhookNotificationIdCounter reached through the httpd
    // context; an SQLException from it aborts construction.
    this.webhookNotificationId     = EndlessIncCounters.atomicIncAndGetCounter(serverContext.getHttpdContext(), "webhookNotificationIdCounter");
    this.createTimestamp           = System.currentTimeMillis();
    this.userId                    = userId;
    this.monitoringGroup           = monitoringGroup;
    this.monitoringRule            = monitoringRule;
    this.oshiSystem                = oshiSystem;
    this.webhookAlertDevice        = webhookAlertDevice;
    // The previous context is optional and stays null when none is given, while the current one is
    // required: a null alertContextData throws NullPointerException at getClone below.
    if (previousAlertContextData == null)
    {
      this.previousAlertContextData = null;
    }
    else
    {
      this.previousAlertContextData = previousAlertContextData.getClone();
    }
    this.alertContextData          = alertContextData.getClone();
    this.alertType                 = alertType;
    this.alertContextObject        = alertContextObject;
  }

  public long getWebhookNotificationId()
  {
    return this.webhookNotificationId;
  }

  public void setTransmitCallbackInterface(WebhookTransmitCallbackInterface callbackInterface)
  {
    this.transmitCallbackInterface = callbackInterface;
  }

  public WebhookTransmitCallbackInterface getTransmitCallbackInterface()
  {
    return this.transmitCallbackInterface;
  }

  public void setTransmitStatePending()
  {
    this.transmitState = TRANSMIT_STATE_PENDING;
  }

  public void setTransmitStateExecuting()
  {
    this.executionTimestamp = System.currentTimeMillis();
    this.transmitState = TRANSMIT_STATE_EXECUTING;
  }

  /**
   * Appends the given lines rather than replacing them, so lines from several calls accumulate;
   * the two outcome setters differ only in the final state code.
   */
  public void setTransmitStateCallExecuted(List<String> transmitLog)
  {
    this.transmitLog.addAll(transmitLog);
    this.transmitState = TRANSMIT_STATE_CALL_EXECUTED;
  }

  public void setTransmitStateCallFailed(List<String> transmitLog)
  {
    this.transmitLog.addAll(transmitLog);
    this.transmitState = TRANSMIT_STATE_CALL_FAILED;
  }

  public int getTransmitState()
  {
    return this.transmitState;
  }

  /**
   * Maps a state code to its display label; any code outside 0 to 4 yields "???".
   */
  public static String transmitStateToString(int transmitState)
  {
    switch(transmitState)
    {
      case TRANSMIT_STATE_INITIAL:
        return("initial");
      case TRANSMIT_STATE_PENDING:
        return("pending");
      case TRANSMIT_STATE_EXECUTING:
        return("executing");
      case TRANSMIT_STATE_CALL_EXECUTED:
        return("call executed");
      case TRANSMIT_STATE_CALL_FAILED:
        return("call failed");
      default:
        return("???");
    }
  }

  public long getCreateTimestamp()
  {
    return this.createTimestamp;
  }

  public long getExecutionTimestamp()
  {
    return this.executionTimestamp;
  }

  public long getUserId()
  {
    return this.userId;
  }

  public SystemMonitoringGroup getMonitoringGroup()
  {
    return this.monitoringGroup;
  }

  public SystemMonitoringRule getMonitoringRule()
  {
    return this.monitoringRule;
  }

  public OshiSystemTable.Data getOshiSystem()
  {
    return this.oshiSystem;
  }

  public OshiMonitoringAlertDeviceWebhookTable.Data getWebhookAlertDevice()
  {
    return this.webhookAlertDevice;
  }

  public AlertContextData getPreviousAlertContextData()
  {
    return this.previousAlertContextData;
  }

  public AlertContextData getAlertContextData()
  {
    return this.alertContextData;
  }

  public String getAlertType()
  {
    return this.alertType;
  }

  public JsonObject getAlertContextObject()
  {
    return this.alertContextObject;
  }

  /**
   * Returns the internal list itself, so a WebhookNotificationLogEntry built from this
   * notification keeps seeing lines appended later.
   */
  public List<String> getTransmitLog()
  {
    return this.transmitLog;
  }


}
