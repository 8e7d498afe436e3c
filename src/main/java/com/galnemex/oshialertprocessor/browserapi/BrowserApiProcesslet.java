package com.galnemex.oshialertprocessor.browserapi;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketContext;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.dkfqa.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.dkfqa.qahttpd.websocket.Frame;
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.db.AlertContext;
import com.galnemex.oshialertprocessor.db.AlertContextData;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.AliveTimestampFile;
import com.galnemex.oshialertprocessor.internal.AliveTimestampGap;
import com.galnemex.oshialertprocessor.internal.ProductSettings;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;
import com.galnemex.oshialertprocessor.oshi.CircularInfoList;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSummary;
import com.galnemex.oshialertprocessor.product.CachedOshiDaemonData;
import com.galnemex.oshialertprocessor.product.CalculateOshiDaemonAvailability;
import com.galnemex.oshialertprocessor.product.CalculateOshiDaemonAvailabilityElement;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonDataCollectorThread;
import com.galnemex.server.utils.Lib;
import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.io.FileUtils;

/**
 * Processlet: implements the data exchange between browser (Angular App) and the OSHI Alert Processor server.
 */
public class BrowserApiProcesslet implements HTTPdWebSocketProcessletInterface, CircularInfoListSubscriberInterface {
	/**
	 * Null until onOpen assigns it. The methods below assume onOpen has run first.
	 */
	private HTTPdLogAdapterInterface log = null;
	private volatile ServerContext serverContext = null;
	/**
	 * Responses go in with putFirst and execute takes them out with takeLast, so the browser gets
	 * them in the order they were queued. Keep both ends as they are or the order reverses. The
	 * deque is unbounded, so putFirst never waits for space, including from the subscriber
	 * callbacks.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<>();
	
	/** Keeps track of (oshi daemons related to) oshi subjects to which the web browser is currently subscribed. We keep track to be able to do unsubscribes when the connection is closed. */
	private final HashSet<String> subscribeToOshiInformationDaemonUniqueIdSet = new HashSet<>();
	
	
	
	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
		log = httpdContext.getLogAdapter();
		// The ServerContext is fetched by this key from the shared map. Every action below depends
		// on it being set here.
		serverContext = (ServerContext)httpdContext.getHashMap().getObject("ServerContext");
		
		//------------------------------------------------------------------------------------------------------------------------------------------------------------------
		// IMPORTANT: Verify if WebSocket client (browser) is authenticated! If not access to the processlet is not allowed !!!
		// This is verified by using the function HTTPdRequestHeader.hasAuthenticatedSession() of the HTTPdWebSocketContext#HTTPdRequest object.
		//
		// If you do not verify here if the browser acts as authenticated WebSocket client, everyone can access this processlet because it is addressed by URL!
		//
		if (serverContext.isAuthTokenEnabled()) {
			// Authentication is checked only when auth tokens are enabled. Otherwise any client
			// that opens the socket reaches the actions.
			if ( !webSocketContext.getHttpdRequest().getRequestHeader().hasAuthenticatedSession() ) {
			    // Oops: WebSocket request is not authenticated!
			    httpdContext.reportFailedAuthenticationAttempt(webSocketContext.getHttpdRequest().getRemoteAddress(), "");
	
			    // Report error in log:
			    log.message(8, "Unauthorized access to " + getClass().getSimpleName());
			    
			    // Important: Throw IOException on error, this will close the WebSocket and also stop the processlet thread.
				//			  The exception text appears in the JavaScript WebSocket error event 
			    throw new IOException("Authenticated Session Required");
			}
		}		
		//------------------------------------------------------------------------------------------------------------------------------------------------------------------
	}
	
	
	
	@Override 
    public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
        
		// Only opcodes 1 and 2 are handled. Any other opcode returns without a reply and without
		// an error.
		switch (receivedFrame.getOpcode()) {
		case 1:		// Text frame ?
			
		    // Make sure FIN flag is set in received frame:
			if (!receivedFrame.isFin()) { throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame"); }	
			
			// check action found in the received JSON data
			JsonObject inputObject;
			String action;
			try {
				// Any parse failure or a non-object JSON value such as an array makes asObject or
				// parse throw, which is reported as unsupported data.
				inputObject = Json.parse(new String(receivedFrame.getPayload(), StandardCharsets.UTF_8)).asObject();
				// A missing action becomes "", which no case matches, so it falls through to the
				// default branch.
				action = inputObject.getString("action", "");
			} catch (Exception ex) {
				String message = "Malformed input data in " + this.getClass().getSimpleName();
				log.message(8, message);
				throw new HTTPdWebSocketUnsupportedDataException(message);
			}
			
			// Process the valid action if we support it, otherwise throw HTTPdWebSocketUnsupportedDataException because we
			// refuse processing the invalid message received:
			try {
				switch (action) {
				case "getCurrentSystemTimestamp": 
						getCurrentSystemTimestamp(inputObject); 
						break;
						
				case "getAllOshiSystemsStatus": 
						getAllOshiSystemsStatus(httpdContext); 
						break;
						
				case "getAllOshiDaemons": 
						getAllOshiDaemons(httpdContext); 
						break;
						
				case "getAllConnectedOshiDaemons": 
						getAllConnectedOshiDaemons(); 
						break;
				
				case "calculateOshiDaemonAvailability":
						calculateOshiDaemonAvailability(httpdContext, inputObject);
						break;
						
				case "subscribeToOshiInformation":
						subscribeToOshiInformation(inputObject);
						break;
					
				case "unsubscribeFromOshiInformation":
						unsubscribeFromOshiInformation(inputObject);
						break;
						
				case "getAlertProcessorDataCacheSummary":
						getAlertProcessorDataCacheSummary();
						break;
						
				case "getAllAlertContexts":
						getAllAlertContexts(httpdContext);
						break;
						
				case "getJavaScriptProcessorWatchdogSummary":
						getJavaScriptProcessorWatchdogSummary();
						break;
						
				case "getAllCurrentJavaThreads":
						getAllCurrentJavaThreads();
						break;
						
				case "getInternalLog":
						getInternalLog();
						break;
						
				case "getAliveTimestampGaps":
						getAliveTimestampGaps();
						break;
						
				case "getAboutAlertProcessor":
						getAboutAlertProcessor();
						break;
						
				default: 
						throw new HTTPdWebSocketUnsupportedDataException("Unsupported action '" + action + "' received in " + this.getClass().getSimpleName());
				}
			} catch (Exception ex) {
				// Every failure inside an action is rethrown as IOException with the cause
				// attached. This includes the unsupported-action exception from the default branch
				// and SQLExceptions from the database reads.
				throw new IOException("Processing of action '" + action + "' failed", ex);
			}
				
			break;
			
		case 2:	// Binary frame ?
			// Binary type is not a type we support here, return error:
			throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());
		}
	}
	
	
	
	/**
	 * Sends the queued JSON responses to the browser until the thread is interrupted, then unsubscribes from all oshi subjects.
	 */
	@Override
	public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
		while (!Thread.currentThread().isInterrupted()) {
			// This blocks until a response is queued. If the thread is interrupted while waiting,
			// takeLast throws InterruptedException out of execute and the unsubscribe loop below
			// is not reached. onClose runs the same unsubscribe loop.
			JsonObject jsonObject = jsonOutputQueue.takeLast();
			// Send the data:
			webSocketContext.sendTextFrame(jsonObject.toString());
		}
		
		// Interrupted, cleanup:
		// Unsubscribe from all oshi subjects to which the application had subscribed:
		synchronized(subscribeToOshiInformationDaemonUniqueIdSet) {
			// The set holds only ids whose subscribe call succeeded, so each cached daemon data
			// object is asked to unsubscribe at most once here. Ids with no cache entry any more
			// are skipped.
			for (String oshiDaemonUniqueId : subscribeToOshiInformationDaemonUniqueIdSet) {
				CachedOshiDaemonData cachedOshiDaemonData = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId);
				if (cachedOshiDaemonData != null) {
					cachedOshiDaemonData.unsubscribeFromOshiInformation(this);
				}
			}
		}
	}
	
	
	
	/**
	 * This repeats the cleanup in execute so subscriptions are also dropped when the connection
	 * closes. The lock matters because the frame-processing path and execute/onClose touch the
	 * set.
	 */
	@Override
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
		// Unsubscribe from all oshi subjects to which the application had subscribed:
		synchronized(subscribeToOshiInformationDaemonUniqueIdSet) {
			for (String oshiDaemonUniqueId : subscribeToOshiInformationDaemonUniqueIdSet) {
				CachedOshiDaemonData cachedOshiDaemonData = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId);
				if (cachedOshiDaemonData != null) {
					cachedOshiDaemonData.unsubscribeFromOshiInformation(this);
				}
			}
		}
	}
	
	
	
	/*******************************************************************************************************************
	 * Process received actions
	 */
	
	/**
	 * Request by browser to get the current system timestamp as Java millis.
	 * @param inputObject
	 * @throws InterruptedException
	 */
	private void getCurrentSystemTimestamp(JsonObject inputObject) throws InterruptedException {
		// subAction is echoed unchanged so the browser can match this reply to the request that
		// caused it. It is "" when absent.
		String subAction = inputObject.getString("subAction", "");
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		
		// Add the required payloads:
		jsonApiResponse.addPayload("action", "getCurrentSystemTimestamp");			// This response action corresponds to the request action
		jsonApiResponse.addPayload("subAction", subAction);							// This response subAction corresponds to the request action
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	

	
	/**
	 * Request by browser to get all OSHI systems status information.
	 * 
	 * @param httpdContext
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	private void getAllOshiSystemsStatus(QAHTTPdContext httpdContext) throws SQLException, InterruptedException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		
		// Add the required payloads:
		jsonApiResponse.addPayload("action", "getAllOshiSystemsStatus");			// This response action corresponds to the request action 
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time
			
		JsonArray oshiSystemsStatusArray = new JsonArray();
		for (OshiSystemTable.Data oshiSystem : OshiSystem.getAllOshiSystems(httpdContext)) {
			JsonObject o = new JsonObject();
			o.add("oshiSystem", OshiSystem.toJsonObject(oshiSystem, false));
			
			ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiSystem.oshiDaemonUniqueId);
			// The connectedOshiDaemon and dataCollectorThreadAlive keys are present only when this
			// flag is true.
			o.add("hasConnectedOshiDaemon", (connectedOshiDaemon != null));
			
			if (connectedOshiDaemon != null) {
				o.add("connectedOshiDaemon", connectedOshiDaemon.toJsonObject());
			
				// ALSO include if the dataCollector Thread is alive:
				ConnectedOshiDaemonDataCollectorThread dataCollectorThread = serverContext.getConnectedOshiDaemonsMap().getDataCollectorThread(oshiSystem.oshiDaemonUniqueId);
				// A connected daemon without a registered collector thread reports false here.
				boolean dataCollectorThreadAlive = (dataCollectorThread != null) && dataCollectorThread.isAlive();
				o.add("dataCollectorThreadAlive", dataCollectorThreadAlive);
			}
			
			oshiSystemsStatusArray.add(o);
		}
		
		jsonApiResponse.addPayload("oshiSystemsStatusArray", oshiSystemsStatusArray);
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
		
	/**
	 * Request by browser to get all OSHI Daemons from the OSHI system history data base table.
	 * 
	 * @param httpdContext
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	private void getAllOshiDaemons(QAHTTPdContext httpdContext) throws SQLException, InterruptedException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		
		// Add the required payloads:
		jsonApiResponse.addPayload("action", "getAllOshiDaemons");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time
		
		// Map of all returned oshi daemon unique ids and their descriptions:
		// K: oshiDaemonUniqueId
		// V: List of oshi daemon descriptions read from the history data base table
		HashMap<String, ArrayList<String>> allOshiDaemonsMap = new HashMap<>();  
				
		for (OshiSystemTable.Data oshiSystem : OshiSystem.getAllOshiSystems(httpdContext)) {
			String oshiDaemonUniqueId = oshiSystem.oshiDaemonUniqueId;
			String systemDescription = oshiSystem.systemDescription;
			
			// Map the description to the oshi daemon unique id:
			if (!allOshiDaemonsMap.containsKey(oshiDaemonUniqueId)) {
				// Unique oshi daemon unique id is new: create a list, containing the description and add to allOshiDaemonsMap:
				ArrayList<String> oshiDaemonDescriptionList = new ArrayList<>();
				oshiDaemonDescriptionList.add(systemDescription);
				allOshiDaemonsMap.put(oshiDaemonUniqueId, oshiDaemonDescriptionList);
			} else {
				// Oshi daemon unique id already in allOshiDaemonsMap: Add description to list if it is new:
				ArrayList<String> oshiDaemonDescriptionList = allOshiDaemonsMap.get(oshiDaemonUniqueId);
				boolean containsAlreadyDescription = false;
				for (String existingDescription : oshiDaemonDescriptionList) {
					// The duplicate check is exact and case-sensitive, while the list is later
					// sorted case-insensitively. Descriptions differing only in case are therefore
					// both kept.
					if (existingDescription.compareTo(systemDescription) == 0) {
						containsAlreadyDescription = true;
						break;
					}
				}
				// Description not yet exists with this oshi daemon unique id, add it:
				if (!containsAlreadyDescription) {
					oshiDaemonDescriptionList.add(systemDescription);
				}
			}
		}	// next oshiSystem
		
		// All oshi daemons read from data base and collected in allOshiDaemonsMap.
		// Return a JSON array with all collected data of oshi daemon in allOshiDaemonsMap.
		
		// Process the allOshiDaemonsMap, add to "oshiDaemonsArray":
		// Get list of all oshi daemons: 
		ArrayList<String> oshiDaemonUniqueIdList = new ArrayList<>(allOshiDaemonsMap.keySet());
		// The ids and their descriptions are sorted case-insensitively, so the browser gets a
		// stable order regardless of HashMap iteration order.
		oshiDaemonUniqueIdList.sort(String.CASE_INSENSITIVE_ORDER);	
		
		JsonArray oshiDaemonsArray = new JsonArray();
		
		for (String oshiDaemonUniqueId : oshiDaemonUniqueIdList) {
			JsonObject o = new JsonObject();
			o.add("oshiDaemonUniqueId", oshiDaemonUniqueId);
			
			ArrayList<String> oshiDaemonDescriptionList = allOshiDaemonsMap.get(oshiDaemonUniqueId);
			oshiDaemonDescriptionList.sort(String.CASE_INSENSITIVE_ORDER);
			
			JsonArray oshiDaemonDescriptionArray = new JsonArray();
			for (String oshiDaemonDescription : oshiDaemonDescriptionList) {
				oshiDaemonDescriptionArray.add(oshiDaemonDescription);
			}
			o.add("oshiDaemonDescriptionArray", oshiDaemonDescriptionArray);
			
			// This is true only for a daemon connected at the moment of this reply.
			o.add("oshiDaemonConnected", (serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId) != null));
			
			oshiDaemonsArray.add(o);
		}
		
		jsonApiResponse.addPayload("oshiDaemonsArray", oshiDaemonsArray);
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
	/**
	 * Request by browser to get all connected OSHI daemons.
	 * 
	 * @throws InterruptedException
	 */
	private void getAllConnectedOshiDaemons() throws InterruptedException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		
		// Add the required payloads:
		jsonApiResponse.addPayload("action", "getAllConnectedOshiDaemons");		// This response action corresponds to the request action 
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());	// Current Java time
		
		JsonArray connectedOshiDaemonsArray = new JsonArray();
		
		for (ConnectedOshiDaemon connectedOshiDaemon : serverContext.getConnectedOshiDaemonsMap().getAllConnectedOshiDaemons() ) {
			connectedOshiDaemonsArray.add(connectedOshiDaemon.toJsonObject());
		}
		
		jsonApiResponse.addPayload("connectedOshiDaemonsArray", connectedOshiDaemonsArray);

		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	

	
	/**
	 * Request by browser to execute Oshi Daemon availability calculation.
	 * 
	 * @param httpdContext
	 * @param inputObject
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	private void calculateOshiDaemonAvailability(QAHTTPdContext httpdContext, JsonObject inputObject) throws SQLException, InterruptedException {
		String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
		String timeRange = inputObject.getString("timeRange", "");
		String timeZone = inputObject.getString("timeZone", "");
		String selectDateFrom = inputObject.getString("selectDateFrom", "");
		String selectTimeFrom = inputObject.getString("selectTimeFrom", "");
		String selectDateTo = inputObject.getString("selectDateTo", "");
		String selectTimeTo = inputObject.getString("selectTimeTo", "");
		
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		
		// Add the required payloads:
		jsonApiResponse.addPayload("action", "calculateOshiDaemonAvailability");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time
		jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);
		
		// Verify if oshiDaemonUniqueId is valid:
		if (OshiSystem.getAllOshiSystemsByUniqueId(httpdContext, oshiDaemonUniqueId, false).size() == 0) {
			// The id is checked against the database history, not the connected daemons, so a
			// daemon that is currently disconnected is still accepted. The reply already carries
			// action and oshiDaemonUniqueId, so the browser can match the error.
			jsonApiResponse.setGenericErrorText("Invalid oshiDaemonUniqueId " + oshiDaemonUniqueId);
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Calculate start and end timestamps for the time range:
		long calcStartTimestamp;
		long calcEndTimestamp;
		
		switch (timeRange) {
		case "last24hours":
			calcEndTimestamp = System.currentTimeMillis();
			// The +1 makes the range inclusive at both ends and exactly 24 hours long. For
			// example, end = 86,400,000 gives start = 1, and end - start + 1 = 86,400,000 ms.
			calcStartTimestamp = calcEndTimestamp - (24L * 3600L * 1000L) + 1;
			break;
		
		case "last7days":
			calcEndTimestamp = System.currentTimeMillis();
			// The same inclusive rule over 7 days. 7 * 24 * 3600 * 1000 = 604,800,000 ms, so start
			// = end - 604,799,999.
			calcStartTimestamp = calcEndTimestamp - (7L * 24L * 3600L * 1000L) + 1;
			break;
			
		case "allRange":
			// "All Range" covers the configured number of OSHI daemons connect history days:
			calcEndTimestamp = System.currentTimeMillis();
			// The 24L literal forces long arithmetic, so a large day count cannot overflow int.
			// For example, 30 days gives 2,592,000,000 ms, which is above the int range.
			calcStartTimestamp = calcEndTimestamp - (serverContext.getOshiDaemonsConnectHistoryDays() * 24L * 3600L * 1000L) + 1;
			break;
			
		case "selectRange":
			// Verify time zone and retrieve java.util.TimeZone:
			TimeZone javaTimeZone = VerifyBasicInput.verifyAndGetTimeZone(timeZone);
			if (javaTimeZone == null) {
				jsonApiResponse.setGenericErrorText("Invalid or unsupported Time Zone : '" + timeZone + "'");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
			
			try { 
				Calendar cal = Lib.convertHtmlDateAndTimeInputToCalendar(javaTimeZone, selectDateFrom, selectTimeFrom, 0, 0);
				calcStartTimestamp = cal.getTimeInMillis();
			} catch (Exception ex) {
				jsonApiResponse.setGenericErrorText("Invalid 'from' date/time");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
			
			try { 
				Calendar cal = Lib.convertHtmlDateAndTimeInputToCalendar(javaTimeZone, selectDateTo, selectTimeTo, 59, 999);
				calcEndTimestamp = cal.getTimeInMillis();
				// The end timestamp may likely be system time (now) but never in the future. 
				if (calcEndTimestamp > System.currentTimeMillis()) {
					// Only the to side is clamped to now. The from timestamp is used as parsed.
					calcEndTimestamp = System.currentTimeMillis();
				}
			} catch (Exception ex) {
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
		
		// Add calculated start and end timestamps to the reply to the web browser:
		jsonApiResponse.addPayload("calcStartTimestamp", calcStartTimestamp);
		jsonApiResponse.addPayload("calcEndTimestamp", calcEndTimestamp);
		
		// The disconnect/connect time periods stored in the in-memory aliveTimestampGap list kept in serverContext are the input of the calculation:
		List<AliveTimestampGap> aliveTimestampGapList = serverContext.getAliveTimestampGapList();
		// This uses the in-memory gap list from serverContext. getAliveTimestampGaps reads from
		// the AliveTimestampFile object instead.
		CalculateOshiDaemonAvailability calculateOshiDaemonAvailability = new CalculateOshiDaemonAvailability(serverContext, aliveTimestampGapList, oshiDaemonUniqueId);
		
		// Calculation failures are caught here and answered with error text, so they do not reach
		// the IOException wrapping in processReceivedFrame. The payloads added so far are still
		// sent.
		try {
			// Execute the availability calculation for the given OSHI daemon id:
			calculateOshiDaemonAvailability.executeCalculation(calcStartTimestamp, calcEndTimestamp);
		
			// Build JSON reply with AlertProcessor availability and OSHI daemon availability data:
			
			// Data about alert processor availability during the calculated time range:
			jsonApiResponse.addPayload("alertProcessorAvailability", calculateOshiDaemonAvailability.getAlertProcessorAvailability());
			jsonApiResponse.addPayload("alertProcessorAvailabilityStartTimestamp", calculateOshiDaemonAvailability.getAlertProcessorAvailabilityStartTimestamp());
			jsonApiResponse.addPayload("alertProcessorAvailabilityEndTimestamp", calculateOshiDaemonAvailability.getAlertProcessorAvailabilityEndTimestamp());
			
			// Data of just calculated oshi daemon availability:
			jsonApiResponse.addPayload("oshiDaemonAvailability", calculateOshiDaemonAvailability.getOshiDaemonAvailability());
			jsonApiResponse.addPayload("ignoreTransientOshiConnectDisconnectSecondsConfig", calculateOshiDaemonAvailability.getIgnoreTransientOshiConnectDisconnectSecondsConfig());
			jsonApiResponse.addPayload("numIgnoredTransientDisconnectsReconnects", calculateOshiDaemonAvailability.getNumIgnoredTransientDisconnectsReconnects());
			jsonApiResponse.addPayload("ignoredTransientDisconnectsReconnectsTotalMillis", calculateOshiDaemonAvailability.getIgnoredTransientDisconnectsReconnectsTotalMillis());
			
			// Also add the data collected to be able to build statistics on web-browser:
			JsonArray statisticElementsArray = new JsonArray();
			for (CalculateOshiDaemonAvailabilityElement statisticElement : calculateOshiDaemonAvailability.getStatisticElementsList()) {
				statisticElementsArray.add(statisticElement.toJsonObject());
			}
			jsonApiResponse.addPayload("statisticElementsArray", statisticElementsArray);
		} catch (Exception ex) {
			log.message(9, "Calculation of availability failed for OSHI daemon " + oshiDaemonUniqueId, ex);
			jsonApiResponse.setGenericErrorText("Calculation of availability failed for OSHI daemon " + oshiDaemonUniqueId + " : " + ex);
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Return to web-browser:
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}


	
	/**
	 * Request by browser to subscribe to the oshi information of an oshi daemon.
	 * 
	 * @param inputObject
	 * @throws InterruptedException
	 */
	private void subscribeToOshiInformation(JsonObject inputObject) throws InterruptedException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();

		// Add the required payloads:
		jsonApiResponse.addPayload("action", "subscribeToOshiInformation");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time

		String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
		// The flag defaults to false, so without it only live items arrive through
		// onReceiveOshiInfo.
		boolean includeHistoricalData = inputObject.getBoolean("includeHistoricalData", false);
		
		jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);

		// SUBSCRIBE this webSocketProcessletInstance to receive information items of the given oshi daemon cached data.
		try {
			// Unknown ids get an error reply and are not added to the subscription set.
			CachedOshiDaemonData cachedOshiDaemonData = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId);
			if (cachedOshiDaemonData == null) {
				String errMsg = "No OSHI data of OSHI daemon available";
				jsonApiResponse.setGenericErrorText(errMsg);
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
			
			// Subscribing and (optionally) pushing historical data are done together in one call,
			// the data is delivered through the CircularInfoListSubscriberInterface callbacks.
			cachedOshiDaemonData.subscribeToOshiInformation(this, includeHistoricalData);
			
			// Store in list of subscribed oshi subjects:
			synchronized(subscribeToOshiInformationDaemonUniqueIdSet) {
				// The id is added only after subscribe returned without an exception, so a failed
				// subscribe is never unsubscribed later. A repeated subscribe for the same id
				// leaves a single entry.
				subscribeToOshiInformationDaemonUniqueIdSet.add(oshiDaemonUniqueId);		
			}
		} catch (Exception ex) {
			log.message(9, "Implementation error in CircularInfoListSubscriberInterface for OSHI daemon unique id = " + oshiDaemonUniqueId, ex);
			jsonApiResponse.setGenericErrorText("Implementation error in CircularInfoListSubscriberInterface");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	
	/**
	 * Request by browser to UNsubscribe from the oshi information of an oshi daemon.
	 * 
	 * @param inputObject
	 * @throws InterruptedException
	 */
	private void unsubscribeFromOshiInformation(JsonObject inputObject) throws InterruptedException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		
		// Add the required payloads:
		jsonApiResponse.addPayload("action", "unsubscribeFromOshiInformation");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time
		
		String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
		
		jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);
		
		// UNsubscribe this webSocketProcessletInstance from receiving information items of the cached data for the given OSHI daemon unique id.
		CachedOshiDaemonData cachedOshiDaemonData = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId);
		// When the daemon has no cache entry, nothing is unsubscribed and the id stays in the set.
		// The reply is still sent without error text.
		if (cachedOshiDaemonData != null) {
			cachedOshiDaemonData.unsubscribeFromOshiInformation(this);
			
			// Remove from list of subscribed oshi subjects:
			synchronized(subscribeToOshiInformationDaemonUniqueIdSet) {
				subscribeToOshiInformationDaemonUniqueIdSet.remove(oshiDaemonUniqueId);
			}
		}
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	

	
	
	/**
	 * CALLBACK.
	 * Send a JSON object to the browser, containing the historical information items found in a CircularInfoList.
	 * 
	 * ATTENTION: DO NOT CALL FUNCTIONS OF ANY CIRCULAR INFO LIST IN THIS CALLBACK !!! 
	 * 
	 * @param oshiDaemonUniqueId
	 * @param oshiSubject
	 * @param oshiInfoList			The list of historical information items.
	 * @param maxDataStorageTimeSeconds
	 * @param collectIntervalSeconds
	 */
	@Override
	public void onReceiveOshiHistoricalInfo(String oshiDaemonUniqueId, String oshiSubject, List<AbstractInfo> oshiInfoList, long maxDataStorageTimeSeconds, long collectIntervalSeconds) throws Exception {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		
		// Add the required payload:
		jsonApiResponse.addPayload("action", "onReceiveOshiHistoricalInfo");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time
		jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);
		jsonApiResponse.addPayload("oshiSubject", oshiSubject);
		jsonApiResponse.addPayload("maxDataStorageTimeSeconds", maxDataStorageTimeSeconds);
		jsonApiResponse.addPayload("collectIntervalSeconds", collectIntervalSeconds);
		
		JsonArray oshiInfoArray = new JsonArray();
		// Items are converted in the order the list delivers them. An empty list yields an empty
		// oshiInfoArray.
		for (AbstractInfo abstractInfo : oshiInfoList) {
			oshiInfoArray.add(abstractInfo.toJsonObject());
		}
		jsonApiResponse.addPayload("oshiInfoArray", oshiInfoArray);
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	
	/**
	 * CALLBACK.
	 * Send a JSON object to the browser, containing the oshi information item and related data.
	 * 
	 * ATTENTION: DO NOT CALL FUNCTIONS OF ANY CIRCULAR INFO LIST IN THIS CALLBACK !!! 
	 * 
	 * @param oshiDaemonUniqueId
	 * @param oshiSubject
	 * @param oshiInfo
	 * @param maxDataStorageTimeSeconds
	 * @param collectIntervalSeconds
	 * @throws Exception
	 */
	@Override
	public void onReceiveOshiInfo(String oshiDaemonUniqueId, String oshiSubject, AbstractInfo oshiInfo, long maxDataStorageTimeSeconds, long collectIntervalSeconds) throws Exception {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		
		// Add the required payloads:
		jsonApiResponse.addPayload("action", "onReceiveOshiInfo");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time
		jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);
		jsonApiResponse.addPayload("oshiSubject", oshiSubject);
		jsonApiResponse.addPayload("maxDataStorageTimeSeconds", maxDataStorageTimeSeconds);
		jsonApiResponse.addPayload("collectIntervalSeconds", collectIntervalSeconds);
		jsonApiResponse.addPayload("oshiInfo", oshiInfo.toJsonObject());
		
		// Callbacks only queue the message. Sending happens on the execute thread.
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

		
    
	
	/**
	 * Request by browser to get the data cache summary information.
	 * 
	 * @throws InterruptedException 
	 */
	public void getAlertProcessorDataCacheSummary() throws InterruptedException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();

		// Add the required payloads:
		jsonApiResponse.addPayload("action", "getAlertProcessorDataCacheSummary");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time
		jsonApiResponse.addPayload("dataCacheMaxStorageTimeMinutes", serverContext.getDataCacheMaxStorageTimeMinutes());
		
		// Build the array list of cached OSHI daemons data:
		JsonArray alertProcessorDataCacheSummaryArray = new JsonArray();
		
		for(CachedOshiDaemonData cachedOshiDaemonData : serverContext.getAlertProcessorDataCache().getAllCachedOshiDaemonsData()) {
			
			// Add an object containing the data of one cached oshi daemon:
			JsonObject o = new JsonObject();
			o.add("oshiDaemonUniqueId", cachedOshiDaemonData.getOshiDaemonUniqueId());
			o.add("oshiDaemonRemoteIpAddress", cachedOshiDaemonData.getOshiDaemonRemoteIpAddress());
			o.add("cacheCreateTimestamp", cachedOshiDaemonData.getCacheCreateTimestamp());
			
			// Add an array which contains for every oshi subject name the summary of its circular info list:
			JsonArray cachedOshiSubjectsArray = new JsonArray();
			
			// Get all oshi subjects names, get the CircularInfoList for each oshi subject name, add its summary as JSON to the array:
			ArrayList<String> allOshiSubjectsList = new ArrayList<>(AbstractInfo.oshiSubjectsSet);
			// Every cached daemon gets one summary per subject name in oshiSubjectsSet, in the
			// same sorted order for each daemon.
			allOshiSubjectsList.sort(String.CASE_INSENSITIVE_ORDER);		// ALways sort case-insensitive to get the same on client side
			
			for (String oshiSubject : allOshiSubjectsList) {
				CircularInfoList circularInfoList = cachedOshiDaemonData.getCircularInfoList(oshiSubject);
				cachedOshiSubjectsArray.add(new CircularInfoListSummary(circularInfoList).toJsonObject());
			}
			
			// Add the just build array to the object:
			o.add("cachedOshiSubjectsArray", cachedOshiSubjectsArray);
			
			// Add the just build object to the resulting JSON array:
			alertProcessorDataCacheSummaryArray.add(o);
		}
		
		// Add the array of cached OSHI daemons to the response:
		jsonApiResponse.addPayload("alertProcessorDataCacheSummaryArray", alertProcessorDataCacheSummaryArray);
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
	
	/**
	 * Request by browser to get all alert contexts.
	 * 
	 * @param httpdContext
	 * @throws InterruptedException 
	 * @throws SQLException
	 */
	public void getAllAlertContexts(QAHTTPdContext httpdContext) throws InterruptedException, SQLException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();

		// Add the required payloads:
		jsonApiResponse.addPayload("action", "getAllAlertContexts");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time
		
		JsonArray alertContextsArray = new JsonArray();
		
		// Fill alertContextsArray with all alert context records from the data base:
		for(AlertContextData alertContextData: AlertContext.getAllAlertContexts(httpdContext)) {
			alertContextsArray.add(alertContextData.toJsonObject());
		}
		
		jsonApiResponse.addPayload("alertContextsArray", alertContextsArray);
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
	
	/**
	 * Request by browser to get the summary of the thread states of the JavaScript processor watchdog. 
	 * 
	 * @throws InterruptedException 
	 */
	public void getJavaScriptProcessorWatchdogSummary() throws InterruptedException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();

		// Add the required payloads:
		jsonApiResponse.addPayload("action", "getJavaScriptProcessorWatchdogSummary");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());			// Current Java time
		
		boolean javaScriptProcessorWatchdogThreadAlive = (serverContext.getJavaScriptProcessorWatchdogThread() != null) && serverContext.getJavaScriptProcessorWatchdogThread().isAlive();
		jsonApiResponse.addPayload("javaScriptProcessorWatchdogThreadAlive", javaScriptProcessorWatchdogThreadAlive);
		
		// connectionThreadsArray is present only when the watchdog thread exists and is alive.
		if (javaScriptProcessorWatchdogThreadAlive) {
			jsonApiResponse.addPayload("connectionThreadsArray", serverContext.getJavaScriptProcessorWatchdogThread().getConnectionThreadsSummaryArray());
		}
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
	
	/**
	 * Returns the java threads found.
	 * 
	 * @throws InterruptedException
	 */
	private void getAllCurrentJavaThreads() throws InterruptedException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();

		// Add the required payloads:
		jsonApiResponse.addPayload("action", "getAllCurrentJavaThreads");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time
		
		// Call for garbage collection and finalization, then wait a second before listing the threads:
        System.gc();
        System.runFinalization();
		// This sleep holds up the action for about one second before the thread list is read.
		Thread.sleep(1000);
		
		JsonArray threadListArray = new JsonArray();
		
		// The key set of getAllStackTraces is used only as a snapshot of the threads.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			JsonObject o = new JsonObject();
			o.add("threadId", thread.getId());
			o.add("threadClassName", thread.getClass().getName());
			o.add("threadName", thread.getName());
			// getAllStackTraces returns only threads that were live when it was called, so this is
			// false only for a thread that ended in between.
			o.add("isAlive", thread.isAlive());
			
			threadListArray.add(o);
		}
		
		jsonApiResponse.addPayload("threadListArray", threadListArray);
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
	
	/**
	 * Read and response internal log lines.
	 * 
	 * @throws InterruptedException
	 */
	private void getInternalLog() throws InterruptedException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();

		// Add the required payloads:
		jsonApiResponse.addPayload("action", "getInternalLog");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());				// Current Java time
		// This is the JVM default time zone, sent together with the log lines.
		jsonApiResponse.addPayload("logTimeZone", Calendar.getInstance().getTimeZone().getID());
		
		jsonApiResponse.addPayload("maxLogLinesCapacity", serverContext.getMemoryLogAdapter().getMaxMemoryLinesCapacity());
		
		// Add a lines array and add all log lines to it:
		JsonArray logLinesArray = new JsonArray();
		for (String logLine : serverContext.getMemoryLogAdapter().getLog()) {
			logLinesArray.add(logLine);
		}
		jsonApiResponse.addPayload("logLinesArray", logLinesArray);
	
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
	
	/**
	 * Returns the complete alive timestamp list of this alert processor instance, read from file.
	 * 
	 * @throws InterruptedException
	 */
	private void getAliveTimestampGaps() throws InterruptedException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();

		// Add the required payloads:
		jsonApiResponse.addPayload("action", "getAliveTimestampGaps");
		
		// This reply carries no timestamp payload, unlike the other replies.
		AliveTimestampFile aliveTimestampFile = serverContext.getAliveTimestampFile();
		
		jsonApiResponse.addPayload("oldestTimestamp", aliveTimestampFile.getOldestTimestamp());
		jsonApiResponse.addPayload("newestTimestamp", aliveTimestampFile.getNewestTimestamp());
		
		// Add a array and add all timestamp gaps to it:
		JsonArray aliveTimestampGapsArray = new JsonArray();
		for (AliveTimestampGap aliveTimestampGap : aliveTimestampFile.getAliveTimestampGapList()) {
			aliveTimestampGapsArray.add(aliveTimestampGap.toJsonObject());
		}
		jsonApiResponse.addPayload("aliveTimestampGapsArray", aliveTimestampGapsArray);
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	

	
	
	/**
	 * Returns data related to the OshiAlertProcessor server software product used here.
	 * 
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private void getAboutAlertProcessor() throws InterruptedException, IOException {
		// Create API response:
		JsonApiResponse jsonApiResponse = new JsonApiResponse();

		// Add the required payloads:
		jsonApiResponse.addPayload("action", "getAboutAlertProcessor");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());		// Current Java time
		
		// These values have to be updated with every release:
		jsonApiResponse.addPayload("alertProcessorProductVersion", "1.0.7");
		jsonApiResponse.addPayload("alertProcessorReleaseDate", "8 May 2026");
		jsonApiResponse.addPayload("minRequiredOshiDaemonProductVersion", ProductSettings.MIN_REQUIRED_OSHI_DAEMON_PRODUCT_VERSION);
		jsonApiResponse.addPayload("minRequiredJavaScriptProcessorVersion", ProductSettings.MIN_REQUIRED_JAVASCRIPT_PROCESSOR_PRODUCT_VERSION);
		
		// Add the content of the Alert Processor properties file as string array:
		String propertiesFile = System.getProperty("oshiAlertProcessorProperties");
		// If the system property is unset, new File(null) throws NullPointerException, which
		// processReceivedFrame wraps in an IOException. The lines are sent verbatim.
		List<String> alertProcessorPropertiesFileLinesList = FileUtils.readLines(new File(propertiesFile), StandardCharsets.UTF_8);
		JsonArray alertProcessorPropertiesFileLinesArray = new JsonArray();
		for (String line : alertProcessorPropertiesFileLinesList) {
			alertProcessorPropertiesFileLinesArray.add(line);
		}
		jsonApiResponse.addPayload("alertProcessorPropertiesFileLinesArray", alertProcessorPropertiesFileLinesArray);
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

}
