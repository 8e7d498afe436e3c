package com.galnemex.oshialertprocessor.portalapi;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.db.AlertContext;
import com.galnemex.oshialertprocessor.db.AlertContextData;
import com.galnemex.oshialertprocessor.db.AlertContextSubscriberInterface;
import com.galnemex.oshialertprocessor.db.EndlessIncCounters;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.SystemMonitoringSMSBilling;
import com.galnemex.oshialertprocessor.db.SystemMonitoringSMSBillingRecord;
import com.galnemex.oshialertprocessor.internal.AliveTimestampGap;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.monitoring.MonitoringGroupsLastExecutedStatistic;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.product.CalculateOshiDaemonAvailability;
import com.galnemex.oshialertprocessor.product.CalculateOshiDaemonAvailabilityElement;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMapListenerInterface;
import com.galnemex.oshialertprocessor.product.Lib;
import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;

public class PortalApiProcesslet  implements HTTPdWebSocketProcessletInterface, CircularInfoListSubscriberInterface,
                                             ConnectedOshiDaemonsMapListenerInterface, AlertContextSubscriberInterface {
    private HTTPdLogAdapterInterface  log = null;
    private volatile ServerContext  serverContext = null;

    private long  apiUserId = -1;                                    // the user id of this API connection
    private volatile LinkedBlockingDeque<JsonObject>  jsonOutputQueue = new LinkedBlockingDeque<>();  // JSON objects to send to the client



    private void subscribeToAlertContexts(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException {
        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "subscribeToAlertContexts");

        try {
            // subscribe
            // after this line any changes of alert contexts will fire a call to onAlertContextXXX() methods of this class!
            AlertContext.addSubscriber(httpdContext, this, true);
        }
        catch (Exception ex) {
            jsonApiResponse.setGenericErrorText("Failed to subscribe to alert contexts : " + ex.getMessage());
        }

        // send response to client
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    private void unsubscribeFromAlertContexts() throws InterruptedException {
        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "unsubscribeFromAlertContexts");

        // remove subscriber
        AlertContext.removeSubscriber(this);

        // send response to client
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }



    /**
     * Returns the apiUserId of this connection.
     * @return long
     * @throws Exception
     */
    @Override
    public long getAlertContextSubscribeToUserId() throws Exception {
        // return the user id for which we want to be subscribed
        return(apiUserId);
    }


    /**
     * This function will be called when the subscription is activated
     * The list is possibly empty, or containing already some alert contexts
     * @param alertContextDataList
     * @throws Exception
     */
    @Override
    public void onAlertContextStartSubscription(List<AlertContextData>  alertContextDataList) throws Exception {
        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "onAlertContextStartSubscription");

        JsonArray  alertContextDataArray = new JsonArray();
        for (AlertContextData alertContextData:alertContextDataList) {
            // add to JSON array
            alertContextDataArray.add(alertContextData.toJsonObject());
        }
        jsonApiResponse.addPayload("alertContextDataArray",  alertContextDataArray);

        // send response to client
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    /**
     * This function will be called when a new alert context has been created
     * @param alertContextData
     * @throws Exception
     */
    @Override
    public void onAlertContextNew(AlertContextData alertContextData) throws Exception {
        // send notification to client
        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "onAlertContextNew");
        jsonApiResponse.addPayload("alertContextData",  alertContextData.toJsonObject());

        // send response to client
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    /**
     * This function will be called when an alert context has been updated
     * @param oldAlertContextData
     * @param newAlertContextData
     * @throws Exception
     */
    @Override
    public void onAlertContextUpdate(AlertContextData oldAlertContextData, AlertContextData newAlertContextData) throws Exception {
        // send update to client
        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "onAlertContextUpdate");
        jsonApiResponse.addPayload("oldAlertContextData",  oldAlertContextData.toJsonObject());
        jsonApiResponse.addPayload("newAlertContextData",  newAlertContextData.toJsonObject());

        // send response to client
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    /**
     * This function will be called when an alert context has been deleted
     * @param alertContextData
     * @throws Exception
     */
    @Override
    public void onAlertContextDelete(AlertContextData alertContextData) throws Exception {
        // send update to client
        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "onAlertContextDelete");
        jsonApiResponse.addPayload("alertContextData",  alertContextData.toJsonObject());

        // send response to client
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    /**
     * All alert contexts of this user have been deleted
     * @param onlyOfUserId
     * @throws Exception
     */
    @Override
    public void onAllAlertContextDeleteOfUserId(long onlyOfUserId) throws Exception {
        // send update to client
        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "onAllAlertContextDeleteOfUserId");
        jsonApiResponse.addPayload("userId",  onlyOfUserId);

        // send response to client
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }





    private void getAllAlertContextsOfUser(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException, SQLException {
        boolean  getNewAlertId = inputObject.getBoolean("getNewAlertId",  false);

        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "getAllAlertContextsOfUser");

        if (apiUserId == -1) {
            jsonApiResponse.setGenericErrorText("userId required in WebSocket connection");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        JsonArray  alertContextsArray = new JsonArray();
        List<AlertContextData>  alertContextDataArrayList = AlertContext.getAllAlertContextsOfUser(httpdContext, apiUserId);
        for (AlertContextData alertContextData:alertContextDataArrayList) {
            alertContextsArray.add(alertContextData.toJsonObject());
        }
        jsonApiResponse.addPayload("alertContextsArray",  alertContextsArray);

        if (getNewAlertId) {
            long  newAlertId = EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "alertIdCounter");
            jsonApiResponse.addPayload("newAlertId",  newAlertId);
        }

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    private void deleteAlertContextOfUser(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException, SQLException {
        long  ruleAssignerId = inputObject.getLong("ruleAssignerId",  -1);
        String  alertContextKey = inputObject.getString("alertContextKey",  "");

        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "deleteAlertContextOfUser");

        if (apiUserId == -1) {
            jsonApiResponse.setGenericErrorText("userId required in WebSocket connection");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // verify that the alert context exists
        AlertContextData  alertContextData = AlertContext.getAlertContext(httpdContext, apiUserId, ruleAssignerId, alertContextKey);
        if (alertContextData == null) {
            jsonApiResponse.setGenericErrorText("Alert context no exists");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // delete this alert context
        AlertContext.deleteAlertContext(httpdContext, apiUserId, ruleAssignerId, alertContextKey);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    private void deleteAllAlertContextsOfUserOshiSystemId(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException, SQLException {
        long  oshiSystemId = inputObject.getLong("oshiSystemId",  -1);

        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "deleteAllAlertContextsOfUserOshiSystemId");

        if (apiUserId == -1) {
            jsonApiResponse.setGenericErrorText("userId required in WebSocket connection");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // delete
        AlertContext.deleteAllAlertContextsOfUserOshiSystemId(httpdContext, apiUserId, oshiSystemId);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    private void deleteAllAlertContextsOfUserWithOutdatedUpdateTimestamp(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException, SQLException {
        long  olderThanHours = inputObject.getLong("olderThanHours",  -1);

        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "deleteAllAlertContextsOfUserWithOutdatedUpdateTimestamp");

        if (apiUserId == -1) {
            jsonApiResponse.setGenericErrorText("userId required in WebSocket connection");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // delete
        long olderThanUpdateTimestamp = System.currentTimeMillis() - (olderThanHours * 3600L * 1000L);
        AlertContext.deleteAllAlertContextsOfUserWithOutdatedUpdateTimestamp(httpdContext, apiUserId, olderThanUpdateTimestamp);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    private void deleteAllAlertContextsOfUser(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException, SQLException {
        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "deleteAllAlertContextsOfUser");

        if (apiUserId == -1) {
            jsonApiResponse.setGenericErrorText("userId required in WebSocket connection");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // delete
        AlertContext.deleteAllAlertContextsOfUser(httpdContext, apiUserId);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    private void getMonitoringGroupsLastExecutedStatisticOfUser(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException {
        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "getMonitoringGroupsLastExecutedStatisticOfUser");

        if (apiUserId == -1) {
            jsonApiResponse.setGenericErrorText("userId required in WebSocket connection");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        JsonObject  monitoringGroupsLastExecutedStatistic = new JsonObject();

        HashMap<Long, Long>  monitoringGroupIdsMap = MonitoringGroupsLastExecutedStatistic.getUserSpecificMonitoringGroupsLastExecutedStatistic(apiUserId);
        monitoringGroupsLastExecutedStatistic.add("hasStatistic",  (monitoringGroupIdsMap != null));

        if (monitoringGroupIdsMap != null) {
            // loop this map and assemble a JSON array
            JsonArray  statisticArray = new JsonArray();
            for (Map.Entry<Long, Long>  entry:monitoringGroupIdsMap.entrySet()) {
                long  monitoringGroupId = entry.getKey();
                long  lastExecutedTimestamp = entry.getValue();

                JsonObject  o = new JsonObject();
                o.add("monitoringGroupId",  monitoringGroupId);
                o.add("lastExecutedTimestamp",  lastExecutedTimestamp);
                statisticArray.add(o);
            }

            monitoringGroupsLastExecutedStatistic.add("statisticArray",  statisticArray);
            monitoringGroupsLastExecutedStatistic.add("currentTimestamp",  System.currentTimeMillis());   // the current server time
        }

        jsonApiResponse.addPayload("monitoringGroupsLastExecutedStatistic",  monitoringGroupsLastExecutedStatistic);
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    private void getSmsBillingStatisticOfUser(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException, SQLException {
        long  userId = inputObject.getLong("userId",  -1);
        if (apiUserId != -1) {
            // a connection bound to a user only gets the records of this user
            userId = apiUserId;
        }

        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "getSmsBillingStatisticOfUser");

        // assemble array of all available SMS billing records
        JsonArray  smsBillingRecordsArray = new JsonArray();
        List<SystemMonitoringSMSBillingRecord>  smsBillingRecords = SystemMonitoringSMSBilling.getAllSmsBillingRecordsOfUser(httpdContext, userId);
        for (SystemMonitoringSMSBillingRecord smsBillingRecord:smsBillingRecords) {
            smsBillingRecordsArray.add(smsBillingRecord.toJsonObject());
        }
        jsonApiResponse.addPayload("smsBillingRecordsArray",  smsBillingRecordsArray);

        // send JSON object
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    private void calculateOshiDaemonAvailability(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException, SQLException {
        String  subAction = inputObject.getString("subAction",  "");
        String  oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId",  "");
        String  timeRange = inputObject.getString("timeRange",  "");
        String  timeZone = inputObject.getString("timeZone",  "");
        String  selectDateFrom = inputObject.getString("selectDateFrom",  "");
        String  selectTimeFrom = inputObject.getString("selectTimeFrom",  "");
        String  selectDateTo = inputObject.getString("selectDateTo",  "");
        String  selectTimeTo = inputObject.getString("selectTimeTo",  "");

        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "calculateOshiDaemonAvailability");
        jsonApiResponse.addPayload("subAction",  subAction);
        jsonApiResponse.addPayload("timestamp",  System.currentTimeMillis());
        jsonApiResponse.addPayload("oshiDaemonUniqueId",  oshiDaemonUniqueId);

        // sanity check input parameters
        // verify that OSHI systems with this unique id exist
        if (OshiSystem.getAllOshiSystemsByUniqueId(httpdContext, oshiDaemonUniqueId, false).size() == 0) {
            jsonApiResponse.setGenericErrorText("Invalid oshiDaemonUniqueId " + oshiDaemonUniqueId);
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // calculate the time range
        long  calcStartTimestamp;
        long  calcEndTimestamp;
        switch (timeRange) {
            case "last24hours":
                // calculate start & end
                calcEndTimestamp = System.currentTimeMillis();
                calcStartTimestamp = calcEndTimestamp - (24L * 3600L * 1000L) + 1;
                break;
            case "last7days":
                // calculate start & end
                calcEndTimestamp = System.currentTimeMillis();
                calcStartTimestamp = calcEndTimestamp - (7L * 24L * 3600L * 1000L) + 1;
                break;
            case "allRange":
                // calculate start & end, use OshiDaemonsConnectHistoryDays
                calcEndTimestamp = System.currentTimeMillis();
                calcStartTimestamp = calcEndTimestamp - (serverContext.getOshiDaemonsConnectHistoryDays() * 24L * 3600L * 1000L) + 1;
                break;
            case "selectRange":
                // calculate start & end
                // dates and times are interpreted in the given time zone
                // 1) verify timeZone
                TimeZone  javaTimeZone = VerifyBasicInput.verifyAndGetTimeZone(timeZone);
                if (javaTimeZone == null) {
                    jsonApiResponse.setGenericErrorText("Invalid or unsupported Time Zone : '" + timeZone + "'");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                // 2) convert from
                try {
                    calcStartTimestamp = com.galnemex.server.utils.Lib.convertHtmlDateAndTimeInputToCalendar(javaTimeZone, selectDateFrom, selectTimeFrom, 0, 0).getTimeInMillis();
                }
                catch (Exception ex) {
                    jsonApiResponse.setGenericErrorText("Invalid 'from' date/time");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                // 3) convert to
                try {
                    calcEndTimestamp = com.galnemex.server.utils.Lib.convertHtmlDateAndTimeInputToCalendar(javaTimeZone, selectDateTo, selectTimeTo, 59, 999).getTimeInMillis();
                    // 3a) limit to now()
                    if (calcEndTimestamp > System.currentTimeMillis()) {
                        calcEndTimestamp = System.currentTimeMillis();
                    }
                }
                catch (Exception ex) {
                    jsonApiResponse.setGenericErrorText("Invalid 'to' date/time");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                break;
            default:
                jsonApiResponse.setGenericErrorText("Invalid timeRange : '" + timeRange + "'");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
        }
        if (calcStartTimestamp >= calcEndTimestamp) {
            jsonApiResponse.setGenericErrorText("Start of time range >= end of time range | or time range is in future");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        if (calcStartTimestamp > System.currentTimeMillis()) {
            jsonApiResponse.setGenericErrorText("Start of time range is in future");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        if (calcEndTimestamp > System.currentTimeMillis()) {
            jsonApiResponse.setGenericErrorText("End of time range is in future");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        // calculate the total duration of the time range
        long  calcTotalDurationMillis = calcEndTimestamp - calcStartTimestamp;
        float  calcTotalDurationDays = calcTotalDurationMillis / (float)(24L * 3600L * 1000L);
        // limit to OshiDaemonsConnectHistoryDays
        if (calcTotalDurationDays > serverContext.getOshiDaemonsConnectHistoryDays()) {
            jsonApiResponse.setGenericErrorText("Selected time range too large - see property OshiDaemonsConnectHistoryDays (=" + serverContext.getOshiDaemonsConnectHistoryDays() + ")");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        // add to response
        jsonApiResponse.addPayload("calcStartTimestamp",  calcStartTimestamp);
        jsonApiResponse.addPayload("calcEndTimestamp",  calcEndTimestamp);

        // get the alive timestamp gap list
        List<AliveTimestampGap>  aliveTimestampGapList = serverContext.getAliveTimestampGapList();
        // calculate availabilities
        CalculateOshiDaemonAvailability  calculateOshiDaemonAvailability = new CalculateOshiDaemonAvailability(serverContext, aliveTimestampGapList, oshiDaemonUniqueId);
        try {
            calculateOshiDaemonAvailability.executeCalculation(calcStartTimestamp, calcEndTimestamp);

            // add results to response
            jsonApiResponse.addPayload("alertProcessorAvailability",  calculateOshiDaemonAvailability.getAlertProcessorAvailability());
            jsonApiResponse.addPayload("alertProcessorAvailabilityStartTimestamp",  calculateOshiDaemonAvailability.getAlertProcessorAvailabilityStartTimestamp());
            jsonApiResponse.addPayload("alertProcessorAvailabilityEndTimestamp",  calculateOshiDaemonAvailability.getAlertProcessorAvailabilityEndTimestamp());
            jsonApiResponse.addPayload("oshiDaemonAvailability",  calculateOshiDaemonAvailability.getOshiDaemonAvailability());
            jsonApiResponse.addPayload("ignoreTransientOshiConnectDisconnectSecondsConfig",  calculateOshiDaemonAvailability.getIgnoreTransientOshiConnectDisconnectSecondsConfig());
            jsonApiResponse.addPayload("numIgnoredTransientDisconnectsReconnects",  calculateOshiDaemonAvailability.getNumIgnoredTransientDisconnectsReconnects());
            jsonApiResponse.addPayload("ignoredTransientDisconnectsReconnectsTotalMillis",  calculateOshiDaemonAvailability.getIgnoredTransientDisconnectsReconnectsTotalMillis());
            JsonArray  statisticElementsArray = new JsonArray();
            for (CalculateOshiDaemonAvailabilityElement statisticElement:calculateOshiDaemonAvailability.getStatisticElementsList()) {
                // add to JSON array
                statisticElementsArray.add(statisticElement.toJsonObject());
            }
            jsonApiResponse.addPayload("statisticElementsArray",  statisticElementsArray);
        }
        catch (Exception ex) {
            // log the error
            log.message(9,  "Calculation of availability failed for OSHI daemon " + oshiDaemonUniqueId,  ex);
            jsonApiResponse.setGenericErrorText("Calculation of availability failed for OSHI daemon " + oshiDaemonUniqueId + " : " + ex);
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

}
