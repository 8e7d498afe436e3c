/*
 * Runs one monitoring rule of one user's monitoring group on its own thread. run() first adds the
 * rule's enabled alert groups to the shared enabledAlertGroupsMap while holding the user's
 * configuration lock. It then picks an execution path from the assigner's execution target. On the
 * alert processor path, the rule's JavaScript libraries are synchronised with the JavaScript
 * processor's cache, and then one "executeJavaScript" request is built, sent and awaited for each
 * connected OSHI system; each result goes to FunctionResultProcessor. On the OSHI-systems path,
 * one ExecuteRuleOnOshiSystemThread is started per capable daemon and polled until all finish or
 * six minutes pass.
 */
package com.galnemex.oshialertprocessor.monitoring;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.db.RuleContext;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable.Data;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;
import com.galnemex.oshialertprocessor.oshi.CircularInfoList;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.oshialertprocessor.product.UserConfigurationLockMap;
import com.galnemex.server.oshi.SystemMonitoringAlertGroup;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringGroupAssignedRule;
import com.galnemex.server.oshi.SystemMonitoringGroupAssignedRuleAssignedAlertGroup;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.server.oshi.SystemMonitoringRuleConfigurationInputField;
import com.galnemex.server.oshi.SystemMonitoringRuleJavaScriptFunctionParameter;
import com.galnemex.server.oshi.SystemMonitoringRuleJavaScriptLibrary;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

// ===========================================
// Thread for the alert rule execution 
// ===========================================
public class MonitoringRuleExecutionThread extends Thread
{
    /**
     * Upper bound for the polling loop in executeRuleOnOshiSystems; the check there turns it into
     * 6 * 60 * 1000 = 360,000 ms.
     */
    private final static long RULE_EXECUTION_THREAD_MAX_WAIT_TIME_MINUTES = 6;

    private final ServerContext serverContext;
    private final HTTPdLogAdapterInterface log;
    /**
     * Per-user circular log. Every user-visible INFO, WARN, ERROR and DEBUG entry of this run is
     * written here, tagged with the monitoring group id and rule id.
     */
    private final UserAlertProcessorCircularLog userLog;
    private final long userId;
    private final SystemMonitoringGroup monitoringGroup;
    /**
     * The assignment of the rule to the group. It supplies the execution target, the configured
     * input field values, the assigned alert groups and the assigner id, which is part of the rule
     * context key.
     */
    private final SystemMonitoringGroupAssignedRule ruleAssigner;
    private final SystemMonitoringRule monitoringRule;
    /**
     * Configured input fields whose current values become the first parameter of the rule's
     * JavaScript function call.
     */
    private final ArrayList<SystemMonitoringRuleConfigurationInputField> assignedConfigurationInputFieldsList;
    /**
     * OSHI systems the rule applies to. Both execution paths iterate this map and skip entries
     * whose daemon is not currently connected.
     */
    private final HashMap<String, Data> appliedOshiSystemsMap;  // Key = OSHI daemon UNIQUE ID
    /**
     * Filled in run() while holding the user's configuration lock. It is passed by reference to
     * FunctionResultProcessor and to every ExecuteRuleOnOshiSystemThread, so they see the groups
     * added here.
     */
    private final HashMap<Long, SystemMonitoringAlertGroup> enabledAlertGroupsMap; // Key = ALERT GROUP ID

    /**
     * Cached copies of the group and rule ids, used in the thread name and in every user log
     * entry.
     */
    private final long monitoringGroupId;
    private final long ruleId;

    /**
     * Stores the references it is given and resolves the user log once. The maps are kept as
     * passed, so entries added in run() are visible to the caller.
     */
    public MonitoringRuleExecutionThread(ServerContext serverContext, 
            long userId,
            SystemMonitoringGroup monitoringGroup,            
            SystemMonitoringGroupAssignedRule ruleAssigner,
            SystemMonitoringRule monitoringRule,
            HashMap<String, Data> appliedOshiSystemsMap,
            HashMap<Long, SystemMonitoringAlertGroup> enabledAlertGroupsMap)
    {
        this.serverContext = serverContext;
        this.log = serverContext.getLogAdapter();
        // The user log is looked up once per thread instance, so all entries of this execution go
        // to the same log object.
        this.userLog = UserAlertProcessorLogMap.getUserCircularLog(userId);
        this.userId = userId;
        this.monitoringGroup = monitoringGroup;
        this.ruleAssigner = ruleAssigner;
        this.monitoringRule = monitoringRule;
        // The input field list is read from the assigner at construction time. run() does not
        // fetch it again.
        this.assignedConfigurationInputFieldsList = ruleAssigner.getConfigurationInputFieldsList();
        this.appliedOshiSystemsMap = appliedOshiSystemsMap;
        this.enabledAlertGroupsMap = enabledAlertGroupsMap;

        this.monitoringGroupId = monitoringGroup.getMonitoringGroupId();
        this.ruleId = monitoringRule.getRuleId();    
    }

    // -------------------------------------------------
    // Get rule Id
    // -------------------------------------------------
    public long getRuleId() { return this.ruleId; }


    // ===========================================
    // Thread for execution of the alert rule
    // ===========================================
    public void run()  
    {
        // A name such as "Monitoring-User[7]-Group[3]-Rule[12]" lets daemon log lines from this
        // worker be traced to a user, group and rule.
        Thread.currentThread().setName("Monitoring-User["+this.userId+"]-Group["+this.monitoringGroupId+"]-Rule["+this.ruleId+"]");
        // Covers the whole run, including failures. It feeds the "Thread terminated" message in
        // the finally block.
        long threadStartTimestamp = System.currentTimeMillis();
        this.log.message(4, "Thread started");

        // Feeds only the "Rule execution done" entry, which is written only when no exception
        // escapes the execution path.
        long ruleExecutionStartTimestamp = System.currentTimeMillis();
        this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "INFO", "Rule execution started");

        // Any exception from the preparation or from either execution path lands in the catch
        // below and is logged to both logs. InterruptedException from the polling loop and
        // SQLException from the rule context calls are included.
        try
        {
            // Update list of "enabled alert groups"
            ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
            // The lock comes from a per-user map, so every holder of this user's lock excludes the
            // others while the alert group map is read and extended.
            try
            {
                // Held only for the alert group preparation. Rule execution runs without the lock,
                // so long JavaScript runs do not block other users of the lock.
                configurationLock.lock();

                // Preparation - build list of enabled alert groups
                for (SystemMonitoringGroupAssignedRuleAssignedAlertGroup atRuleAlertGroupAssigner : this.ruleAssigner.getAssignedAlertGroupsOfAssignedRule(true))
                {
                    // A group already in the map is not reloaded. The first loaded state of a
                    // group therefore wins for this map's lifetime.
                    long alertGroupId = atRuleAlertGroupAssigner.getAssignedAlertGroupId();                    
                    if (this.enabledAlertGroupsMap.containsKey(alertGroupId) == false)
                    {
                        // A null result means the group could not be loaded for this user. That
                        // case is logged as a warning and the group is skipped, so the rule still
                        // runs with the other groups.
                        SystemMonitoringAlertGroup alertGroup = UserDirAndFileLib.getOshiAlertGroup(this.serverContext.getAlertProcessorProperties(), this.userId, alertGroupId);
                        if (alertGroup == null)
                        {
                            this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "WARN", "Alert Group["+alertGroupId+"] not exists on alert processor");
                            continue;
                        }
                            
                        // Disabled groups are left out of the map. They are fetched again whenever
                        // another assignment names them.
                        if (alertGroup.isAlertGroupEnabled())
                        {
                            // Keyed by the group's own id, which is what FunctionResultProcessor
                            // and the OSHI-system threads receive through the shared map.
                            this.enabledAlertGroupsMap.put(alertGroup.getAlertGroupId(), alertGroup);
                        }
                    }
                }
            }      
            finally
            {
                configurationLock.unlock();
            }

            // Execute the rule depending on its execution target
            switch (this.ruleAssigner.getExecutionTarget())
            {
                // The boolean result is ignored because every failure path inside has already
                // logged its own error.
                case "onAlertProcessor" : executeRuleOnAlertProcessor(); break;
                case "onOshiSystems" : executeRuleOnOshiSystems(); break;
                // An unknown target is logged as an error, but the "Rule execution done" entry
                // below is still written.
                default: this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "ERROR", "Monitoring rule["+this.ruleId+"] has no valid execution target");         
            }        

            // Elapsed time in ms since ruleExecutionStartTimestamp. For example, a start at 1,000
            // and an end at 1,450 logs "(450 ms)".
            this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "INFO", "Rule execution done ("+(System.currentTimeMillis()-ruleExecutionStartTimestamp)+" ms)");
        }
        catch (Exception ex)
        {
            // Written to the daemon log at level 9 with the exception, so failures can be
            // correlated with user, group and rule.
            this.log.message(9, "Error in thread, userId = "+this.userId+", monitoringGroupId = "+this.monitoringGroupId+", ruleId = "+this.ruleId, ex);
            this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "ERROR", "Error in monitoring rule thread", ex);
        }
        finally
        {
            // Always logged, whether the run succeeded, failed or hit an unknown target.
            this.log.message(4, "Thread terminated ("+(System.currentTimeMillis()-threadStartTimestamp)+" ms)");
        }
    }
    
    // ===========================================
    // Execute monitoring rule on the alert processor
    // ===========================================        
    // Return TRUE on success, otherwise FALSE
    private boolean executeRuleOnAlertProcessor() throws SQLException
    {
        // Build list of JavaScript libraries of this rule 
        ArrayList<SystemMonitoringRuleJavaScriptLibrary> javaScriptLibrariesList = this.monitoringRule.getJavaScriptLibrariesList();
        // Library synchronisation is a two-step exchange that happens only when the rule has at
        // least one library. First a verify request is sent, then only the libraries reported as
        // not cached are uploaded. Any failure here returns false before any OSHI system is
        // executed.
        if (javaScriptLibrariesList.size() > 0)
        {
            // Verify if rule libraries are already in the cache of the JavaScript processor
            JsonArray verifyJavaScriptLibrariesArray = new JsonArray();
            // Each entry carries the file name and the MD5 of the source. The processor answers
            // with a per-name "cached" flag.
            for (SystemMonitoringRuleJavaScriptLibrary javaScriptLibrary : javaScriptLibrariesList)
            {
                JsonObject o = new JsonObject();
                o.add("libraryFileName", javaScriptLibrary.getLibraryFileName());
                o.add("libraryFileMD5", javaScriptLibrary.getLibrarySourceCodeMD5());
                verifyJavaScriptLibrariesArray.add(o);
            }
            JsonObject requestObject = new JsonObject();
            // The request is dispatched by its "action" value. The same field distinguishes the
            // three request kinds sent by this method.
            requestObject.add("action", "verifyCachedJavaScriptLibraries");
            requestObject.add("javaScriptLibrariesArray", verifyJavaScriptLibrariesArray);

            // Send "verifyCachedJavaScriptLibraries" to the JavaScript processor
            long requestId;
            try
            {
                // The returned request id is needed to pick this request's response out of the
                // user's request handler.
                requestId = this.serverContext.getJavaScriptProcessorWatchdogThread().sendJavaScriptProcessorRequest(this.userId, requestObject);
            }
            catch (Exception ex)
            {
                // REQUEST ERROR HANDLING
                this.log.message(9, "Communication with JavaScript processor failed | userId = "+this.userId, ex);
                // Communication failures are logged to both the daemon log and the user log, then
                // the whole alert processor execution is abandoned.
                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "ERROR", "Communication with JavaScript processor failed", ex);
                return false;
            }

            // Wait for "verifyCachedJavaScriptLibraries" response            
            JsonObject responseObject;
            try
            {
                // Waits up to 10 seconds for the verify response, matched by request id through
                // the user's request handler.
                responseObject = this.serverContext.getJavaScriptProcessorWatchdogThread()
                    .getJavaScriptProcessorRequestHandlerOfUser(this.userId)
                    .waitForJavaScriptProcessorResponse(requestId, 10);
            }
            catch (Exception ex)
            {
                // RESPONSE ERROR HANDLING
                this.log.message(9, "Communication with JavaScript processor failed | userId = "+this.userId, ex);
                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "ERROR", "Communication with JavaScript processor failed", ex);
                return false;
            }            
            
            // Verify response - unclear error? return FALSE
            if (responseObject.getBoolean("isError", false) == true)
            {
                // A response flagged with isError aborts the method. A missing genericErrorText
                // defaults to an empty string in both log messages.
                String genericErrorText = responseObject.getString("genericErrorText", "");
                this.log.message(9, "Communication with JavaScript processor failed | userId = "+this.userId+" | "+genericErrorText);
                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "ERROR", "Communication with JavaScript processor failed: "+genericErrorText);   
                return false;
            }

            // Collect the libraries which are not cached yet
            HashSet<String> nonCachedLibraryFileNamesSet = new HashSet<>();
            // The response lists each library with a "cached" flag, and the names whose flag is
            // false are collected below.
            JsonArray cachedJavaScriptLibrariesArray = responseObject.get("cachedJavaScriptLibrariesArray").asArray();
            for (JsonValue jsonValue : cachedJavaScriptLibrariesArray)
            {
                JsonObject o = jsonValue.asObject();
                String libraryFileName = o.getString("libraryFileName", "");
                // A missing "cached" flag counts as not cached, so the library is uploaded rather
                // than assumed present.
                boolean cached = o.getBoolean("cached", false);

                if (cached == false)
                {
                    // A set, so a name reported twice is uploaded only once.
                    nonCachedLibraryFileNamesSet.add(libraryFileName);
                }
            }

            // Example: the rule has libraries a.js, b.js and c.js, and the response marks only
            // b.js as not cached. Only b.js is then uploaded, with its base64 content.
            if (nonCachedLibraryFileNamesSet.size() > 0)
            {
                // Upload missing library files to the cache of the JavaScript processor            
                JsonArray uploadJavaScriptLibrariesArray = new JsonArray();
                // Iterates the rule's own list rather than the response. Names the processor
                // reports that the rule does not have are therefore never uploaded.
                for (SystemMonitoringRuleJavaScriptLibrary javaScriptLibrary : javaScriptLibrariesList)
                {
                    if (nonCachedLibraryFileNamesSet.contains(javaScriptLibrary.getLibraryFileName()))
                    {
                        JsonObject o = new JsonObject();
                        o.add("libraryFileName", javaScriptLibrary.getLibraryFileName());
                        // The upload carries the base64 source, while the verify step sent only
                        // the MD5.
                        o.add("libraryFileContentB64", javaScriptLibrary.getLibrarySourceCodeB64());
                        uploadJavaScriptLibrariesArray.add(o);
                    }
                }
                // The requestObject variable is reused for the upload request. The verify request
                // has already been sent at this point.
                requestObject = new JsonObject();
                requestObject.add("action", "uploadJavaScriptLibrariesToCache");
                requestObject.add("javaScriptLibrariesArray", uploadJavaScriptLibrariesArray);

                // Send "uploadJavaScriptLibrariesToCache" to the JavaScript processor                
                try
                {
                    requestId = this.serverContext.getJavaScriptProcessorWatchdogThread().sendJavaScriptProcessorRequest(this.userId, requestObject);
                }
                catch (Exception ex)
                {
                    // REQUEST ERROR HANDLING
                    this.log.message(9, "Communication with JavaScript processor failed | userId = "+this.userId, ex);
                    this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "ERROR", "Communication with JavaScript processor failed", ex);
                    return false;
                }

                // Wait for "uploadJavaScriptLibrariesToCache" response            
                try
                {
                    // Uploads get 15 seconds, longer than the 10 seconds allowed for the verify
                    // step.
                    responseObject = this.serverContext.getJavaScriptProcessorWatchdogThread()
                        .getJavaScriptProcessorRequestHandlerOfUser(this.userId)
                        .waitForJavaScriptProcessorResponse(requestId, 15);
                }
                catch (Exception ex)
                {
                    // RESPONSE ERROR HANDLING
                    this.log.message(9, "Communication with JavaScript processor failed | userId = "+this.userId, ex);
                    this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "ERROR", "Communication with JavaScript processor failed", ex);
                    return false;
                }
    
                // Verify response - unclear error? return FALSE
                if (responseObject.getBoolean("isError", false) == true)
                {
                    // Same isError handling as for the verify response. A rejected upload stops
                    // the method before any execution request is sent.
                    String genericErrorText = responseObject.getString("genericErrorText", "");
                    this.log.message(9, "Communication with JavaScript processor failed | userId = "+this.userId+" | "+genericErrorText);
                    this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "ERROR", "Communication with JavaScript processor failed: "+genericErrorText);   
                    return false;
                }
            }
        }

        // ============================================
        // LOOP - Execute "executeJavaScript" request for EACH OSHI SYSTEM that is applied to the rule for alert processor execution
        // ============================================
        for (Map.Entry<String, Data> entry : this.appliedOshiSystemsMap.entrySet())
        {
            // Get reference to current OSHI system
            String oshiDaemonUniqueId = entry.getKey();
            // Each applied system is handled independently. Per-system failures use continue, so
            // the remaining systems still run, and the method still returns true.
            Data oshiSystem = entry.getValue();        

            // Only currently connected daemons are executed. The connection is also the source of
            // the "foreignAddress" value sent to the rule.
            ConnectedOshiDaemon connectedOshiDaemon = this.serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
            if (connectedOshiDaemon == null)
            {
                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "WARN", "OSHI system ID["+oshiSystem.oshiSystemId+"] not connected to alert processor - rule["+this.ruleId+"] not executed.");
                continue;
            }

            // flag to indicate whether this oshiSystem has to be "skipped" since cached data is not available at this time
            boolean skipThisOshiSystem = false;

            // Build "executeJavaScript" request object and send to the JavaScript processor

            // Create request object and add general information
            JsonObject requestObject = new JsonObject();
            requestObject.add("action", "executeJavaScript");  
            // The rule's own timeout limits the script on the processor side. The response wait
            // below adds 5 seconds on top of it.
            requestObject.add("processingTimeoutMillis", this.monitoringRule.getRuleExecutionTimeoutMillis());          
            requestObject.add("mainExecutionScriptB64", this.monitoringRule.getJavaScriptCodeB64());

            // Add reference to rules JavaScript libraries which are send with the "uploadJavaScriptLibrariesToCache" request before.
            JsonArray useCachedJavaScriptLibraries = new JsonArray();
            for (SystemMonitoringRuleJavaScriptLibrary javaScriptLibrary : javaScriptLibrariesList)
            {
                // All rule libraries are referenced by name, relying on the cache state
                // established above rather than on what was uploaded in this call.
                useCachedJavaScriptLibraries.add(javaScriptLibrary.getLibraryFileName());
            }
            requestObject.add("useCachedJavaScriptLibraries", useCachedJavaScriptLibraries);

            // Request arrays and objects (these can be used within the rule)
            JsonArray setPredefinedArraysArray = new JsonArray();
            // Sent as empty arrays. Nothing in this method fills them.
            requestObject.add("setPredefinedArraysArray", setPredefinedArraysArray);
            JsonArray setPredefinedObjectsArray = new JsonArray();
            requestObject.add("setPredefinedObjectsArray", setPredefinedObjectsArray);
            
            // Array for the "execute" function call
            JsonArray functionCallParameterArray = new JsonArray();
            
            // Add "rule configuration" as first function call parameter
            JsonObject ruleConfigObject = new JsonObject();
            // Example: a "number" field "threshold" with value "90" becomes 90.0. A "boolean" is
            // true only for the exact text "true", so "TRUE" becomes false. Other data types add
            // nothing. A non-numeric number value throws NumberFormatException, which ends the
            // whole run through run()'s catch.
            for (SystemMonitoringRuleConfigurationInputField ruleConfigurationInputField : this.assignedConfigurationInputFieldsList)
            {
                String variableName = ruleConfigurationInputField.getVariableName();
                String dataType = ruleConfigurationInputField.getDataType();
                String currentValue = ruleConfigurationInputField.getCurrentValue();

                switch (dataType)
                {
                    case "string" : ruleConfigObject.add(variableName, currentValue); break;
                    case "number" : ruleConfigObject.add(variableName, Double.parseDouble(currentValue)); break;
                    case "boolean" : ruleConfigObject.add(variableName, (currentValue.compareTo("true") == 0) ? true : false); break;
                }
            }
            // Parameter 1 of the function call is the configuration, passed as JSON text.
            JsonObject ruleConfigParameter = new JsonObject();
            ruleConfigParameter.add("parameterType", "jsonObject");
            ruleConfigParameter.add("parameterTextValue", ruleConfigObject.toString());
            functionCallParameterArray.add(ruleConfigParameter);

            // Add "rule context" as second function call parameter
            JsonObject ruleContextObject = RuleContext.getRuleContext(this.serverContext.getHttpdContext(), this.userId, this.monitoringGroupId, this.ruleAssigner.getAssignerId(), oshiSystem.oshiSystemId);
            if (ruleContextObject == null)
            {
                // Create NEW rule context
                ruleContextObject = new JsonObject();
                // A new context starts at 0 and is inserted right away, before execution. A later
                // run therefore finds it even if this execution fails.
                ruleContextObject.add("executionCounter", 0L);

                // Insert rule context in database
                RuleContext.insertRuleContext(this.serverContext.getHttpdContext(), this.userId, this.monitoringGroupId, this.ruleAssigner.getAssignerId(), oshiSystem.oshiSystemId, ruleContextObject);
            }
            
            // Add "information about the current OSHI system"
            JsonObject oshiSystemObject = new JsonObject();
            oshiSystemObject.add("oshiSystemId", oshiSystem.oshiSystemId);
            oshiSystemObject.add("systemDescription", oshiSystem.systemDescription);
            oshiSystemObject.add("oshiDaemonUniqueId", oshiSystem.oshiDaemonUniqueId);
            // The address of the daemon's WebSocket connection, taken from the live connection
            // rather than from stored system data.
            oshiSystemObject.add("foreignAddress", connectedOshiDaemon.getDaemonWebSocketContext().getConnection().getRemoteAddress());

            // update rule context - "oshiSystem" is stored as a nested object
            ruleContextObject.set("oshiSystem", oshiSystemObject);
            
            // Increment the execution counter
            long executionCounter = ruleContextObject.getLong("executionCounter", -1);
            // A missing counter defaults to -1, which becomes 0. A stored 4 becomes 5. The new
            // value is persisted only by updateRuleContext after a response without isError, so a
            // failed run repeats the same number next time.
            executionCounter++;
            ruleContextObject.set("executionCounter", executionCounter);

            // Parameter 2 is the rule context, including the nested "oshiSystem" object and the
            // incremented counter.
            JsonObject ruleContextParameter = new JsonObject();
            ruleContextParameter.add("parameterType", "jsonObject");
            ruleContextParameter.add("parameterTextValue", ruleContextObject.toString());
            functionCallParameterArray.add(ruleContextParameter);

            // Add function selector variables for the execute function call     
            for (SystemMonitoringRuleJavaScriptFunctionParameter functionParameter : this.monitoringRule.getJavaScriptFunctionParametersList())
            {
                // The remaining parameters follow the order of the rule's function parameter list.
                // An unrecognised type adds nothing, which shifts the positions of all later
                // parameters.
                String oshiParameterType = functionParameter.getOshiParameterType();
                switch (oshiParameterType)
                {
                    case "CurrentTimestamp" :     
                    {                  
                        JsonObject functionParameterObject = new JsonObject();
                        functionParameterObject.add("parameterType", "number");
                        // The current time in epoch milliseconds, sent as number text.
                        functionParameterObject.add("parameterTextValue", ""+System.currentTimeMillis());
                        functionCallParameterArray.add(functionParameterObject);
                        break;
                    }
                    case "OperatingSystemSnapshot" :
                    case "CpuSnapshot" :
                    case "MemorySnapshot" :
                    case "NetworkSnapshot" :
                    case "NetworkConnectionsSnapshot" :
                    case "DisksSnapshot" :
                    case "FileSystemsSnapshot" :
                    case "OsProcessesSnapshot" :                        
                    {
                        CircularInfoList circularInfoList = null;
                        // Maps each snapshot parameter type to the cache key of the matching
                        // circular list for this daemon.
                        switch (oshiParameterType)
                        {
                            case "OperatingSystemSnapshot" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("OPERATING_SYSTEM"); break;
                            case "CpuSnapshot" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("CPU"); break;
                            case "MemorySnapshot" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("MEMORY"); break;
                            case "NetworkSnapshot" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK"); break;
                            case "NetworkConnectionsSnapshot" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK_CONNECTIONS_LIST"); break;
                            case "DisksSnapshot" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("DISK"); break;
                            case "FileSystemsSnapshot" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("FILE_SYSTEM"); break;
                            case "OsProcessesSnapshot" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("PROCESS_LIST"); break;
                        }

                        // A snapshot uses only the newest entry. Both a missing list and an empty
                        // list mark the system as skipped.
                        if (circularInfoList != null)
                        {
                            AbstractInfo abstractInfo = circularInfoList.getLast();
                            if (abstractInfo != null)
                            {
                                // set as json object
                                JsonObject functionParameterObject = new JsonObject();
                                functionParameterObject.add("parameterType", "jsonObject");
                                // A single entry is serialised to a JSON object, whereas history
                                // parameters below become a JSON array.
                                functionParameterObject.add("parameterTextValue", abstractInfo.toJsonObject().toString());
                                functionCallParameterArray.add(functionParameterObject);
                            }
                            else 
                            {
                                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "WARN", "No data for "+oshiParameterType+" available for OSHI system["+oshiSystem.oshiSystemId+"]");
                                skipThisOshiSystem = true;        
                                // This break leaves only the switch, not the parameter loop. Later
                                // parameters are still processed and may log further warnings
                                // before the skip takes effect.
                                break;                       
                            }
                        }
                        else 
                        {
                            this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "WARN", "No data for "+oshiParameterType+" available for  OSHI system["+oshiSystem.oshiSystemId+"]");
                            skipThisOshiSystem = true; 
                            break;                         
                        }
                        // Ends the snapshot case after a parameter was added.
                        break;
                    }
                    case "OperatingSystemHistory" :
                    case "CpuHistory" :
                    case "MemoryHistory" :
                    case "NetworkHistory" :
                    case "NetworkConnectionsHistory" :
                    case "DisksHistory" :
                    case "FileSystemsHistory" :
                    case "OsProcessesHistory" :
                    {                        
                        CircularInfoList circularInfoList = null;
                        // The history cases use the same type-to-key mapping as the snapshot cases
                        // above.
                        switch (oshiParameterType)
                        {
                            case "OperatingSystemHistory" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("OPERATING_SYSTEM"); break;
                            case "CpuHistory" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("CPU"); break;
                            case "MemoryHistory" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("MEMORY"); break;
                            case "NetworkHistory" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK"); break;
                            case "NetworkConnectionsHistory" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK_CONNECTIONS_LIST"); break;
                            case "DisksHistory" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("DISK"); break;
                            case "FileSystemsHistory" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("FILE_SYSTEM"); break;
                            case "OsProcessesHistory" : circularInfoList = this.serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("PROCESS_LIST"); break;
                        }

                        // Unlike snapshots, an existing but empty list is not skipped. It is sent
                        // as "[]".
                        if (circularInfoList != null)
                        {
                            // create json array with the abstract info object data
                            List<AbstractInfo> abstractInfoList = circularInfoList.getSortedList();
                            JsonArray resultArray = new JsonArray();
                            for (AbstractInfo abstractInfo : abstractInfoList)
                            {
                                resultArray.add(abstractInfo.toJsonObject());
                            }

                            // set as json array
                            JsonObject functionParameterObject = new JsonObject();
                            functionParameterObject.add("parameterType", "jsonArray");
                            functionParameterObject.add("parameterTextValue", resultArray.toString());
                            functionCallParameterArray.add(functionParameterObject);
                        }
                        else 
                        {
                            this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "WARN", "No data for "+oshiParameterType+" available for OSHI system["+oshiSystem.oshiSystemId+"]");
                            // A missing history list skips the system just like a missing
                            // snapshot.
                            skipThisOshiSystem = true;
                            break;
                        }
                        break;
                    }
                }
            }
            
            // A skipped system gets no request, and its rule context is not updated. A context
            // inserted above for a first run stays at 0.
            if (skipThisOshiSystem == true)
            {
                continue;
            }
            
            // Create function call definition (function selector variable + function selector variables JSON array) for request
            JsonArray setCallJavaScriptFunctionsArray = new JsonArray();
            // Exactly one function call is sent. It holds the rule's function name and the
            // parameter list built above, with configuration first, context second, then the
            // rule's function parameters in order.
            JsonObject functionCallObject = new JsonObject();
            functionCallObject.add("javaScriptFunctionName", this.monitoringRule.getJavaScriptFunctionName());
            functionCallObject.add("functionCallParameterArray", functionCallParameterArray);
            setCallJavaScriptFunctionsArray.add(functionCallObject);
            requestObject.add("setCallJavaScriptFunctionsArray", setCallJavaScriptFunctionsArray);

            // Send "executeJavaScript" to the JavaScript processor
            long requestId;
            try
            {
                // A send failure skips only this system, unlike the library phase, which aborts
                // the method.
                requestId = this.serverContext.getJavaScriptProcessorWatchdogThread().sendJavaScriptProcessorRequest(this.userId, requestObject);
            }
            catch (Exception ex)
            {
                // REQUEST ERROR HANDLING
                this.log.message(9, "Communication with JavaScript processor failed | userId = "+this.userId, ex);
                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "ERROR", "Communication with JavaScript processor failed", ex);
                continue;
            }
            
            // Wait for "executeJavaScript" response
            JsonObject javaScriptProcessorResponse;
            try
            {
                // rule execution timeout plus 5 seconds
                int responseTimeoutSeconds = (int)(this.monitoringRule.getRuleExecutionTimeoutMillis() / 1000) + 5;
                // The timeout is the rule timeout in whole seconds plus 5. For example, 30,000 ms
                // gives 35 s, and 2,500 ms is truncated to 2 + 5 = 7 s.
                javaScriptProcessorResponse = this.serverContext.getJavaScriptProcessorWatchdogThread()
                    .getJavaScriptProcessorRequestHandlerOfUser(this.userId)
                    .waitForJavaScriptProcessorResponse(requestId, responseTimeoutSeconds);
            }
            catch (Exception ex)
            {
                // RESPONSE ERROR HANDLING
                this.log.message(9, "Communication with JavaScript processor failed | userId = "+this.userId, ex);
                // A response timeout or failure is logged and the loop moves on to the next
                // system.
                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "ERROR", "Communication with JavaScript processor failed", ex);
                continue;
            }
            
            // Log the "executeJavaScript" response content to the user log
            this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "DEBUG", "Rule["+this.ruleId+"] executed for OSHI system["+oshiSystem.oshiSystemId+"]", javaScriptProcessorResponse);
            
            // Verify JavaScript processor response ==> JavaScript error
            if (javaScriptProcessorResponse.getBoolean("isError", false) == true)
            {
                // A script error keeps the stored rule context unchanged, so the execution counter
                // is not advanced in the database.
                String genericErrorText = javaScriptProcessorResponse.getString("genericErrorText", "");
                this.log.message(9, "Communication with JavaScript processor failed | userId = "+this.userId+" | "+genericErrorText);
                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "ERROR", "Communication with JavaScript processor failed: "+genericErrorText);   
                continue;
            }

            // Update the current context of the execution rule for the current OSHI system, including the current OSHI system information
            RuleContext.updateRuleContext(this.serverContext.getHttpdContext(), this.userId, this.monitoringGroupId, this.ruleAssigner.getAssignerId(), oshiSystem.oshiSystemId, ruleContextObject);

            // Get results and process them (execution function script result)
            if (javaScriptProcessorResponse.names().contains("javaScriptFunctionResultsArray") == false)
            {
                // Reached after the context has already been saved, so the counter advances even
                // when no function result comes back.
                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "WARN", "Rule["+this.ruleId+"] executed for OSHI system["+oshiSystem.oshiSystemId+"] did not return a function result", javaScriptProcessorResponse);
                continue;
            }
            // An empty results array is treated like a missing one: logged as a warning with the
            // full response, then skipped.
            JsonArray javaScriptFunctionResultsArray = javaScriptProcessorResponse.get("javaScriptFunctionResultsArray").asArray();
            if (javaScriptFunctionResultsArray.size() == 0)
            {
                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "WARN", "Rule["+this.ruleId+"] executed for OSHI system["+oshiSystem.oshiSystemId+"] did not return a function result", javaScriptProcessorResponse);
                continue;
            }

            // Process function result of the "current OSHI system"
            FunctionResultProcessor functionResultProcessor = new FunctionResultProcessor(
                this.serverContext, 
                this.userId, 
                this.monitoringGroup, 
                this.ruleAssigner, 
                this.monitoringRule, 
                oshiSystem,                                
                this.enabledAlertGroupsMap, 
                javaScriptProcessorResponse);
            // Runs synchronously in this thread, so OSHI systems on this path are processed one
            // after another.
            functionResultProcessor.execute();
        }
        
        // Returned whenever library synchronisation succeeded, regardless of how many systems were
        // skipped or failed.
        return true;
    }


    // ===========================================
    // Execute monitoring rule on OSHI systems
    // ===========================================
    // OSHI daemons that are offline (without connection to this alert processor) will be skipped
    private void executeRuleOnOshiSystems() throws InterruptedException
    {
        // A local copy taken from the rule itself. It holds the same value as the field of the
        // same name and is used in this method's messages.
        long ruleId = this.monitoringRule.getRuleId();
    
        // Create rule execution threads for each applied OSHI system
        ArrayList<ExecuteRuleOnOshiSystemThread> executeRuleOnOshiSystemThreadList = new ArrayList<>();
        for (Map.Entry<String, Data> entry : this.appliedOshiSystemsMap.entrySet())
        {
            // Get reference to current oshi system
            String oshiDaemonUniqueId = entry.getKey();
            Data oshiSystem = entry.getValue();            

            // Daemons that are not connected are skipped with a warning and get no thread.
            ConnectedOshiDaemon connectedOshiDaemon = this.serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
            if (connectedOshiDaemon == null)
            {
                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "WARN", "OSHI system ID["+oshiSystem.oshiSystemId+"] not connected to alert processor - rule["+this.ruleId+"] not executed");
                continue;
            }

            // Only if the OSHI daemon supports local JavaScript execution
            if (connectedOshiDaemon.isOshiDaemonJavaScriptProcessorEnabled() == false)
            {
                this.userLog.addLogEntry(this.monitoringGroupId, this.ruleId, "WARN", "OSHI system ID["+oshiSystem.oshiSystemId+"] does not support the execution of local JavaScript rules - rule["+this.ruleId+"] not executed");
                continue;
            }

            // Create and start new rule execution thread for this oshiSystem            
            ExecuteRuleOnOshiSystemThread executeRuleOnOshiSystemThread = new ExecuteRuleOnOshiSystemThread(
                this.serverContext, 
                this.userId, 
                this.monitoringGroup,
                this.ruleAssigner,
                this.monitoringRule, 
                oshiSystem, 
                connectedOshiDaemon,                
                this.enabledAlertGroupsMap);
            // Daemon threads do not keep the JVM alive if it shuts down while a rule is still
            // running on a system.
            executeRuleOnOshiSystemThread.setDaemon(true);
            // Each thread starts immediately, so all systems run in parallel while this thread
            // only waits.
            executeRuleOnOshiSystemThread.start();
            executeRuleOnOshiSystemThreadList.add(executeRuleOnOshiSystemThread);
        }

        // Wait for all threads to terminate
        boolean forceAllRunningRuleExecutionThreadsToBeKilled = false;
        // The wait budget starts after all threads were started. The first alive check happens
        // after the first 200 ms sleep.
        long startWaitThreadsTimestamp = System.currentTimeMillis();
        while (true)
        {  
            // Wait 1/5 second
            Thread.currentThread().sleep(200);

            // Count alive threads - continue test / wait
            int numThreadsAlive = 0;
            // Recounted on every pass, because threads finish independently.
            for (ExecuteRuleOnOshiSystemThread ruleExecutionThread : executeRuleOnOshiSystemThreadList)
            {
                if (ruleExecutionThread.isAlive() == true)
                {
                    numThreadsAlive++;
                }
            }
            // The normal exit is reached when no thread is alive. With no threads started, it is
            // taken after the first 200 ms sleep.
            if (numThreadsAlive == 0)
            {
                break;
            }

            // Stop waiting when the maximum wait time is exceeded
            if (System.currentTimeMillis() - startWaitThreadsTimestamp > RULE_EXECUTION_THREAD_MAX_WAIT_TIME_MINUTES * 60L * 1000L )
            {
                // Set only after more than 360,000 ms of waiting while at least one thread is
                // still alive.
                forceAllRunningRuleExecutionThreadsToBeKilled = true;
                break;
            }
        }

        // Interrupt threads still alive after the timeout
        if (forceAllRunningRuleExecutionThreadsToBeKilled == true)
        {
            // Only threads still alive are interrupted and logged. Interrupting only signals the
            // thread, and this method does not wait for it again afterwards.
            for (ExecuteRuleOnOshiSystemThread ruleExecutionThread : executeRuleOnOshiSystemThreadList)
            {
                if (ruleExecutionThread.isAlive() == true)
                {
                    ruleExecutionThread.interrupt();                    
                    this.userLog.addLogEntry(
                        this.monitoringGroupId, 
                        this.monitoringRule.getRuleId(), 
                        "ERROR", 
                        "Execute rule["+ruleId+"] on OSHI system["+ruleExecutionThread.getOshiSystem().oshiSystemId+"] internal timeout of "+RULE_EXECUTION_THREAD_MAX_WAIT_TIME_MINUTES+" minutes exceeded");
                }
            }
            
            // Log error in daemon log
            this.log.message(9, "Wait for execute rule on OSHI systems internal timeout of "+RULE_EXECUTION_THREAD_MAX_WAIT_TIME_MINUTES+" minutes exceeded, userId = "+this.userId+", monitoringGroupId = "+this.monitoringGroupId+", ruleId = "+ruleId);
            // One summary error per timeout, in addition to the per-system entries written in the
            // loop above.
            this.userLog.addLogEntry(this.monitoringGroupId, this.monitoringRule.getRuleId(), "ERROR", "Wait for execute rule["+ruleId+"] on OSHI systems internal timeout exceeded");
        }
    }
}
