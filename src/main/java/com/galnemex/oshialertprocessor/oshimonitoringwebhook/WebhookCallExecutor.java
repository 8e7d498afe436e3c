/*
 * Builds the inputs for a user-defined webhook JavaScript function from one alert notification and
 * runs it on the user's JavaScript processor, reporting whether the script says the webhook was
 * sent. The constructor sets up the loggers and per-user log, then execute does all the work in
 * order: it assembles an alert context and a webhook context as JSON, makes sure the script
 * libraries are in the processor's cache, sends the execution request and reads back the
 * function's boolean result. Every failure is written to the server log, the user's circular log
 * and the per-call memory log, and execute returns false. After execute, the getters expose the
 * memory log, the alert context that was built and the processor's execution log.
 */
package com.galnemex.oshialertprocessor.oshimonitoringwebhook;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.db.AlertContextData;
import com.galnemex.oshialertprocessor.db.autogen.OshiMonitoringAlertDeviceWebhookTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.javascript.JavaScriptExecutionLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringGroupAssignedRule;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;
import com.galnemex.tools.lib.Utils;
import com.galnemex.tools.logging.MemoryLogAdapter;

import java.util.HashSet;

/**
 * Executes the webhook JavaScript.
 */
public class WebhookCallExecutor {


    // =============================================================================================================================================================
    // Variables & Constants

    private final ServerContext serverContext;

    private final HTTPdLogAdapterInterface log;
    private final UserAlertProcessorCircularLog userLog;
    /**
     * Memory log owned by this executor; it collects the messages of one webhook call so a caller
     * can read them back through getWebhookLog.
     */
    private final MemoryLogAdapter webhookLog;
    /**
     * Stays null until execute reaches the alert context step, so getWebhookAlertContext returns
     * null if execute was never called or failed before that step.
     */
    private JsonObject webhookAlertContext = null;
    /**
     * Only set once the execution request has returned without an error flag, so it stays null
     * after any earlier failure.
     */
    private JavaScriptExecutionLog javaScriptExecutionLog = null;
    private final long userId;
    private final WebhookNotification webhookNotification;

    // =============================================================================================================================================================
    // Executor

    public WebhookCallExecutor(final ServerContext serverContext_, final WebhookNotification webhookNotification_) {
        // Only stores collaborators and opens the logs; no request to the JavaScript processor is
        // made until execute is called.
        this.serverContext = serverContext_;
        this.log = serverContext.getLogAdapter();
        this.userId = webhookNotification_.getUserId();
        this.userLog = UserAlertProcessorLogMap.getUserCircularLog(this.userId);
        webhookLog = new MemoryLogAdapter();
        // The time zone entry written next uses level 7, the same level set here.
        webhookLog.setLogLevel(7);
        webhookLog.message(7, "Log Time Zone = " + Utils.getCurrentTimeZoneAsString());


        this.webhookNotification = webhookNotification_;
    }

    /**
     * Returns true only when the processor ran the configured function and that function returned
     * the boolean true; any communication error, error response, missing or non-boolean result, or
     * thrown exception gives false after logging.
     */
    public boolean execute() {
        final OshiMonitoringAlertDeviceWebhookTable.Data webhookAlertDevice = webhookNotification.getWebhookAlertDevice();
        final SystemMonitoringGroup monitoringGroup = webhookNotification.getMonitoringGroup();
        final SystemMonitoringRule monitoringRule = webhookNotification.getMonitoringRule();

        try {

            // --- Prepare context data ---

            final AlertContextData currentAlertContextData = webhookNotification.getAlertContextData();
            final AlertContextData previousAlertContextData = webhookNotification.getPreviousAlertContextData();
            webhookNotification.getAlertContextObject();

            // The field is assigned here, before any processor call, so the alert context is kept
            // for the caller even if a later step fails.
            webhookAlertContext = currentAlertContextData.toJsonObject();
            webhookAlertContext.add("oshiSystemDescription", webhookNotification.getOshiSystem().systemDescription);
            webhookAlertContext.add("oshiDaemonUniqueId", webhookNotification.getOshiSystem().oshiDaemonUniqueId);

            // Without a previous alert the key still gets the text "[no data]", so the script can
            // always read previousAlertStatus.
            if (previousAlertContextData != null) {
                webhookAlertContext.add("previousAlertStatus", previousAlertContextData.getAlertStatus());
            } else {
                webhookAlertContext.add("previousAlertStatus", "[no data]");
            }

            // Maps the notification's alert type to the name the script sees; for example
            // "repeated" becomes "repeatedAlert". Any other value throws, and the outer catch
            // turns that into a logged false.
            switch (webhookNotification.getAlertType()) {
                case "new": {
                    webhookAlertContext.add("alertType", "newAlert");
                    break;
                }
                case "modified": {
                    webhookAlertContext.add("alertType", "modifiedAlert");
                    break;
                }
                case "repeated": {
                    webhookAlertContext.add("alertType", "repeatedAlert");
                    break;
                }
                case "canceled": {
                    webhookAlertContext.add("alertType", "canceledAlert");

                    // for canceled alerts the alert ID and its create timestamp are taken from the previous alert
                    if (previousAlertContextData != null) {
                        // set replaces the keys copied from the current context, so a canceled
                        // alert reports the ID and create timestamp of the alert it ends; with no
                        // previous data the current values stay.
                        webhookAlertContext.set("alertId", previousAlertContextData.getAlertId());
                        webhookAlertContext.set("alertIdCreateTimestamp", previousAlertContextData.getAlertIdCreateTimestamp());
                    }

                    break;
                }
                default: {
                    throw new WebhookTransmitException("Internal Error: unsupported alert type '" + webhookNotification.getAlertType() + "'");
                }
            }

            // --- Prepare webhook data ---

            final JsonObject webhookContext = new JsonObject();
            // Only a flag value of exactly 1 counts as true; for any other value the certificate
            // object is not added at all.
            webhookContext.add("hasClientCertificate", (webhookAlertDevice.flagAuthWithClientCertificate.longValue()==1));
            if (webhookAlertDevice.flagAuthWithClientCertificate.longValue()==1) {
                final JsonObject clientCertificate = new JsonObject();
                clientCertificate.add("fileName", webhookAlertDevice.clientCertificateFileName);
                clientCertificate.add("fileContentB64", webhookAlertDevice.clientCertificateContentB64);
                clientCertificate.add("passwordB64", webhookAlertDevice.clientCertificatePasswordB64);
                webhookContext.add("clientCertificate", clientCertificate);
            }
            // The assigned systems, rules and alert groups arrays are dropped so the script gets
            // the group's own fields without those lists.
            final JsonObject webhookContextMonitoringGroupObject = monitoringGroup.toJsonObject();
            webhookContextMonitoringGroupObject.remove("assignedOshiSystemsArray");
            webhookContextMonitoringGroupObject.remove("assignedRulesArray");
            webhookContextMonitoringGroupObject.remove("assignedAlertGroupsArray");
            webhookContext.add("monitoringGroup", webhookContextMonitoringGroupObject);
            // The rule assigner is looked up by the ID in the current alert context; a null result
            // would make the next line throw, which the outer catch turns into false.
            final SystemMonitoringGroupAssignedRule webhookContextRuleAssigner = monitoringGroup.getAssignedMonitoringRule(webhookNotification.getAlertContextData().getRuleAssignerId());
            webhookContext.add("ruleAssigner", webhookContextRuleAssigner.toJsonObject());
            // The rule's script code, its checksum and its library list are removed, so the
            // webhook script does not receive the monitoring rule's own JavaScript.
            final JsonObject webhookContextMonitoringRuleObject = monitoringRule.toJsonObject();
            webhookContextMonitoringRuleObject.remove("javaScriptLibrariesArray");
            webhookContextMonitoringRuleObject.remove("javaScriptCodeB64");
            webhookContextMonitoringRuleObject.remove("javaScriptCodeMD5");
            webhookContext.add("monitoringRule", webhookContextMonitoringRuleObject);

            // --- Check JavaScript libraries ---

            final JsonArray javaScriptLibrariesArray = Json.parse(webhookAlertDevice.javaScriptLibrariesJsonArray).asArray();
            if (javaScriptLibrariesArray.size() > 0) {

                // Only file names and MD5 values are sent, so the processor can check its cache
                // without receiving the library sources.
                final JsonArray sendJavaScriptLibrariesArray = new JsonArray();
                for (JsonValue jsonValue : javaScriptLibrariesArray) {
                    final JsonObject o = jsonValue.asObject();
                    final String libraryFileName = o.getString("libraryFileName", "");
                    final String librarySourceCodeMD5 = o.getString("librarySourceCodeMD5", "");
                    final JsonObject oo = new JsonObject();
                    oo.add("libraryFileName", libraryFileName);
                    oo.add("libraryFileMD5", librarySourceCodeMD5);
                    sendJavaScriptLibrariesArray.add(oo);
                }
                JsonObject requestObject = new JsonObject();
                requestObject.add("action", "verifyCachedJavaScriptLibraries");
                requestObject.add("javaScriptLibrariesArray", sendJavaScriptLibrariesArray);
                long requestId;
                // Sending and waiting are two steps: the send returns a request ID, and the
                // response is then awaited for that ID from the user's request handler, here with
                // a limit of 15.
                try {
                    requestId = serverContext.getJavaScriptProcessorWatchdogThread().sendJavaScriptProcessorRequest(userId, requestObject);
                } catch (Exception ex) {
                    log.message(9, "Communication with JavaScript processor failed | userId = " + userId, ex);
                    userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(),"ERROR", "Communication with JavaScript processor failed", ex);
                    webhookLog.message(9, "Communication with JavaScript processor failed", ex);
                    return false;
                }
                JsonObject responseObject;
                try {
                    responseObject = serverContext.getJavaScriptProcessorWatchdogThread().getJavaScriptProcessorRequestHandlerOfUser(userId).waitForJavaScriptProcessorResponse(requestId, 15);
                } catch (Exception ex) {
                    log.message(9, "Communication with JavaScript processor failed | userId = " + userId, ex);
                    userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(),"ERROR", "Communication with JavaScript processor failed", ex);
                    webhookLog.message(9, "Communication with JavaScript processor failed", ex);
                    return false;
                }
                // A response flagged isError is treated like a failed call; its genericErrorText,
                // or an empty string, goes to all three logs.
                if (responseObject.getBoolean("isError", false)) {
                    final String genericErrorText = responseObject.getString("genericErrorText", "");
                    log.message(9, "Communication with JavaScript processor failed | userId = " + userId + " | error = " + genericErrorText);
                    userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(),"ERROR", "Communication with JavaScript processor failed. error= " + genericErrorText);
                    webhookLog.message(9, "Communication with JavaScript processor failed. error = " + genericErrorText);
                    return false;
                }
                // A library whose entry lacks the cached field counts as not cached, because
                // getBoolean defaults to false.
                final HashSet<String> nonCachedLibraryFileNamesSet = new HashSet<>();
                final JsonArray cachedJavaScriptLibrariesArray = responseObject.get("cachedJavaScriptLibrariesArray").asArray();
                for (JsonValue jsonValue : cachedJavaScriptLibrariesArray) {
                    final JsonObject o = jsonValue.asObject();
                    final String libraryFileName = o.getString("libraryFileName", "");
                    final boolean cached = o.getBoolean("cached", false);
                    if (cached == false) {
                        nonCachedLibraryFileNamesSet.add(libraryFileName);
                    }
                }

                // Upload is only needed when at least one library is missing; for example, with
                // libraries a.js and b.js where only b.js is reported uncached, only b.js is sent
                // with its Base64 source.
                if (nonCachedLibraryFileNamesSet.size() > 0) {

                    final JsonArray uploadJavaScriptLibrariesArray = new JsonArray();
                    // Walks the original library list again because only it holds the Base64
                    // source code; the processor's answer carries names only.
                    for (JsonValue jsonValue : javaScriptLibrariesArray) {
                        final JsonObject o = jsonValue.asObject();
                        final String libraryFileName = o.getString("libraryFileName", "");
                        if (nonCachedLibraryFileNamesSet.contains(libraryFileName)) {
                            final JsonObject oo = new JsonObject();
                            oo.add("libraryFileName", libraryFileName);
                            oo.add("libraryFileContentB64", o.getString("librarySourceCodeB64", ""));
                            uploadJavaScriptLibrariesArray.add(oo);
                        }
                    }

                    requestObject = new JsonObject();
                    requestObject.add("action", "uploadJavaScriptLibrariesToCache");
                    requestObject.add("javaScriptLibrariesArray", uploadJavaScriptLibrariesArray);

                    try {
                        requestId = serverContext.getJavaScriptProcessorWatchdogThread().sendJavaScriptProcessorRequest(userId, requestObject);
                    } catch (Exception ex) {
                        log.message(9, "Communication with JavaScript processor failed | userId = " + userId, ex);
                        userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(),"ERROR", "Communication with JavaScript processor failed", ex);
                        webhookLog.message(9, "Communication with JavaScript processor failed", ex);
                        return false;
                    }
                    try {
                        // The upload wait uses a limit of 30, twice the limit of the cache check.
                        responseObject = serverContext.getJavaScriptProcessorWatchdogThread().getJavaScriptProcessorRequestHandlerOfUser(userId).waitForJavaScriptProcessorResponse(requestId, 30);
                    } catch (Exception ex) {
                        log.message(9, "Communication with JavaScript processor failed | userId = " + userId, ex);
                        userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(),"ERROR", "Communication with JavaScript processor failed", ex);
                        webhookLog.message(9, "Communication with JavaScript processor failed", ex);
                        return false;
                    }
                    if (responseObject.getBoolean("isError", false)) {
                        final String genericErrorText = responseObject.getString("genericErrorText", "");
                        log.message(9, "Communication with JavaScript processor failed | userId = " + userId + " | error = " + genericErrorText);
                        userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(),"ERROR", "Communication with JavaScript processor failed. error= " + genericErrorText);
                        webhookLog.message(9, "Communication with JavaScript processor failed. error = " + genericErrorText);
                        return false;
                    }
                }

            }

            // --- Execute Webhook JavaScript ---

            JsonObject requestObject = new JsonObject();
            requestObject.add("action", "executeJavaScript");
            // 65000 milliseconds is the processing limit handed to the processor, below the wait
            // limit of 70 used when reading the response.
            requestObject.add("processingTimeoutMillis", 65000L);
            requestObject.add("mainExecutionScriptB64", webhookAlertDevice.javaScriptCodeB64);
            final JsonArray useCachedJavaScriptLibraries = new JsonArray();
            // Every configured library is listed by name, whether it was already cached or just
            // uploaded.
            for (JsonValue jsonValue : javaScriptLibrariesArray) {
                final JsonObject o = jsonValue.asObject();
                final String libraryFileName = o.getString("libraryFileName", "");
                useCachedJavaScriptLibraries.add(libraryFileName);
            }
            requestObject.add("useCachedJavaScriptLibraries", useCachedJavaScriptLibraries);
            final JsonArray setPredefinedArraysArray = new JsonArray();
            requestObject.add("setPredefinedArraysArray", setPredefinedArraysArray);
            final JsonArray setPredefinedObjectsArray = new JsonArray();
            requestObject.add("setPredefinedObjectsArray", setPredefinedObjectsArray);
            final JsonArray functionCallParameterArray = new JsonArray();

            // The two parameters are passed by position, so the alert context must stay first and
            // the webhook context second; both are sent as JSON text with the type jsonObject.
            final JsonObject ruleConfigParameter_1 = new JsonObject();              // <alertContext>
            ruleConfigParameter_1.add("parameterType", "jsonObject");
            ruleConfigParameter_1.add("parameterTextValue", webhookAlertContext.toString());
            functionCallParameterArray.add(ruleConfigParameter_1);

            final JsonObject ruleConfigParameter_2 = new JsonObject();              // <webhookContext>
            ruleConfigParameter_2.add("parameterType", "jsonObject");
            ruleConfigParameter_2.add("parameterTextValue", webhookContext.toString());
            functionCallParameterArray.add(ruleConfigParameter_2);

            // The same function name is used later to find this call's result in the response.
            final String javaScriptFunctionName = webhookAlertDevice.javaScriptFunctionName;
            final JsonArray setCallJavaScriptFunctionsArray = new JsonArray();
            final JsonObject functionCallObject = new JsonObject();
            functionCallObject.add("javaScriptFunctionName", javaScriptFunctionName);
            functionCallObject.add("functionCallParameterArray", functionCallParameterArray);
            setCallJavaScriptFunctionsArray.add(functionCallObject);

            requestObject.add("setCallJavaScriptFunctionsArray", setCallJavaScriptFunctionsArray);

            long requestId;
            try {
                requestId = serverContext.getJavaScriptProcessorWatchdogThread().sendJavaScriptProcessorRequest(userId, requestObject);
            } catch (Exception ex) {
                log.message(9, "Communication with JavaScript processor failed | userId = " + userId, ex);
                userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(),"ERROR", "Communication with JavaScript processor failed", ex);
                webhookLog.message(9, "Communication with JavaScript processor failed", ex);
                return false;
            }
            JsonObject responseObject;
            try {
                responseObject = serverContext.getJavaScriptProcessorWatchdogThread().getJavaScriptProcessorRequestHandlerOfUser(userId).waitForJavaScriptProcessorResponse(requestId, 70);
            } catch (Exception ex) {
                log.message(9, "Communication with JavaScript processor failed | userId = " + userId, ex);
                userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(),"ERROR", "Communication with JavaScript processor failed", ex);
                webhookLog.message(9, "Communication with JavaScript processor failed", ex);
                return false;
            }
            if (responseObject.getBoolean("isError", false)) {
                final String genericErrorText = responseObject.getString("genericErrorText", "");
                log.message(9, "Communication with JavaScript processor failed | userId = " + userId + " | error = " + genericErrorText);
                userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(),"ERROR", "Communication with JavaScript processor failed. error= " + genericErrorText);
                webhookLog.message(9, "Communication with JavaScript processor failed. error = " + genericErrorText);
                return false;
            }

            // Stored before the result is checked, so the script's execution log is available even
            // when the function result is rejected below.
            javaScriptExecutionLog = new JavaScriptExecutionLog(responseObject.get("executionLog").asObject());

            boolean javaScriptFunctionExecuted = false;
            boolean webhookExecuted = false;
            JsonArray javaScriptFunctionResultsArray = responseObject.get("javaScriptFunctionResultsArray").asArray();
            // Only the first result whose function name matches is considered; the loop breaks
            // after it, and results for other names are skipped.
            for (JsonValue jsonValue : javaScriptFunctionResultsArray) {
                final JsonObject functionResultObject = jsonValue.asObject();
                if (functionResultObject.getString("javaScriptFunctionName", "").compareTo(javaScriptFunctionName) != 0) {
                    continue;
                }
                javaScriptFunctionExecuted = functionResultObject.getBoolean("functionExecuted", false);
                if (javaScriptFunctionExecuted == true) {
                    final JsonObject functionCallResult = functionResultObject.get("functionCallResult").asObject();
                    final String functionResultDataType = functionCallResult.getString("dataType", "");
                    // A result of any other type, such as a string "true", is rejected with a
                    // logged error instead of being converted.
                    if (functionResultDataType.compareTo("boolean") != 0) {
                        final String errorText = "The JavaScript function " + javaScriptFunctionName + "(...) does not return a boolean value";
                        log.message(9, errorText + " | userId = " + userId);
                        userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(), "ERROR", errorText);
                        webhookLog.message(9, errorText);
                        return false;
                    }
                    // A boolean result without a value key reads as false.
                    webhookExecuted = functionCallResult.getBoolean("value", false);
                }
                break;
            }
            // Covers both a matching entry with functionExecuted false and a response with no
            // entry for the function name at all.
            if (javaScriptFunctionExecuted==false) {
                final String errorText = "The JavaScript function " + javaScriptFunctionName + "(...) was not executed";
                log.message(9, errorText + " | userId = " + userId);
                userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(), "ERROR", errorText);
                webhookLog.message(9, errorText);
                return false;
            }

            // False here means the script ran and returned false; this path writes nothing to the
            // logs.
            return webhookExecuted;

        } catch (Exception ex) {
            final String errorText = "Error in " + this.getClass().getSimpleName();
            log.message(9, errorText + " | userId = " + userId, ex);
            userLog.addLogEntry(monitoringGroup.getMonitoringGroupId(), monitoringRule.getRuleId(), "ERROR", errorText, ex);
            webhookLog.message(9, errorText, ex);
            return false;
        }
    }

    /**
     * The same log instance for the whole life of the executor, holding the time zone line and any
     * errors from execute.
     */
    public MemoryLogAdapter getWebhookLog() {
        return webhookLog;
    }

    /**
     * Returns the context built during execute, or null if execute has not got that far.
     */
    public JsonObject getWebhookAlertContext() {
        return webhookAlertContext;
    }

    /**
     * Null unless execute received an execution response without an error flag.
     */
    public JavaScriptExecutionLog getJavaScriptExecutionLog() {
        return javaScriptExecutionLog;
    }

} // EOF class
