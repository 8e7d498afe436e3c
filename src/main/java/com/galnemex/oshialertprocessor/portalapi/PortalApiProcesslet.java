package com.galnemex.oshialertprocessor.portalapi;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdRequest;
import com.dkfqa.qahttpd.HTTPdWebSocketContext;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.dkfqa.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.dkfqa.qahttpd.websocket.Frame;
import com.galnemex.oshialertprocessor.apilib.ComputeOshiDaemonsAvailabilityThread;
import com.galnemex.oshialertprocessor.apilib.HeartbeatThread;
import com.galnemex.oshialertprocessor.db.AlertContext;
import com.galnemex.oshialertprocessor.db.AlertContextSubscriberInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.product.CachedOshiDaemonData;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMapListenerInterface;
import com.galnemex.oshialertprocessor.product.Lib;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * One instance serves one WebSocket connection. Outgoing JSON for this client goes through
 * jsonOutputQueue, and execute() drains it. The threads and subscription sets below are all undone
 * in execute() and again in onClose().
 */
public class PortalApiProcesslet 	implements HTTPdWebSocketProcessletInterface,
							CircularInfoListSubscriberInterface,
							ConnectedOshiDaemonsMapListenerInterface,
							AlertContextSubscriberInterface {

	private HTTPdLogAdapterInterface 		log = null;
	private volatile ServerContext			serverContext = null;
	/**
	 * Stays -1 when neither a userId query parameter nor a header is given.
	 */
	private long							apiUserId = -1;
	/**
	 * Shared with HeartbeatThread as a producer. execute() takes from the tail with takeLast(), so
	 * anything added at the tail is sent newest-first.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();
	@SuppressWarnings("FieldMayBeFinal")
	private volatile String					jsonOutputQueueRandomId = Lib.generateRandomString(14);
	private volatile HeartbeatThread 		heartbeatThread = null;
	private volatile ComputeOshiDaemonsAvailabilityThread computeOshiDaemonsAvailabilityThread = null;
	private final HashSet<String>			subscribeToOshiInformationDaemonUniqueIdSet = new HashSet<String>();
	private final HashSet<String>			subscribeToOshiDaemonHeartbeatUniqueIdSet = new HashSet<String>();



	/**
	 * The IP and token checks run before any thread is started or subscription made, so a rejected
	 * connection leaves nothing to undo.
	 */
	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext	httpdContext)
				throws 	IOException, 
						HTTPdWebSocketUnauthorizedAccessException {

		log = httpdContext.getLogAdapter();
		// Requires a ServerContext under this key in the shared map; otherwise the next use throws
		// NullPointerException.
		serverContext = (ServerContext) httpdContext.getHashMap().getObject("ServerContext");
		HTTPdRequest httpdRequest = webSocketContext.getHttpdRequest();

		// Check if access granted to PortalApiProcesslet from remote address
		if (serverContext.isValidPortalApiRemoteIpAddress(httpdRequest.getRemoteAddress()) == false) {
			throw new HTTPdWebSocketUnauthorizedAccessException("Access denied to " + this.getClass().getSimpleName() + " from remote IP address " + httpdRequest.getRemoteAddress());
		}

		// Check if auth token is enabled
		if (serverContext.isAuthTokenEnabled() == true) {
			// Get and check auth token from query parameter or header
			String authToken = httpdRequest.getRequestHeader().getQueryParam("authToken");
			// The query parameter takes precedence, and the header is read only when it is absent.
			if (authToken == null) {
				authToken = httpdRequest.getRequestHeader().getHeaderField("authToken");
				if (authToken == null) {
					String message = "No authToken received in " + this.getClass().getSimpleName() + " onOpen";
					httpdContext.reportFailedAuthenticationAttempt(httpdRequest.getRemoteAddress(), "");
					throw new HTTPdWebSocketUnauthorizedAccessException(message);
				}
			}
			// Exact, case-sensitive match against the configured token.
			if (authToken.compareTo(serverContext.getAuthTokenValue()) != 0) {
				String message = "Invalid authToken received in " + this.getClass().getSimpleName() + " onOpen";
				httpdContext.reportFailedAuthenticationAttempt(httpdRequest.getRemoteAddress(), "");
				throw new HTTPdWebSocketUnauthorizedAccessException(message);
			}
		}

		// Get API user Id from query parameter or header, if present
		String userIdString = httpdRequest.getRequestHeader().getQueryParam("userId");
		if (userIdString != null) {
			// A non-numeric value throws NumberFormatException out of onOpen. The header is not
			// tried when the query value is present, even if that value is bad.
			apiUserId = Long.parseLong(userIdString);
		}
		else {
			userIdString = httpdRequest.getRequestHeader().getHeaderField("userId");
			if (userIdString != null) {
				apiUserId = Long.parseLong(userIdString);
			}
		}

		// Get possible heartbeat parameters
		String subscribeToHeartbeat = httpdRequest.getRequestHeader().getQueryParam("subscribeToHeartbeat");
		if (subscribeToHeartbeat == null) {
			subscribeToHeartbeat = httpdRequest.getRequestHeader().getHeaderField("subscribeToHeartbeat");
		}
		// Only the exact lowercase string "true" enables this. The thread then uses the
		// constructor without an interval or response action.
		if ((subscribeToHeartbeat != null) && (subscribeToHeartbeat.compareTo("true") == 0)) {
			// Create HeartbeatThread
			heartbeatThread = new HeartbeatThread(httpdContext, jsonOutputQueue);
			heartbeatThread.setName(Thread.currentThread().getName() + "-heartbeat");
			// As a daemon thread it does not keep the JVM alive. It is stopped only by interrupt()
			// in execute() or onClose().
			heartbeatThread.setDaemon(true);
			heartbeatThread.start();
		}

		// Subscribe to changes in connected OSHI daemons map
		serverContext.getConnectedOshiDaemonsMap().subscribeToConnectedAndDisconnectedDaemons(this);

	} // onOpen()



	/**
	 * Handles one client message: a single, unfragmented UTF-8 JSON text frame with an "action"
	 * field.
	 */
	@Override
	public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
				throws 	IOException, 
						InterruptedException,
						HTTPdWebSocketUnsupportedDataException,
						HTTPdWebSocketUnauthorizedAccessException {

		// Process received frame
		switch (receivedFrame.getOpcode()) {

		case 1:		// text frame
			// Fragmented messages are rejected, and continuation frames reach the default branch
			// and are ignored.
			if (receivedFrame.isFin() == false) {
				throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame");
			}

			// Convert message to JSON object
			JsonObject inputObject;
			String action;
			try {
				// Invalid JSON, a non-object root, or a non-string "action" all end up as
				// HTTPdWebSocketUnsupportedDataException. A missing action becomes "" and reaches
				// the default branch.
				inputObject = Json.parse(new String(receivedFrame.getPayload(), StandardCharsets.UTF_8)).asObject();
				action = inputObject.getString("action", "");
			}
			catch (final Exception ex) {
				String message = "Malformed input data in " + this.getClass().getSimpleName();
				log.message(9, message);
				throw new HTTPdWebSocketUnsupportedDataException(message);
			}

			// Process action
			try {
				switch (action) {

				case "getAboutRealLoadOshiAlertProcessor":
					getAboutRealLoadOshiAlertProcessor(webSocketContext.getHttpdRequest().getRemoteAddress(), httpdContext, inputObject);
					break;

				case "subscribeToHeartbeat":
					subscribeToHeartbeat(httpdContext, inputObject);
					break;

				case "getAlertProcessorLog":
					getAlertProcessorLog();
					break;

				case "getJavaScriptProcessorLog":
					getJavaScriptProcessorLog();
					break;

				case "getUserDataStatistics":
					getUserDataStatistics();
					break;

				case "deleteUserData":
					deleteUserData(httpdContext, inputObject);
					break;


				case "getAllConnectedOshiSystems":
					getAllConnectedOshiSystems();
					break;

				case "getConnectedOshiSystemsOfUser":
					getConnectedOshiSystemsOfUser(httpdContext, inputObject);
					break;

				case "receiveReplicatedOshiSystemsConfigurationOfUser":
					receiveReplicatedOshiSystemsConfigurationOfUser(httpdContext, inputObject);
					break;

				case "getMonitoringGroupsLastExecutedStatisticOfUser":
					getMonitoringGroupsLastExecutedStatisticOfUser(httpdContext, inputObject);
					break;

				case "getSmsBillingStatisticOfUser":
					getSmsBillingStatisticOfUser(httpdContext, inputObject);
					break;

				case "calculateOshiDaemonAvailability":
					calculateOshiDaemonAvailability(httpdContext, inputObject);
					break;

				case "uploadReplicatedOshiMonitoringRulesOfUser":
					uploadReplicatedOshiMonitoringRulesOfUser(inputObject);
					break;

				case "verifyReplicatedOshiMonitoringRulesOfUser":
					verifyReplicatedOshiMonitoringRulesOfUser(inputObject);
					break;

				case "uploadReplicatedOshiMonitoringGroupsOfUser":
					uploadReplicatedOshiMonitoringGroupsOfUser(inputObject);
					break;

				case "verifyReplicatedOshiMonitoringGroupsOfUser":
					verifyReplicatedOshiMonitoringGroupsOfUser(inputObject);
					break;

				case "receiveReplicatedMonitoringAlertDevicesOfUser":
					receiveReplicatedMonitoringAlertDevicesOfUser(httpdContext, inputObject);
					break;

				case "getReplicatedMonitoringAlertDevicesOfUser":
					getReplicatedMonitoringAlertDevicesOfUser(httpdContext, inputObject);
					break;

				case "receiveReplicatedOshiAlertGroupsOfUser":
					receiveReplicatedOshiAlertGroupsOfUser(httpdContext, inputObject);
					break;

				case "testEmailAlertDevice":
					testEmailAlertDevice(httpdContext, inputObject);
					break;

				case "testMobileCompanionAlertDevice":
					testMobileCompanionAlertDevice(httpdContext, inputObject);
					break;

				case "testSmsAlertDevice":
					testSmsAlertDevice(httpdContext, inputObject);
					break;

				case "testOshiMonitoringAlertDeviceWebhook":
					testOshiMonitoringAlertDeviceWebhook(httpdContext, inputObject);
					break;

				case "getUserAlertNotificationsHistory":
					getUserAlertNotificationsHistory(inputObject);
					break;

				case "deleteUserAlertNotificationsHistory":
					deleteUserAlertNotificationsHistory(inputObject);
					break;

				case "getUserAlertProcessorLog":
					getUserAlertProcessorLog(inputObject);
					break;

				case "clearUserAlertProcessorLog":
					clearUserAlertProcessorLog(inputObject);
					break;

				case "uploadPortalServerSettings":
					uploadPortalServerSettings(httpdContext, inputObject);
					break;


				case "subscribeToOshiDaemonHeartbeat":
					subscribeToOshiDaemonHeartbeat(inputObject);
					break;

				case "getAboutRealLoadOshiDaemon":
					getAboutRealLoadOshiDaemon(inputObject);
					break;

				case "subscribeToOshiInformation":
					subscribeToOshiInformation(inputObject);
					break;

				case "unsubscribeFromOshiInformation":
					unsubscribeFromOshiInformation(inputObject);
					break;

				case "getOperatingSystemInfo":
					getOperatingSystemInfo(inputObject);
					break;

				case "getOperatingSystemInfoFromCache":
					getOperatingSystemInfoFromCache(inputObject);
					break;

				case "getProcessListInfo":
					getProcessListInfo(inputObject);
					break;

				case "getProcessInfo":
					getProcessInfo(inputObject);
					break;

				case "getNetworkConnectionsListInfo":
					getNetworkConnectionsListInfo(inputObject);
					break;

				case "getFileSystemInfoFromCache":
					getFileSystemInfoFromCache(inputObject);
					break;

				case "getFileSystemInfo":
					getFileSystemInfo(inputObject);
					break;

				case "getDiskInfoFromCache":
					getDiskInfoFromCache(inputObject);
					break;

				case "getDiskInfo":
					getDiskInfo(inputObject);
					break;


				case "testOshiMonitoringRule":
					testOshiMonitoringRule(httpdContext, inputObject);
					break;


				case "subscribeToAlertContexts":
					subscribeToAlertContexts(httpdContext, inputObject);
					break;

				case "unsubscribeFromAlertContexts":
					unsubscribeFromAlertContexts();
					break;

				case "getAllAlertContextsOfUser":
					getAllAlertContextsOfUser(httpdContext, inputObject);
					break;

				case "deleteAlertContextOfUser":
					deleteAlertContextOfUser(httpdContext, inputObject);
					break;

				case "deleteAllAlertContextsOfUserOshiSystemId":
					deleteAllAlertContextsOfUserOshiSystemId(httpdContext, inputObject);
					break;

				case "deleteAllAlertContextsOfUserWithOutdatedUpdateTimestamp":
					deleteAllAlertContextsOfUserWithOutdatedUpdateTimestamp(httpdContext, inputObject);
					break;

				case "deleteAllAlertContextsOfUser":
					deleteAllAlertContextsOfUser(httpdContext, inputObject);
					break;

				default:
					// Thrown inside the try, so it is caught below and reaches the caller as an
					// IOException, not as HTTPdWebSocketUnsupportedDataException.
					throw new HTTPdWebSocketUnsupportedDataException("Unsupported action '" + action + "' received in " + this.getClass().getSimpleName());
				}
			}
			catch (final Exception ex) {
				// Every handler failure, including an unsupported action, is wrapped with the
				// action name and the original exception as cause.
				throw new IOException("Processing of action '" + action + "' failed", ex);
			}
			break;

		case 2:		// binary frame
			throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());

		// Any other opcode is ignored here.
		default:
			break;
		}

	} // processReceivedFrame()



	/**
	 * Sender loop for this connection, followed by cleanup of threads and subscriptions.
	 */
	@Override
	public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
			throws 	IOException,
					InterruptedException,
					HTTPdWebSocketUnsupportedDataException,
					HTTPdWebSocketUnauthorizedAccessException {

		// Continuously take JSON from output queue and write it to client
		while (Thread.currentThread().isInterrupted() == false) {
			try {
				// Blocks until a message is queued. Only a SocketException leads to the cleanup
				// below. An InterruptedException leaves the method without it, so onClose() must
				// repeat every step.
				JsonObject jsonObject = jsonOutputQueue.takeLast();
				// Send JSON string as text frame
				webSocketContext.sendTextFrame(jsonObject.toString());
			}
			catch (final SocketException ex) {
				// Connection to client has been lost
				break;
			}
		}

		// Stop whatever threads may be running in this processlet

		// Stop heartbeat thread
		if (heartbeatThread != null) {
			// Interrupt only signals the thread and does not wait for it to end. Setting the field
			// to null lets a second cleanup pass skip this step.
			heartbeatThread.interrupt();
			heartbeatThread = null;
		}

		// Stop ComputeOshiDaemonsAvailabilityThread
		if (computeOshiDaemonsAvailabilityThread != null) {
			// Daemons are detached before the thread is interrupted.
			computeOshiDaemonsAvailabilityThread.removeAllOshiDaemons();
			computeOshiDaemonsAvailabilityThread.interrupt();
			computeOshiDaemonsAvailabilityThread = null;
		}

		// Unsubscribe from all possible subscriptions executed from onOpen() or during processReceivedFrame()

		// Unsubscribe from all OSHI daemons heartbeats
		synchronized (subscribeToOshiDaemonHeartbeatUniqueIdSet) {
			// Locked on the set itself, so these subscriptions must be added under the same lock.
			for (String oshiDaemonUniqueId : subscribeToOshiDaemonHeartbeatUniqueIdSet) {
				// Get ConnectedOshiDaemon object
				ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
				if (connectedOshiDaemon != null) {
					// Unsubscribe heartbeat
					try {
						connectedOshiDaemon.removeClientHeartbeatOutputQueue(jsonOutputQueueRandomId);
					}
					catch (InterruptedException ie) {
						// The failure is logged and the loop continues with the next daemon. The
						// interrupt status is not restored.
						log.message(9, "Failed to unsubscribe heartbeat from OSHI daemon unique id = " + oshiDaemonUniqueId);
					}
				}
			} // for
			// Cleared, so the cleanup in onClose() finds nothing left to remove.
			subscribeToOshiDaemonHeartbeatUniqueIdSet.clear();
		} // synchronized

		// Unsubscribe from all OSHI daemons information subscriptions
		synchronized (subscribeToOshiInformationDaemonUniqueIdSet) {
			// This set is not cleared here, so a second cleanup pass unsubscribes the same daemons
			// again.
			for (String oshiDaemonUniqueId : subscribeToOshiInformationDaemonUniqueIdSet) {
				// Get CachedOshiDaemonData
				CachedOshiDaemonData cachedOshiDaemonData = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId);
				if (cachedOshiDaemonData != null) {
					// Unsubscribe oshi information
					cachedOshiDaemonData.unsubscribeFromOshiInformation(this);
				}
			} // for
		} // synchronized

		// Unsubscribe from connected OSHI daemons map
		serverContext.getConnectedOshiDaemonsMap().unsubscribeToConnectedAndDisconnectedDaemons(this);

		// Remove JSON output queue from all connected OSHI daemons
		for (ConnectedOshiDaemon connectedOshiDaemon : serverContext.getConnectedOshiDaemonsMap().getAllConnectedOshiDaemons()) {
			// Removed from every connected daemon, not only subscribed ones. A daemon that never
			// had this queue is still called.
			connectedOshiDaemon.removeClientOutputQueue(jsonOutputQueueRandomId);
		}

		// Removes this processlet from the subscribers kept by AlertContext.
		AlertContext.removeSubscriber(this);

	} // execute()



	/**
	 * Repeats the cleanup in execute(), because execute() can end through an exception before
	 * reaching it. Each step here must tolerate having already run.
	 */
	@Override
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
				throws IOException {

		// Stop whatever threads may be running in this processlet

		// Stop heartbeat thread
		if (heartbeatThread != null) {
			heartbeatThread.interrupt();
			heartbeatThread = null;
		}

		// Stop ComputeOshiDaemonsAvailabilityThread
		if (computeOshiDaemonsAvailabilityThread != null) {
			computeOshiDaemonsAvailabilityThread.removeAllOshiDaemons();
			computeOshiDaemonsAvailabilityThread.interrupt();
			computeOshiDaemonsAvailabilityThread = null;
		}

		// Unsubscribe from all possible subscriptions executed from onOpen() or during processReceivedFrame()

		// Unsubscribe from all OSHI daemons heartbeats
		synchronized (subscribeToOshiDaemonHeartbeatUniqueIdSet) {
			for (String oshiDaemonUniqueId : subscribeToOshiDaemonHeartbeatUniqueIdSet) {
				// Get ConnectedOshiDaemon object
				ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
				if (connectedOshiDaemon != null) {
					// Unsubscribe heartbeat
					try {
						connectedOshiDaemon.removeClientHeartbeatOutputQueue(jsonOutputQueueRandomId);
					}
					catch (InterruptedException ie) {
						log.message(9, "Failed to unsubscribe heartbeat from OSHI daemon unique id = " + oshiDaemonUniqueId);
					}
				}
			} // for
			subscribeToOshiDaemonHeartbeatUniqueIdSet.clear();
		} // synchronized

		// Unsubscribe from all OSHI daemons information subscriptions
		synchronized (subscribeToOshiInformationDaemonUniqueIdSet) {
			for (String oshiDaemonUniqueId : subscribeToOshiInformationDaemonUniqueIdSet) {
				// Get CachedOshiDaemonData
				CachedOshiDaemonData cachedOshiDaemonData = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId);
				if (cachedOshiDaemonData != null) {
					// Unsubscribe oshi information
					cachedOshiDaemonData.unsubscribeFromOshiInformation(this);
				}
			} // for
		} // synchronized

		// Unsubscribe from connected OSHI daemons map
		serverContext.getConnectedOshiDaemonsMap().unsubscribeToConnectedAndDisconnectedDaemons(this);

		// Remove JSON output queue from all connected OSHI daemons
		for (ConnectedOshiDaemon connectedOshiDaemon : serverContext.getConnectedOshiDaemonsMap().getAllConnectedOshiDaemons()) {
			connectedOshiDaemon.removeClientOutputQueue(jsonOutputQueueRandomId);
		}

		AlertContext.removeSubscriber(this);

	} // onClose()



	/**
	 * Starts a heartbeat thread on request, unless onOpen() already started one.
	 */
	private void subscribeToHeartbeat(QAHTTPdContext httpdContext, JsonObject inputObject) {

		// Check if heartbeat thread has already been created
		if (heartbeatThread != null) {
			// Do nothing
			return;
		}

		// Get JSON parameters
		long heartbeatIntervalMillis = inputObject.getLong("heartbeatIntervalMillis", -1);
		// Passed through unchanged and may be empty.
		String apiResponseAction = inputObject.getString("apiResponseAction", "");

		// If given parameters are ok, then start sending heartbeats
		if (heartbeatIntervalMillis >= 1_000) {
			// Create HeartbeatThread
			heartbeatThread = new HeartbeatThread(httpdContext, jsonOutputQueue, heartbeatIntervalMillis, apiResponseAction);
			heartbeatThread.setName(Thread.currentThread().getName() + "-heartbeat");
			heartbeatThread.setDaemon(true);
			heartbeatThread.start();
		}
	}

} // class PortalApiProcesslet
