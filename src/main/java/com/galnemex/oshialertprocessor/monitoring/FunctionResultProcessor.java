/*
 * Turns the result of one JavaScript monitoring function into stored alert contexts and alert
 * notifications. execute reads the first function result, checks that the function ran and
 * returned an object, and walks that object's alertContextArray. Each entry is validated, then
 * either inserted as a new alert context or merged into the stored one found by user, rule
 * assigner and alertContextKey. Comparing the stored status with the new one decides between a
 * new, repeated, modified or canceled alert. releaseAlertNotifications then looks up the alert
 * devices and runs an e-mail, mobile companion, SMS or webhook processor for each one.
 */
package com.galnemex.oshialertprocessor.monitoring;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.AlertContext;
import com.galnemex.oshialertprocessor.db.AlertContextData;
import com.galnemex.oshialertprocessor.db.EndlessIncCounters;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceEmailTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceMobileCompanionTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceSmsTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiMonitoringAlertDeviceWebhookTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.server.oshi.SystemMonitoringAlertGroup;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringGroupAssignedRule;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance handles one function result, for one rule assignment on one OSHI system. All state
 * is fixed in the constructor, and execute is the only public entry point.
 */
public class FunctionResultProcessor
{
    private final ServerContext serverContext;
    private final QAHTTPdContext httpdContext;
    /**
     * log is the server log adapter, used for operator-level messages. userLog holds the entries
     * kept for the user whose rule produced the result.
     */
    private final HTTPdLogAdapterInterface log;
    private final UserAlertProcessorCircularLog userLog;

    private final long userId;
    private final SystemMonitoringGroup monitoringGroup;
    /**
     * The rule assigner's id, not the rule id, scopes alert contexts in the DB together with
     * userId and alertContextKey. The same key under two assignments is therefore tracked as two
     * separate contexts.
     */
    private final SystemMonitoringGroupAssignedRule ruleAssigner;
    private final SystemMonitoringRule monitoringRule;
    private final OshiSystemTable.Data oshiSystem;
    /**
     * Only the values of this map are used. They become the alert group list that devices are
     * looked up from.
     */
    private final HashMap<Long, SystemMonitoringAlertGroup> enabledAlertGroupsMap;

    /**
     * Expected shape: javaScriptFunctionResultsArray, whose first element holds
     * javaScriptFunctionName, functionExecuted, and functionCallResult with dataType and value.
     */
    private final JsonObject javaScriptProcessorResponse;


    public FunctionResultProcessor(ServerContext serverContext, long userId, SystemMonitoringGroup monitoringGroup, SystemMonitoringGroupAssignedRule ruleAssigner, SystemMonitoringRule monitoringRule, OshiSystemTable.Data oshiSystem, HashMap<Long, SystemMonitoringAlertGroup> enabledAlertGroupsMap, JsonObject javaScriptProcessorResponse)
    {
        this.serverContext = serverContext;
        this.httpdContext = serverContext.getHttpdContext();
        this.log = serverContext.getLogAdapter();
        this.userLog = UserAlertProcessorLogMap.getUserCircularLog(userId);

        this.userId = userId;
        this.monitoringGroup = monitoringGroup;
        this.ruleAssigner = ruleAssigner;
        this.monitoringRule = monitoringRule;
        this.oshiSystem = oshiSystem;
        this.enabledAlertGroupsMap = enabledAlertGroupsMap;
        this.javaScriptProcessorResponse = javaScriptProcessorResponse;
    }

    /**
     * Returns nothing. Every outcome ends up as DB changes, notifications or log entries.
     */
    public void execute()
    {
        long monitoringGroupId = monitoringGroup.getMonitoringGroupId();
        long ruleId = monitoringRule.getRuleId();
        long ruleAssignerId = ruleAssigner.getAssignerId();
        long oshiSystemId = oshiSystem.oshiSystemId;

        // Any exception inside ends the whole run in the catch below, so entries after the failing
        // one are not processed. Causes include a missing or wrongly typed JSON member, an empty
        // results array, or a DB error.
        try
        {
            // get first array entry of javaScriptFunctionResultsArray
            JsonArray javaScriptFunctionResultsArray = javaScriptProcessorResponse.get("javaScriptFunctionResultsArray").asArray();
            // Only the first function result is read, and any further entries in the array are
            // ignored.
            JsonObject javaScriptFunctionResult = javaScriptFunctionResultsArray.get(0).asObject();
            String javaScriptFunctionName = javaScriptFunctionResult.getString("javaScriptFunctionName","");
            // A missing functionExecuted flag counts as not executed.
            boolean functionExecuted = javaScriptFunctionResult.getBoolean("functionExecuted",false);
            JsonObject functionCallResult = javaScriptFunctionResult.get("functionCallResult").asObject();
            String functionCallResultDataType = functionCallResult.getString("dataType", "");

            if (functionExecuted == false)
            {
                userLog.addLogEntry(
                        monitoringGroupId,
                        ruleId,
                        "WARN",
                        "OSHI system[" + oshiSystemId + "] Rule[" + ruleId + "] JavaScript function '" + javaScriptFunctionName + "' not executed or execution failed",
                        javaScriptProcessorResponse);
                return;
            }
            // Three checks run in order: not executed, no function result, and any data type other
            // than object. Each one logs a warning with the raw response and returns without
            // touching any alert context.
            if (functionCallResultDataType.compareTo("noFunctionResult") == 0)
            {
                userLog.addLogEntry(
                        monitoringGroupId,
                        ruleId,
                        "WARN",
                        "OSHI system[" + oshiSystemId + "] Rule[" + ruleId + "] JavaScript function '" + javaScriptFunctionName + "' did not return a function result",
                        javaScriptProcessorResponse);
                return;
            }
            else if (functionCallResultDataType.compareTo("object") != 0)
            {
                userLog.addLogEntry(
                        monitoringGroupId,
                        ruleId,
                        "WARN",
                        "OSHI system[" + oshiSystemId + "] Rule[" + ruleId + "] JavaScript function '" + javaScriptFunctionName + "' did return an unsupported data type as function result",
                        javaScriptProcessorResponse);
                return;
            }

            // data type of function call result is an object
            JsonObject functionCallResultValue = functionCallResult.get("value").asObject();

            // A result object without alertContextArray is accepted silently: nothing is logged
            // and no context changes.
            if (functionCallResultValue.names().contains("alertContextArray") == true)
            {
                JsonArray alertContextArray = functionCallResultValue.get("alertContextArray").asArray();

                for (JsonValue jsonValue : alertContextArray)
                {
                    JsonObject alertContextObject = jsonValue.asObject();
                    // All four fields default to an empty string and are trimmed, so a value made
                    // only of spaces counts as missing in the checks below.
                    String alertContextKey = alertContextObject.getString("alertContextKey", "").trim();
                    String alertContextDescription = alertContextObject.getString("alertContextDescription", "").trim();
                    String alertMessage = alertContextObject.getString("alertMessage", "").trim();
                    String alertStatus = alertContextObject.getString("alertStatus", "").trim();

                    // validate alert context data
                    if (alertContextKey.length() == 0)
                    {
                        userLog.addLogEntry(
                                monitoringGroupId,
                                ruleId,
                                "WARN",
                                "OSHI system[" + oshiSystemId + "] Rule[" + ruleId + "] JavaScript function '" + javaScriptFunctionName + "' return no or a blank alertContextKey",
                                javaScriptProcessorResponse);
                        continue;
                    }

                    // The alert message must also be non-blank. The description is not checked and
                    // may be stored empty.
                    if (alertMessage.length() == 0)
                    {
                        userLog.addLogEntry(
                                monitoringGroupId,
                                ruleId,
                                "WARN",
                                "OSHI system[" + oshiSystemId + "] Rule[" + ruleId + "] JavaScript function '" + javaScriptFunctionName + "' return no or a blank alertContextDescription",
                                javaScriptProcessorResponse);
                        continue;
                    }

                    // The status must match one of AlertContextData's valid values exactly, case
                    // included, after trimming. An unknown value skips only this entry.
                    if (AlertContextData.VALID_ALERT_STATUS_SET.contains(alertStatus) == false)
                    {
                        userLog.addLogEntry(
                                monitoringGroupId,
                                ruleId,
                                "WARN",
                                "OSHI system[" + oshiSystemId + "] Rule[" + ruleId + "] JavaScript function '" + javaScriptFunctionName + "' return no or an invalid alertStatus '" + alertStatus + "'",
                                javaScriptProcessorResponse);
                        continue;
                    }

                    // check if alert context exists in DB
                    if (AlertContext.alertContextExists(httpdContext, userId, ruleAssignerId, alertContextKey) == false)
                    {
                        // alert context not exists, insert a new alert context into the DB
                        long alertId = -1;
                        // A context first seen with status ok keeps -1 for both alert id and its
                        // timestamp, meaning no alert is open. Only a non-ok status draws an id.
                        long alertIdCreateTimestamp = -1;

                        if (alertStatus.compareTo("ok") != 0)
                        {
                            // The id is the next value of the alertIdCounter in the DB. For
                            // example, with the counter at 41 this context gets alert id 42.
                            alertId = EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "alertIdCounter");
                            alertIdCreateTimestamp = System.currentTimeMillis();
                        }

                        // The context is stored even with status ok, so a later result can detect
                        // a change away from ok.
                        AlertContext.insertNewAlertContext(httpdContext, userId, ruleAssignerId, alertContextKey, alertId, alertIdCreateTimestamp, alertContextDescription, alertMessage, alertStatus, oshiSystemId);

                        if (alertStatus.compareTo("ok") != 0)
                        {
                            // The inserted row is read back to get a full AlertContextData for the
                            // processors. The previous data is null because no earlier state
                            // exists.
                            AlertContextData alertContextData = AlertContext.getAlertContext(httpdContext, userId, ruleAssignerId, alertContextKey);
                            releaseAlertNotifications(null, alertContextData, AlertType.ALERT_TYPE_NEW_ALERT, alertContextObject);
                        }
                    }
                    else
                    {
                        // A null result skips this entry with a level 8 server log message instead
                        // of a user log entry.
                        AlertContextData alertContextData = AlertContext.getAlertContext(httpdContext, userId, ruleAssignerId, alertContextKey);

                        if (alertContextData == null)
                        {
                            log.message(
                                    8,
                                    "Alert context not exists in DB | userId = " + userId + ", ruleId = " + ruleId + ", ruleAssignerId = " + ruleAssignerId + ", alertContextKey = " + alertContextKey);
                            continue;
                        }

                        // The clone keeps the stored status and alert id from before the setters
                        // below change them. Processors receive both the clone and the updated
                        // object.
                        AlertContextData previousAlertContextData = alertContextData.getClone();
                        String previousAlertStatus = previousAlertContextData.getAlertStatus();

                        // copy the new data into the existing alert context object
                        alertContextData.setAlertContextDescription(alertContextDescription);
                        alertContextData.setAlertMessage(alertMessage);
                        alertContextData.setOshiSystemId(oshiSystemId);
                        // Description, message, system id and update time are refreshed on every
                        // result, whatever the status does.
                        alertContextData.setLastUpdatedTimestamp(System.currentTimeMillis());

                        // This is an exact string comparison, so only an identical status counts
                        // as unchanged.
                        if (previousAlertStatus.compareTo(alertStatus) != 0)
                        {
                            // alertStatus changed
                            alertContextData.setAlertStatus(alertStatus);
                            alertContextData.setLastAlertStatusChangedTimestamp(System.currentTimeMillis());
                            // The repeat count restarts at 0 on every status change and grows by
                            // one for each following result with the same status.
                            alertContextData.setLastAlertStatusChangedRepeatCount(0);

                            // if status was changed to OK, reset alert id and alert timestamp
                            if (alertStatus.compareTo("ok") == 0)
                            {
                                // Changing to ok closes the alert: the id and its create timestamp
                                // both go back to -1.
                                alertContextData.setAlertId(-1);
                                alertContextData.setAlertIdCreateTimestamp(-1);

                                // if previous status was not OK...
                                if (previousAlertStatus.compareTo("ok") != 0)
                                {
                                    // The status changed and is now ok, so the previous status is
                                    // never ok here. Every change to ok therefore releases a
                                    // canceled notification, with the old id in
                                    // previousAlertContextData.
                                    releaseAlertNotifications(previousAlertContextData, alertContextData, AlertType.ALERT_TYPE_CANCELED_ALERT, alertContextObject);
                                }
                            }
                            else if ((previousAlertStatus.compareTo("ok") == 0) &&
                                    (alertStatus.compareTo("ok") != 0))
                            {
                                // if previous status was OK and status was changed to an alert status, set new alert id and alert timestamp
                                alertContextData.setAlertId(EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "alertIdCounter"));
                                // The create timestamp records when this alert id was issued,
                                // separately from the status-change timestamp set above.
                                alertContextData.setAlertIdCreateTimestamp(System.currentTimeMillis());

                                // Example: the previous status is ok, the new one is X, and the
                                // counter stands at 41. The context gets id 42 and a new-alert
                                // notification is released.
                                releaseAlertNotifications(previousAlertContextData, alertContextData, AlertType.ALERT_TYPE_NEW_ALERT, alertContextObject);
                            }
                            else
                            {
                                // if none of the above ifs matched, then this is an alert status change, not a repeated alert, not a cancelled alert and not a new alert
                                releaseAlertNotifications(previousAlertContextData, alertContextData, AlertType.ALERT_TYPE_MODIFIED_ALERT, alertContextObject);
                            }
                        }
                        else
                        {
                            // alertStatus not changed
                            alertContextData.setLastAlertStatusChangedRepeatCount(alertContextData.getLastAlertStatusChangedRepeatCount() + 1);

                            // A repeated notification is released for every result whose status
                            // matches the stored one, including a status that stays ok. The alert
                            // id is left unchanged.
                            releaseAlertNotifications(previousAlertContextData, alertContextData, AlertType.ALERT_TYPE_REPEATED_ALERT, alertContextObject);
                        }

                        // The update runs after notifications are released, so processors see the
                        // new values before they are persisted. An exception here jumps to the
                        // catch and stops processing of the remaining entries.
                        AlertContext.updateAlertContext(httpdContext, alertContextData);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The user log gets a generic error with the raw response. The server log gets the
            // exception at level 9 with identifying ids.
            userLog.addLogEntry(
                    monitoringGroupId,
                    ruleId,
                    "ERROR",
                    "OSHI system[" + oshiSystemId + "] Rule[" + ruleId + "] processing of JavaScript function result failed",
                    javaScriptProcessorResponse);
            log.message(
                    9,
                    "Processing of JavaScript function result failed | userId = " + userId + ", monitoringGroupId = " + monitoringGroupId + ", ruleId = " + ruleId + ", oshiDaemonUniqueId = " + oshiSystem.oshiDaemonUniqueId,
                    ex);
        }
    }

    /**
     * Collects the devices for the given alert context and type and sends one notification per
     * device, each in its own try so that one failing device does not stop the rest.
     */
    private void releaseAlertNotifications(AlertContextData previousAlertContextData, AlertContextData alertContextData, String alertType, JsonObject alertContextObject)
    {
        // clone for OSHI Monitoring Webhook Alert Device processor
        JsonObject clonedAlertContextObject = Json.parse(alertContextObject.toString()).asObject();

        // get all enabled alert devices for this monitoring Rule
        ArrayList<SystemMonitoringAlertGroup> alertGroupsList = new ArrayList<>(enabledAlertGroupsMap.values());
        // The lookup receives the alert context and alert type along with the alert groups. Its
        // results are read through the four getters below once execute has run.
        GetAlertDevicesOfExecutedMonitoringRule getAlertDevicesOfExecutedMonitoringRule =
                new GetAlertDevicesOfExecutedMonitoringRule(
                        serverContext,
                        userId,
                        alertGroupsList,
                        alertContextData,
                        alertType);

        try
        {
            // On a DB error during lookup, the error is logged to the user log and no notification
            // of any kind is sent for this change.
            getAlertDevicesOfExecutedMonitoringRule.execute();
        }
        catch (SQLException sex)
        {
            userLog.addLogEntry(
                    monitoringGroup.getMonitoringGroupId(),
                    monitoringRule.getRuleId(),
                    "ERROR",
                    "DB error on Alert Processor for get Alert Devices for executed Monitoring Rule[" + monitoringRule.getRuleId() + "] ",
                    sex);
            return;
        }
        // With no devices there is nothing to send, and the JSON copy made above is discarded.
        if (getAlertDevicesOfExecutedMonitoringRule.getNumAlertDevices() == 0)
        {
            return;
        }

        ArrayList<MonitoringAlertDeviceEmailTable.Data> emailAlertDeviceList = getAlertDevicesOfExecutedMonitoringRule.getEmailAlertDeviceList();
        ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> mobileCompanionDeviceList = getAlertDevicesOfExecutedMonitoringRule.getMobileCompanionDeviceList();
        ArrayList<MonitoringAlertDeviceSmsTable.Data> smsAlertDeviceList = getAlertDevicesOfExecutedMonitoringRule.getSmsAlertDeviceList();
        ArrayList<OshiMonitoringAlertDeviceWebhookTable.Data> oshiMonitoringWebhookAlertDeviceList = getAlertDevicesOfExecutedMonitoringRule.getOshiMonitoringWebhookAlertDeviceList();

        // call processors for all alert devices with transmission types eMail, SMS or Mobile Companion
        for (MonitoringAlertDeviceEmailTable.Data emailAlertDevice : emailAlertDeviceList)
        {
            try
            {
                // The e-mail, mobile companion and SMS processors all receive the same original
                // alertContextObject instance.
                EmailNotificationProcessor emailNotificationProcessor =
                        new EmailNotificationProcessor(
                                serverContext,
                                userId,
                                monitoringGroup,
                                monitoringRule,
                                oshiSystem,
                                emailAlertDevice,
                                previousAlertContextData,
                                alertContextData,
                                alertType,
                                alertContextObject);
                emailNotificationProcessor.transmitNotification();
            }
            catch (Exception ex)
            {
                // The error is logged with the target address, and the loop continues with the
                // next device.
                userLog.addLogEntry(
                        monitoringGroup.getMonitoringGroupId(),
                        monitoringRule.getRuleId(),
                        "ERROR",
                        "Failed to process Email notification to " + emailAlertDevice.emailAddress,
                        ex);
            }
        }

        // Mobile companion devices are served only after every e-mail device has been tried, and
        // SMS devices after these.
        for (MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanionAlertDevice : mobileCompanionDeviceList)
        {
            try
            {
                MobileCompanionNotificationProcessor mobileCompanionNotificationProcessor =
                        new MobileCompanionNotificationProcessor(
                                serverContext,
                                userId,
                                monitoringGroup,
                                monitoringRule,
                                oshiSystem,
                                mobileCompanionAlertDevice,
                                previousAlertContextData,
                                alertContextData,
                                alertType,
                                alertContextObject);
                mobileCompanionNotificationProcessor.transmitNotification();
            }
            catch (Exception ex)
            {
                userLog.addLogEntry(
                        monitoringGroup.getMonitoringGroupId(),
                        monitoringRule.getRuleId(),
                        "ERROR",
                        "Failed to process Mobile Companion notification to device " + mobileCompanionAlertDevice.mobileCompanionDeviceId,
                        ex);
            }
        }

        for (MonitoringAlertDeviceSmsTable.Data smsAlertDevice : smsAlertDeviceList)
        {
            try
            {
                SmsNotificationProcessor smsNotificationProcessor =
                        new SmsNotificationProcessor(
                                serverContext,
                                userId,
                                monitoringGroup,
                                monitoringRule,
                                oshiSystem,
                                smsAlertDevice,
                                previousAlertContextData,
                                alertContextData,
                                alertType,
                                alertContextObject);
                smsNotificationProcessor.transmitNotification();
            }
            catch (Exception ex)
            {
                userLog.addLogEntry(
                        monitoringGroup.getMonitoringGroupId(),
                        monitoringRule.getRuleId(),
                        "ERROR",
                        "Failed to process SMS notification to " + smsAlertDevice.smsPhoneNumber,
                        ex);
            }
        }

        for (OshiMonitoringAlertDeviceWebhookTable.Data oshiMonitoringWebhookAlertDevice : oshiMonitoringWebhookAlertDeviceList)
        {
            try
            {
                // Only the webhook processor gets the copy parsed from the JSON text. That copy is
                // a separate object tree, so whatever the webhook processor does to it cannot
                // reach the instance the other processors share.
                OshiMonitoringWebhookNotificationProcessor oshiMonitoringWebhookNotificationProcessor =
                        new OshiMonitoringWebhookNotificationProcessor(
                                serverContext,
                                userId,
                                monitoringGroup,
                                monitoringRule,
                                oshiSystem,
                                oshiMonitoringWebhookAlertDevice,
                                previousAlertContextData,
                                alertContextData,
                                alertType,
                                clonedAlertContextObject);
                // Webhook devices run a JavaScript webhook instead of a transmit method. Failures
                // are logged under the device's description.
                oshiMonitoringWebhookNotificationProcessor.callJavaScriptWebhook();
            }
            catch (Exception ex)
            {
                userLog.addLogEntry(
                        monitoringGroup.getMonitoringGroupId(),
                        monitoringRule.getRuleId(),
                        "ERROR",
                        "Failed to call JavaScript Webhook '" + oshiMonitoringWebhookAlertDevice.deviceDescription + "'",
                        ex);
            }
        }
    }
}
