package com.galnemex.oshialertprocessor.portalapi;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.galnemex.oshialertprocessor.apilib.ComputeOshiDaemonsAvailabilityThread;
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.db.AlertContextSubscriberInterface;
import com.galnemex.oshialertprocessor.email.UserEmail;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.oshialertprocessor.mobilecompanion.PushNotification;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.oshi.OperatingSystemInfo;
import com.galnemex.oshialertprocessor.oshimonitoringwebhook.WebhookNotificationLogEntry;
import com.galnemex.oshialertprocessor.product.CachedOshiDaemonData;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMapListenerInterface;
import com.galnemex.oshialertprocessor.product.Lib;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogEntry;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.oshialertprocessor.sms.SMS;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Portal API processlet. Among others, it answers portal API requests about alert
 * notification history, the alert processor log, and OSHI daemon information and
 * subscriptions.
 */
public class PortalApiProcesslet implements HTTPdWebSocketProcessletInterface, CircularInfoListSubscriberInterface,
        ConnectedOshiDaemonsMapListenerInterface, AlertContextSubscriberInterface
    {
    private HTTPdLogAdapterInterface log=null;

    private volatile ServerContext serverContext=null;
    private long apiUserId=-1L;
    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue=new LinkedBlockingDeque<JsonObject>();
    private volatile String jsonOutputQueueRandomId=Lib.generateRandomString(14);
    private volatile ComputeOshiDaemonsAvailabilityThread computeOshiDaemonsAvailabilityThread=null;
    private final HashSet<String> subscribeToOshiInformationDaemonUniqueIdSet=new HashSet<String>();
    private final HashSet<String> subscribeToOshiDaemonHeartbeatUniqueIdSet=new HashSet<String>();

    private void getUserAlertNotificationsHistory(JsonObject inputObject) throws InterruptedException
        {
        boolean includeEmailNotifications=inputObject.getBoolean("includeEmailNotifications", false);
        boolean includeMobileCompanionNotifications=inputObject.getBoolean("includeMobileCompanionNotifications", false);
        boolean includeSmsNotifications=inputObject.getBoolean("includeSmsNotifications", false);
        boolean includeWebhookNotifications=inputObject.getBoolean("includeWebhookNotifications", false);

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getUserAlertNotificationsHistory");

        // Create alertNotificationsHistory-Object
        JsonObject alertNotificationsHistory=new JsonObject();

        // Handle emails
        if (includeEmailNotifications==true)
            {
            try
                {
                JsonArray emailNotificationsArray=new JsonArray();
                for (UserEmail userEmail : UserDirAndFileLib.getUserNotificationsEmailList(serverContext.getAlertProcessorProperties(), apiUserId, true))
                    emailNotificationsArray.add(userEmail.toJsonObject());
                alertNotificationsHistory.add("emailNotificationsArray", emailNotificationsArray);
                }
            catch(Exception ex)
                {
                log.message(9, "Failed to get sent Email notifications for userId = "+apiUserId, ex);
                jsonApiResponse.setGenericErrorText("Failed to get sent Email notifications : "+ex.getMessage());
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }
            }

        // Handle push notifications
        if (includeMobileCompanionNotifications==true)
            {
            try
                {
                JsonArray mobileCompanionNotificationsArray=new JsonArray();
                for (PushNotification pushNotification : UserDirAndFileLib.getUserMobileCompanionNotificationsList(serverContext.getAlertProcessorProperties(), apiUserId, true))
                    mobileCompanionNotificationsArray.add(pushNotification.toJsonObject());
                alertNotificationsHistory.add("mobileCompanionNotificationsArray", mobileCompanionNotificationsArray);
                }
            catch(Exception ex)
                {
                log.message(9, "Failed to get sent Mobile Companion notifications for userId = "+apiUserId, ex);
                jsonApiResponse.setGenericErrorText("Failed to get sent Mobile Companion notifications : "+ex.getMessage());
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }
            }

        // Handle SMS
        if (includeSmsNotifications==true)
            {
            try
                {
                JsonArray smsNotificationsArray=new JsonArray();
                for (SMS sms : UserDirAndFileLib.getUserNotificationsSmsList(serverContext.getAlertProcessorProperties(), apiUserId, true))
                    smsNotificationsArray.add(sms.toJsonObject(false));
                alertNotificationsHistory.add("smsNotificationsArray", smsNotificationsArray);
                }
            catch(Exception ex)
                {
                log.message(9, "Failed to get sent SMS notifications for userId = "+apiUserId, ex);
                jsonApiResponse.setGenericErrorText("Failed to get sent SMS notifications : "+ex.getMessage());
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }
            }

        // Handle Webhooks
        if (includeWebhookNotifications==true)
            {
            try
                {
                JsonArray webhookNotificationsArray=new JsonArray();
                for (WebhookNotificationLogEntry webhookNotificationLogEntry : UserDirAndFileLib.getUserNotificationsWebhookList(serverContext.getAlertProcessorProperties(), apiUserId, true))
                    webhookNotificationsArray.add(webhookNotificationLogEntry.toJsonObject());
                alertNotificationsHistory.add("webhookNotificationsArray", webhookNotificationsArray);
                }
            catch(Exception ex)
                {
                log.message(9, "Failed to get Webhook notifications for userId = "+apiUserId, ex);
                jsonApiResponse.setGenericErrorText("Failed to get Webhook notifications : "+ex.getMessage());
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }
            }

        jsonApiResponse.addPayload("alertNotificationsHistory", alertNotificationsHistory);
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    private void deleteUserAlertNotificationsHistory(JsonObject inputObject) throws InterruptedException
        {
        long olderThanTimestamp=inputObject.getLong("olderThanTimestamp", System.currentTimeMillis());
        boolean deleteEmailNotifications=inputObject.getBoolean("deleteEmailNotifications", false);
        boolean deleteMobileCompanionNotifications=inputObject.getBoolean("deleteMobileCompanionNotifications", false);
        boolean deleteSmsNotifications=inputObject.getBoolean("deleteSmsNotifications", false);
        boolean deleteWebhookNotifications=inputObject.getBoolean("deleteWebhookNotifications", false);

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "deleteUserAlertNotificationsHistory");

        // Handle emails
        if (deleteEmailNotifications==true)
            UserDirAndFileLib.deleteUserNotificationsEmailsByOlderThanTimestamp(serverContext.getAlertProcessorProperties(), apiUserId, olderThanTimestamp);

        // Handle push notifications
        if (deleteMobileCompanionNotifications==true)
            UserDirAndFileLib.deleteUserMobileCompanionNotificationsByOlderThanTimestamp(serverContext.getAlertProcessorProperties(), apiUserId, olderThanTimestamp);

        // Handle SMS
        if (deleteSmsNotifications==true)
            UserDirAndFileLib.deleteUserNotificationsSmsByOlderThanTimestamp(serverContext.getAlertProcessorProperties(), apiUserId, olderThanTimestamp);

        // Handle Webhooks
        if (deleteWebhookNotifications==true)
            UserDirAndFileLib.deleteUserNotificationsWebhookByOlderThanTimestamp(serverContext.getAlertProcessorProperties(), apiUserId, olderThanTimestamp);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    private void getUserAlertProcessorLog(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String logLevel=inputObject.getString("logLevel", "INFO");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getUserAlertProcessorLog");

        // Get log
        List<UserAlertProcessorLogEntry> logEntryList=UserAlertProcessorLogMap.getUserLog(apiUserId, logLevel);

        // Return array with log entries
        JsonArray logEntriesArray=new JsonArray();
        for (UserAlertProcessorLogEntry logEntry : logEntryList)
            logEntriesArray.add(logEntry.toJsonObject());
        jsonApiResponse.addPayload("logEntriesArray", logEntriesArray);
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    private void clearUserAlertProcessorLog(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        long olderThanTimestamp=inputObject.getLong("olderThanTimestamp", System.currentTimeMillis());

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "clearUserAlertProcessorLog");

        // Clear log
        UserAlertProcessorLogMap.clearUserLog(apiUserId, olderThanTimestamp);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    private void getAboutRealLoadOshiDaemon(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getAboutRealLoadOshiDaemon");

        // Connect this client to the connected daemon
        ConnectedOshiDaemon connectedOshiDaemon=serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
        if (connectedOshiDaemon==null)
            {
            jsonApiResponse.setGenericErrorText("OSHI daemon "+oshiDaemonUniqueId+" not connected to alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);

        // Send request to OSHI daemon
        JsonObject daemonRequestObject=new JsonObject();
        daemonRequestObject.add("action", "getAboutRealLoadOshiDaemon");
        daemonRequestObject.add("context", jsonOutputQueueRandomId);
        daemonRequestObject.add("oshiDaemonRemoteIpAddress", connectedOshiDaemon.getDaemonWebSocketContext().getConnection().getRemoteAddress());
        connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);

        return;
        }

    private void getOperatingSystemInfo(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getOperatingSystemInfo");

        // Connect this client to the connected daemon
        ConnectedOshiDaemon connectedOshiDaemon=serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
        if (connectedOshiDaemon==null)
            {
            jsonApiResponse.setGenericErrorText("OSHI daemon "+oshiDaemonUniqueId+" not connected to alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);

        // Send request to OSHI daemon
        JsonObject daemonRequestObject=new JsonObject();
        daemonRequestObject.add("action", "getOperatingSystemInfo");
        daemonRequestObject.add("context", jsonOutputQueueRandomId);
        connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);

        return;
        }

    private void getOperatingSystemInfoFromCache(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getOperatingSystemInfoFromCache");

        // Make sure OSHI daemon is online
        ConnectedOshiDaemon connectedOshiDaemon=serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
        if (connectedOshiDaemon==null)
            {
            jsonApiResponse.setGenericErrorText("OSHI daemon "+oshiDaemonUniqueId+" not connected to alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }

        // Get operating system info from cache
        AbstractInfo abstractInfo=serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("OPERATING_SYSTEM").getLast();
        if (abstractInfo==null)
            {
            jsonApiResponse.setGenericErrorText("No OperatingSystemInfo available");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        OperatingSystemInfo operatingSystemInfo=(OperatingSystemInfo)abstractInfo;
        jsonApiResponse.addPayload("operatingSystemInfo", operatingSystemInfo.toJsonObject());
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    private void subscribeToOshiDaemonHeartbeat(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "subscribeToOshiDaemonHeartbeat");
        jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);

        // Connect this client to the connected OSHI daemon
        ConnectedOshiDaemon connectedOshiDaemon=serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
        if (connectedOshiDaemon==null)
            {
            jsonApiResponse.setGenericErrorText("OSHI daemon "+oshiDaemonUniqueId+" not connected to alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        synchronized(subscribeToOshiDaemonHeartbeatUniqueIdSet)
            {
            subscribeToOshiDaemonHeartbeatUniqueIdSet.add(oshiDaemonUniqueId);
            }
        connectedOshiDaemon.addClientHeartbeatOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
        }

    private void subscribeToOshiInformation(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");
        String calculateAvailabilityTimeRange=inputObject.getString("calculateAvailabilityTimeRange", "last24hours");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "subscribeToOshiInformation");
        jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);

        // Check parameters
        if (ComputeOshiDaemonsAvailabilityThread.ALL_VALID_TIME_RANGES_SET.contains(calculateAvailabilityTimeRange)==false)
            {
            jsonApiResponse.setGenericErrorText("Invalid calculate availability time range '"+calculateAvailabilityTimeRange+"'");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        JsonArray subscribeToOshiSubjectsArray=inputObject.get("subscribeToOshiSubjectsArray").asArray();
        HashSet<String> subscribeToOshiSubjectsSet=new HashSet<String>();
        for (JsonValue jsonValue : subscribeToOshiSubjectsArray)
            {
            String oshiSubject=jsonValue.asString();
            if (AbstractInfo.oshiSubjectsSet.contains(oshiSubject)==false)
                {
                jsonApiResponse.setGenericErrorText("Unknown OSHI subject '"+oshiSubject+"'");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }
            subscribeToOshiSubjectsSet.add(oshiSubject);
            }
        boolean includeHistoricalData=inputObject.getBoolean("includeHistoricalData", false);

        // Make sure OSHI daemon is online
        ConnectedOshiDaemon connectedOshiDaemon=serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
        if (connectedOshiDaemon==null)
            {
            jsonApiResponse.setGenericErrorText("OSHI daemon "+oshiDaemonUniqueId+" not connected to alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }

        // Subscribe to changes of OSHI daemon data
        try
            {
            CachedOshiDaemonData cachedOshiDaemonData=serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId);
            if (cachedOshiDaemonData==null)
                {
                jsonApiResponse.setGenericErrorText("No OSHI data of OSHI daemon available");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }

            cachedOshiDaemonData.subscribeToOshiInformation(subscribeToOshiSubjectsSet, this, includeHistoricalData);
            synchronized(subscribeToOshiInformationDaemonUniqueIdSet)
                {
                subscribeToOshiInformationDaemonUniqueIdSet.add(oshiDaemonUniqueId);
                }
            }
        catch(Exception ex)
            {
            log.message(9, "Implementation error in CircularInfoListSubscriberInterface for OSHI daemon unique id = "+oshiDaemonUniqueId, ex);
            jsonApiResponse.setGenericErrorText("Implementation error in CircularInfoListSubscriberInterface");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }

        // Start the thread that computes the OSHI daemons availability (if not already running)
        if (computeOshiDaemonsAvailabilityThread==null)
            {
            computeOshiDaemonsAvailabilityThread=new ComputeOshiDaemonsAvailabilityThread(serverContext, jsonOutputQueue, calculateAvailabilityTimeRange);
            computeOshiDaemonsAvailabilityThread.setDaemon(true);
            computeOshiDaemonsAvailabilityThread.start();
            }
        computeOshiDaemonsAvailabilityThread.addOshiDaemonUniqueId(oshiDaemonUniqueId);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    private void unsubscribeFromOshiInformation(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "unsubscribeFromOshiInformation");
        jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);

        // Unsubscribe from changes of OSHI daemon data
        CachedOshiDaemonData cachedOshiDaemonData=serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId);
        if (cachedOshiDaemonData==null)
            {
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        cachedOshiDaemonData.unsubscribeFromOshiInformation(this);
        synchronized(subscribeToOshiInformationDaemonUniqueIdSet)
            {
            subscribeToOshiInformationDaemonUniqueIdSet.remove(oshiDaemonUniqueId);
            }

        // Remove this OSHI daemon from the availability computation
        if (computeOshiDaemonsAvailabilityThread!=null)
            computeOshiDaemonsAvailabilityThread.removeOshiDaemonUniqueId(oshiDaemonUniqueId);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }
    }
