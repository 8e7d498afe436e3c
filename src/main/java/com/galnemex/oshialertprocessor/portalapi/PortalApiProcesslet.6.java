package com.galnemex.oshialertprocessor.portalapi;
import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.db.AlertContextSubscriberInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMapListenerInterface;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringGroupAssignedRule;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * WebSocket processlet. Every reply of the method below goes onto jsonOutputQueue as a JSON object
 * and is not written directly.
 */
@SuppressWarnings("unused")
public class PortalApiProcesslet implements HTTPdWebSocketProcessletInterface, CircularInfoListSubscriberInterface, ConnectedOshiDaemonsMapListenerInterface, AlertContextSubscriberInterface
{
	@SuppressWarnings("unused")
	private HTTPdLogAdapterInterface log = null;
	@SuppressWarnings("unused")
	private volatile ServerContext serverContext = null;
	/**
	 * A value of -1 means no user has been set. It is the user id for the group and rule lookups
	 * and for every JavaScript processor request below.
	 */
	@SuppressWarnings("unused")
	private long apiUserId = -1L;
	@SuppressWarnings("unused")
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();

	// Tests an Oshi monitoring alert device webhook: checks the alert context, builds the
	// webhook data and runs the JavaScript function through the JavaScript processor.
	@SuppressWarnings("unused")
	private void testOshiMonitoringAlertDeviceWebhook(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException 
	{
		boolean hasClientCertificate = inputObject.getBoolean("hasClientCertificate", false);
		JsonObject clientCertificateObject = null;
		if (hasClientCertificate)
		{
			// clientCertificate must be present when hasClientCertificate is true.
			clientCertificateObject = inputObject.get("clientCertificate").asObject();
		}
		// javaScriptLibrariesArray and alertContext must be present in the input. Each library
		// entry must be a JSON object.
		JsonArray javaScriptLibrariesArray = inputObject.get("javaScriptLibrariesArray").asArray();
		String javaScriptFunctionName = inputObject.getString("javaScriptFunctionName", "");
		String javaScriptCodeB64 = inputObject.getString("javaScriptCodeB64", "");
		// Defaults to 60 s when not given.
		long processingTimeoutMillis = inputObject.getLong("processingTimeoutMillis", (60L * 1000L));
		JsonObject alertContext = inputObject.get("alertContext").asObject();

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "testOshiMonitoringAlertDeviceWebhook");

		// The function name is checked before alertContext is modified or the counter is touched.
		if (VerifyBasicInput.verifyJavaScriptVariableName(javaScriptFunctionName) == false)
		{
			jsonApiResponse.setGenericErrorText("Invalid JavaScript function name : '" + javaScriptFunctionName + "'");
			// putFirst places this reply at the head of the deque, ahead of entries already
			// queued. The deque has no capacity bound, so the call does not wait for space.
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Key for the per-context repeat counter, as ownerUserId|ruleAssignerId|alertContextKey.
		// For example, 7, 3 and "cpu" give "7|3|cpu". Missing ids become -1.
		String alertContextUniqueUserKey = alertContext.getLong("ownerUserId", -1L) + "|" + alertContext.getLong("ruleAssignerId", -1L) + "|" + alertContext.getString("alertContextKey", "");
		String alertType = alertContext.getString("alertType", "");
		// alertContext is modified in place from here on and is later passed unchanged to the
		// script as its first parameter.
		alertContext.set("lastUpdatedTimestamp", System.currentTimeMillis());
		
		// Only these four alert types are accepted. A missing alertType reads as "" and is
		// rejected by default.
		switch(alertType)
		{
			case "newAlert":
				alertContext.set("alertIdCreateTimestamp", System.currentTimeMillis());
				alertContext.set("lastAlertStatusChangedTimestamp", System.currentTimeMillis());
				alertContext.set("lastAlertStatusChangedRepeatCount", 0);
				// reset "repeatedAlert"
				TestOshiMonitoringAlertDeviceWebhookStaticContext.clearAlertStatusChangedRepeatCount(alertContextUniqueUserKey);
				break;
			
			case "modifiedAlert":
			case "canceledAlert":
				// Backdated by 60 s (60 * 1000 ms), so the creation time lies before the status
				// change stamped now.
				alertContext.set("alertIdCreateTimestamp", (System.currentTimeMillis() - (60L * 1000L)));
				alertContext.set("lastAlertStatusChangedTimestamp", System.currentTimeMillis());
				alertContext.set("lastAlertStatusChangedRepeatCount", 0);
				// reset "repeatedAlert"
				TestOshiMonitoringAlertDeviceWebhookStaticContext.clearAlertStatusChangedRepeatCount(alertContextUniqueUserKey);
				break;
				
			case "repeatedAlert":
				alertContext.set("alertIdCreateTimestamp", (System.currentTimeMillis() - (60L * 1000L)));
				alertContext.set("lastAlertStatusChangedTimestamp", (System.currentTimeMillis() - (60L * 1000L)));
				// Both timestamps are backdated 60 s, and the count grows by one per call for the
				// same key until a newAlert, modifiedAlert or canceledAlert test clears it. The
				// counter changes in this switch before the status checks below run.
				alertContext.set("lastAlertStatusChangedRepeatCount", (TestOshiMonitoringAlertDeviceWebhookStaticContext.incrementAndGetLastAlertStatusChangedRepeatCount(alertContextUniqueUserKey)));
				break;
				
			default:
				jsonApiResponse.setGenericErrorText("alertContext has invalid alertType : '" + alertType + "'");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
		}
		
		String alertStatus = alertContext.getString("alertStatus", "");
		String previousAlertStatus = alertContext.getString("previousAlertStatus", "");
		
		// No default is needed here, because the first switch already returned on any other
		// alertType.
		switch(alertType)
		{
			case "newAlert":
				if (alertStatus.compareTo("ok") == 0)
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Current Alert Status' cannot be 'ok' for 'new alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				// A new alert must come from "ok" or "[no data]" and must not itself be "ok".
				if ((previousAlertStatus.compareTo("ok") != 0) && (previousAlertStatus.compareTo("[no data]") != 0))
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Previous Alert Status' must be 'ok' or '[no data]' for 'new alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				break;
				
			// A modified alert changes between two non-"ok" statuses.
			case "modifiedAlert":
				if (alertStatus.compareTo(previousAlertStatus) == 0)
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Current Alert Status' must be different than 'Previous Alert Status' for 'modified alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				if (alertStatus.compareTo("ok") == 0)
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Current Alert Status' cannot be 'ok' for 'modified alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				if (previousAlertStatus.compareTo("ok") == 0)
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Previous Alert Status' cannot be 'ok' for 'modified alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				break;
				
			// A canceled alert goes from a non-"ok" status to "ok".
			case "canceledAlert":
				if (alertStatus.compareTo("ok") != 0)
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Current Alert Status' must be 'ok' for 'canceled alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				if (previousAlertStatus.compareTo("ok") == 0)
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Previous Alert Status' cannot be 'ok' for 'canceled alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				break;
				
			// A repeated alert keeps the same non-"ok" status.
			case "repeatedAlert":
				if (alertStatus.compareTo("ok") == 0)
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Current Alert Status' cannot be 'ok' for 'repeated alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				if (alertStatus.compareTo(previousAlertStatus) != 0)
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Current Alert Status' must be equal to 'Previous Alert Status' for 'repeated alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				break;
		}
		
		JsonObject webhookContext = new JsonObject();
		webhookContext.add("hasClientCertificate", hasClientCertificate);
		if (hasClientCertificate)
		{
			// The plain "password" is removed and replaced by its UTF-8 bytes in Base64 under
			// "passwordB64". This object is the one taken from the request input.
			String passwordB64 = Base64.getEncoder().encodeToString(clientCertificateObject.getString("password", "").getBytes(StandardCharsets.UTF_8));
			clientCertificateObject.remove("password");
			clientCertificateObject.add("passwordB64", passwordB64);
			webhookContext.add("clientCertificate", clientCertificateObject);
		}
		long ruleAssignerId = alertContext.getLong("ruleAssignerId", -1L);
		SystemMonitoringGroup webhookContextMonitoringGroup = null;
		SystemMonitoringGroupAssignedRule webhookContextRuleAssigner = null;
		SystemMonitoringRule webhookContextMonitoringRule = null;
		for(SystemMonitoringGroup monitoringGroup: UserDirAndFileLib.getAllOshiMonitoringGroupsOfUser(serverContext.getAlertProcessorProperties(), apiUserId, false))
		{
			for(SystemMonitoringGroupAssignedRule ruleAssigner: monitoringGroup.getAssignedMonitoringRulesOfGroup(false))
			{
				if (ruleAssigner.getAssignerId() == ruleAssignerId)
				{
					webhookContextMonitoringGroup = monitoringGroup;
					webhookContextRuleAssigner = ruleAssigner;
					long ruleId = ruleAssigner.getAssignedRuleId();
					for(SystemMonitoringRule monitoringRule: UserDirAndFileLib.getAllOshiMonitoringRulesOfUser(serverContext.getAlertProcessorProperties(), apiUserId, false))
					{
						if (monitoringRule.getRuleId() == ruleId)
						{ 
							webhookContextMonitoringRule = monitoringRule;
							break;
						}
					}
				}
				// The loops stop as soon as an assigner matches, even if no rule with its assigned
				// id was found. That case ends at the "Monitoring Rule" error below.
				if (webhookContextRuleAssigner != null)
				{
					break;
				}
			}
			if (webhookContextRuleAssigner != null)
			{
				break;
			}
		}
		// The group is set only together with the assigner, so this check also guarantees
		// webhookContextRuleAssigner is non-null further down.
		if (webhookContextMonitoringGroup == null)
		{
			jsonApiResponse.setGenericErrorText("Monitoring Group of Alert Context cannot be determined");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		if (webhookContextMonitoringRule == null)
		{
			jsonApiResponse.setGenericErrorText("Monitoring Rule of Alert Context cannot be determined");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		JsonObject webhookContextMonitoringGroupObject = webhookContextMonitoringGroup.toJsonObject();
		// The member arrays and the script code are removed, so the webhook context carries only
		// the descriptive fields of group and rule.
		webhookContextMonitoringGroupObject.remove("assignedOshiSystemsArray");
		webhookContextMonitoringGroupObject.remove("assignedRulesArray");
		webhookContextMonitoringGroupObject.remove("assignedAlertGroupsArray");
		JsonObject webhookContextMonitorinRuleObject = webhookContextMonitoringRule.toJsonObject();
		webhookContextMonitorinRuleObject.remove("javaScriptLibrariesArray");
		webhookContextMonitorinRuleObject.remove("javaScriptCodeB64");
		webhookContextMonitorinRuleObject.remove("javaScriptCodeMD5");
		webhookContext.add("monitoringGroup", webhookContextMonitoringGroupObject);
		webhookContext.add("ruleAssigner", webhookContextRuleAssigner.toJsonObject());
		webhookContext.add("monitoringRule", webhookContextMonitorinRuleObject);
		
		
		// determine server JavaScript cached libraries and upload files if necessary
		if (javaScriptLibrariesArray.size() > 0)
		{
			JsonArray	sendJavaScriptLibrariesArray = new JsonArray();
			for(JsonValue jsonValue: javaScriptLibrariesArray)
			{
				// copy needed library data + JsonObject
				JsonObject o = jsonValue.asObject();
				// Input key "fileName" is sent as "libraryFileName", and "librarySourceCodeMD5" as
				// "libraryFileMD5".
				String libraryFileName = o.getString("fileName", "");
				String librarySourceCodeMD5 = o.getString("librarySourceCodeMD5", "");
				JsonObject oo = new JsonObject();
				oo.add("libraryFileName", libraryFileName);
				oo.add("libraryFileMD5", librarySourceCodeMD5);
				sendJavaScriptLibrariesArray.add(oo);
			}
			
			JsonObject requestObject = new JsonObject();
	    	requestObject.add("action", "verifyCachedJavaScriptLibraries");
	    	requestObject.add("javaScriptLibrariesArray", sendJavaScriptLibrariesArray);
	    	
	    	long requestId;
	    	try 
	    	{
	    		requestId = serverContext.getJavaScriptProcessorWatchdogThread().sendJavaScriptProcessorRequest(apiUserId, requestObject);
			} catch (Exception ex) 
	    	{
	    		log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId, ex);
				jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
	    	
	    	JsonObject responseObject;
	    	try 
	    	{
	    		responseObject = serverContext.getJavaScriptProcessorWatchdogThread().getJavaScriptProcessorRequestHandlerOfUser(apiUserId).waitForJavaScriptProcessorResponse(requestId, 10);
			} catch (Exception ex) 
	    	{
	    		log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId, ex);
				jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
	    	if (responseObject.getBoolean("isError", false))
	    	{
	    		String genericErrorText = responseObject.getString("genericErrorText", "");
				log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId + " | " + genericErrorText);
				jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + genericErrorText);
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
	    	}
	    	
	    	// Libraries are matched by file name only. Every input entry with a non-cached name is
	    	// uploaded, duplicates included.
	    	HashSet<String>		nonCachedLibraryFileNamesSet = new HashSet<String>();
	    	JsonArray cachedJavaScriptLibrariesArray = responseObject.get("cachedJavaScriptLibrariesArray").asArray();
	    	for(JsonValue jsonValue: cachedJavaScriptLibrariesArray)
	    	{
	    		JsonObject o = jsonValue.asObject();
	    		String libraryFileName = o.getString("libraryFileName", "");
	    		boolean cached = o.getBoolean("cached", false);
	    		if (cached == false)
	    		{
	    			nonCachedLibraryFileNamesSet.add(libraryFileName);
	    		}
	    	}

	    	// upload non-cached libraries
	    	if (nonCachedLibraryFileNamesSet.size() > 0)
		    {
		    	JsonArray uploadJavaScriptLibrariesArray = new JsonArray();
			    // This walks the original input array, because only it holds the Base64 source of
			    // each library.
			    for(JsonValue jsonValue: javaScriptLibrariesArray)
			    {
			    	JsonObject o = jsonValue.asObject();
			    	String libraryFileName = o.getString("fileName", "");
		    		if (nonCachedLibraryFileNamesSet.contains(libraryFileName) == true)
		    		{
		    			JsonObject oo = new JsonObject();
		    			oo.add("libraryFileName", libraryFileName);
		    			oo.add("libraryFileContentB64", o.getString("librarySourceCodeB64", ""));	
		    			uploadJavaScriptLibrariesArray.add(oo);
		    		}
			    }
		    	requestObject = new JsonObject();
		    	requestObject.add("action", "uploadJavaScriptLibrariesToCache");
		    	requestObject.add("javaScriptLibrariesArray", uploadJavaScriptLibrariesArray);
		    	
		    	try 
		    	{
		    		requestId = serverContext.getJavaScriptProcessorWatchdogThread().sendJavaScriptProcessorRequest(apiUserId, requestObject);
				} catch (Exception ex) 
		    	{
		    		log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId, ex);
					jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
		    	
		    	try 
		    	{
		    		responseObject = serverContext.getJavaScriptProcessorWatchdogThread().getJavaScriptProcessorRequestHandlerOfUser(apiUserId).waitForJavaScriptProcessorResponse(requestId, 15);
				} catch (Exception ex) 
		    	{
		    		log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId, ex);
					jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
		    	if (responseObject.getBoolean("isError", false))
		    	{
		    		String genericErrorText = responseObject.getString("genericErrorText", "");
					log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId + " | " + genericErrorText);
					jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + genericErrorText);
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
		    	}
		    }
		}
		
		JsonObject requestObject = new JsonObject();
    	requestObject.add("action", "executeJavaScript");
    	requestObject.add("processingTimeoutMillis", processingTimeoutMillis);
     	requestObject.add("mainExecutionScriptB64", javaScriptCodeB64);
    	JsonArray useCachedJavaScriptLibraries = new JsonArray();
    	// All libraries are referenced by name only. They are expected to be in the processor
    	// cache after the steps above.
    	for(JsonValue jsonValue: javaScriptLibrariesArray)
    	{
    		JsonObject o = jsonValue.asObject();
    		String libraryFileName = o.getString("fileName", "");
    		useCachedJavaScriptLibraries.add(libraryFileName);
    	}
    	requestObject.add("useCachedJavaScriptLibraries", useCachedJavaScriptLibraries);
    	JsonArray setPredefinedArraysArray = new JsonArray();
   		// Predefined arrays and objects are sent empty.
   		requestObject.add("setPredefinedArraysArray", setPredefinedArraysArray);
    	JsonArray setPredefinedObjectsArray = new JsonArray();
   		requestObject.add("setPredefinedObjectsArray", setPredefinedObjectsArray);
	    JsonArray functionCallParameterArray = new JsonArray();
	    // The function is called with two JSON object parameters passed as text: alertContext
	    // first, then webhookContext.
	    JsonObject ruleConfigParameter_1 = new JsonObject();
	    ruleConfigParameter_1.add("parameterType", "jsonObject");
	    ruleConfigParameter_1.add("parameterTextValue", alertContext.toString());
	    functionCallParameterArray.add(ruleConfigParameter_1);
	    JsonObject ruleConfigParameter_2 = new JsonObject();
	    ruleConfigParameter_2.add("parameterType", "jsonObject");
	    ruleConfigParameter_2.add("parameterTextValue", webhookContext.toString());
	    functionCallParameterArray.add(ruleConfigParameter_2);
    	JsonArray setCallJavaScriptFunctionsArray = new JsonArray();
    	JsonObject functionCallObject = new JsonObject();
    	functionCallObject.add("javaScriptFunctionName", javaScriptFunctionName);
    	functionCallObject.add("functionCallParameterArray", functionCallParameterArray);
    	setCallJavaScriptFunctionsArray.add(functionCallObject);
    	requestObject.add("setCallJavaScriptFunctionsArray", setCallJavaScriptFunctionsArray);
		
		long requestId;
    	try 
    	{
    		requestId = serverContext.getJavaScriptProcessorWatchdogThread().sendJavaScriptProcessorRequest(apiUserId, requestObject);
		} catch (Exception ex) 
    	{
    		log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId, ex);
			jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
    	JsonObject responseObject;
    	try 
    	{
    		// Response wait in seconds: the processing timeout truncated to whole seconds plus 5.
    		// For example, 60000 ms gives 65 s and 1500 ms gives 6 s.
    		int responseTimeoutSeconds = (int)(processingTimeoutMillis / 1000L) + 5;
    		responseObject = serverContext.getJavaScriptProcessorWatchdogThread().getJavaScriptProcessorRequestHandlerOfUser(apiUserId).waitForJavaScriptProcessorResponse(requestId, responseTimeoutSeconds);
		} catch (Exception ex) 
    	{
    		log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId, ex);
			jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
    	if (responseObject.getBoolean("isError", false))
    	{
    		String genericErrorText = responseObject.getString("genericErrorText", "");
			log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId + " | " + genericErrorText);
			jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + genericErrorText);
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
    	}
    	
	    // Reported as the processor sends it, even if the named function was not found among the
	    // results.
	    jsonApiResponse.addPayload("executionSuccessful", responseObject.getBoolean("executionSuccessful", false));
	    
	    boolean javaScriptFunctionExecuted = false;
	    boolean webhookExecuted = false;
	    
	    // Only the first result with the requested function name is used. If none matches, or the
	    // function did not run, both flags stay false.
	    for(JsonValue jsonValue: responseObject.get("javaScriptFunctionResultsArray").asArray())
	    {
	    	JsonObject functionResultObject = jsonValue.asObject();
	    	if (functionResultObject.getString("javaScriptFunctionName", "").compareTo(javaScriptFunctionName) == 0)
	    	{
	    		javaScriptFunctionExecuted = functionResultObject.getBoolean("functionExecuted", false);
	    		if (javaScriptFunctionExecuted)
	    		{
	    			JsonObject functionCallResult = functionResultObject.get("functionCallResult").asObject();
	    			String functionResultDataType = functionCallResult.getString("dataType", "");
	    			// The function must return a boolean. Any other type ends the request with an
	    			// error and no execution log.
	    			if (functionResultDataType.compareTo("boolean") != 0)
	    			{
	    				jsonApiResponse.setGenericErrorText("The function " + javaScriptFunctionName + "(...) does not return a boolean value");
	    				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	    				return;
	    			}
	    			// The returned boolean is reported as whether the webhook was executed.
	    			webhookExecuted = functionCallResult.getBoolean("value", false);
	    		}
	    		break;
	    	}
	    }
	    jsonApiResponse.addPayload("javaScriptFunctionExecuted", javaScriptFunctionExecuted);
	    jsonApiResponse.addPayload("webhookExecuted", webhookExecuted);
	    // The response must contain an executionLog object.
	    jsonApiResponse.addPayload("executionLog", responseObject.get("executionLog").asObject());
    
	    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}	

}
