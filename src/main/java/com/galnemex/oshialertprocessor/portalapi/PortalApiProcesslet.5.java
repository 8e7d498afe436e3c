package com.galnemex.oshialertprocessor.portalapi;
import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.db.AlertContextSubscriberInterface;
import com.galnemex.oshialertprocessor.db.EndlessIncCounters;
import com.galnemex.oshialertprocessor.db.MobileCompanionUserDevice;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceEmail;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceMobileCompanion;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceSms;
import com.galnemex.oshialertprocessor.db.SystemMonitoringSMSBilling;
import com.galnemex.oshialertprocessor.db.autogen.MobileCompanionUserDeviceTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceEmailTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceMobileCompanionTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceSmsTable;
import com.galnemex.oshialertprocessor.email.UserEmail;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.oshialertprocessor.mobilecompanion.PushNotification;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMapListenerInterface;
import com.galnemex.oshialertprocessor.product.UserConfigurationLockMap;
import com.galnemex.oshialertprocessor.sms.SMS;
import com.galnemex.server.oshi.SystemMonitoringAlertGroup;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

/**
 * API processor for the OSHI Alert Portal.
 */
public class PortalApiProcesslet implements HTTPdWebSocketProcessletInterface, CircularInfoListSubscriberInterface,
        ConnectedOshiDaemonsMapListenerInterface, AlertContextSubscriberInterface {
    private HTTPdLogAdapterInterface log = null;
    private volatile ServerContext serverContext = null;

    /**
     * Stays -1 until assigned; every lookup, lock and file operation here is scoped by it.
     */
    private long apiUserId = -1;
    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<>();

    /**
     * Replaces the user's stored OSHI alert groups with the received set: every received group is
     * written and every stored group missing from it is deleted. Example: stored {1,2,3}, received
     * {2,4} writes 2 and 4 and deletes 1 and 3, reporting 2 updated and 2 deleted.
     */
    private void receiveReplicatedOshiAlertGroupsOfUser(QAHTTPdContext httpdContext, JsonObject json) throws InterruptedException {
        JsonArray replicatedAlertGroupsArray = json.get("systemMonitoringAlertGroupsArray").asArray();

        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[]{});
        jsonApiResponse.addPayload("action", "receiveReplicatedOshiAlertGroupsOfUser");

        long numUpdatedAlertGroups = 0;
        long numDeletedAlertGroups = 0;

        try {
            // Parse the received alert groups before acquiring the user configuration lock.
            var receivedAlertGroupsArray = new ArrayList<SystemMonitoringAlertGroup>();
            // Parsing every group first means a malformed entry throws before anything is written
            // or deleted.
            for (JsonValue jsonAlertGroup : replicatedAlertGroupsArray) {
                SystemMonitoringAlertGroup systemMonitoringAlertGroup = new SystemMonitoringAlertGroup(jsonAlertGroup.asObject());
                receivedAlertGroupsArray.add(systemMonitoringAlertGroup);
            }

            // The same per-user lock guards other configuration changes, so the stored set read
            // below cannot change between the snapshot and the deletions.
            ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(apiUserId);

            try {
                configurationLock.lock();

                // Establish a set of all currently defined OSHI alert groups of the user. Needed to detect deleted alert groups.
                HashSet<Long> storedAlertGroupIdSet = new HashSet<>();
                for (SystemMonitoringAlertGroup systemMonitoringAlertGroup : UserDirAndFileLib.getAllOshiAlertGroupsOfUser(serverContext.getAlertProcessorProperties(), apiUserId, false)) {
                    storedAlertGroupIdSet.add(systemMonitoringAlertGroup.getAlertGroupId());
                }

                // Replicate OSHI alert groups.
                HashSet<Long> receivedAlertGroupIdSet = new HashSet<>();
                for (SystemMonitoringAlertGroup systemMonitoringAlertGroup : receivedAlertGroupsArray) {
                    receivedAlertGroupIdSet.add(systemMonitoringAlertGroup.getAlertGroupId());
                    UserDirAndFileLib.writeOshiAlertGroup(serverContext.getAlertProcessorProperties(), apiUserId, systemMonitoringAlertGroup);
                    // Counts every written group, new ones included.
                    numUpdatedAlertGroups++;
                }

                // Delete non-replicated OSHI alert groups.
                for (long alertGroupId : storedAlertGroupIdSet) {
                    if (!receivedAlertGroupIdSet.contains(alertGroupId)) {
                        // Only deletions reported as successful are counted.
                        if (UserDirAndFileLib.deleteOshiAlertGroup(serverContext.getAlertProcessorProperties(), apiUserId, alertGroupId)) {
                            numDeletedAlertGroups++;
                        }
                    }
                }

                jsonApiResponse.addPayload("numUpdatedAlertGroups", numUpdatedAlertGroups);
                jsonApiResponse.addPayload("numDeletedAlertGroups", numDeletedAlertGroups);
            } finally {
                configurationLock.unlock();
            }
        } catch (Exception ex) {
            log.message(9, "OSHI alert groups replication error, userId = " + apiUserId, ex);
            jsonApiResponse.setGenericErrorText("OSHI alert groups replication error: " + ex.getMessage());
        }

        // The response goes to the head of the deque, ahead of entries already queued.
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Queues a test email to the address of one of the user's email alert devices.
     */
    private void testEmailAlertDevice(QAHTTPdContext httpdContext, JsonObject json) throws InterruptedException, SQLException {
        // Defaults to -1 when the field is absent and is passed to the lookup unchanged.
        long alertDeviceId = json.getLong("alertDeviceId", -1);

        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[]{});
        jsonApiResponse.addPayload("action", "testEmailAlertDevice");

        // Email alert devices supported?
        if (!serverContext.isSupportEmailAlertDevices()) {
            jsonApiResponse.setGenericErrorText("Email alert devices are not supported by this alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Get the alert device.
        MonitoringAlertDeviceEmailTable.Data monitoringAlertDevice = null;
        try {
            monitoringAlertDevice = MonitoringAlertDeviceEmail.getEmailAlertDevice(httpdContext, apiUserId, alertDeviceId);
            // The lookup takes apiUserId as well as the device id.
            if (monitoringAlertDevice == null) {     // Invalid alertDeviceId ?
                jsonApiResponse.setGenericErrorText("Invalid alert device id");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }
        } catch (SQLException sex) {
            jsonApiResponse.setGenericErrorText(sex.getMessage());
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Create subject and body text of the test email and queue it for transmission.
        String emailSubject = serverContext.getAlertProcessorProperties().getProperty("ServerDNSName", "???") + " | Test Email Alert Device";
        String emailBody =
            "This is an automatically generated email, please do not reply.\r\n" +
            "Timestamp = " + System.currentTimeMillis() + "\r\n\r\n";

        UserEmail email = new UserEmail(httpdContext, apiUserId, monitoringAlertDevice.emailAddress, emailSubject, emailBody);
        // The email is only queued, so the response does not confirm delivery.
        serverContext.getUserEmailTransmitter().getUserEmailQueue().addEmail(email);

        jsonApiResponse.addPayload("emailSubject", emailSubject);
        jsonApiResponse.addPayload("emailBody", emailBody);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Sends a test push notification to the Mobile Companion device of an alert device and reports
     * any transmit exception.
     */
    private void testMobileCompanionAlertDevice(QAHTTPdContext httpdContext, JsonObject json) throws InterruptedException, SQLException {
        long alertDeviceId = json.getLong("alertDeviceId", -1);

        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[]{});
        jsonApiResponse.addPayload("action", "testMobileCompanionAlertDevice");

        // Check if Mobile Companion alert devices are supported by this alert processor.
        if (!serverContext.isSupportMobileCompanionAlertDevices()) {
            jsonApiResponse.setGenericErrorText("Mobile Companion alert devices are not supported by this alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Get the alert device data.
        MonitoringAlertDeviceMobileCompanionTable.Data monitoringAlertDevice;
        try {
            monitoringAlertDevice = MonitoringAlertDeviceMobileCompanion.getMobileCompanionAlertDevice(httpdContext, apiUserId, alertDeviceId);
        } catch (SQLException sex) {
            jsonApiResponse.setGenericErrorText(sex.getMessage());
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        if (monitoringAlertDevice == null) {     // Invalid alertDeviceId ?
            jsonApiResponse.setGenericErrorText("Invalid alert device Id");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Get the Mobile Companion device of the Alert Device.
        MobileCompanionUserDeviceTable.Data mobileCompanionUserDeviceData = MobileCompanionUserDevice.getDeviceById(httpdContext, monitoringAlertDevice.mobileCompanionDeviceId);
        if (mobileCompanionUserDeviceData == null) {     // Mobile Companion device not found?
            jsonApiResponse.setGenericErrorText("Mobile Companion device not or no longer defined");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        // getDeviceById takes no user id, so ownership must be checked here before sending.
        if (mobileCompanionUserDeviceData.userId.longValue() != apiUserId) {     // Does the device belong to the user account?
            jsonApiResponse.setGenericErrorText("Access denied to Mobile Companion device - not not owner");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Prepare a push notification with only a title and a message text to transmit to the Mobile Companion device.
        Date currentUtcTime = Date.from(Instant.now());
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z");
        // Fixing the zone to UTC keeps the timestamp independent of the server's default zone.
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

        // The counter is advanced even if the transmission later fails, so ids can have gaps.
        long newNotificationId = EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "mobileCompanionPushNotificationIdCounter");
        String notificationTitle = "Test of Mobile Device Id " + monitoringAlertDevice.mobileCompanionDeviceId;
        String notificationBody = "Alert Device [" + alertDeviceId + "] | " + sdf.format(currentUtcTime);
        var pushNotification = new PushNotification(newNotificationId,
                apiUserId,
                monitoringAlertDevice.mobileCompanionDeviceId,
                "SystemMonitoring",
                "Info",
                notificationTitle,
                notificationBody);

        // Create a thread to transmit the push notification.
        TestMobileCompanionAlertDeviceThread testMobileCompanionAlertDeviceThread = new TestMobileCompanionAlertDeviceThread(
                serverContext,
                pushNotification
        );

        // A daemon thread does not keep the JVM alive on shutdown.
        testMobileCompanionAlertDeviceThread.setDaemon(true);
        testMobileCompanionAlertDeviceThread.start();

        // Sleep for 1 sec, then wait for the transmit thread to finish.
        Thread.currentThread().sleep(1000);
        testMobileCompanionAlertDeviceThread.join();

        // Return the processing exception, if any
        Exception processingException = testMobileCompanionAlertDeviceThread.getProcessingException();
        jsonApiResponse.addPayload("hasProcessingException", processingException != null);
        if (processingException != null) {
            // String concatenation uses toString, which gives the exception class and its message.
            jsonApiResponse.addPayload("processingException", "" + processingException);
        }

        jsonApiResponse.addPayload("pushNotification", pushNotification.toJsonObject());
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Sends a test SMS to the phone number of one of the user's SMS alert devices.
     */
    private void testSmsAlertDevice(QAHTTPdContext httpdContext, JsonObject json) throws InterruptedException, SQLException {
        long alertDeviceId = json.getLong("alertDeviceId", -1);

        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[]{});
        jsonApiResponse.addPayload("action", "testSmsAlertDevice");

        // SMS alert devices supported?
        if (!serverContext.isSupportSmsAlertDevices()) {
            jsonApiResponse.setGenericErrorText("SMS alert devices are not supported by this alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Get the alert device.
        MonitoringAlertDeviceSmsTable.Data monitoringAlertDevice = null;
        try {
            monitoringAlertDevice = MonitoringAlertDeviceSms.getSmsAlertDevice(httpdContext, apiUserId, alertDeviceId);
            if (monitoringAlertDevice == null) {     // Invalid alertDeviceId ?
                jsonApiResponse.setGenericErrorText("Invalid alert device id");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }
        } catch (SQLException sex) {
            jsonApiResponse.setGenericErrorText(sex.getMessage());
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Transmit an SMS message.
        String messageText = serverContext.getAlertProcessorProperties().getProperty("ServerDNSName", "???") + " | Test SMS Alert Device | Timestamp = " + System.currentTimeMillis();
        // The id is consumed before transmission, whatever the outcome.
        long smsId = EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "smsIdCounter");

        // The callback bills the SMS to the user when the transmit state is 2.
        SMS sms = new SMS(smsId, apiUserId, monitoringAlertDevice.smsPhoneNumber, messageText, smsTransmitCallback -> {
            if (smsTransmitCallback.getTransmitState() == 2) {
                SystemMonitoringSMSBilling.incrementSmsCountOfUser(httpdContext, smsTransmitCallback.getUserAccountId());
            }
        });
        serverContext.transmitSMS(sms);

        // The response is built once transmitSMS returns and carries no transmit state.
        jsonApiResponse.addPayload("messageText", messageText);
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

}
