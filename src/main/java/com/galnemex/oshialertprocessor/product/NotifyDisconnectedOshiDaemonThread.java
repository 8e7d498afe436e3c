/*
 * Waits one minute after an OSHI daemon disconnects and then, unless interrupted during that wait,
 * notifies each user in the user-to-system map over their active email, mobile companion and SMS
 * alert devices. For each user, run merges the device assignments of that user's alert groups into
 * three per-type device lists and a per-device alert level. It also builds one text of the
 * affected systems' descriptions and hands one message per device to the matching transmit method,
 * which passes it to the server context. NotifyDisconnectedOshiDaemonsMap holds the thread by
 * daemon id so it can be interrupted, and run removes that entry in its finally block whatever the
 * outcome.
 */
package com.galnemex.oshialertprocessor.product;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.EndlessIncCounters;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceEmail;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceMobileCompanion;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceSms;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.SystemMonitoringSMSBilling;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceEmailTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceMobileCompanionTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceSmsTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.email.UserEmail;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.mobilecompanion.PushNotification;
import com.galnemex.oshialertprocessor.sms.SMS;
import com.galnemex.server.oshi.SystemMonitoringAlertGroup;
import com.galnemex.server.oshi.SystemMonitoringAlertGroupDeviceAssigner;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

public class NotifyDisconnectedOshiDaemonThread extends java.lang.Thread {
    private final ServerContext serverContext;
    private final QAHTTPdContext httpdContext;
    private final HTTPdLogAdapterInterface log;

    /**
     * Captured when the object is constructed, not when the thread is started.
     */
    private final long threadCreateTimestamp;
    private final String oshiDaemonUniqueId;
    /**
     * Keys are the user ids to notify and drive the outer loop in run; each value holds the ids of
     * that user's OSHI systems listed in the messages.
     */
    private final HashMap<Long, HashSet<Long>> userIdOshiSystemIdsMap;
    /**
     * Looked up with every key of the user-to-system map; an empty list for a user means that user
     * gets no notification.
     */
    private final HashMap<Long, ArrayList<SystemMonitoringAlertGroup>> userIdAlertGroupsListMap;

    public NotifyDisconnectedOshiDaemonThread(ServerContext serverContext, String oshiDaemonUniqueId, HashMap<Long, HashSet<Long>> userIdOshiSystemIdsMap, HashMap<Long, ArrayList<SystemMonitoringAlertGroup>> userIdAlertGroupsListMap) {
        this.serverContext = serverContext;
        this.httpdContext = this.serverContext.getHttpdContext();
        this.log = this.httpdContext.getLogAdapter();
        this.threadCreateTimestamp = System.currentTimeMillis();
        this.oshiDaemonUniqueId = oshiDaemonUniqueId;
        this.userIdOshiSystemIdsMap = userIdOshiSystemIdsMap;
        this.userIdAlertGroupsListMap = userIdAlertGroupsListMap;
    }

    public long getThreadCreateTimestamp() {
        return this.threadCreateTimestamp;
    }

    public String getOshiDaemonUniqueId() {
        return this.oshiDaemonUniqueId;
    }

    @Override
    public void run() {
        try {
            // wait one minute before notifying, the thread may be interrupted meanwhile
            Thread.currentThread().sleep(60000L);
            for (long userId : this.userIdOshiSystemIdsMap.keySet()) {
                // Fetched before the inner try so its catch can write to this log; an exception
                // from this call reaches the outer catch and ends the loop for all remaining
                // users.
                UserAlertProcessorCircularLog userLog = UserAlertProcessorLogMap.getUserCircularLog(userId);
                try {
                    //
                    // loop to notify all users who installed OSHI daemons
                    //

                    //
                    // check if the userId has some alert device to notify
                    //
                    ArrayList<SystemMonitoringAlertGroup> alertGroupsList = this.userIdAlertGroupsListMap.get(userId);
                    if (alertGroupsList.size() == 0) {
                        continue; // for user
                    }

                    //
                    // get all alert devices of alert groups
                    //
                    HashSet<String> alertDeviceIdSet = new HashSet<String>();
                    // Maps each device, by type and id, to its merged alert type, ranked
                    // info < warning < error.
                    HashMap<String, String> alertDeviceIdAlertTypeMap = new HashMap<String, String>();
                    ArrayList<MonitoringAlertDeviceEmailTable.Data> emailAlertDeviceList = new ArrayList<MonitoringAlertDeviceEmailTable.Data>();
                    ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> mobileCompanionDeviceList = new ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data>();
                    ArrayList<MonitoringAlertDeviceSmsTable.Data> smsAlertDeviceList = new ArrayList<MonitoringAlertDeviceSmsTable.Data>();
                    for (SystemMonitoringAlertGroup alertGroup : alertGroupsList) {
                        for (SystemMonitoringAlertGroupDeviceAssigner alertDeviceAssigner : alertGroup.getAlertDeviceAssignerList()) {
                            long alertDeviceId = alertDeviceAssigner.getAlertDeviceId();
                            String alertDeviceType = alertDeviceAssigner.getAlertDeviceType();
                            // Combining type and id, for example "sms:7", keeps equal ids of
                            // different device types apart in both the level map and the dedup
                            // set.
                            String alertDeviceKey = alertDeviceType + ":" + alertDeviceId;

                            //
                            // get alert type of device
                            //
                            if (alertDeviceIdAlertTypeMap.containsKey(alertDeviceKey) == false) {
                                // A device starts at "info", so a device reached only by groups
                                // with another or an unknown level is notified at "info".
                                alertDeviceIdAlertTypeMap.put(alertDeviceKey, "info");
                            }
                            // Example: device "email:5" in a group with "warning" and then one
                            // with "error" ends at "error". In the reverse order it also stays
                            // "error", because the warning case only upgrades from "info".
                            switch (alertGroup.getOnActiveOshiSystemsDisconnectAlertType()) {
                                case "warning": {
                                    if (alertDeviceIdAlertTypeMap.get(alertDeviceKey).compareTo("info") == 0) {
                                        alertDeviceIdAlertTypeMap.put(alertDeviceKey, "warning");
                                    }
                                    break;
                                }
                                case "error": {
                                    alertDeviceIdAlertTypeMap.put(alertDeviceKey, "error"); // result of warning and error is 'error'
                                    break;
                                }
                            }

                            // The level merge above runs before this dedup check, so every group
                            // assigning the device counts toward its level even though the device
                            // is fetched only once.
                            if (alertDeviceIdSet.contains(alertDeviceKey) == true) {
                                continue; // for alertDeviceAssigner
                            }

                            //
                            // get alert devices list
                            //
                            switch (alertDeviceType) {
                                // An unknown device type matches no case and adds nothing. A
                                // missing device, or one whose deviceActive is not 1, is left out
                                // of both the list and the set.
                                case "email": {
                                    MonitoringAlertDeviceEmailTable.Data emailAlertDevice = MonitoringAlertDeviceEmail.getEmailAlertDevice(this.httpdContext, userId, alertDeviceId);
                                    if (emailAlertDevice == null) {
                                        continue; // for alertDeviceAssigner
                                    }
                                    if (emailAlertDevice.deviceActive == 1) {
                                        emailAlertDeviceList.add(emailAlertDevice);
                                        alertDeviceIdSet.add(alertDeviceKey);
                                    }
                                    break;
                                }
                                case "mobileCompanion": {
                                    MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanionAlertDevice = MonitoringAlertDeviceMobileCompanion.getMobileCompanionAlertDevice(this.httpdContext, userId, alertDeviceId);
                                    if (mobileCompanionAlertDevice == null) {
                                        continue; // for alertDeviceAssigner
                                    }
                                    if (mobileCompanionAlertDevice.deviceActive == 1) {
                                        mobileCompanionDeviceList.add(mobileCompanionAlertDevice);
                                        alertDeviceIdSet.add(alertDeviceKey);
                                    }
                                    break;
                                }
                                case "sms": {
                                    MonitoringAlertDeviceSmsTable.Data smsAlertDevice = MonitoringAlertDeviceSms.getSmsAlertDevice(this.httpdContext, userId, alertDeviceId);
                                    if (smsAlertDevice == null) {
                                        continue; // for alertDeviceAssigner
                                    }
                                    if (smsAlertDevice.deviceActive == 1) {
                                        smsAlertDeviceList.add(smsAlertDevice);
                                        alertDeviceIdSet.add(alertDeviceKey);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    //
                    // get OSHI systems to notify
                    //
                    ArrayList<OshiSystemTable.Data> oshiSystemsList = new ArrayList<OshiSystemTable.Data>();
                    // Systems no longer found by id are dropped from the text rather than failing
                    // the user.
                    for (long oshiSystemId : this.userIdOshiSystemIdsMap.get(userId)) {
                        OshiSystemTable.Data oshiSystem = OshiSystem.getOshiSystemById(this.httpdContext, oshiSystemId);
                        if (oshiSystem == null) {
                            continue; // for oshiSystemId
                        }
                        oshiSystemsList.add(oshiSystem);
                    }
                    oshiSystemsList.sort(new OshiSystem.SystemDescriptionComparator());
                    // Descriptions are joined with " | " after sorting, so systems described "db"
                    // and "web" give "db | web"; no systems give an empty text, which the transmit
                    // methods then leave out.
                    String oshiSystemsListText = "";
                    for (OshiSystemTable.Data oshiSystem : oshiSystemsList) {
                        if (oshiSystemsListText.length() > 0) {
                            oshiSystemsListText = oshiSystemsListText + " | ";
                        }
                        oshiSystemsListText = oshiSystemsListText + oshiSystem.systemDescription;
                    }

                    //
                    // send notification about the disconnected OSHI daemon
                    //
                    for (MonitoringAlertDeviceEmailTable.Data emailAlertDevice : emailAlertDeviceList) {
                        // The level is looked up with the same "type:id" format built for
                        // alertDeviceKey; changing one format without the other would pass null as
                        // the level.
                        transmitEmailNotification(userId, emailAlertDevice, alertDeviceIdAlertTypeMap.get("email:" + emailAlertDevice.alertDeviceId), oshiSystemsListText);
                    }
                    for (MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanionAlertDevice : mobileCompanionDeviceList) {
                        transmitMobileCompanionNotification(userId, mobileCompanionAlertDevice, alertDeviceIdAlertTypeMap.get("mobileCompanion:" + mobileCompanionAlertDevice.alertDeviceId), oshiSystemsListText);
                    }
                    for (MonitoringAlertDeviceSmsTable.Data smsAlertDevice : smsAlertDeviceList) {
                        transmitSmsNotification(userId, smsAlertDevice, alertDeviceIdAlertTypeMap.get("sms:" + smsAlertDevice.alertDeviceId), oshiSystemsListText);
                    }
                } catch (Exception ex) {
                    // A failure for one user is logged both to the server log and to that user's
                    // circular log, and the loop moves on to the next user.
                    log.message(9, "Failed to notify userId = " + userId + " about disconnected OSHI daemon " + oshiDaemonUniqueId, ex);
                    userLog.addLogEntry(-1, -1, "ERROR", "Failed to notify about disconnected OSHI daemon " + oshiDaemonUniqueId, ex);
                }
            }
        }
        catch (InterruptedException iex) {
            // Reached when
            // NotifyDisconnectedOshiDaemonsMap.cancelNotifyDisconnectedOshiDaemonThread interrupts
            // the sleep, so the whole notification is dropped.
            log.message(7, "Thread " + Thread.currentThread().getName() + " interrupted");
        } catch (Exception ex) {
            log.message(9, "Failed to notify users about disconnected OSHI daemon", ex);
        } finally {
            // Removing the entry on every exit path lets a new thread for the same daemon id be
            // registered later, since addNotificationThread refuses an id it still holds.
            NotifyDisconnectedOshiDaemonsMap.removeNotificationThread(this.oshiDaemonUniqueId);
        }
    }

    private void transmitEmailNotification(long userId, MonitoringAlertDeviceEmailTable.Data emailAlertDevice, String onActiveOshiSystemsDisconnectAlertType, String oshiSystemsListText) throws Exception {
        String toEmailAddress = emailAlertDevice.emailAddress;

        // The merged level appears in lowercase as passed, such as "error".
        String emailSubject = "RealLoad SysMon: " + onActiveOshiSystemsDisconnectAlertType + ": OSHI daemon " + this.oshiDaemonUniqueId + " disconnected from alert processor";
        String emailBody = "";
        if (oshiSystemsListText.length() > 0) {
            emailBody = "OSHI system: " + oshiSystemsListText + "\r\n\r\n";
        }
        // The timestamp is raw epoch milliseconds taken at send time, not the disconnect time.
        emailBody = emailBody + "This is an automatically generated email, please do not reply." + "\r\n" +
                "Timestamp = " + System.currentTimeMillis() + "\r\n" +
                "\r\n";

        UserEmail userEmail = new UserEmail(this.httpdContext, userId,
                toEmailAddress,
                emailSubject,
                emailBody);
        // Delivery is delegated to the server context; any exception propagates to the per-user
        // catch in run.
        this.serverContext.transmitUserEmail(userEmail);
    }

    private void transmitMobileCompanionNotification(long userId, MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanionlAlertDevice, String onActiveOshiSystemsDisconnectAlertType, String oshiSystemsListText) throws Exception {
        String notificationType = "Info";
        // Maps the lowercase level to the push notification's capitalised type; any value other
        // than "warning" or "error" keeps "Info".
        switch (onActiveOshiSystemsDisconnectAlertType) {
            case "warning": {
                notificationType = "Warning";
                break;
            }
            case "error": {
                notificationType = "Error";
                break;
            }
        }
        String notificationTitle = "System Monitoring: OSHI daemon " + this.oshiDaemonUniqueId + " disconnected from alert processor";
        String notificationBody = "";
        if (oshiSystemsListText.length() > 0) {
            notificationBody = "OSHI system: " + oshiSystemsListText;
        }
        Date currentUtcTime = Date.from(Instant.now());
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z");
        // Forcing the UTC zone makes the time text independent of the server's default zone; a new
        // formatter is built per call.
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        if (notificationBody.length() > 0) {
            notificationBody = notificationBody + "\r\n";
        }
        notificationBody = notificationBody + sdf.format(currentUtcTime);

        // Each push notification takes a fresh id from the named counter.
        long newNotificationId = EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "mobileCompanionPushNotificationIdCounter");
        PushNotification pushNotification = new PushNotification(newNotificationId,
                userId,
                mobileCompanionlAlertDevice.mobileCompanionDeviceId,
                "SystemMonitoring",
                notificationType,
                notificationTitle,
                notificationBody);
        this.serverContext.transmitMobileCompanionPushNotification(pushNotification);
    }

    private void transmitSmsNotification(long userId, MonitoringAlertDeviceSmsTable.Data smsAlertDevice, String onActiveOshiSystemsDisconnectAlertType, String oshiSystemsListText) throws Exception {
        // Same subject line as the email, with the system list appended after a newline when
        // present.
        String smsText = "RealLoad SysMon: " + onActiveOshiSystemsDisconnectAlertType + ": OSHI daemon " + this.oshiDaemonUniqueId + " disconnected from alert processor";
        if (oshiSystemsListText.length() > 0) {
            smsText = smsText + "\n" + "OSHI system: " + oshiSystemsListText;
        }

        long smsId = EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "smsIdCounter");
        // The SMS id comes from its own counter, and the callback bills the user account reported
        // by the callback, not the userId argument.
        SMS sms = new SMS(smsId, userId, smsAlertDevice.smsPhoneNumber, smsText,
                smsTransmitCallback -> {
                    // count the SMS for billing when its transmit state is 2
                    if (smsTransmitCallback.getTransmitState() == SMS.TRANSMIT_STATE_SENT) {
                        SystemMonitoringSMSBilling.incrementSmsCountOfUser(httpdContext, smsTransmitCallback.getUserAccountId());
                    }
                });
        // Sending happens through the server context; the billing callback runs later with the
        // transmit result.
        this.serverContext.transmitSMS(sms);
    }
}
