package com.galnemex.oshialertprocessor.portalapi;
import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.db.AlertContextSubscriberInterface;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.monitoring.OshiDaemonTransmitter;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;
import com.galnemex.oshialertprocessor.oshi.CircularInfoList;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMapListenerInterface;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Replies built here are never written directly. They are put on jsonOutputQueue for the WebSocket
 * side to send.
 */
public class PortalApiProcesslet implements HTTPdWebSocketProcessletInterface, CircularInfoListSubscriberInterface,
		ConnectedOshiDaemonsMapListenerInterface, AlertContextSubscriberInterface {
	private HTTPdLogAdapterInterface log = null;
	private volatile ServerContext serverContext = null;

	/**
	 * -1 means no user id has been set yet. Every request handler checks for it first.
	 */
	private long apiUserId = -1L;

	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<>();

	/*
	 * Tests an OSHI monitoring rule: checks the user and the target system,
	 * verifies or uploads the JavaScript libraries, builds the rule's parameters
	 * and runs the rule on the alert processor or on the OSHI daemon, then queues
	 * the result for the portal.
	 */
	private void testOshiMonitoringRule(QAHTTPdContext httpdContext, JsonObject inputObject)
			throws InterruptedException, SQLException {
		JsonObject testMonitoringRuleObject = inputObject.get("testMonitoringRuleObject").asObject();

		long oshiSystemId = testMonitoringRuleObject.getLong("oshiSystemId", -1L);
		// The default -1 is passed on unchanged as processingTimeoutMillis and also drives the
		// response timeouts below.
		long ruleExecutionTimeoutMillis = testMonitoringRuleObject.getLong("ruleExecutionTimeoutMillis", -1L);

		// executionTarget is read from the outer inputObject, while every other rule setting comes
		// from testMonitoringRuleObject.
		String executionTarget = inputObject.getString("executionTarget", "");

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "testOshiMonitoringRule");

		// -1 means no user id is bound to this connection. The check runs before any database or
		// daemon access.
		if (apiUserId == -1L) {
			jsonApiResponse.setGenericErrorText("userId required in WebSocket connection");
			// putFirst puts the reply at the head of the deque, ahead of anything already queued.
			// Every exit of this method queues exactly one response this way.
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}

		// *** Get currentOshiSystem ***
		OshiSystemTable.Data oshiSystem = OshiSystem.getOshiSystemById(httpdContext, oshiSystemId);
		if (oshiSystem == null) {
			jsonApiResponse.setGenericErrorText(
					"Invalid oshiSystemId : " + oshiSystemId + " | no such OSHI system in replication database");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		// A system that exists but belongs to another user is rejected before any request is sent
		// to a JavaScript processor or daemon.
		if (oshiSystem.ownerUserId.longValue() != apiUserId) {
			jsonApiResponse.setGenericErrorText("Access denied to OSHI system - not owner");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		String oshiDaemonUniqueId = oshiSystem.oshiDaemonUniqueId;

		// The daemon must be connected even for the alert processor target. The rule context below
		// reads its remote address, and the snapshot data is looked up by its unique id.
		ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap()
				.getConnectedOshiDaemon(oshiDaemonUniqueId);
		if (connectedOshiDaemon == null) {
			jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}

		// Only the onOshiSystem target needs the daemon's local JavaScript processor. The alert
		// processor target skips this check.
		if (executionTarget.compareTo("onOshiSystem") == 0) {
			if (connectedOshiDaemon.isOshiDaemonJavaScriptProcessorEnabled() == false) {
				jsonApiResponse
						.setGenericErrorText("The OSHI system '" + oshiSystem.systemDescription + "' does not support the execution of local JavaScript rules");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
		}

		// *** Process JavaScript library files ***

		JsonArray ruleJavaScriptLibrariesArray = testMonitoringRuleObject.get("javaScriptLibrariesArray").asArray();
		// With no libraries, both the verify and the upload round trips are skipped and execution
		// starts at once.
		if (ruleJavaScriptLibrariesArray.size() > 0) {

			if (executionTarget.compareTo("onAlertProcessor") == 0) {

				// Check on AlertProcessor
				// Are all libraries already transferred to the JavaScript processor App ?

				JsonArray sendJavaScriptLibrariesArray = new JsonArray();

				// The MD5 is forwarded under the key libraryFileMD5, the name the processor's
				// verify action reads.
				for (JsonValue jsonValue : ruleJavaScriptLibrariesArray) {
					JsonObject o = jsonValue.asObject();
					String libraryFileName = o.getString("libraryFileName", "");
					String librarySourceCodeMD5 = o.getString("librarySourceCodeMD5", "");

					JsonObject oo = new JsonObject();
					oo.add("libraryFileName", libraryFileName);
					oo.add("libraryFileMD5", librarySourceCodeMD5);
					sendJavaScriptLibrariesArray.add(oo);
				}

				JsonObject requestObject = new JsonObject();
				requestObject.add("action", "verifyCachedJavaScriptLibraries");
				requestObject.add("javaScriptLibrariesArray", sendJavaScriptLibrariesArray);

				// Send JavaScript processor request to JavaScript processor
				long requestId;
				try {
					requestId = serverContext.getJavaScriptProcessorWatchdogThread()
							.sendJavaScriptProcessorRequest(apiUserId, requestObject);
				} catch (Exception ex) {
					log.message(9,
							"Communication with JavaScript processor failed | userId = " + apiUserId, ex);
					jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				JsonObject responseObject;
				try {
					// Verify waits 10 s for the processor's reply, and the upload below waits 15
					// s.
					responseObject = serverContext.getJavaScriptProcessorWatchdogThread()
							.getJavaScriptProcessorRequestHandlerOfUser(apiUserId)
							.waitForJavaScriptProcessorResponse(requestId, 10);
				} catch (Exception ex) {
					log.message(9,
							"Communication with JavaScript processor failed | userId = " + apiUserId, ex);
					jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				if (responseObject.getBoolean("isError", false) == true) {
					String genericErrorText = responseObject.getString("genericErrorText", "");
					log.message(9,
							"Communication with JavaScript processor failed | userId = " + apiUserId + " | " + genericErrorText);
					jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + genericErrorText);
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				// Are some library files missing ?
				HashSet<String> nonCachedLibraryFileNamesSet = new HashSet<>();
				JsonArray cachedJavaScriptLibrariesArray = responseObject.get("cachedJavaScriptLibrariesArray").asArray();
				// Only entries with cached false, or with no cached flag, count as missing. A
				// library the processor leaves out of its reply is never uploaded.
				for (JsonValue jsonValue : cachedJavaScriptLibrariesArray) {
					JsonObject o = jsonValue.asObject();
					String libraryFileName = o.getString("libraryFileName", "");
					boolean cached = o.getBoolean("cached", false);

					// Add JavaScript library file name to nonCachedLibraryFileNamesSet if
					// library file is not cached.
					if (cached == false) {
						nonCachedLibraryFileNamesSet.add(libraryFileName);
					}
				}

				// No, all libraries already transferred ?
				if (nonCachedLibraryFileNamesSet.size() > 0) {

					// Not all libraries transferred already

					// Build upload array with all missing libraries
					JsonArray javaScriptLibrariesArray = new JsonArray();
					// The upload list is built from the rule's array, so it keeps the rule's
					// order. Its content comes from librarySourceCodeB64, and a missing value is
					// sent as an empty string.
					for (JsonValue jsonValue : ruleJavaScriptLibrariesArray) {
						JsonObject o = jsonValue.asObject();
						String libraryFileName = o.getString("libraryFileName", "");

						if (nonCachedLibraryFileNamesSet.contains(libraryFileName)) {
							JsonObject oo = new JsonObject();
							oo.add("libraryFileName", libraryFileName);
							oo.add("libraryFileContentB64", o.getString("librarySourceCodeB64", ""));
							javaScriptLibrariesArray.add(oo);
						}
					}

					// requestObject and requestId are reused for the upload. The verify request is
					// no longer needed once its reply has been read.
					requestObject = new JsonObject();
					requestObject.add("action", "uploadJavaScriptLibrariesToCache");
					requestObject.add("javaScriptLibrariesArray", javaScriptLibrariesArray);

					// Upload libraries
					try {
						requestId = serverContext.getJavaScriptProcessorWatchdogThread()
								.sendJavaScriptProcessorRequest(apiUserId, requestObject);
					} catch (Exception ex) {
						log.message(9,
								"Communication with JavaScript processor failed | userId = " + apiUserId, ex);
						jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
						jsonOutputQueue.putFirst(jsonApiResponse.toJson());
						return;
					}

					try {
						responseObject = serverContext.getJavaScriptProcessorWatchdogThread()
								.getJavaScriptProcessorRequestHandlerOfUser(apiUserId)
								.waitForJavaScriptProcessorResponse(requestId, 15);
					} catch (Exception ex) {
						log.message(9,
								"Communication with JavaScript processor failed | userId = " + apiUserId, ex);
						jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
						jsonOutputQueue.putFirst(jsonApiResponse.toJson());
						return;
					}

					if (responseObject.getBoolean("isError", false) == true) {
						String genericErrorText = responseObject.getString("genericErrorText", "");
						log.message(9,
								"Communication with JavaScript processor failed | userId = " + apiUserId + " | " + genericErrorText);
						jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + genericErrorText);
						jsonOutputQueue.putFirst(jsonApiResponse.toJson());
						return;
					}
				}
			}

			if (executionTarget.compareTo("onOshiSystem") == 0) {

				// Check on local OSHI system

				JsonArray verifyJavaScriptLibrariesArray = new JsonArray();

				for (JsonValue jsonValue : ruleJavaScriptLibrariesArray) {
					JsonObject o = jsonValue.asObject();
					String libraryFileName = o.getString("libraryFileName", "");
					String librarySourceCodeMD5 = o.getString("librarySourceCodeMD5", "");

					JsonObject oo = new JsonObject();
					oo.add("libraryFileName", libraryFileName);
					oo.add("libraryFileMD5", librarySourceCodeMD5);
					verifyJavaScriptLibrariesArray.add(oo);
				}

				JsonObject javaScriptProcessorRequestObject = new JsonObject();
				javaScriptProcessorRequestObject.add("action", "verifyCachedJavaScriptLibraries");
				javaScriptProcessorRequestObject.add("javaScriptLibrariesArray", verifyJavaScriptLibrariesArray);

				JsonObject oshiDaemonRequestObject = new JsonObject();
				oshiDaemonRequestObject.add("action", "callLocalJavaScriptProcessor");
				oshiDaemonRequestObject.add("userId", apiUserId);
				oshiDaemonRequestObject.add("javaScriptProcessorRequestObject", javaScriptProcessorRequestObject);
				// Same 10 s margin as the execution step: the daemon waits 10 s for its processor
				// and the receive below waits 20 s.
				oshiDaemonRequestObject.add("responseTimeoutSeconds", 10);

				// Send VERIFY request to OSHI daemon
				JsonObject oshiDaemonResponseObject = null;
				try {
					OshiDaemonTransmitter oshiDaemonTransmitter = new OshiDaemonTransmitter(connectedOshiDaemon);
					oshiDaemonTransmitter.sendJsonObject(oshiDaemonRequestObject);
					oshiDaemonResponseObject = oshiDaemonTransmitter.receiveJsonObject(20);
				} catch (Exception ex) {
					log.message(9, "Communication with OSHI daemon failed | userId = "
							+ apiUserId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId, ex);
					jsonApiResponse.setGenericErrorText("Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + ex.getMessage());
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				if (oshiDaemonResponseObject.getBoolean("isError", false) == true) {
					String genericErrorText = oshiDaemonResponseObject.getString("genericErrorText", "");
					log.message(9,
							"Communication with OSHI daemon failed : " + genericErrorText + " | userId = " + apiUserId
									+ ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
					jsonApiResponse.setGenericErrorText("Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				JsonObject javaScriptProcessorResponse = oshiDaemonResponseObject.get("javaScriptProcessorResponse").asObject();

				if (javaScriptProcessorResponse.getBoolean("isError", false) == true) {
					String genericErrorText = javaScriptProcessorResponse.getString("genericErrorText", "");
					log.message(9,
							"Communication with JavaScript processor of OSHI daemon failed : " + genericErrorText
									+ " | userId = " + apiUserId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
					jsonApiResponse.setGenericErrorText("Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				JsonArray cachedJavaScriptLibrariesArray = javaScriptProcessorResponse.get("cachedJavaScriptLibrariesArray").asArray();

				// Are some library files missing ?
				HashSet<String> nonCachedLibraryFileNamesSet = new HashSet<>();
				for (JsonValue jsonValue : cachedJavaScriptLibrariesArray) {
					JsonObject o = jsonValue.asObject();
					String libraryFileName = o.getString("libraryFileName", "");
					boolean cached = o.getBoolean("cached", false);

					// Add JavaScript library file name to nonCachedLibraryFileNamesSet if library
					// file is not cached.
					if (cached == false) {
						nonCachedLibraryFileNamesSet.add(libraryFileName);
					}
				}

				// No, all libraries already transferred ?
				if (nonCachedLibraryFileNamesSet.size() > 0) {

					// Not all libraries transferred already

					// Build upload array with all missing libraries
					JsonArray uploadJavaScriptLibrariesArray = new JsonArray();
					for (JsonValue jsonValue : ruleJavaScriptLibrariesArray) {
						JsonObject o = jsonValue.asObject();
						String libraryFileName = o.getString("libraryFileName", "");

						if (nonCachedLibraryFileNamesSet.contains(libraryFileName)) {
							JsonObject oo = new JsonObject();
							oo.add("libraryFileName", libraryFileName);
							oo.add("libraryFileContentB64", o.getString("librarySourceCodeB64", ""));
							uploadJavaScriptLibrariesArray.add(oo);
						}
					}

					javaScriptProcessorRequestObject = new JsonObject();
					javaScriptProcessorRequestObject.add("action", "uploadJavaScriptLibrariesToCache");
					javaScriptProcessorRequestObject.add("javaScriptLibrariesArray",
							uploadJavaScriptLibrariesArray);

					oshiDaemonRequestObject = new JsonObject();
					oshiDaemonRequestObject.add("action", "callLocalJavaScriptProcessor");
					oshiDaemonRequestObject.add("userId", apiUserId);
					oshiDaemonRequestObject.add("javaScriptProcessorRequestObject", javaScriptProcessorRequestObject);
					// Uploads get 20 s on the daemon and 30 s for the receive, keeping the 10 s
					// margin over the daemon's wait.
					oshiDaemonRequestObject.add("responseTimeoutSeconds", 20);

					// Send UPLOAD request to OSHI daemon
					oshiDaemonResponseObject = null;
					try {
						OshiDaemonTransmitter oshiDaemonTransmitter = new OshiDaemonTransmitter(connectedOshiDaemon);
						oshiDaemonTransmitter.sendJsonObject(oshiDaemonRequestObject);
						oshiDaemonResponseObject = oshiDaemonTransmitter.receiveJsonObject(30);
					} catch (Exception ex) {
						log.message(9, "Communication with OSHI daemon failed | userId = "
								+ apiUserId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId, ex);
						jsonApiResponse.setGenericErrorText("Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + ex.getMessage());
						jsonOutputQueue.putFirst(jsonApiResponse.toJson());
						return;
					}

					if (oshiDaemonResponseObject.getBoolean("isError", false) == true) {
						String genericErrorText = oshiDaemonResponseObject.getString("genericErrorText", "");
						log.message(9,
								"Communication with OSHI daemon failed : " + genericErrorText + " | userId = "
										+ apiUserId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
						jsonApiResponse.setGenericErrorText("Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
						jsonOutputQueue.putFirst(jsonApiResponse.toJson());
						return;
					}

					javaScriptProcessorResponse = oshiDaemonResponseObject.get("javaScriptProcessorResponse").asObject();

					if (javaScriptProcessorResponse.getBoolean("isError", false) == true) {
						String genericErrorText = javaScriptProcessorResponse.getString("genericErrorText", "");
						log.message(9,
								"Communication with JavaScript processor of OSHI daemon failed : " + genericErrorText
										+ " | userId = " + apiUserId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
						jsonApiResponse.setGenericErrorText("Communication with JavaScript processor of OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
						jsonOutputQueue.putFirst(jsonApiResponse.toJson());
						return;
					}
				}
			}
		}

		// *** Now, execute the JavaScript code

		JsonObject requestObject = new JsonObject();
		requestObject.add("action", "executeJavaScript");
		requestObject.add("processingTimeoutMillis", ruleExecutionTimeoutMillis);

		requestObject.add("mainExecutionScriptB64", testMonitoringRuleObject.getString("javaScriptCodeB64", ""));

		JsonArray useCachedJavaScriptLibraries = new JsonArray();
		// All library names are listed, not only the uploaded ones. This relies on the verify and
		// upload steps above having left every library in the cache.
		for (JsonValue jsonValue : ruleJavaScriptLibrariesArray) {
			JsonObject o = jsonValue.asObject();
			String libraryFileName = o.getString("libraryFileName", "");
			useCachedJavaScriptLibraries.add(libraryFileName);
		}
		requestObject.add("useCachedJavaScriptLibraries", useCachedJavaScriptLibraries);

		// The predefined arrays and objects are always sent as empty arrays.
		JsonArray setPredefinedArraysArray = new JsonArray();
		requestObject.add("setPredefinedArraysArray", setPredefinedArraysArray);

		JsonArray setPredefinedObjectsArray = new JsonArray();
		requestObject.add("setPredefinedObjectsArray", setPredefinedObjectsArray);

		JsonArray functionCallParameterArray = new JsonArray();

		// OshiRuleConfig
		JsonObject ruleConfigObject = new JsonObject();
		// A field whose dataType is not string, number or boolean is left out of the config object
		// without any error.
		for (JsonValue jsonValue : testMonitoringRuleObject.get("configurationInputFieldsArray").asArray()) {
			JsonObject o = jsonValue.asObject();
			String variableName = o.getString("variableName", "");
			String dataType = o.getString("dataType", "");
			String currentValue = o.getString("currentValue", "");

			switch (dataType) {
			case "string":
				ruleConfigObject.add(variableName, currentValue);
				break;
			case "number":
				// Double.parseDouble throws NumberFormatException on an empty or non-numeric
				// value. It is not caught here, so the method ends without queueing any response.
				ruleConfigObject.add(variableName, Double.parseDouble(currentValue));
				break;
			case "boolean":
				// Only the exact lowercase text "true" gives true. "TRUE", "1" or an empty value
				// give false.
				ruleConfigObject.add(variableName, (currentValue.compareTo("true") == 0));
				break;
			}
		}
		JsonObject ruleConfigParameter = new JsonObject();
		ruleConfigParameter.add("parameterType", "jsonObject");
		// The parameter value travels as serialized JSON text, and parameterType tells the
		// processor how to parse it.
		ruleConfigParameter.add("parameterTextValue", ruleConfigObject.toString());
		functionCallParameterArray.add(ruleConfigParameter);

		// OshiRuleContext
		JsonObject ruleContextObject = new JsonObject();

		// oshiSystem
		JsonObject oshiSystemObject = new JsonObject();
		oshiSystemObject.add("oshiSystemId", oshiSystem.oshiSystemId.longValue());
		oshiSystemObject.add("systemDescription", oshiSystem.systemDescription);
		oshiSystemObject.add("oshiDaemonUniqueId", oshiSystem.oshiDaemonUniqueId);
		// The address is taken from the live WebSocket connection of the daemon, not from the
		// database record.
		oshiSystemObject.add("foreignAddress", connectedOshiDaemon.getDaemonWebSocketContext().getConnection().getRemoteAddress());
		ruleContextObject.add("oshiSystem", oshiSystemObject);

		for (JsonValue jsonValue : testMonitoringRuleObject.get("ruleContextArray").asArray()) {
			JsonObject o = jsonValue.asObject();
			String variableName = o.getString("variableName", "");
			String dataType = o.getString("dataType", "");
			String value = o.getString("value", "");

			switch (dataType) {
			case "string":
				ruleContextObject.add(variableName, value);
				break;
			case "number":
				ruleContextObject.add(variableName, Double.parseDouble(value));
				break;
			case "boolean":
				ruleContextObject.add(variableName, (value.compareTo("true") == 0));
				break;
			}
		}
		JsonObject ruleContextParameter = new JsonObject();
		ruleContextParameter.add("parameterType", "jsonObject");
		ruleContextParameter.add("parameterTextValue", ruleContextObject.toString());
		functionCallParameterArray.add(ruleContextParameter);

		// Parameters are positional. The rule config comes first, then the rule context, then one
		// entry per element here in array order. An unknown oshiParameterType adds nothing, which
		// shifts every later parameter one place left.
		for (JsonValue jsonValue : testMonitoringRuleObject.get("javaScriptFunctionParametersArray").asArray()) {
			JsonObject o = jsonValue.asObject();
			String oshiParameterType = o.getString("oshiParameterType", "");

			switch (oshiParameterType) {
			// Plain Data 1:1
			case "CurrentTimestamp":
				// This variable is declared with no braces, so its scope is the whole switch. The
				// snapshot and history cases assign it without declaring it again. Moving this
				// declaration into a block breaks those cases.
				JsonObject functionParameterObject = new JsonObject();
				functionParameterObject.add("parameterType", "number");
				// The timestamp is sent as the decimal text of epoch milliseconds, typed as a
				// number.
				functionParameterObject.add("parameterTextValue", "" + System.currentTimeMillis());
				functionCallParameterArray.add(functionParameterObject);
				break;
			// Snapshots 1:1
			case "OperatingSystemSnapshot":
			case "CpuSnapshot":
			case "MemorySnapshot":
			case "NetworkSnapshot":
			case "NetworkConnectionsSnapshot":
			case "DisksSnapshot":
			case "FileSystemsSnapshot":
			// These braces confine the snapshot case's circularInfoList. Without them it would
			// clash with the declaration in the history case, which has no braces.
			case "OsProcessesSnapshot": {
				CircularInfoList circularInfoList = null;
				switch (oshiParameterType) {
				case "OperatingSystemSnapshot":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("OPERATING_SYSTEM");
					break;
				case "CpuSnapshot":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("CPU");
					break;
				case "MemorySnapshot":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("MEMORY");
					break;
				case "NetworkSnapshot":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK");
					break;
				case "NetworkConnectionsSnapshot":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK_CONNECTIONS_LIST");
					break;
				case "DisksSnapshot":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("DISK");
					break;
				case "FileSystemsSnapshot":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("FILE_SYSTEM");
					break;
				case "OsProcessesSnapshot":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("PROCESS_LIST");
					break;
				}

				// Any one snapshot with no cached list fails the whole test, and no partial
				// parameter list is sent.
				if (circularInfoList == null) {
					jsonApiResponse.setGenericErrorText("No data for " + oshiParameterType + " available");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				// A list that has no last entry fails the test the same way as a missing list.
				AbstractInfo abstractInfo = circularInfoList.getLast();
				if (abstractInfo == null) {
					jsonApiResponse.setGenericErrorText("No data for " + oshiParameterType + " available");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				functionParameterObject = new JsonObject();
				functionParameterObject.add("parameterType", "jsonObject");
				functionParameterObject.add("parameterTextValue", abstractInfo.toJsonObject().toString());
				functionCallParameterArray.add(functionParameterObject);

				break;
			}

			// History Arrays 1:1
			case "OperatingSystemHistory":
			case "CpuHistory":
			case "MemoryHistory":
			case "NetworkHistory":
			case "NetworkConnectionsHistory":
			case "DisksHistory":
			case "FileSystemsHistory":
			case "OsProcessesHistory":
				CircularInfoList circularInfoList = null;
				switch (oshiParameterType) {
				case "OperatingSystemHistory":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("OPERATING_SYSTEM");
					break;
				case "CpuHistory":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("CPU");
					break;
				case "MemoryHistory":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("MEMORY");
					break;
				case "NetworkHistory":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK");
					break;
				case "NetworkConnectionsHistory":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("NETWORK_CONNECTIONS_LIST");
					break;
				case "DisksHistory":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("DISK");
					break;
				case "FileSystemsHistory":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("FILE_SYSTEM");
					break;
				case "OsProcessesHistory":
					circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("PROCESS_LIST");
					break;
				}

				if (circularInfoList == null) {
					jsonApiResponse.setGenericErrorText("No data for " + oshiParameterType + " available");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				// Unlike a snapshot, an empty history is not an error. It is passed on as an empty
				// JSON array.
				List<AbstractInfo> abstractInfoList = circularInfoList.getSortedList();

				JsonArray resultArray = new JsonArray();
				for (AbstractInfo abstractInfo : abstractInfoList) {
					resultArray.add(abstractInfo.toJsonObject());
				}

				functionParameterObject = new JsonObject();
				functionParameterObject.add("parameterType", "jsonArray");
				functionParameterObject.add("parameterTextValue", resultArray.toString());
				functionCallParameterArray.add(functionParameterObject);

				break;
			}
		}

		JsonArray setCallJavaScriptFunctionsArray = new JsonArray();
		JsonObject functionCallObject = new JsonObject();
		// Exactly one function call is built, which is why only result index 0 is read below.
		functionCallObject.add("javaScriptFunctionName", testMonitoringRuleObject.getString("javaScriptFunctionName", ""));
		functionCallObject.add("functionCallParameterArray", functionCallParameterArray);
		setCallJavaScriptFunctionsArray.add(functionCallObject);

		requestObject.add("setCallJavaScriptFunctionsArray", setCallJavaScriptFunctionsArray);

		// When executionTarget is neither onAlertProcessor nor onOshiSystem, no library is
		// checked, nothing is executed and no response is queued.
		if (executionTarget.compareTo("onAlertProcessor") == 0) {

			// Run this JavaScript on Alert Processor

			// Send execution request to JavaScript processor
			long requestId;
			try {
				requestId = serverContext.getJavaScriptProcessorWatchdogThread()
						.sendJavaScriptProcessorRequest(apiUserId, requestObject);
			} catch (Exception ex) {
				log.message(9,
						"Communication with JavaScript processor failed | userId = " + apiUserId, ex);
				jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}

			JsonObject responseObject;
			try {
				// The wait is the rule's own timeout in whole seconds plus 5, so the processor has
				// time to report its own timeout. Integer division truncates: 30000 ms gives 35 s,
				// 2500 ms gives 7 s, and the default -1 gives 0 + 5 = 5 s.
				int responseTimeoutSeconds = (int) (ruleExecutionTimeoutMillis / 1000L) + 5;

				responseObject = serverContext.getJavaScriptProcessorWatchdogThread()
						.getJavaScriptProcessorRequestHandlerOfUser(apiUserId)
						.waitForJavaScriptProcessorResponse(requestId, responseTimeoutSeconds);
			} catch (Exception ex) {
				log.message(9,
						"Communication with JavaScript processor failed | userId = " + apiUserId, ex);
				jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}

			if (responseObject.getBoolean("isError", false) == true) {
				String genericErrorText = responseObject.getString("genericErrorText", "");
				log.message(9,
						"Communication with JavaScript processor failed | userId = " + apiUserId + " | " + genericErrorText);
				jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + genericErrorText);
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}

			// A reply without executionSuccessful is reported as unsuccessful.
			jsonApiResponse.addPayload("executionSuccessful", responseObject.getBoolean("executionSuccessful", false));

			jsonApiResponse.addPayload("executionLog", responseObject.get("executionLog").asObject());

			JsonArray javaScriptFunctionResultsArray = responseObject.get("javaScriptFunctionResultsArray").asArray();

			// Only testing first function call
			jsonApiResponse.addPayload("javaScriptFunctionResult",
					javaScriptFunctionResultsArray.get(0).asObject());

			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
		}

		if (executionTarget.compareTo("onOshiSystem") == 0) {

			// Run this JavaScript on OSHI system

			JsonObject oshiDaemonRequestObject = new JsonObject();
			oshiDaemonRequestObject.add("action", "callLocalJavaScriptProcessor");
			oshiDaemonRequestObject.add("userId", apiUserId);
			oshiDaemonRequestObject.add("javaScriptProcessorRequestObject", requestObject);
			// The daemon waits the rule timeout plus 10 s for its local processor, and the receive
			// below waits plus 20 s. The local wait therefore outlasts the daemon's by 10 s, so a
			// daemon-side timeout still arrives as a reply. For 30000 ms that is 40 s on the
			// daemon and 50 s here.
			oshiDaemonRequestObject.add("responseTimeoutSeconds",
					(ruleExecutionTimeoutMillis / 1000L) + 10);

			// Send execution request to OSHI daemon
			JsonObject oshiDaemonResponseObject = null;
			try {
				OshiDaemonTransmitter oshiDaemonTransmitter = new OshiDaemonTransmitter(connectedOshiDaemon);
				oshiDaemonTransmitter.sendJsonObject(oshiDaemonRequestObject);
				// Must stay longer than the responseTimeoutSeconds sent to the daemon above. If it
				// were shorter, this call would give up before the daemon's own error reply could
				// arrive.
				oshiDaemonResponseObject = oshiDaemonTransmitter
						.receiveJsonObject(((int) (ruleExecutionTimeoutMillis / 1000L)) + 20);
			} catch (Exception ex) {
				log.message(9, "Communication with OSHI daemon failed | userId = "
						+ apiUserId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId, ex);
				jsonApiResponse.setGenericErrorText("Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed" + ex.getMessage());
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}

			if (oshiDaemonResponseObject.getBoolean("isError", false) == true) {
				String genericErrorText = oshiDaemonResponseObject.getString("genericErrorText", "");
				log.message(9,
						"Communication with OSHI daemon failed : " + genericErrorText + " | userId = " + apiUserId
								+ ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
				jsonApiResponse.setGenericErrorText("Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}

			JsonObject javaScriptProcessorResponse = oshiDaemonResponseObject.get("javaScriptProcessorResponse").asObject();

			if (javaScriptProcessorResponse.getBoolean("isError", false) == true) {
				String genericErrorText = javaScriptProcessorResponse.getString("genericErrorText", "");
				log.message(9,
						"Communication with JavaScript processor of OSHI daemon failed : " + genericErrorText
								+ " | userId = " + apiUserId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
				jsonApiResponse.setGenericErrorText("Communication with JavaScript processor of OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}

			jsonApiResponse.addPayload("executionSuccessful", javaScriptProcessorResponse.getBoolean("executionSuccessful", false));

			jsonApiResponse.addPayload("executionLog", javaScriptProcessorResponse.get("executionLog").asObject());

			JsonArray javaScriptFunctionResultsArray = javaScriptProcessorResponse.get("javaScriptFunctionResultsArray").asArray();

			// Only testing first function call
			jsonApiResponse.addPayload("javaScriptFunctionResult",
					javaScriptFunctionResultsArray.get(0).asObject());

			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
		}
	}
}
