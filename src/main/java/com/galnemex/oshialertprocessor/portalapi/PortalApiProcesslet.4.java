package com.galnemex.oshialertprocessor.portalapi;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.db.AlertContextSubscriberInterface;
import com.galnemex.oshialertprocessor.db.MobileCompanionUserDevice;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDevice;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceEmail;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceMobileCompanion;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceSms;
import com.galnemex.oshialertprocessor.db.OshiMonitoringAlertDeviceWebhook;
import com.galnemex.oshialertprocessor.db.autogen.MobileCompanionUserDeviceTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceEmailTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceMobileCompanionTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceSmsTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiMonitoringAlertDeviceWebhookTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMapListenerInterface;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

public class PortalApiProcesslet implements HTTPdWebSocketProcessletInterface,  CircularInfoListSubscriberInterface,
        ConnectedOshiDaemonsMapListenerInterface, AlertContextSubscriberInterface {

    private HTTPdLogAdapterInterface log = null;
    private volatile ServerContext serverContext = null;

    private long apiUserId = -1;

    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<>();


    /**
     * Action "receiveReplicatedMonitoringAlertDevicesOfUser"
     * 
     * @param httpdContext
     * @param inputObject
     * @throws InterruptedException
     */
    private void receiveReplicatedMonitoringAlertDevicesOfUser(QAHTTPdContext httpdContext, JsonObject inputObject)
            throws InterruptedException {
        long userId = inputObject.getLong("userId", -1L);
        boolean receiveEmailAlertDevices = inputObject.getBoolean("receiveEmailAlertDevices", false);
        boolean receiveSmsAlertDevices = inputObject.getBoolean("receiveSmsAlertDevices", false);
        boolean receiveMobileCompanionAlertDevices = inputObject.getBoolean("receiveMobileCompanionAlertDevices", false);
        boolean receiveOshiMonitoringWebhookAlertDevices = inputObject.getBoolean("receiveOshiMonitoringWebhookAlertDevices", false);

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "receiveReplicatedMonitoringAlertDevicesOfUser");

        int numUpdatedEmailAlertDevices = 0;
        int numAddedEmailAlertDevices = 0;
        int numDeletedEmailAlertDevices = 0;

        int numUpdatedSmsAlertDevices = 0;
        int numAddedSmsAlertDevices = 0;
        int numDeletedSmsAlertDevices = 0;

        int numUpdatedMobileCompanionAlertDevices = 0;
        int numAddedMobileCompanionAlertDevices = 0;
        int numDeletedMobileCompanionAlertDevices = 0;

        int numUpdatedOshiMonitoringWebhookAlertDevices = 0;
        int numAddedOshiMonitoringWebhookAlertDevices = 0;
        int numDeletedOshiMonitoringWebhookAlertDevices = 0;

        // Validate input, and create a list of the received monitoring alert devices
        ArrayList<MonitoringAlertDeviceEmailTable.Data> receivedEmailAlertDevicesList = new ArrayList<>();
        if(receiveEmailAlertDevices) {
            JsonArray emailAlertDevicesArray = inputObject.get("emailAlertDevicesArray").asArray();
            for(JsonValue jsonValue : emailAlertDevicesArray) {
                MonitoringAlertDeviceEmailTable.Data data = MonitoringAlertDeviceEmail.newInstance(jsonValue.asObject());
                if(data.ownerUserId != userId) {
                    jsonApiResponse.setGenericErrorText("User id mismatch in received email alert device");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                receivedEmailAlertDevicesList.add(data);
            }
        }
        ArrayList<MonitoringAlertDeviceSmsTable.Data> receivedSmsAlertDevicesList = new ArrayList<>();
        if(receiveSmsAlertDevices) {
            JsonArray smsAlertDevicesArray = inputObject.get("smsAlertDevicesArray").asArray();
            for(JsonValue jsonValue : smsAlertDevicesArray) {
                MonitoringAlertDeviceSmsTable.Data data = MonitoringAlertDeviceSms.newInstance(jsonValue.asObject());
                if(data.ownerUserId != userId) {
                    jsonApiResponse.setGenericErrorText("User id mismatch in received sms alert device");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                receivedSmsAlertDevicesList.add(data);
            }
        }
        ArrayList<MobileCompanionUserDeviceTable.Data> receivedMobileCompanionUserDevicesList = new ArrayList<>();
        ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> receivedMobileCompanionAlertDevicesList = new ArrayList<>();
        if(receiveMobileCompanionAlertDevices) {
            JsonArray mobileCompanionUserDevicesArray = inputObject.get("mobileCompanionUserDevicesArray").asArray();
            for(JsonValue jsonValue : mobileCompanionUserDevicesArray) {
                MobileCompanionUserDeviceTable.Data data = MobileCompanionUserDevice.newInstance(jsonValue.asObject());
                if (data.userId != userId) {
                    jsonApiResponse.setGenericErrorText("User id mismatch in received mobile companion user device");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                receivedMobileCompanionUserDevicesList.add(data);
            }
            JsonArray mobileCompanionAlertDevicesArray = inputObject.get("mobileCompanionAlertDevicesArray").asArray();
            for(JsonValue jsonValue : mobileCompanionAlertDevicesArray) {
                MonitoringAlertDeviceMobileCompanionTable.Data data = MonitoringAlertDeviceMobileCompanion.newInstance(jsonValue.asObject());
                if (data.ownerUserId != userId) {
                    jsonApiResponse.setGenericErrorText("User id mismatch in received mobile companion alert device");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                receivedMobileCompanionAlertDevicesList.add(data);
            }
        }
        ArrayList<OshiMonitoringAlertDeviceWebhookTable.Data> receivedOshiMonitoringWebhookAlertDevicesList = new ArrayList<>();
        if(receiveOshiMonitoringWebhookAlertDevices) {
            JsonArray oshiMonitoringWebhookAlertDevicesArray = inputObject.get("oshiMonitoringWebhookAlertDevicesArray").asArray();
            for(JsonValue jsonValue : oshiMonitoringWebhookAlertDevicesArray) {
                OshiMonitoringAlertDeviceWebhookTable.Data data = OshiMonitoringAlertDeviceWebhook.newInstance(jsonValue.asObject());
                if (data.ownerUserId != userId) {
                    jsonApiResponse.setGenericErrorText("User id mismatch in received OSHI monitoring webhook alert device");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                receivedOshiMonitoringWebhookAlertDevicesList.add(data);
            }
        }

        // Start processing
        try {
            if(receiveEmailAlertDevices) {
                // Create a set of stored monitoring alert device email id's of user
                HashSet<Long> storedAlertDeviceIdSet = new HashSet<>();
                for(MonitoringAlertDeviceEmailTable.Data data : MonitoringAlertDeviceEmail.getAllEmailAlertDevicesOfUser(httpdContext, userId))
                    storedAlertDeviceIdSet.add(data.alertDeviceId);

                // Process received monitoring alert device emails
                HashSet<Long> receivedAlertDeviceIdSet = new HashSet<>();
                for(MonitoringAlertDeviceEmailTable.Data data : receivedEmailAlertDevicesList) {
                    receivedAlertDeviceIdSet.add(data.alertDeviceId);

                    // Update or add the monitoring alert device email to the database table
                    if(storedAlertDeviceIdSet.contains(data.alertDeviceId)) {
                        MonitoringAlertDeviceEmail.updateEmailAlertDevice(httpdContext, data);
                        ++numUpdatedEmailAlertDevices;
                    } else {
                        MonitoringAlertDeviceEmail.addEmailAlertDevice(httpdContext, data);
                        ++numAddedEmailAlertDevices;
                    }
                }

                // Check if there are stored monitoring alert devices that have not been replicated, then remove them
                for(Long alertDeviceId : storedAlertDeviceIdSet) {
                    if(!receivedAlertDeviceIdSet.contains(alertDeviceId)) {
                        MonitoringAlertDeviceEmail.deleteEmailAlertDevice(httpdContext, alertDeviceId);
                        ++numDeletedEmailAlertDevices;
                    }
                }
            }

            if(receiveSmsAlertDevices) {
                // Create a set of stored monitoring alert device SMS id's of user
                HashSet<Long> storedAlertDeviceIdSet = new HashSet<>();
                for(MonitoringAlertDeviceSmsTable.Data data : MonitoringAlertDeviceSms.getAllSmsAlertDevicesOfUser(httpdContext, userId))
                    storedAlertDeviceIdSet.add(data.alertDeviceId);

                // Process received monitoring alert device SMS
                HashSet<Long> receivedAlertDeviceIdSet = new HashSet<>();
                for(MonitoringAlertDeviceSmsTable.Data data : receivedSmsAlertDevicesList) {
                    receivedAlertDeviceIdSet.add(data.alertDeviceId);

                    // Update or add the monitoring alert device SMS to the database table
                    if(storedAlertDeviceIdSet.contains(data.alertDeviceId)) {
                        MonitoringAlertDeviceSms.updateSmsAlertDevice(httpdContext, data);
                        ++numUpdatedSmsAlertDevices;
                    } else {
                        MonitoringAlertDeviceSms.addSmsAlertDevice(httpdContext, data);
                        ++numAddedSmsAlertDevices;
                    }
                }

                // Check if there are stored monitoring alert devices that have not been replicated, then remove them
                for(Long alertDeviceId : storedAlertDeviceIdSet) {
                    if(!receivedAlertDeviceIdSet.contains(alertDeviceId)) {
                        MonitoringAlertDeviceSms.deleteSmsAlertDevice(httpdContext, alertDeviceId);
                        ++numDeletedSmsAlertDevices;
                    }
                }
            }

            if(receiveMobileCompanionAlertDevices) {
                // Create a set of stored user devices ids for the user, then remove not replicated ones
                HashSet<String> storedUserDeviceIdSet = new HashSet<>();
                for(MobileCompanionUserDeviceTable.Data data : MobileCompanionUserDevice.getAllDevicesOfUser(httpdContext, userId))
                    storedUserDeviceIdSet.add(data.deviceId);
                HashSet<String> receivedUserDeviceIdSet = new HashSet<>();
                for(MobileCompanionUserDeviceTable.Data data : receivedMobileCompanionUserDevicesList) {
                    receivedUserDeviceIdSet.add(data.deviceId);

                    // Update or add the mobile companion user device to the database table
                    if(storedUserDeviceIdSet.contains((data.deviceId)))
                        MobileCompanionUserDevice.updateDevice(httpdContext, data);
                    else
                        MobileCompanionUserDevice.addDevice(httpdContext, data);
                }
                for(String deviceId : storedUserDeviceIdSet) {
                    if(!receivedUserDeviceIdSet.contains((deviceId)))
                        MobileCompanionUserDevice.deleteDevice(httpdContext, deviceId);
                }

                // Create a set of stored monitoring alert device id's of user
                HashSet<Long> storedAlertDeviceIdSet = new HashSet<>();
                for(MonitoringAlertDeviceMobileCompanionTable.Data data : MonitoringAlertDeviceMobileCompanion.getAllMobileCompanionAlertDevicesOfUser(httpdContext, userId))
                    storedAlertDeviceIdSet.add(data.alertDeviceId);

                // Process received monitoring alert devices
                HashSet<Long> receivedAlertDeviceIdSet = new HashSet<>();
                for(MonitoringAlertDeviceMobileCompanionTable.Data data : receivedMobileCompanionAlertDevicesList) {
                    receivedAlertDeviceIdSet.add(data.alertDeviceId);

                    // Update or add the monitoring alert device mobile companion to the database table
                    if(storedAlertDeviceIdSet.contains(data.alertDeviceId)) {
                        MonitoringAlertDeviceMobileCompanion.updateMobileCompanionAlertDevice(httpdContext, data);
                        ++numUpdatedMobileCompanionAlertDevices;
                    } else {
                        MonitoringAlertDeviceMobileCompanion.addMobileCompanionAlertDevice(httpdContext, data);
                        ++numAddedMobileCompanionAlertDevices;
                    }
                }

                // Check if there are stored monitoring alert devices that have not been replicated, then remove them
                for(Long alertDeviceId : storedAlertDeviceIdSet) {
                    if(!receivedAlertDeviceIdSet.contains(alertDeviceId)) {
                        MonitoringAlertDeviceMobileCompanion.deleteMobileCompanionAlertDevice(httpdContext, alertDeviceId);
                        ++numDeletedMobileCompanionAlertDevices;
                    }
                }
            }

            if(receiveOshiMonitoringWebhookAlertDevices) {
                // Create a set of stored monitoring alert device id's of user
                HashSet<Long> storedAlertDeviceIdSet = new HashSet<>();
                for(OshiMonitoringAlertDeviceWebhookTable.Data data : OshiMonitoringAlertDeviceWebhook.getAllOshiMonitoringWebhookAlertDevicesOfUser(httpdContext, userId))
                    storedAlertDeviceIdSet.add(data.alertDeviceId);

                // Process received monitoring alert devices
                HashSet<Long> receivedAlertDeviceIdSet = new HashSet<>();
                for(OshiMonitoringAlertDeviceWebhookTable.Data data : receivedOshiMonitoringWebhookAlertDevicesList) {
                    receivedAlertDeviceIdSet.add(data.alertDeviceId);

                    // Update or add the monitoring alert device to the database table
                    if(storedAlertDeviceIdSet.contains(data.alertDeviceId)) {
                        OshiMonitoringAlertDeviceWebhook.updateOshiMonitoringWebhookAlertDevice(httpdContext, data);
                        ++numUpdatedOshiMonitoringWebhookAlertDevices;
                    } else {
                        OshiMonitoringAlertDeviceWebhook.addOshiMonitoringWebhookAlertDevice(httpdContext, data);
                        ++numAddedOshiMonitoringWebhookAlertDevices;
                    }
                }

                // Check if there are stored monitoring alert devices that have not been replicated, then remove them
                for(Long alertDeviceId : storedAlertDeviceIdSet) {
                    if(!receivedAlertDeviceIdSet.contains(alertDeviceId)) {
                        OshiMonitoringAlertDeviceWebhook.deleteOshiMonitoringWebhookAlertDevice(httpdContext, alertDeviceId);
                        ++numDeletedOshiMonitoringWebhookAlertDevices;
                    }
                }
            }
        } catch(Exception ex) {
            log.message(9,
                    "MonitoringAlertDevicesOfUser replication error, userId = " + userId, ex);
            jsonApiResponse.setGenericErrorText("Monitoring Alert Devices Of User[" + userId + "] replication error: " + ex.getMessage());
        }

        jsonApiResponse.addPayload("numUpdatedEmailAlertDevices", numUpdatedEmailAlertDevices);
        jsonApiResponse.addPayload("numAddedEmailAlertDevices", numAddedEmailAlertDevices);
        jsonApiResponse.addPayload("numDeletedEmailAlertDevices", numDeletedEmailAlertDevices);

        jsonApiResponse.addPayload("numUpdatedSmsAlertDevices", numUpdatedSmsAlertDevices);
        jsonApiResponse.addPayload("numAddedSmsAlertDevices", numAddedSmsAlertDevices);
        jsonApiResponse.addPayload("numDeletedSmsAlertDevices", numDeletedSmsAlertDevices);

        jsonApiResponse.addPayload("numUpdatedMobileCompanionAlertDevices", numUpdatedMobileCompanionAlertDevices);
        jsonApiResponse.addPayload("numAddedMobileCompanionAlertDevices", numAddedMobileCompanionAlertDevices);
        jsonApiResponse.addPayload("numDeletedMobileCompanionAlertDevices", numDeletedMobileCompanionAlertDevices);

        jsonApiResponse.addPayload("numUpdatedOshiMonitoringWebhookAlertDevices", numUpdatedOshiMonitoringWebhookAlertDevices);
        jsonApiResponse.addPayload("numAddedOshiMonitoringWebhookAlertDevices", numAddedOshiMonitoringWebhookAlertDevices);
        jsonApiResponse.addPayload("numDeletedOshiMonitoringWebhookAlertDevices", numDeletedOshiMonitoringWebhookAlertDevices);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Action "getReplicatedMonitoringAlertDevicesOfUser"
     * 
     * @param httpdContext
     * @param inputObject
     * @throws InterruptedException
     * @throws SQLException
     */
    private void getReplicatedMonitoringAlertDevicesOfUser(QAHTTPdContext httpdContext, JsonObject inputObject)
            throws InterruptedException, SQLException {
        boolean includeOshiMonitoringWebhookJavaScriptLibraries = inputObject.getBoolean("includeOshiMonitoringWebhookJavaScriptLibraries", false);

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getReplicatedMonitoringAlertDevicesOfUser");

        if(apiUserId == -1) {
            jsonApiResponse.setGenericErrorText("userId required in WebSocket connection");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        JsonArray monitoringAlertDevicesArray = new JsonArray();
        for(MonitoringAlertDeviceEmailTable.Data data :
                MonitoringAlertDeviceEmail.getAllEmailAlertDevicesOfUser(httpdContext, apiUserId)) {
            MonitoringAlertDevice monitoringAlertDevice = new MonitoringAlertDevice(data);
            monitoringAlertDevicesArray.add(monitoringAlertDevice.toJsonObject(true));
        }
        for(MonitoringAlertDeviceMobileCompanionTable.Data data :
                MonitoringAlertDeviceMobileCompanion.getAllMobileCompanionAlertDevicesOfUser(httpdContext, apiUserId)) {
            MonitoringAlertDevice monitoringAlertDevice = new MonitoringAlertDevice(data);
            monitoringAlertDevicesArray.add(monitoringAlertDevice.toJsonObject(true));
        }
        for(MonitoringAlertDeviceSmsTable.Data data :
                MonitoringAlertDeviceSms.getAllSmsAlertDevicesOfUser(httpdContext, apiUserId)) {
            MonitoringAlertDevice monitoringAlertDevice = new MonitoringAlertDevice(data);
            monitoringAlertDevicesArray.add(monitoringAlertDevice.toJsonObject(true));
        }
        for(OshiMonitoringAlertDeviceWebhookTable.Data data :
                OshiMonitoringAlertDeviceWebhook.getAllOshiMonitoringWebhookAlertDevicesOfUser(httpdContext, apiUserId)) {
            MonitoringAlertDevice monitoringAlertDevice = new MonitoringAlertDevice(data);
            monitoringAlertDevicesArray.add(monitoringAlertDevice.toJsonObject(true,
                    includeOshiMonitoringWebhookJavaScriptLibraries));
        }
        jsonApiResponse.addPayload("monitoringAlertDevicesArray", monitoringAlertDevicesArray);

        JsonObject supportedAlertDeviceTypes = new JsonObject();
        supportedAlertDeviceTypes.add("supportEmailAlertDevices", serverContext.isSupportEmailAlertDevices());
        supportedAlertDeviceTypes.add("supportMobileCompanionAlertDevices", serverContext.isSupportMobileCompanionAlertDevices());
        supportedAlertDeviceTypes.add("supportSmsAlertDevices", serverContext.isSupportSmsAlertDevices());
        supportedAlertDeviceTypes.add("supportOshiMonitoringWebhookAlertDevices", serverContext.isConnectToJavaScriptProcessor());
        jsonApiResponse.addPayload("supportedAlertDeviceTypes", supportedAlertDeviceTypes);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

}
