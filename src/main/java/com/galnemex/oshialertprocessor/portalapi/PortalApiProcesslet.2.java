package com.galnemex.oshialertprocessor.portalapi;

import com.dkfqa.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.db.AlertContextSubscriberInterface;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.PortalServerSettings;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.db.autogen.PortalServerSettingsTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.javascript.GetJavaScriptProcessorLog;
import com.galnemex.oshialertprocessor.javascript.PingJavaScriptProcessor;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMap;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMapListenerInterface;
import com.galnemex.oshialertprocessor.product.DeleteUserData;
import com.galnemex.oshialertprocessor.product.UserDataStatisticMap;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.lib.Utils;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * This class handles the portal API over a web socket. Each handler builds a response whose
 * "action" matches the handler name and queues it on jsonOutputQueue.
 */
public class PortalApiProcesslet implements HTTPdWebSocketProcessletInterface, CircularInfoListSubscriberInterface,
        ConnectedOshiDaemonsMapListenerInterface, AlertContextSubscriberInterface {

    private HTTPdLogAdapterInterface log = null;
    private volatile ServerContext serverContext = null;

    private long apiUserId = -1;

    // API responses are queued here for output.
    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<>();

    private void getAboutRealLoadOshiAlertProcessor(String remoteAddress, QAHTTPdContext httpdContext, JsonObject inputObject)
            throws InterruptedException, SQLException {

        // The setting list is added only on request. It defaults to false when the field is
        // absent.
        boolean includeReplicatedPortalServerSettings = inputObject.getBoolean("includeReplicatedPortalServerSettings", false);

        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getAboutRealLoadOshiAlertProcessor");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
        jsonApiResponse.addPayload("calledFromIP", remoteAddress);
        jsonApiResponse.addPayload("productVersion", "1.0.7");
        jsonApiResponse.addPayload("productReleaseDate", "8 May 2026");
        jsonApiResponse.addPayload("connectToJavaScriptProcessor", serverContext.isConnectToJavaScriptProcessor());
        jsonApiResponse.addPayload("replicatedPortalServerUniqueId", PortalServerSettings.getTextValue(httpdContext, "textPortalServerUniqueId"));

        // A value of -1 means no API user is set, and then the thread count is left out of the
        // response. If the watchdog thread does not exist, the count is reported as 0.
        if (apiUserId != -1) {
            int numJavaScriptProcessorUserThreads = 0;
            if (serverContext.getJavaScriptProcessorWatchdogThread() != null) {
                numJavaScriptProcessorUserThreads = serverContext.getJavaScriptProcessorWatchdogThread().getNumConnectionThreadsOfUserId(apiUserId);
            }
            jsonApiResponse.addPayload("numJavaScriptProcessorUserThreads", numJavaScriptProcessorUserThreads);
        }

        if (includeReplicatedPortalServerSettings) {
            JsonArray replicatedPortalServerSettingsArray = new JsonArray();
            for (PortalServerSettingsTable.Data data : PortalServerSettings.getAllKeysWithValues(httpdContext)) {
                replicatedPortalServerSettingsArray.add(PortalServerSettings.toJsonObject(data));
            }

            jsonApiResponse.addPayload("replicatedPortalServerSettingsArray", replicatedPortalServerSettingsArray);
        }

        if (serverContext.isConnectToJavaScriptProcessor()) {
            JsonObject javaScriptProcessorPongResponse;
            try {
                PingJavaScriptProcessor pingJavaScriptProcessor = new PingJavaScriptProcessor(serverContext);
                javaScriptProcessorPongResponse = pingJavaScriptProcessor.executePing();
            } catch (Exception ex) {
                log.message(9, "Ping of JavaScript processor failed", ex);

                javaScriptProcessorPongResponse = new JsonObject();
                javaScriptProcessorPongResponse.add("isError", true);
                javaScriptProcessorPongResponse.add("genericErrorText", ex + "");
            }

            jsonApiResponse.addPayload("javaScriptProcessorPongResponse", javaScriptProcessorPongResponse);
        }

        // putFirst puts this response at the head of the deque, ahead of any responses already
        // queued. The deque was created with the default capacity of Integer.MAX_VALUE, so in
        // practice this does not wait. It is reached only if nothing above threw; an SQLException
        // from the settings lookups leaves the caller with no response queued.
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void getAlertProcessorLog() throws InterruptedException {
        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getAlertProcessorLog");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
        jsonApiResponse.addPayload("logTimeZone", Utils.getCurrentTimeZoneAsString());

        HTTPdCircularMemoryLogAdapter memoryLogAdapter = serverContext.getMemoryLogAdapter();

        // The capacity is sent together with the lines, so the client can compare the number of
        // lines it received with the buffer limit.
        jsonApiResponse.addPayload("maxLinesCapacity", memoryLogAdapter.getMaxMemoryLinesCapacity());

        JsonArray logLinesArray = new JsonArray();
        for (String logLine : memoryLogAdapter.getLog()) {
            logLinesArray.add(logLine);
        }

        jsonApiResponse.addPayload("logLinesArray", logLinesArray);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void getJavaScriptProcessorLog() throws InterruptedException {
        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getJavaScriptProcessorLog");

        // Without a configured JavaScript processor, only the error text is returned and no
        // connection is attempted.
        if (!serverContext.isConnectToJavaScriptProcessor()) {
            jsonApiResponse.setGenericErrorText("No JavaScript processor configured for alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Host and port are added before the fetch, so they appear in the response even when the
        // fetch fails.
        JsonObject javaScriptProcessorSettings = new JsonObject();
        javaScriptProcessorSettings.add("javaScriptProcessorHost", serverContext.getJavaScriptProcessorHost());
        javaScriptProcessorSettings.add("javaScriptProcessorPort", serverContext.getJavaScriptProcessorPort());
        jsonApiResponse.addPayload("javaScriptProcessorSettings", javaScriptProcessorSettings);

        JsonObject javaScriptProcessorResponse;
        try {
            GetJavaScriptProcessorLog getJavaScriptProcessorLog = new GetJavaScriptProcessorLog(serverContext);
            javaScriptProcessorResponse = getJavaScriptProcessorLog.executeGetLog();
        } catch (Exception ex) {
            log.message(9, "Get log of JavaScript processor failed", ex);

            javaScriptProcessorResponse = new JsonObject();
            javaScriptProcessorResponse.add("isError", true);
            javaScriptProcessorResponse.add("genericErrorText", ex + "");
        }

        jsonApiResponse.addPayload("javaScriptProcessorResponse", javaScriptProcessorResponse);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void getUserDataStatistics() throws InterruptedException {
        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getUserDataStatistics");

        try {
            UserDataStatisticMap userDataStatisticMap = new UserDataStatisticMap(serverContext);
            jsonApiResponse.addPayload("userDataStatisticsArray", userDataStatisticMap.toJsonArray());
        } catch (Exception ex) {
            log.message(9, "Failed to get user statistics", ex);
            jsonApiResponse.setGenericErrorText("Failed to get user statistics : " + ex);
        }

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void deleteUserData(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException {

        // A missing userId becomes -1 and is passed to DeleteUserData unchanged.
        long userId = inputObject.getLong("userId", -1);
        boolean deleteAllUserData = inputObject.getBoolean("deleteAllUserData", false);

        boolean deleteAllOshiSystems = inputObject.getBoolean("deleteAllOshiSystems", false);
        boolean deleteAllMonitoringGroupsAndMonitoringRules = inputObject.getBoolean("deleteAllMonitoringGroupsAndMonitoringRules", false);
        boolean deleteAllAlertGroupsAndAlertDevices = inputObject.getBoolean("deleteAllAlertGroupsAndAlertDevices", false);
        boolean deleteAllRuleContexts = inputObject.getBoolean("deleteAllRuleContexts", false);
        boolean deleteAllAlertContexts = inputObject.getBoolean("deleteAllAlertContexts", false);

        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "deleteUserData");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());

        try {
            DeleteUserData deleteUserData = new DeleteUserData(serverContext, userId);

            // deleteAllUserData takes precedence: when it is set, the individual flags below are
            // ignored even if they are true.
            if (deleteAllUserData) {
                deleteUserData.setDeleteAllUserData();
            } else {

                if (deleteAllOshiSystems) {
                    deleteUserData.setDeleteAllOshiSystems();
                }

                if (deleteAllMonitoringGroupsAndMonitoringRules) {
                    deleteUserData.setDeleteAllMonitoringGroupsAndMonitoringRules();
                }

                if (deleteAllAlertGroupsAndAlertDevices) {
                    deleteUserData.setDeleteAllAlertGroupsAndAlertDevices();
                }

                if (deleteAllRuleContexts) {
                    deleteUserData.setDeleteAllRuleContexts();
                }

                if (deleteAllAlertContexts) {
                    deleteUserData.setDeleteAllAlertContexts();
                }
            }

            deleteUserData.executeDelete();

        } catch (Exception ex) {
            log.message(9, "Failed to delete user data", ex);
            jsonApiResponse.setGenericErrorText("Failed to delete user data : " + ex);
        }

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void getAllConnectedOshiSystems() throws InterruptedException {
        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getAllConnectedOshiSystems");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());

        JsonArray connectedOshiSystemsArray = new JsonArray();
        for (ConnectedOshiDaemon connectedOshiDaemon : serverContext.getConnectedOshiDaemonsMap().getAllConnectedOshiDaemons()) {
            connectedOshiSystemsArray.add(connectedOshiDaemon.toJsonObject());
        }

        jsonApiResponse.addPayload("connectedOshiSystemsArray", connectedOshiSystemsArray);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void getConnectedOshiSystemsOfUser(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException, SQLException {

        long userId = inputObject.getLong("userId", -1);

        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getConnectedOshiSystemsOfUser");

        HashMap<String, OshiSystemTable.Data> allOshiSystemsOfUserMap = new HashMap<>();
        for (OshiSystemTable.Data oshiSystem : OshiSystem.getAllOshiSystemsOfUser(httpdContext, userId, false)) {
            // Keyed by oshiDaemonUniqueId. If two rows share an id, the later one replaces the
            // earlier one.
            allOshiSystemsOfUserMap.put(oshiSystem.oshiDaemonUniqueId, oshiSystem);
        }

        JsonArray connectedOshiSystemsArray = new JsonArray();
        ConnectedOshiDaemonsMap connectedOshiDaemonsMap = serverContext.getConnectedOshiDaemonsMap();

        // Only systems that are both registered to the user and currently connected are listed.
        // HashMap key order is unspecified, so the order of the array is too.
        for (String oshiDaemonUniqueId : allOshiSystemsOfUserMap.keySet()) {
            ConnectedOshiDaemon connectedOshiDaemon = connectedOshiDaemonsMap.getConnectedOshiDaemon(oshiDaemonUniqueId);

            if (connectedOshiDaemon != null) {
                JsonObject o = OshiSystem.toJsonObject(allOshiSystemsOfUserMap.get(oshiDaemonUniqueId), false);
                o.add("javaScriptProcessorEnabled", connectedOshiDaemon.isOshiDaemonJavaScriptProcessorEnabled());
                o.add("foreignAddress", connectedOshiDaemon.getDaemonWebSocketContext().getConnection().getRemoteAddress());
                connectedOshiSystemsArray.add(o);
            }
        }

        jsonApiResponse.addPayload("connectedOshiSystemsArray", connectedOshiSystemsArray);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void uploadPortalServerSettings(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException, SQLException {

        boolean uploadPortalServerId = inputObject.getBoolean("uploadPortalServerId", false);
        boolean uploadMobileCompanionApiSettings = inputObject.getBoolean("uploadMobileCompanionApiSettings", false);

        String portalServerUniqueId = inputObject.getString("portalServerUniqueId", "");

        boolean mobileCompanionApiEnabled = inputObject.getBoolean("mobileCompanionApiEnabled", false);
        String mobileCompanionApiAuthenticationToken = inputObject.getString("mobileCompanionApiAuthenticationToken", "");
        String mobileCompanionApiSendPushNotificationUrl = inputObject.getString("mobileCompanionApiSendPushNotificationUrl", "");

        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "uploadPortalServerSettings");

        // Each group of settings is written only when its upload flag is true. With the flag set
        // but a field missing, the default is stored, either an empty string or false.
        if (uploadPortalServerId) {
            PortalServerSettings.setTextValue(httpdContext, "textPortalServerUniqueId", portalServerUniqueId);
        }

        if (uploadMobileCompanionApiSettings) {
            PortalServerSettings.setBooleanValue(httpdContext, "flagMobileCompanionApiEnabled", mobileCompanionApiEnabled);
            PortalServerSettings.setTextValue(httpdContext, "textMobileCompanionApiAuthenticationToken", mobileCompanionApiAuthenticationToken);
            PortalServerSettings.setTextValue(httpdContext, "textMobileCompanionApiSendPushNotificationUrl", mobileCompanionApiSendPushNotificationUrl);
        }

        // If a settings write throws an SQLException, the method exits before this line and no
        // response is queued.
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

}
