/*
 * Turns one alert event into an SMS for an SMS alert device and hands it to the server context.
 * transmitNotification builds the text from the alert type, the alert status and id, and the alert
 * message, then takes a new SMS id from a persistent counter. It attaches a callback that raises
 * the user's SMS billing count only once the SMS has been reported as sent. Most fields hold the
 * event data given to the constructor.
 */
package com.galnemex.oshialertprocessor.monitoring;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.AlertContextData;
import com.galnemex.oshialertprocessor.db.EndlessIncCounters;
import com.galnemex.oshialertprocessor.db.SystemMonitoringSMSBilling;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceSmsTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.oshialertprocessor.sms.SMS;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.SQLException;

/*
 * Transmits an alert notification as SMS to an SMS alert device.
 */
public class SmsNotificationProcessor {

   private final ServerContext serverContext;
   private final QAHTTPdContext httpdContext;
   private final HTTPdLogAdapterInterface log;
   private final UserAlertProcessorCircularLog userLog;
   private final long userId;
   private final SystemMonitoringGroup monitoringGroup;
   private final SystemMonitoringRule monitoringRule;
   private final OshiSystemTable.Data oshiSystem;
   /**
    * Row of the target device; only its phone number is read when the SMS is sent.
    */
   private final MonitoringAlertDeviceSmsTable.Data smsAlertDevice;
   /**
    * Used only for "canceled" events, where the text takes its alert id from this earlier state.
    */
   private final AlertContextData previousAlertContextData;
   private final AlertContextData alertContextData;
   private final String alertType;
   private final JsonObject alertContextObject;

   //------------------------------------------------------------------------------------
   public SmsNotificationProcessor(final ServerContext serverContext, 
                                   final long userId, 
                                   final SystemMonitoringGroup monitoringGroup, 
                                   final SystemMonitoringRule monitoringRule, 
                                   final OshiSystemTable.Data oshiSystem, 
                                   final MonitoringAlertDeviceSmsTable.Data smsAlertDevice,
                                   final AlertContextData previousAlertContextData,
                                   final AlertContextData alertContextData,
                                   final String alertType,
                                   final JsonObject alertContextObject
   ) {
      this.serverContext = serverContext;
      httpdContext = serverContext.getHttpdContext();
      log = httpdContext.getLogAdapter();
      userLog = UserAlertProcessorLogMap.getUserCircularLog(userId);
      this.userId = userId;
      this.monitoringGroup = monitoringGroup;
      this.monitoringRule = monitoringRule;
      this.oshiSystem = oshiSystem;
      this.smsAlertDevice = smsAlertDevice;
      this.previousAlertContextData = previousAlertContextData;
      this.alertContextData = alertContextData;
      this.alertType = alertType;
      this.alertContextObject = alertContextObject;
   }



   //------------------------------------------------------------------------------------
   public void transmitNotification() throws SQLException {
      // A missing "alertMessage" becomes an empty string, and surrounding whitespace is trimmed so
      // it is not carried into the SMS.
      String alertMessage = alertContextObject.getString("alertMessage", "").trim();
      String smsText = "RealLoad SysMon:";
      // alertType must not be null, since a switch on a null String throws NullPointerException;
      // an unknown type matches no case and leaves just the prefix followed by the message.
      switch(alertType) {
         case "new":
            // Example: status WARNING, id 17 and message "CPU high" give "RealLoad SysMon: new
            // WARNING alert[17]: CPU high".
            smsText = smsText + " new "+alertContextData.getAlertStatus()+" alert["+alertContextData.getAlertId()+"]: ";
            break;
         case "repeated":
            // Unlike the other cases, a semicolon separates the header from the message here.
            smsText = smsText + " repeated "+alertContextData.getAlertStatus()+" alert["+alertContextData.getAlertId()+"]; ";
            break;
         case "modified":
            smsText = smsText + " modified "+alertContextData.getAlertStatus()+" alert["+alertContextData.getAlertId()+"]: ";
            break;
         case "canceled":
            // The status is left out, and the id comes from the previous state rather than the
            // current one.
            smsText = smsText + " cancelled alert["+previousAlertContextData.getAlertId()+"]: ";
            break;
      }
      smsText = smsText + alertMessage;
      
      // Prepare SMS
      long smsId = EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "smsIdCounter");
      // The id comes from an atomically incremented counter named "smsIdCounter" before the SMS is
      // built. The callback runs after transmission and bills only when the state equals
      // TRANSMIT_STATE_SENT, charging the account id reported by the callback rather than the
      // userId field.
      SMS sms = new SMS(smsId, userId, smsAlertDevice.smsPhoneNumber, smsText, (smsTransmitCallback) -> {
         // Callback called after SMS is transmitted
         if(smsTransmitCallback.getTransmitState() == SMS.TRANSMIT_STATE_SENT) {
            // Update SMS counter in billing data
            SystemMonitoringSMSBilling.incrementSmsCountOfUser(httpdContext, smsTransmitCallback.getUserAccountId());
         }
      }); 
      
      // TODO: Queue hier noch hinzufügen ?

      // Send SMS
      serverContext.transmitSMS(sms);
   }
}
