/*
 * Builds and sends one push notification to a single mobile companion device for a monitoring
 * alert. The constructor stores the current and previous alert context data, the alert type and a
 * JSON object that carries the alert message. transmitNotification derives the notification type
 * from the alert status and the title from the alert type and message. It builds a body naming the
 * alert device and the current UTC time, takes a fresh id from a shared counter, and passes the
 * notification to the server context for delivery.
 */
package com.galnemex.oshialertprocessor.monitoring;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.AlertContextData;
import com.galnemex.oshialertprocessor.db.EndlessIncCounters;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceMobileCompanionTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.mobilecompanion.PushNotification;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

public class MobileCompanionNotificationProcessor {
	private final ServerContext serverContext;
	private final QAHTTPdContext httpdContext;
	private final HTTPdLogAdapterInterface log;
	private final UserAlertProcessorCircularLog userLog;
	private final long userId;
	private final SystemMonitoringGroup monitoringGroup;
	private final SystemMonitoringRule monitoringRule;
	private final OshiSystemTable.Data oshiSystem;
	private final MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanionlAlertDevice;
	private final AlertContextData previousAlertContextData;
	private final AlertContextData alertContextData;
    private final String alertType;
	private final JsonObject alertContextObject;
	
			
	public MobileCompanionNotificationProcessor(ServerContext serverContext,
												long userId,
												SystemMonitoringGroup monitoringGroup,
												SystemMonitoringRule monitoringRule,
									            OshiSystemTable.Data oshiSystem,
									            MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanionlAlertDevice,
									            AlertContextData previousAlertContextData,
									            AlertContextData alertContextData,
									            String alertType,
									            JsonObject alertContextObject) {
		this.serverContext = serverContext;
		httpdContext = serverContext.getHttpdContext();
		log = httpdContext.getLogAdapter(); 
		userLog = UserAlertProcessorLogMap.getUserCircularLog(userId);
		this.userId = userId;
		this.monitoringGroup = monitoringGroup;
		this.monitoringRule = monitoringRule;
		this.oshiSystem = oshiSystem;
		this.mobileCompanionlAlertDevice = mobileCompanionlAlertDevice;
		this.previousAlertContextData = previousAlertContextData;
		this.alertContextData = alertContextData;
		this.alertType = alertType;
		this.alertContextObject = alertContextObject;
	}

	
	public void transmitNotification() throws Exception {
		// A missing message yields an empty string, so the title ends with the alert description
		// alone.
		String alertMessage = alertContextObject.getString("alertMessage", "").trim();

		// Any status other than ok, warning or error keeps "Info".
		String notificationType = "Info";
		switch (alertContextData.getAlertStatus()) {
			case "ok": { notificationType = "Success"; break; }
			case "warning": { notificationType = "Warning"; break; }
			case "error": { notificationType = "Error"; break; }
		}
		
		// The prefix ends in a space and each case text begins with one, so a new warning alert 42
		// gives "System Monitoring:  new warning alert[42]: " with two spaces. The repeated case
		// ends in "; " instead of ": ".
		String notificationTitle = "System Monitoring: ";
		switch (alertType) {
			case "new": {
				notificationTitle = notificationTitle+" new "+alertContextData.getAlertStatus()+" alert["+alertContextData.getAlertId()+"]: ";
				break;
			}
			case "repeated": {
				notificationTitle = notificationTitle+" repeated "+alertContextData.getAlertStatus()+" alert["+alertContextData.getAlertId()+"]; ";
				break;
			}
			case "modified": {
				notificationTitle = notificationTitle+" modified "+alertContextData.getAlertStatus()+" alert["+alertContextData.getAlertId()+"]: ";
				break;
			}
			case "canceled": {
				// Only this case reads the previous context data, so it must be non-null for
				// "canceled"; the title leaves out the status here.
				notificationTitle = notificationTitle+" cancelled alert["+previousAlertContextData.getAlertId()+"]: ";
				break;
			}
		}
		// An unknown alert type leaves the prefix followed directly by the message.
		notificationTitle = notificationTitle+alertMessage;

		// The counter advances before anything is sent, so an id is consumed even if transmission
		// throws.
		long newNotificationId = EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "mobileCompanionPushNotificationIdCounter");
		Date currentUtcTime = Date.from(Instant.now());
		// A new formatter is made on each call. Its pattern gives day, abbreviated month name,
		// four-digit year, 24-hour time and zone name, with the month name in the JVM's default
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z"); 
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        String notificationBody = "Alert Device ["+mobileCompanionlAlertDevice.alertDeviceId+"] | "+sdf.format(currentUtcTime);
        
		PushNotification pushNotification = new PushNotification(newNotificationId
				                                                 , userId
				                                                 , mobileCompanionlAlertDevice.mobileCompanionDeviceId
				                                                 , "SystemMonitoring"
				                                                 , notificationType
				                                                 , notificationTitle
				                                                 , notificationBody);
		serverContext.transmitMobileCompanionPushNotification(pushNotification);
	}
}
