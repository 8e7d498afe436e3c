/*
 * Runs one monitoring rule against one OSHI system on its own thread by exchanging JSON requests
 * with the JavaScript processor of the connected OSHI daemon. If the rule uses JavaScript
 * libraries, run first asks the daemon which library versions it has cached, by name and MD5, and
 * uploads the missing ones. It then sends one executeJavaScript request whose arguments are the
 * configuration values, a stored rule context and cached OSHI data. Any failure is written to the
 * server log and the user's circular log and ends the thread. On success the rule context is saved
 * through RuleContext and the results go to FunctionResultProcessor.
 */
package com.galnemex.oshialertprocessor.monitoring;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.db.RuleContext;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;
import com.galnemex.oshialertprocessor.oshi.CircularInfoList;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.server.oshi.SystemMonitoringAlertGroup;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringGroupAssignedRule;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.server.oshi.SystemMonitoringRuleConfigurationInputField;
import com.galnemex.server.oshi.SystemMonitoringRuleJavaScriptFunctionParameter;
import com.galnemex.server.oshi.SystemMonitoringRuleJavaScriptLibrary;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Each instance carries everything needed for a single execution, and run does all of the work, so
 * a new thread is created for every execution of a rule on a system.
 */
public class ExecuteRuleOnOshiSystemThread extends Thread {

	private final ServerContext serverContext;
	private final HTTPdLogAdapterInterface log;
	/**
	 * Per-user circular log; every warning, error and debug entry of this thread is filed under
	 * the monitoring group ID and rule ID.
	 */
	private final UserAlertProcessorCircularLog userLog;
	private final long userId;
	private final SystemMonitoringGroup monitoringGroup;
	private final SystemMonitoringGroupAssignedRule ruleAssigner;
	private final SystemMonitoringRule monitoringRule;
	/**
	 * Configuration values come from the group's rule assignment rather than from the rule, so the
	 * same rule can run with different values in different groups.
	 */
	private final ArrayList<SystemMonitoringRuleConfigurationInputField> assignedConfigurationInputFieldsList;
	private final OshiSystemTable.Data oshiSystem;
	/**
	 * Daemon connection passed in by the caller; the final execution request and the
	 * foreignAddress in the rule context both use this instance.
	 */
	private final ConnectedOshiDaemon connectedOshiDaemon;
	/**
	 * Not read by this class; it is only passed on to FunctionResultProcessor once the rule has
	 * returned results.
	 */
	private final HashMap<Long,SystemMonitoringAlertGroup> enabledAlertGroupsMap;
	
	public ExecuteRuleOnOshiSystemThread(ServerContext serverContext, long userId, SystemMonitoringGroup monitoringGroup, SystemMonitoringGroupAssignedRule ruleAssigner, SystemMonitoringRule monitoringRule, OshiSystemTable.Data oshiSystem, ConnectedOshiDaemon connectedOshiDaemon,
			HashMap<Long,SystemMonitoringAlertGroup> enabledAlertGroupsMap) {

		this.serverContext = serverContext;
		this.log = serverContext.getLogAdapter();
		userLog = UserAlertProcessorLogMap.getUserCircularLog(userId);
		this.userId = userId;
		this.monitoringGroup = monitoringGroup;
		this.ruleAssigner = ruleAssigner;
		this.monitoringRule = monitoringRule;
		assignedConfigurationInputFieldsList = ruleAssigner.getConfigurationInputFieldsList();
		this.oshiSystem = oshiSystem;
		this.connectedOshiDaemon = connectedOshiDaemon;
		this.enabledAlertGroupsMap = enabledAlertGroupsMap;
	}

	/**
	 * Exposes the target system so that code holding the thread can tell which OSHI system it
	 * works on.
	 */
	public OshiSystemTable.Data getOshiSystem() {
		
		return(oshiSystem);
	}
	
	public void run() {

		// Builds the thread name from the user, group, rule and OSHI system IDs, so entries in the
		// server log can be traced to one execution.
		Thread.currentThread().setName("Monitoring-User[" + userId + "]-Group[" + monitoringGroup.getMonitoringGroupId() + "]-Rule[" + monitoringRule.getRuleId() + "]-OSHI[" + oshiSystem.oshiSystemId + "]");
		
		long monitoringGroupId = monitoringGroup.getMonitoringGroupId();
		long ruleId = monitoringRule.getRuleId();
		String oshiDaemonUniqueId = oshiSystem.oshiDaemonUniqueId;
		
		// Any exception that is not handled below, such as a NumberFormatException from a number
		// configuration field, lands in the outer catch at the end, which logs it and ends the
		// thread.
		try {
			ArrayList<SystemMonitoringRuleJavaScriptLibrary> javaScriptLibrariesList = monitoringRule.getJavaScriptLibrariesList();
			// The connection and JavaScript-support checks below run only inside this block, so a
			// rule without libraries goes straight to execution without them.
			if (javaScriptLibrariesList.size() > 0) {
				// check if the libraries have to be uploaded to the OSHI daemon once again
				JsonArray verifyJavaScriptLibrariesArray = new JsonArray();
				// Each entry holds the library name and the MD5 of its source, so the daemon can
				// say whether the copy it has cached is still current.
				for (SystemMonitoringRuleJavaScriptLibrary javaScriptLibrary : javaScriptLibrariesList) {
					JsonObject o = new JsonObject();
					o.add("libraryFileName", javaScriptLibrary.getLibraryFileName());
					o.add("libraryFileMD5", javaScriptLibrary.getLibrarySourceCodeMD5());
					verifyJavaScriptLibrariesArray.add(o);
				}
				JsonObject javaScriptProcessorRequestObject = new JsonObject();
				javaScriptProcessorRequestObject.add("action", "verifyCachedJavaScriptLibraries");
				javaScriptProcessorRequestObject.add("javaScriptLibrariesArray", verifyJavaScriptLibrariesArray);
				
				JsonObject oshiDaemonRequestObject = new JsonObject();
				oshiDaemonRequestObject.add("action", "callLocalJavaScriptProcessor");
				oshiDaemonRequestObject.add("userId", userId);
				oshiDaemonRequestObject.add("javaScriptProcessorRequestObject", javaScriptProcessorRequestObject);
				// The daemon is given 10 seconds for its reply, while this side waits 20 seconds
				// in receiveJsonObject, which leaves a margin for the round trip.
				oshiDaemonRequestObject.add("responseTimeoutSeconds", 10);
				// This lookup in the server's map of connected daemons is a block-local variable
				// that hides the field of the same name up to the end of the library block.
				ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId); // is there an entry for the OSHI system...
				if (connectedOshiDaemon == null) {
					userLog.addLogEntry(monitoringGroupId, ruleId, "WARN", "OSHI system ID[" + oshiSystem.oshiSystemId + "] not connected to alert processor - rule[" + ruleId + "] not executed");
					return;
				}
				if (connectedOshiDaemon.isOshiDaemonJavaScriptProcessorEnabled() == false) {
					userLog.addLogEntry(monitoringGroupId, ruleId, "WARN", "OSHI system ID[" + oshiSystem.oshiSystemId + "] does not support the execution of local JavaScript rules - rule[" + ruleId + "] not executed");
					return;
				}
				JsonObject oshiDaemonResponseObject;
				try {
					// A new transmitter is created for each exchange; the request is sent first
					// and exactly one reply object is then awaited.
					OshiDaemonTransmitter oshiDaemonTransmitter = new OshiDaemonTransmitter(connectedOshiDaemon);
					oshiDaemonTransmitter.sendJsonObject(oshiDaemonRequestObject);
					oshiDaemonResponseObject = oshiDaemonTransmitter.receiveJsonObject(20);
				} catch (Exception ex) {
					log.message(9, "Communication with OSHI daemon failed | userId = " + userId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId, ex);
					userLog.addLogEntry(monitoringGroupId, ruleId, "ERROR", "Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed", ex);
					return;
				}
				// Errors are reported at two levels: isError here comes from the daemon itself,
				// while the nested javaScriptProcessorResponse holds its own isError set by the
				// JavaScript processor.
				if (oshiDaemonResponseObject.getBoolean("isError", false) == true) {
					String genericErrorText = oshiDaemonResponseObject.getString("genericErrorText", "");
					log.message(9, "Communication with OSHI daemon failed : " + genericErrorText + " | userId = " + userId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
					userLog.addLogEntry(monitoringGroupId, ruleId, "ERROR", "Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
					return;						
				}
				JsonObject javaScriptProcessorResponse = oshiDaemonResponseObject.get("javaScriptProcessorResponse").asObject();
				if (javaScriptProcessorResponse.getBoolean("isError", false) == true) {
					String genericErrorText = javaScriptProcessorResponse.getString("genericErrorText", "");
					log.message(9, "Communication with JavaScript processor of OSHI daemon failed : " + genericErrorText + " | userId = " + userId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
					userLog.addLogEntry(monitoringGroupId, ruleId, "ERROR", "Communication with JavaScript processor of OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
					return;
				}

				// Only entries flagged cached=false are collected; names in the reply that are not
				// among the rule's libraries are never uploaded, because the upload loop walks the
				// rule's own list.
				JsonArray cachedJavaScriptLibrariesArray = javaScriptProcessorResponse.get("cachedJavaScriptLibrariesArray").asArray();
				HashSet<String> nonCachedLibraryFileNamesSet = new HashSet<String>();
				for (JsonValue jsonValue : cachedJavaScriptLibrariesArray) {
					JsonObject o = jsonValue.asObject();
					String libraryFileName = o.getString("libraryFileName", "");
					boolean cached = o.getBoolean("cached", false);
					if (cached == false) {
						nonCachedLibraryFileNamesSet.add(libraryFileName);
					}
				}
				// When every library is already cached the set is empty and no upload exchange
				// takes place.
				if (nonCachedLibraryFileNamesSet.size() > 0) {
					// upload the non-cached libraries to the daemon
					JsonArray uploadJavaScriptLibrariesArray = new JsonArray();
					for (SystemMonitoringRuleJavaScriptLibrary javaScriptLibrary : javaScriptLibrariesList) {
						if (nonCachedLibraryFileNamesSet.contains(javaScriptLibrary.getLibraryFileName())) {
							JsonObject o = new JsonObject();
							o.add("libraryFileName", javaScriptLibrary.getLibraryFileName());
							// Only the libraries the daemon reported as missing are sent, each
							// with its full source in base64, so the upload request stays as small
							// as the cache allows.
							o.add("libraryFileContentB64", javaScriptLibrary.getLibrarySourceCodeB64());
							uploadJavaScriptLibrariesArray.add(o);
						}
					}
					javaScriptProcessorRequestObject = new JsonObject();
					javaScriptProcessorRequestObject.add("action", "uploadJavaScriptLibrariesToCache");
					javaScriptProcessorRequestObject.add("javaScriptLibrariesArray", uploadJavaScriptLibrariesArray);

					oshiDaemonRequestObject = new JsonObject();
					oshiDaemonRequestObject.add("action", "callLocalJavaScriptProcessor");
					oshiDaemonRequestObject.add("userId", userId);
					oshiDaemonRequestObject.add("javaScriptProcessorRequestObject", javaScriptProcessorRequestObject);
					// Uploading carries more data, so the limits are larger than for the check:
					// the daemon gets 20 seconds and this side waits 30.
					oshiDaemonRequestObject.add("responseTimeoutSeconds", 20);
					oshiDaemonResponseObject = null;
					try {
						OshiDaemonTransmitter oshiDaemonTransmitter = new OshiDaemonTransmitter(connectedOshiDaemon);
						oshiDaemonTransmitter.sendJsonObject(oshiDaemonRequestObject);
						oshiDaemonResponseObject = oshiDaemonTransmitter.receiveJsonObject(30);
					} catch (Exception ex) {
						log.message(9, "Communication with OSHI daemon failed | userId = " + userId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId, ex);
						userLog.addLogEntry(monitoringGroupId, ruleId, "ERROR", "Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed", ex);
						return;
					}

					if (oshiDaemonResponseObject.getBoolean("isError", false) == true) {
						String genericErrorText = oshiDaemonResponseObject.getString("genericErrorText", "");
						log.message(9, "Communication with OSHI daemon failed : " + genericErrorText + " | userId = " + userId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
						userLog.addLogEntry(monitoringGroupId, ruleId, "ERROR", "Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
						return;						
					}
					javaScriptProcessorResponse = oshiDaemonResponseObject.get("javaScriptProcessorResponse").asObject();
					if (javaScriptProcessorResponse.getBoolean("isError", false) == true) {
						String genericErrorText = javaScriptProcessorResponse.getString("genericErrorText", "");
						log.message(9, "Communication with JavaScript processor of OSHI daemon failed : " + genericErrorText + " | userId = " + userId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
						userLog.addLogEntry(monitoringGroupId, ruleId, "ERROR", "Communication with JavaScript processor of OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
						return;
					}
				}
			}
			
			// ok prerequisites (libraries) are met, the rule can be executed on the OSHI daemon
			JsonObject javaScriptProcessorRequestObject = new JsonObject();
			javaScriptProcessorRequestObject.add("action", "executeJavaScript");
			// The rule's timeout in milliseconds limits how long the processor may run the script;
			// the same value also sets the network timeouts further down.
			javaScriptProcessorRequestObject.add("processingTimeoutMillis", monitoringRule.getRuleExecutionTimeoutMillis());
			javaScriptProcessorRequestObject.add("mainExecutionScriptB64", monitoringRule.getJavaScriptCodeB64());
			JsonArray useCachedJavaScriptLibraries = new JsonArray();
			// The library names are listed again so the processor loads them from its cache, which
			// the previous steps have filled where needed.
			for (SystemMonitoringRuleJavaScriptLibrary javaScriptLibrary : javaScriptLibrariesList) {
				useCachedJavaScriptLibraries.add(javaScriptLibrary.getLibraryFileName());
			}
			javaScriptProcessorRequestObject.add("useCachedJavaScriptLibraries", useCachedJavaScriptLibraries);
			// The predefined arrays and predefined objects are always sent as empty arrays.
			JsonArray setPredefinedArraysArray = new JsonArray();
			javaScriptProcessorRequestObject.add("setPredefinedArraysArray", setPredefinedArraysArray);
			
			JsonArray setPredefinedObjectsArray = new JsonArray();
			javaScriptProcessorRequestObject.add("setPredefinedObjectsArray", setPredefinedObjectsArray);
			
			// The script function receives its arguments in the order they are appended here: the
			// configuration object first, then the rule context, then one entry for each parameter
			// the rule defines.
			JsonArray functionCallParameterArray = new JsonArray();
			
			// 1. ruleConfigurationParameter
			JsonObject ruleConfigObject = new JsonObject();
			for (SystemMonitoringRuleConfigurationInputField ruleConfigurationInputField : assignedConfigurationInputFieldsList) {
				String variableName = ruleConfigurationInputField.getVariableName();
				String dataType = ruleConfigurationInputField.getDataType();
				String currentValue = ruleConfigurationInputField.getCurrentValue();
				// A field whose data type is none of the three cases is skipped, so its variable
				// is missing from the configuration object.
				switch(dataType) {
					case "string": {
						ruleConfigObject.add(variableName, currentValue);
						break;
					}
					case "number": {
						// The value must be a parseable decimal such as "2.5"; anything else
						// throws and the outer catch ends this execution.
						ruleConfigObject.add(variableName, Double.parseDouble(currentValue));
						break;
					}
					case "boolean": {
						// Only the exact text "true" gives true; "TRUE", "1" or an empty value all
						// give false.
						ruleConfigObject.add(variableName, currentValue.compareTo("true") == 0);
						break;
					}
				}
			}
			JsonObject ruleConfigParameter = new JsonObject();
			ruleConfigParameter.add("parameterType", "jsonObject");
			// Objects travel as serialized text tagged with a parameter type, so the processor
			// rebuilds each argument from parameterTextValue.
			ruleConfigParameter.add("parameterTextValue", ruleConfigObject.toString());
			functionCallParameterArray.add(ruleConfigParameter);
			
			// 2. ruleContextParameter
			JsonObject ruleContextObject = RuleContext.getRuleContext(serverContext.getHttpdContext(), userId, monitoringGroupId, ruleAssigner.getAssignerId(), oshiSystem.oshiSystemId);
			// On the first run for this combination no context exists, so one with
			// executionCounter 0 is created and inserted before use.
			if (ruleContextObject == null) {
				ruleContextObject = new JsonObject();
				ruleContextObject.add("executionCounter", (long)0);
				RuleContext.insertRuleContext(serverContext.getHttpdContext(), userId, monitoringGroupId, ruleAssigner.getAssignerId(), oshiSystem.oshiSystemId, ruleContextObject);
			}
			// add details about OSHI system to rule context
			JsonObject oshiSystemObject = new JsonObject();
			oshiSystemObject.add("oshiSystemId", oshiSystem.oshiSystemId.longValue());
			oshiSystemObject.add("systemDescription", oshiSystem.systemDescription);
			oshiSystemObject.add("oshiDaemonUniqueId", oshiSystem.oshiDaemonUniqueId);
			oshiSystemObject.add("foreignAddress", connectedOshiDaemon.getDaemonWebSocketContext().getConnection().getRemoteAddress());
			// The system details are replaced on every run, so the script always sees the current
			// description and remote address of the daemon.
			ruleContextObject.set("oshiSystem", oshiSystemObject);
			// If the counter is missing the default -1 makes it 0 after the increment; a newly
			// inserted context goes from 0 to 1 on its first run.
			long executionCounter = ruleContextObject.getLong("executionCounter", -1);
			executionCounter++;
			ruleContextObject.set("executionCounter", executionCounter);
			JsonObject ruleContextParameter = new JsonObject();
			ruleContextParameter.add("parameterType", "jsonObject");
			ruleContextParameter.add("parameterTextValue", ruleContextObject.toString());
			functionCallParameterArray.add(ruleContextParameter);
			
			// 3. parameters defined in the rule, in the order of the rule's function parameters
			ArrayList<SystemMonitoringRuleJavaScriptFunctionParameter> functionParametersList = monitoringRule.getJavaScriptFunctionParametersList();
			// The rule's parameter types choose which values get appended; a type that matches no
			// case adds no argument, so the later arguments each move one position forward.
			for (SystemMonitoringRuleJavaScriptFunctionParameter functionParameter : functionParametersList) {
				String oshiParameterType = functionParameter.getOshiParameterType();
				switch(oshiParameterType) {
					case "CurrentTimestamp": {
						JsonObject functionParameterObject = new JsonObject();
						functionParameterObject.add("parameterType", "number");
						// The current time in epoch milliseconds is sent as text with parameter
						// type number.
						functionParameterObject.add("parameterTextValue", "" + System.currentTimeMillis());
						functionCallParameterArray.add(functionParameterObject);
						break;
					}
					// latest snapshots
					case "OperatingSystemSnapshot":
					case "CpuSnapshot":
					case "MemorySnapshot":
					case "NetworkSnapshot":
					case "NetworkConnectionsSnapshot":
					case "DisksSnapshot":
					case "FileSystemsSnapshot":
					// Snapshot types send only the newest entry of the cached list for the system;
					// each type is mapped to the name of its category in the data cache by the
					// inner switch.
					case "OsProcessesSnapshot": {
						CircularInfoList circularInfoList = null;
						switch(oshiParameterType) {
							case "OperatingSystemSnapshot": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("OPERATING_SYSTEM");
								break;
							}
							case "CpuSnapshot": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("CPU");
								break;
							}
							case "MemorySnapshot": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("MEMORY");
								break;
							}
							case "NetworkSnapshot": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK");
								break;
							}
							case "NetworkConnectionsSnapshot": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK_CONNECTIONS_LIST");
								break;
							}
							case "DisksSnapshot": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("DISK");
								break;
							}
							case "FileSystemsSnapshot": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("FILE_SYSTEM");
								break;
							}
							case "OsProcessesSnapshot": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("PROCESS_LIST");
								break;
							}
						}
						if (circularInfoList != null) {
							AbstractInfo abstractInfo = circularInfoList.getLast();
							// An empty list yields no last entry, so a snapshot parameter cannot
							// be filled and the rule is not executed rather than being called with
							// too few arguments.
							if (abstractInfo != null) {
								JsonObject functionParameterObject = new JsonObject();
								functionParameterObject.add("parameterType", "jsonObject");
								functionParameterObject.add("parameterTextValue", abstractInfo.toJsonObject().toString());
								functionCallParameterArray.add(functionParameterObject);
							}
							else {
								// the data could not be loaded
								userLog.addLogEntry(monitoringGroupId, ruleId, "WARN", "No data for " + oshiParameterType + " available for OSHI system[" + oshiSystem.oshiSystemId + "]");
								return;								
							}
						}
						else {
							// the data could not be loaded
							userLog.addLogEntry(monitoringGroupId, ruleId, "WARN", "No data for " + oshiParameterType + " available for OSHI system[" + oshiSystem.oshiSystemId + "]");
							return;
						}
						break;
					}
					// data history
					case "OperatingSystemHistory":
					case "CpuHistory":
					case "MemoryHistory":
					case "NetworkHistory":
					case "NetworkConnectionsHistory":
					case "DisksHistory":
					case "FileSystemsHistory":
					// History types use the same categories as the snapshots but send every cached
					// entry as a JSON array, in the order getSortedList returns.
					case "OsProcessesHistory": {
						CircularInfoList circularInfoList = null;
						switch(oshiParameterType) {
							case "OperatingSystemHistory": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("OPERATING_SYSTEM");
								break;
							}
							case "CpuHistory": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("CPU");
								break;
							}
							case "MemoryHistory": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("MEMORY");
								break;
							}
							case "NetworkHistory": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK");
								break;
							}
							case "NetworkConnectionsHistory": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK_CONNECTIONS_LIST");
								break;
							}
							case "DisksHistory": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("DISK");
								break;
							}
							case "FileSystemsHistory": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("FILE_SYSTEM");
								break;
							}
							case "OsProcessesHistory": {
								circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("PROCESS_LIST");
								break;
							}
						}
						if (circularInfoList != null) {
							// Unlike a snapshot, an empty history is not an error: it is sent as
							// an empty array and the rule still runs.
							List<AbstractInfo> abstractInfoList = circularInfoList.getSortedList();
							
							JsonArray resultArray = new JsonArray();
							for (AbstractInfo abstractInfo : abstractInfoList) {
								resultArray.add(abstractInfo.toJsonObject());
							}
							JsonObject functionParameterObject = new JsonObject();
							functionParameterObject.add("parameterType", "jsonArray");
							functionParameterObject.add("parameterTextValue", resultArray.toString());
							functionCallParameterArray.add(functionParameterObject);
						}
						else {
							// the data could not be loaded
							userLog.addLogEntry(monitoringGroupId, ruleId, "WARN", "No data for " + oshiParameterType + " available for OSHI system[" + oshiSystem.oshiSystemId + "]");
							return;
						}
						break;
					}
					default: {
						break;
					}
				}
			}
			
			JsonArray setCallJavaScriptFunctionsArray = new JsonArray();
			JsonObject functionCallObject = new JsonObject();
			// Exactly one function call is requested, to the function the rule names, with the
			// arguments built above.
			functionCallObject.add("javaScriptFunctionName", monitoringRule.getJavaScriptFunctionName());
			functionCallObject.add("functionCallParameterArray", functionCallParameterArray);
			setCallJavaScriptFunctionsArray.add(functionCallObject);

			javaScriptProcessorRequestObject.add("setCallJavaScriptFunctionsArray", setCallJavaScriptFunctionsArray);
			
			JsonObject oshiDaemonRequestObject = new JsonObject();
			oshiDaemonRequestObject.add("action", "callLocalJavaScriptProcessor");
			oshiDaemonRequestObject.add("userId", userId);
			oshiDaemonRequestObject.add("javaScriptProcessorRequestObject", javaScriptProcessorRequestObject);
			// The daemon's reply limit is the rule timeout in whole seconds plus 10, and this side
			// waits plus 20; for a 5000 ms rule that is 15 and 25 seconds.
			oshiDaemonRequestObject.add("responseTimeoutSeconds", (monitoringRule.getRuleExecutionTimeoutMillis() / 1000) + 10);
			JsonObject oshiDaemonResponseObject = null;
			try {
				OshiDaemonTransmitter oshiDaemonTransmitter = new OshiDaemonTransmitter(connectedOshiDaemon);
				oshiDaemonTransmitter.sendJsonObject(oshiDaemonRequestObject);
				oshiDaemonResponseObject = oshiDaemonTransmitter.receiveJsonObject((int)(monitoringRule.getRuleExecutionTimeoutMillis() / 1000) + 20);
			} catch (Exception ex) {
				log.message(9, "Communication with OSHI daemon failed | userId = " + userId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId, ex);
				userLog.addLogEntry(monitoringGroupId, ruleId, "ERROR", "Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed", ex);
				return;
			}

			if (oshiDaemonResponseObject.getBoolean("isError", false) == true) {
				String genericErrorText = oshiDaemonResponseObject.getString("genericErrorText", "");
				log.message(9, "Communication with OSHI daemon failed : " + genericErrorText + " | userId = " + userId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
				userLog.addLogEntry(monitoringGroupId, ruleId, "ERROR", "Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
				return;						
			}
			// The raw processor response is logged at DEBUG before its error flag is checked, so
			// the user log shows what a failing script returned.
			JsonObject javaScriptProcessorResponse = oshiDaemonResponseObject.get("javaScriptProcessorResponse").asObject();
			userLog.addLogEntry(monitoringGroupId, ruleId, "DEBUG", "Rule[" + ruleId + "] executed on OSHI system[" + oshiSystem.oshiSystemId + "]", javaScriptProcessorResponse);
			if (javaScriptProcessorResponse.getBoolean("isError", false) == true) {
				String genericErrorText = javaScriptProcessorResponse.getString("genericErrorText", "");
				log.message(9, "Communication with JavaScript processor of OSHI daemon failed : " + genericErrorText + " | userId = " + userId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
				userLog.addLogEntry(monitoringGroupId, ruleId, "ERROR", "Communication with JavaScript processor of OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
				return;
			}
			
			// the rule was executed
			// at least update the rule context (the state could have been changed)
			RuleContext.updateRuleContext(serverContext.getHttpdContext(), userId, monitoringGroupId, ruleAssigner.getAssignerId(), oshiSystem.oshiSystemId, ruleContextObject);
			
			// the rule must have returned at least one function result
			if (!javaScriptProcessorResponse.names().contains("javaScriptFunctionResultsArray")) {
				userLog.addLogEntry(monitoringGroupId, ruleId, "WARN", "Rule[" + ruleId + "] executed on OSHI system[" + oshiSystem.oshiSystemId + "] did not return a function result", javaScriptProcessorResponse);
				return;
			}
			JsonArray javaScriptFunctionResultsArray = javaScriptProcessorResponse.get("javaScriptFunctionResultsArray").asArray();
			if (javaScriptFunctionResultsArray.size() == 0) {
				userLog.addLogEntry(monitoringGroupId, ruleId, "WARN", "Rule[" + ruleId + "] executed on OSHI system[" + oshiSystem.oshiSystemId + "] did not return a function result", javaScriptProcessorResponse);
				return;
			}
			
			// The whole processor response, not only the results array, is handed over together
			// with the enabled alert groups, and execute evaluates it synchronously on this
			// thread.
			FunctionResultProcessor functionResultProcessor = new FunctionResultProcessor(serverContext, userId, monitoringGroup, ruleAssigner, monitoringRule, oshiSystem, enabledAlertGroupsMap, javaScriptProcessorResponse);
			functionResultProcessor.execute();
		}
		catch (Exception ex) {
			log.message(9, "Error in thread, userId = " + userId + ", monitoringGroupId = " + monitoringGroupId + ", ruleId = " + ruleId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId, ex);
			userLog.addLogEntry(monitoringGroupId, ruleId, "ERROR", "Error in monitoring rule thread for OSHI system[" + oshiSystem.oshiSystemId + "]", ex);
			return;
		}
	}
}
