/*
 * Gathers everything about one alert event for a webhook alert device and passes it on as a
 * WebhookNotification. The constructor only stores its arguments and resolves the log adapter and
 * the per-user circular log. callJavaScriptWebhook builds the notification from those values and
 * hands it to the server context for transmission. Any SQLException or WebhookTransmitException
 * from that step goes straight to the caller.
 */
package com.galnemex.oshialertprocessor.monitoring;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.AlertContextData;
import com.galnemex.oshialertprocessor.db.autogen.OshiMonitoringAlertDeviceWebhookTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.oshimonitoringwebhook.WebhookNotification;
import com.galnemex.oshialertprocessor.oshimonitoringwebhook.WebhookTransmitException;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.SQLException;

/*
 * Transmits an alert notification to a webhook alert device.
 */
public class OshiMonitoringWebhookNotificationProcessor {

   private final ServerContext serverContext;
   private final QAHTTPdContext httpdContext;
   private final HTTPdLogAdapterInterface log;
   private final UserAlertProcessorCircularLog userLog;
   private final long userId;
   private final SystemMonitoringGroup monitoringGroup;
   private final SystemMonitoringRule monitoringRule;
   /**
    * Database row of the monitored system the alert refers to.
    */
   private final OshiSystemTable.Data oshiSystem;
   /**
    * Database row of the webhook device that receives the notification.
    */
   private final OshiMonitoringAlertDeviceWebhookTable.Data webhookAlertDevice;
   /**
    * Alert state before this event, kept next to the current state so the notification can carry
    * both.
    */
   private final AlertContextData previousAlertContextData;
   private final AlertContextData alertContextData;
   /**
    * Kind of alert event as a plain string; the SMS processor in this package switches on "new",
    * "repeated", "modified" and "canceled".
    */
   private final String alertType;
   /**
    * JSON with the event's details, including real-time monitoring data.
    */
   private final JsonObject alertContextObject;

   //------------------------------------------------------------------------------------
   public OshiMonitoringWebhookNotificationProcessor(final ServerContext serverContext, 
                                                     final long userId, 
                                                     final SystemMonitoringGroup monitoringGroup, 
                                                     final SystemMonitoringRule monitoringRule, 
                                                     final OshiSystemTable.Data oshiSystem, 
                                                     final OshiMonitoringAlertDeviceWebhookTable.Data webhookAlertDevice,
                                                     final AlertContextData previousAlertContextData,
                                                     final AlertContextData alertContextData,
                                                     final String alertType,
                                                     final JsonObject alertContextObject
   ) {
      this.serverContext = serverContext;
      // The HTTP daemon context is fetched once so the log adapter can be taken from it.
      httpdContext = serverContext.getHttpdContext();
      log = httpdContext.getLogAdapter();
      // The circular log is looked up by user id, so every processor for the same user appears to
      // share one log.
      userLog = UserAlertProcessorLogMap.getUserCircularLog(userId);
      this.userId = userId;
      this.monitoringGroup = monitoringGroup;
      this.monitoringRule = monitoringRule;
      this.oshiSystem = oshiSystem;
      this.webhookAlertDevice = webhookAlertDevice;
      this.previousAlertContextData = previousAlertContextData;
      this.alertContextData = alertContextData;
      this.alertType = alertType;
      this.alertContextObject = alertContextObject;
   }



   //------------------------------------------------------------------------------------
   public void callJavaScriptWebhook() throws SQLException, WebhookTransmitException {
      // A new notification is built on each call; the arguments are positional, so their order has
      // to match the WebhookNotification constructor exactly, and nothing is queued or retried
      // here.
      WebhookNotification webhookNotification = new WebhookNotification(serverContext, 
                                                                        userId,
                                                                        monitoringGroup,
                                                                        monitoringRule,
                                                                        oshiSystem,
                                                                        webhookAlertDevice,
                                                                        previousAlertContextData,
                                                                        alertContextData,
                                                                        alertType,
                                                                        alertContextObject  // Contains data of real-time monitoring data
      );

      // TODO: Queue hier noch hinzufügen ?

      // Send the message to the Java-Script plugin web-hooks - Note: Throws exception if failing
      serverContext.transmitWebhookNotification(webhookNotification);
   }
}
