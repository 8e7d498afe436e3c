/*
 * Serves one WebSocket client of the alert processor. onOpen admits the connection after checking
 * the remote address, an optional auth token and an optional userId. processReceivedFrame parses
 * each text frame as a JSON object and dispatches on its action field, and execute writes queued
 * JSON to the socket until it is interrupted or the socket fails. Handlers, helper threads and
 * listener callbacks never write to the socket; they put JSON objects onto jsonOutputQueue, which
 * execute drains in arrival order. Replication actions reconcile a user's systems, rule and group
 * files, alert devices and alert groups with the client's lists, and other actions forward
 * requests to connected OSHI daemons or the JavaScript processor, read cached daemon data or
 * manage alert contexts. Subscriptions made on the way are recorded in fields so the teardown in
 * execute and onClose can undo them.
 */
package com.galnemex.oshialertprocessor.portalapi;

import com.dkfqa.qahttpd.HTTPdCircularMemoryLogAdapter;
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
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.db.AlertContext;
import com.galnemex.oshialertprocessor.db.AlertContextData;
import com.galnemex.oshialertprocessor.db.AlertContextSubscriberInterface;
import com.galnemex.oshialertprocessor.db.EndlessIncCounters;
import com.galnemex.oshialertprocessor.db.MobileCompanionUserDevice;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDevice;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceEmail;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceMobileCompanion;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceSms;
import com.galnemex.oshialertprocessor.db.OshiMonitoringAlertDeviceWebhook;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.PortalServerSettings;
import com.galnemex.oshialertprocessor.db.SystemMonitoringSMSBilling;
import com.galnemex.oshialertprocessor.db.SystemMonitoringSMSBillingRecord;
import com.galnemex.oshialertprocessor.db.autogen.MobileCompanionUserDeviceTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceEmailTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceMobileCompanionTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceSmsTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiMonitoringAlertDeviceWebhookTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.db.autogen.PortalServerSettingsTable;
import com.galnemex.oshialertprocessor.email.UserEmail;
import com.galnemex.oshialertprocessor.internal.AliveTimestampGap;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.oshialertprocessor.javascript.GetJavaScriptProcessorLog;
import com.galnemex.oshialertprocessor.javascript.PingJavaScriptProcessor;
import com.galnemex.oshialertprocessor.mobilecompanion.PushNotification;
import com.galnemex.oshialertprocessor.monitoring.MonitoringGroupsLastExecutedStatistic;
import com.galnemex.oshialertprocessor.monitoring.OshiDaemonTransmitter;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;
import com.galnemex.oshialertprocessor.oshi.CircularInfoList;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.oshi.DiskInfo;
import com.galnemex.oshialertprocessor.oshi.FileSystemInfo;
import com.galnemex.oshialertprocessor.oshi.OperatingSystemInfo;
import com.galnemex.oshialertprocessor.oshimonitoringwebhook.WebhookNotificationLogEntry;
import com.galnemex.oshialertprocessor.product.CachedOshiDaemonData;
import com.galnemex.oshialertprocessor.product.CalculateOshiDaemonAvailability;
import com.galnemex.oshialertprocessor.product.CalculateOshiDaemonAvailabilityElement;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMap;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMapListenerInterface;
import com.galnemex.oshialertprocessor.product.DeleteUserData;
import com.galnemex.oshialertprocessor.product.Lib;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogEntry;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.oshialertprocessor.product.UserConfigurationLockMap;
import com.galnemex.oshialertprocessor.product.UserDataStatisticMap;
import com.galnemex.oshialertprocessor.sms.SMS;
import com.galnemex.server.oshi.SystemMonitoringAlertGroup;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringGroupAssignedRule;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;
import com.galnemex.tools.lib.Utils;
import org.apache.commons.io.FileUtils;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Besides the WebSocket processlet lifecycle, the class takes three listener roles: cached OSHI
 * information, daemon connect and disconnect events, and alert context changes. Every callback of
 * these roles turns its event into a JSON message and puts it on the same output deque the request
 * handlers use, so the client receives replies and pushed events over one channel in the order
 * they were queued. All per-connection state (user id, queue, threads, subscription sets) lives in
 * the instance fields, which are filled from this connection's request in onOpen.
 */
public class PortalApiProcesslet 	implements HTTPdWebSocketProcessletInterface,
							CircularInfoListSubscriberInterface,
							ConnectedOshiDaemonsMapListenerInterface,
							AlertContextSubscriberInterface {

	/**
	 * Taken from the httpd context in onOpen and null before that, so every handler and the
	 * teardown rely on onOpen having run first.
	 */
	private HTTPdLogAdapterInterface 		log = null;
	/**
	 * Fetched in onOpen from the httpd context's hash map under the key "ServerContext"; it
	 * supplies the connected daemons map, the daemon data cache, the JavaScript processor
	 * watchdog, the alert processor properties and the transmitters. Declared volatile, so the
	 * reference written in onOpen is seen by any other thread that reads it afterwards.
	 */
	private volatile ServerContext			serverContext = null;
	/**
	 * Stays -1 when the client sent no userId in onOpen. Handlers that act for "the connection's
	 * user" refuse with "userId required in WebSocket connection" while it is -1, the connect and
	 * disconnect events compare owner ids against it, and getSmsBillingStatisticOfUser lets it
	 * override the userId from the request.
	 */
	private long							apiUserId = -1;
	/**
	 * The only path to the client: producers call putFirst and execute calls takeLast, so the
	 * element put earliest leaves first. For example, queuing A and then B gives the deque [B, A];
	 * takeLast returns A, then B. Because the no-argument constructor makes the deque's capacity
	 * Integer.MAX_VALUE, putFirst in practice never waits, and LinkedBlockingDeque lets handlers,
	 * helper threads and callbacks add to it concurrently.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();
	@SuppressWarnings("FieldMayBeFinal")
	private volatile String					jsonOutputQueueRandomId = Lib.generateRandomString(14);
	/**
	 * Null means no heartbeat thread exists. It is set either in onOpen (when
	 * subscribeToHeartbeat=true) or by the subscribeToHeartbeat action, and it is interrupted and
	 * nulled in the teardown.
	 */
	private volatile HeartbeatThread 		heartbeatThread = null;
	/**
	 * Created by the first successful subscribeToOshiInformation and then reused for later
	 * subscriptions; the teardown empties it, interrupts it and nulls the field.
	 */
	private volatile ComputeOshiDaemonsAvailabilityThread computeOshiDaemonsAvailabilityThread = null;
	/**
	 * Unique ids of daemons whose cached information this connection subscribed to. Access is
	 * guarded by synchronizing on the set itself, because the teardown iterates it while handlers
	 * add to and remove from it.
	 */
	private final HashSet<String>			subscribeToOshiInformationDaemonUniqueIdSet = new HashSet<String>();
	/**
	 * Unique ids of daemons whose heartbeats feed this connection's queue, guarded by
	 * synchronizing on the set. The teardown walks it to remove the heartbeat registrations and
	 * then clears it.
	 */
	private final HashSet<String>			subscribeToOshiDaemonHeartbeatUniqueIdSet = new HashSet<String>();



	/**
	 * Admission runs in a fixed order: the remote address check, then the auth token when enabled,
	 * then the optional userId and heartbeat settings. Any refusal throws
	 * HTTPdWebSocketUnauthorizedAccessException, so no later step runs. Only a connection that
	 * passes every check subscribes to daemon connect and disconnect events, which is the last
	 * step.
	 */
	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext	httpdContext)
				throws 	IOException, 
						HTTPdWebSocketUnauthorizedAccessException {

		// Assigned first because every later step and every handler uses log and serverContext.
		log = httpdContext.getLogAdapter();
		serverContext = (ServerContext) httpdContext.getHashMap().getObject("ServerContext");
		HTTPdRequest httpdRequest = webSocketContext.getHttpdRequest();

		// Check if access granted to PortalApiProcesslet from remote address
		if (serverContext.isValidPortalApiRemoteIpAddress(httpdRequest.getRemoteAddress()) == false) {
			// The address check runs before the token check, so a disallowed address is refused
			// without the reportFailedAuthenticationAttempt call that token failures make.
			throw new HTTPdWebSocketUnauthorizedAccessException("Access denied to " + this.getClass().getSimpleName() + " from remote IP address " + httpdRequest.getRemoteAddress());
		}

		// Check if auth token is enabled
		if (serverContext.isAuthTokenEnabled() == true) {
			// Get and check auth token from query parameter or header
			String authToken = httpdRequest.getRequestHeader().getQueryParam("authToken");
			// The query parameter wins; the header of the same name is read only when no query
			// parameter is present.
			if (authToken == null) {
				authToken = httpdRequest.getRequestHeader().getHeaderField("authToken");
				// Neither source supplied a token: the attempt is reported with the remote address
				// and the connection is refused.
				if (authToken == null) {
					String message = "No authToken received in " + this.getClass().getSimpleName() + " onOpen";
					httpdContext.reportFailedAuthenticationAttempt(httpdRequest.getRemoteAddress(), "");
					throw new HTTPdWebSocketUnauthorizedAccessException(message);
				}
			}
			// compareTo gives 0 only for an exact, case-sensitive match, so a token that differs
			// in any character, including letter case, counts as invalid.
			if (authToken.compareTo(serverContext.getAuthTokenValue()) != 0) {
				String message = "Invalid authToken received in " + this.getClass().getSimpleName() + " onOpen";
				// A wrong token is reported the same way as a missing one before the connection is
				// refused.
				httpdContext.reportFailedAuthenticationAttempt(httpdRequest.getRemoteAddress(), "");
				throw new HTTPdWebSocketUnauthorizedAccessException(message);
			}
		}

		// Get API user Id from query parameter or header, if present
		String userIdString = httpdRequest.getRequestHeader().getQueryParam("userId");
		if (userIdString != null) {
			// Long.parseLong throws NumberFormatException on a non-numeric value, and that
			// exception leaves onOpen. A value of "-1" parses and leaves the connection in the
			// same state as when no userId is sent.
			apiUserId = Long.parseLong(userIdString);
		}
		else {
			// The header is consulted only when the query string has no userId, mirroring the
			// token lookup.
			userIdString = httpdRequest.getRequestHeader().getHeaderField("userId");
			if (userIdString != null) {
				apiUserId = Long.parseLong(userIdString);
			}
		}

		// Get possible heartbeat parameters
		String subscribeToHeartbeat = httpdRequest.getRequestHeader().getQueryParam("subscribeToHeartbeat");
		// As with the token, the header is read only when the query parameter is absent.
		if (subscribeToHeartbeat == null) {
			subscribeToHeartbeat = httpdRequest.getRequestHeader().getHeaderField("subscribeToHeartbeat");
		}
		// Only the exact lowercase text "true" starts a heartbeat; "TRUE", "yes" or "1" do not.
		if ((subscribeToHeartbeat != null) && (subscribeToHeartbeat.compareTo("true") == 0)) {
			// Create HeartbeatThread
			heartbeatThread = new HeartbeatThread(httpdContext, jsonOutputQueue);
			// The name is built from the current thread's name plus "-heartbeat", so log lines
			// from the two threads can be matched to each other.
			heartbeatThread.setName(Thread.currentThread().getName() + "-heartbeat");
			// As a daemon thread it does not keep the JVM alive at exit; the teardown stops it
			// explicitly with interrupt.
			heartbeatThread.setDaemon(true);
			heartbeatThread.start();
		}

		// Subscribe to changes in connected OSHI daemons map
		serverContext.getConnectedOshiDaemonsMap().subscribeToConnectedAndDisconnectedDaemons(this);

	} // onOpen()



	/**
	 * Handles one incoming frame. Text frames must be complete (FIN set), must hold a JSON object
	 * and are routed by their "action" member. Each handler answers by putting its response on
	 * jsonOutputQueue, not by returning it; this method only returns or throws. Binary frames are
	 * rejected, and every other opcode is ignored here.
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
			// A frame without FIN is the first part of a fragmented message. Fragments are not
			// reassembled here, so the frame is rejected outright.
			if (receivedFrame.isFin() == false) {
				throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame");
			}

			// Convert message to JSON object
			JsonObject inputObject;
			String action;
			try {
				// The payload is decoded as UTF-8 and parsed. asObject throws when the top-level
				// value is not a JSON object, for example an array; that exception and any parse
				// error become HTTPdWebSocketUnsupportedDataException below.
				inputObject = Json.parse(new String(receivedFrame.getPayload(), StandardCharsets.UTF_8)).asObject();
				// A missing "action" yields "", which no case matches, so the message ends in the
				// unsupported-action branch.
				action = inputObject.getString("action", "");
			}
			catch (final Exception ex) {
				// Logged before rethrowing, so malformed input leaves a trace even if the caller
				// discards the exception.
				String message = "Malformed input data in " + this.getClass().getSimpleName();
				log.message(9, message);
				throw new HTTPdWebSocketUnsupportedDataException(message);
			}

			// Process action
			try {
				// Exact, case-sensitive match on the action name. Handlers share jsonOutputQueue,
				// and most queue exactly one reply whose "action" payload repeats the request's
				// name; forwarded daemon requests and some subscriptions reply later or not at
				// all.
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


				// The actions from here onward cover connected OSHI systems, replication from the
				// portal, alert device tests, notification history and portal settings; most of
				// them take userId from the request or use apiUserId.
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


				// The actions from here onward talk to, or read cached data of, a single connected
				// OSHI daemon chosen by its oshiDaemonUniqueId.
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


				// Alert context actions: subscription management and reads or deletions restricted
				// to apiUserId.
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
					// Because this throw sits inside the try below, it is caught there too, so the
					// caller sees an IOException whose cause is this exception.
					throw new HTTPdWebSocketUnsupportedDataException("Unsupported action '" + action + "' received in " + this.getClass().getSimpleName());
				}
			}
			catch (final Exception ex) {
				// Every handler failure, including InterruptedException and runtime exceptions
				// from malformed input, is wrapped into an IOException that names the action; the
				// original exception is kept as the cause.
				throw new IOException("Processing of action '" + action + "' failed", ex);
			}
			break;

		case 2:		// binary frame
			// Binary frames carry no supported message and are refused.
			throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());

		default:
			// Any other opcode, such as a control frame, is left alone by this method.
			break;
		}

	} // processReceivedFrame()



	/**
	 * Runs the send side of the connection: it repeatedly takes the oldest queued JSON object and
	 * sends it as a text frame. The loop ends when the thread is interrupted or the socket reports
	 * a SocketException, and then the connection's threads and subscriptions are undone.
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
				// takeLast waits until an element is present. An interrupt while waiting raises
				// InterruptedException, which leaves execute before the teardown below runs;
				// onClose holds the same teardown steps.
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
			// Interrupting asks the heartbeat thread to stop. Nulling the field makes a second
			// teardown pass (in onClose) skip this step.
			heartbeatThread.interrupt();
			heartbeatThread = null;
		}

		// Stop ComputeOshiDaemonsAvailabilityThread
		if (computeOshiDaemonsAvailabilityThread != null) {
			// The thread's list of daemon ids is emptied before it is interrupted, so it holds no
			// daemons from this point on.
			computeOshiDaemonsAvailabilityThread.removeAllOshiDaemons();
			computeOshiDaemonsAvailabilityThread.interrupt();
			computeOshiDaemonsAvailabilityThread = null;
		}

		// Unsubscribe from all possible subscriptions executed from onOpen() or during processReceivedFrame()

		// Unsubscribe from all OSHI daemons heartbeats
		synchronized (subscribeToOshiDaemonHeartbeatUniqueIdSet) {
			// A daemon in the set may have disconnected since it was subscribed;
			// getConnectedOshiDaemon then returns null, and that id is simply skipped.
			for (String oshiDaemonUniqueId : subscribeToOshiDaemonHeartbeatUniqueIdSet) {
				// Get ConnectedOshiDaemon object
				ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
				if (connectedOshiDaemon != null) {
					// Unsubscribe heartbeat
					try {
						// Removes the heartbeat registration made by
						// subscribeToOshiDaemonHeartbeat under this connection's random id.
						connectedOshiDaemon.removeClientHeartbeatOutputQueue(jsonOutputQueueRandomId);
					}
					catch (InterruptedException ie) {
						// The failure is only logged, and the loop goes on with the next daemon,
						// so one failed removal does not stop the rest of the teardown.
						log.message(9, "Failed to unsubscribe heartbeat from OSHI daemon unique id = " + oshiDaemonUniqueId);
					}
				}
			} // for
			// Clearing the set means a second teardown pass finds no heartbeat registrations to
			// remove.
			subscribeToOshiDaemonHeartbeatUniqueIdSet.clear();
		} // synchronized

		// Unsubscribe from all OSHI daemons information subscriptions
		synchronized (subscribeToOshiInformationDaemonUniqueIdSet) {
			// Each recorded daemon's cache entry is looked up again; if the entry has been removed
			// in the meantime (for example by OSHI system replication) there is nothing to
			// unsubscribe from.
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
			// Data-reply registrations are not tracked per daemon, so the queue's key is removed
			// from every currently connected daemon, including daemons this connection never
			// addressed.
			connectedOshiDaemon.removeClientOutputQueue(jsonOutputQueueRandomId);
		}

		// Called whether or not subscribeToAlertContexts was ever requested.
		AlertContext.removeSubscriber(this);

	} // execute()



	/**
	 * Runs the same steps as the tail of execute. Because the thread fields are nulled and the
	 * heartbeat set is cleared by whichever pass runs first, a second pass finds less to stop; the
	 * remaining steps are repeated.
	 */
	@Override
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
				throws IOException {

		// Stop whatever threads may be running in this processlet

		// Stop heartbeat thread
		if (heartbeatThread != null) {
			// Same as in execute: interrupt, then null the field so it is not interrupted twice.
			heartbeatThread.interrupt();
			heartbeatThread = null;
		}

		// Stop ComputeOshiDaemonsAvailabilityThread
		if (computeOshiDaemonsAvailabilityThread != null) {
			// The daemon list is emptied before the interrupt, as in execute.
			computeOshiDaemonsAvailabilityThread.removeAllOshiDaemons();
			computeOshiDaemonsAvailabilityThread.interrupt();
			computeOshiDaemonsAvailabilityThread = null;
		}

		// Unsubscribe from all possible subscriptions executed from onOpen() or during processReceivedFrame()

		// Unsubscribe from all OSHI daemons heartbeats
		synchronized (subscribeToOshiDaemonHeartbeatUniqueIdSet) {
			// Disconnected daemons return null and are skipped, as in execute.
			for (String oshiDaemonUniqueId : subscribeToOshiDaemonHeartbeatUniqueIdSet) {
				// Get ConnectedOshiDaemon object
				ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
				if (connectedOshiDaemon != null) {
					// Unsubscribe heartbeat
					try {
						// Removes the heartbeat registration stored under this connection's random
						// id.
						connectedOshiDaemon.removeClientHeartbeatOutputQueue(jsonOutputQueueRandomId);
					}
					catch (InterruptedException ie) {
						log.message(9, "Failed to unsubscribe heartbeat from OSHI daemon unique id = " + oshiDaemonUniqueId);
					}
				}
			} // for
			// Cleared so that a later pass has nothing left to remove.
			subscribeToOshiDaemonHeartbeatUniqueIdSet.clear();
		} // synchronized

		// Unsubscribe from all OSHI daemons information subscriptions
		synchronized (subscribeToOshiInformationDaemonUniqueIdSet) {
			// The cache entry may have been removed in the meantime; a null entry is skipped.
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
			// Registrations are not tracked per daemon, so the key is removed from all connected
			// daemons.
			connectedOshiDaemon.removeClientOutputQueue(jsonOutputQueueRandomId);
		}

		// Removes the alert context subscription even if none was made.
		AlertContext.removeSubscriber(this);

	} // onClose()



	/**
	 * Starts a heartbeat thread on request and never queues a reply, whatever the outcome. If a
	 * thread already exists, whether from onOpen or an earlier call, the request is ignored and
	 * its interval is not applied. An interval below 1000 ms, or a missing one (default -1), also
	 * does nothing: heartbeatIntervalMillis 500 is ignored, 5000 starts a thread that is given
	 * 5000 ms and the response action.
	 */
	private void subscribeToHeartbeat(QAHTTPdContext httpdContext, JsonObject inputObject) {

		// Check if heartbeat thread has already been created
		if (heartbeatThread != null) {
			// Do nothing
			return;
		}

		// Get JSON parameters
		long heartbeatIntervalMillis = inputObject.getLong("heartbeatIntervalMillis", -1);
		// Passed to the HeartbeatThread together with the interval; an absent value is passed as
		// "".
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




    // API responses are queued here for output.

    private void getAboutRealLoadOshiAlertProcessor(String remoteAddress, QAHTTPdContext httpdContext, JsonObject inputObject)
            throws InterruptedException, SQLException {

        // Builds a status reply about this alert processor: call time, caller address, product
        // fields, JavaScript processor settings, the replicated portal server id and, on request,
        // all replicated portal settings. When a JavaScript processor is configured, it is pinged
        // inline, so this reply waits for the ping to finish or fail.
        boolean includeReplicatedPortalServerSettings = inputObject.getBoolean("includeReplicatedPortalServerSettings", false);

        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getAboutRealLoadOshiAlertProcessor");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
        jsonApiResponse.addPayload("calledFromIP", remoteAddress);
        jsonApiResponse.addPayload("productVersion", "1.0.7");
        jsonApiResponse.addPayload("productReleaseDate", "8 May 2026");
        jsonApiResponse.addPayload("connectToJavaScriptProcessor", serverContext.isConnectToJavaScriptProcessor());
        // Reads the id stored by uploadPortalServerSettings under "textPortalServerUniqueId", so
        // the client can see which portal id was last replicated to this processor.
        jsonApiResponse.addPayload("replicatedPortalServerUniqueId", PortalServerSettings.getTextValue(httpdContext, "textPortalServerUniqueId"));

        // The per-user thread count is added only for user-bound connections. It is 0 when no
        // watchdog thread exists, which avoids calling through a null reference.
        if (apiUserId != -1) {
            int numJavaScriptProcessorUserThreads = 0;
            if (serverContext.getJavaScriptProcessorWatchdogThread() != null) {
                numJavaScriptProcessorUserThreads = serverContext.getJavaScriptProcessorWatchdogThread().getNumConnectionThreadsOfUserId(apiUserId);
            }
            jsonApiResponse.addPayload("numJavaScriptProcessorUserThreads", numJavaScriptProcessorUserThreads);
        }

        // The full settings list is included only when the client asked for it with
        // includeReplicatedPortalServerSettings.
        if (includeReplicatedPortalServerSettings) {
            JsonArray replicatedPortalServerSettingsArray = new JsonArray();
            for (PortalServerSettingsTable.Data data : PortalServerSettings.getAllKeysWithValues(httpdContext)) {
                replicatedPortalServerSettingsArray.add(PortalServerSettings.toJsonObject(data));
            }

            jsonApiResponse.addPayload("replicatedPortalServerSettingsArray", replicatedPortalServerSettingsArray);
        }

        // The ping result is sent only when the processor is set to connect to a JavaScript
        // processor.
        if (serverContext.isConnectToJavaScriptProcessor()) {
            JsonObject javaScriptProcessorPongResponse;
            try {
                PingJavaScriptProcessor pingJavaScriptProcessor = new PingJavaScriptProcessor(serverContext);
                javaScriptProcessorPongResponse = pingJavaScriptProcessor.executePing();
            } catch (Exception ex) {
                log.message(9, "Ping of JavaScript processor failed", ex);

                javaScriptProcessorPongResponse = new JsonObject();
                javaScriptProcessorPongResponse.add("isError", true);
                javaScriptProcessorPongResponse.add("genericErrorText", ex + "");
            }

            jsonApiResponse.addPayload("javaScriptProcessorPongResponse", javaScriptProcessorPongResponse);
        }

        // Queued once the payload is complete; execute sends it after anything queued earlier.
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Returns a copy of the in-memory circular log. Alongside the lines it sends the log's line
     * capacity and the server's current time zone, so the client can tell whether older lines may
     * have been dropped and read the logged times correctly.
     */
    private void getAlertProcessorLog() throws InterruptedException {
        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getAlertProcessorLog");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
        jsonApiResponse.addPayload("logTimeZone", Utils.getCurrentTimeZoneAsString());

        HTTPdCircularMemoryLogAdapter memoryLogAdapter = serverContext.getMemoryLogAdapter();

        jsonApiResponse.addPayload("maxLinesCapacity", memoryLogAdapter.getMaxMemoryLinesCapacity());

        JsonArray logLinesArray = new JsonArray();
        // The adapter's lines are copied one by one into a JSON array of strings, in the order
        // getLog returns them.
        for (String logLine : memoryLogAdapter.getLog()) {
            logLinesArray.add(logLine);
        }

        jsonApiResponse.addPayload("logLinesArray", logLinesArray);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Fetches the JavaScript processor's log through a GetJavaScriptProcessorLog request. When no
     * JavaScript processor is configured, the method replies with an error and contacts nothing.
     */
    private void getJavaScriptProcessorLog() throws InterruptedException {
        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getJavaScriptProcessorLog");

        if (!serverContext.isConnectToJavaScriptProcessor()) {
            jsonApiResponse.setGenericErrorText("No JavaScript processor configured for alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // The host and port are echoed so the client can tell which JavaScript processor the log
        // came from.
        JsonObject javaScriptProcessorSettings = new JsonObject();
        javaScriptProcessorSettings.add("javaScriptProcessorHost", serverContext.getJavaScriptProcessorHost());
        javaScriptProcessorSettings.add("javaScriptProcessorPort", serverContext.getJavaScriptProcessorPort());
        jsonApiResponse.addPayload("javaScriptProcessorSettings", javaScriptProcessorSettings);

        JsonObject javaScriptProcessorResponse;
        try {
            GetJavaScriptProcessorLog getJavaScriptProcessorLog = new GetJavaScriptProcessorLog(serverContext);
            javaScriptProcessorResponse = getJavaScriptProcessorLog.executeGetLog();
        } catch (Exception ex) {
            log.message(9, "Get log of JavaScript processor failed", ex);

            javaScriptProcessorResponse = new JsonObject();
            javaScriptProcessorResponse.add("isError", true);
            javaScriptProcessorResponse.add("genericErrorText", ex + "");
        }

        jsonApiResponse.addPayload("javaScriptProcessorResponse", javaScriptProcessorResponse);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Builds per-user data statistics through UserDataStatisticMap. A failure is logged and
     * returned as the reply's error text instead of being thrown.
     */
    private void getUserDataStatistics() throws InterruptedException {
        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getUserDataStatistics");

        try {
            UserDataStatisticMap userDataStatisticMap = new UserDataStatisticMap(serverContext);
            jsonApiResponse.addPayload("userDataStatisticsArray", userDataStatisticMap.toJsonArray());
        } catch (Exception ex) {
            log.message(9, "Failed to get user statistics", ex);
            jsonApiResponse.setGenericErrorText("Failed to get user statistics : " + ex);
        }

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Deletes data of the user named by the request's userId, which may differ from apiUserId.
     * When deleteAllUserData is true, the other five flags are ignored; otherwise each true flag
     * selects one category for deletion. executeDelete runs after all selections are made, and any
     * exception from construction, selection or deletion becomes the reply's error text.
     */
    private void deleteUserData(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException {

        long userId = inputObject.getLong("userId", -1);
        boolean deleteAllUserData = inputObject.getBoolean("deleteAllUserData", false);

        boolean deleteAllOshiSystems = inputObject.getBoolean("deleteAllOshiSystems", false);
        boolean deleteAllMonitoringGroupsAndMonitoringRules = inputObject.getBoolean("deleteAllMonitoringGroupsAndMonitoringRules", false);
        boolean deleteAllAlertGroupsAndAlertDevices = inputObject.getBoolean("deleteAllAlertGroupsAndAlertDevices", false);
        boolean deleteAllRuleContexts = inputObject.getBoolean("deleteAllRuleContexts", false);
        boolean deleteAllAlertContexts = inputObject.getBoolean("deleteAllAlertContexts", false);

        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "deleteUserData");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());

        try {
            // Constructed inside the try, so a failure here is reported in the reply like a
            // failure in executeDelete.
            DeleteUserData deleteUserData = new DeleteUserData(serverContext, userId);

            // deleteAllUserData takes precedence: with it set, the per-category flags below are
            // not read.
            if (deleteAllUserData) {
                deleteUserData.setDeleteAllUserData();
            } else {

                if (deleteAllOshiSystems) {
                    deleteUserData.setDeleteAllOshiSystems();
                }

                if (deleteAllMonitoringGroupsAndMonitoringRules) {
                    deleteUserData.setDeleteAllMonitoringGroupsAndMonitoringRules();
                }

                if (deleteAllAlertGroupsAndAlertDevices) {
                    deleteUserData.setDeleteAllAlertGroupsAndAlertDevices();
                }

                if (deleteAllRuleContexts) {
                    deleteUserData.setDeleteAllRuleContexts();
                }

                if (deleteAllAlertContexts) {
                    deleteUserData.setDeleteAllAlertContexts();
                }
            }

            // The selections above are applied only by this call; nothing is deleted while the
            // flags are being set.
            deleteUserData.executeDelete();

        } catch (Exception ex) {
            log.message(9, "Failed to delete user data", ex);
            jsonApiResponse.setGenericErrorText("Failed to delete user data : " + ex);
        }

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Lists every connected daemon regardless of user, each serialized by
     * ConnectedOshiDaemon.toJsonObject.
     */
    private void getAllConnectedOshiSystems() throws InterruptedException {
        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getAllConnectedOshiSystems");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());

        JsonArray connectedOshiSystemsArray = new JsonArray();
        for (ConnectedOshiDaemon connectedOshiDaemon : serverContext.getConnectedOshiDaemonsMap().getAllConnectedOshiDaemons()) {
            connectedOshiSystemsArray.add(connectedOshiDaemon.toJsonObject());
        }

        jsonApiResponse.addPayload("connectedOshiSystemsArray", connectedOshiSystemsArray);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Lists the request user's OSHI systems whose daemon is connected right now. Systems are first
     * keyed by daemon unique id, so if two of the user's systems share an id only the one read
     * last is reported; systems whose daemon is offline are left out. Each entry is enriched with
     * the daemon's JavaScript capability and its remote address.
     */
    private void getConnectedOshiSystemsOfUser(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException, SQLException {

        long userId = inputObject.getLong("userId", -1);

        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "getConnectedOshiSystemsOfUser");

        HashMap<String, OshiSystemTable.Data> allOshiSystemsOfUserMap = new HashMap<>();
        for (OshiSystemTable.Data oshiSystem : OshiSystem.getAllOshiSystemsOfUser(httpdContext, userId, false)) {
            // put overwrites on duplicate keys: with systems 3 and 8 both using daemon id "X",
            // only the one read later remains in the map.
            allOshiSystemsOfUserMap.put(oshiSystem.oshiDaemonUniqueId, oshiSystem);
        }

        JsonArray connectedOshiSystemsArray = new JsonArray();
        ConnectedOshiDaemonsMap connectedOshiDaemonsMap = serverContext.getConnectedOshiDaemonsMap();

        for (String oshiDaemonUniqueId : allOshiSystemsOfUserMap.keySet()) {
            ConnectedOshiDaemon connectedOshiDaemon = connectedOshiDaemonsMap.getConnectedOshiDaemon(oshiDaemonUniqueId);

            // Systems of the user whose daemon is not in the connected map are skipped.
            if (connectedOshiDaemon != null) {
                JsonObject o = OshiSystem.toJsonObject(allOshiSystemsOfUserMap.get(oshiDaemonUniqueId), false);
                o.add("javaScriptProcessorEnabled", connectedOshiDaemon.isOshiDaemonJavaScriptProcessorEnabled());
                // The address is read from the daemon's own WebSocket connection, so it is the
                // daemon's address as seen by this processor.
                o.add("foreignAddress", connectedOshiDaemon.getDaemonWebSocketContext().getConnection().getRemoteAddress());
                connectedOshiSystemsArray.add(o);
            }
        }

        jsonApiResponse.addPayload("connectedOshiSystemsArray", connectedOshiSystemsArray);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Stores portal-side settings, each group only when its upload flag is true. Missing values
     * fall back to "" or false and are still written when their group is selected: sending
     * uploadMobileCompanionApiSettings true with no other fields stores the API as disabled with
     * an empty token and an empty URL. Database failures are thrown and reported by
     * processReceivedFrame.
     */
    private void uploadPortalServerSettings(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException, SQLException {

        boolean uploadPortalServerId = inputObject.getBoolean("uploadPortalServerId", false);
        boolean uploadMobileCompanionApiSettings = inputObject.getBoolean("uploadMobileCompanionApiSettings", false);

        String portalServerUniqueId = inputObject.getString("portalServerUniqueId", "");

        boolean mobileCompanionApiEnabled = inputObject.getBoolean("mobileCompanionApiEnabled", false);
        String mobileCompanionApiAuthenticationToken = inputObject.getString("mobileCompanionApiAuthenticationToken", "");
        String mobileCompanionApiSendPushNotificationUrl = inputObject.getString("mobileCompanionApiSendPushNotificationUrl", "");

        JsonApiResponse jsonApiResponse = new JsonApiResponse();

        jsonApiResponse.addPayload("action", "uploadPortalServerSettings");

        if (uploadPortalServerId) {
            // The id written here is what getAboutRealLoadOshiAlertProcessor later reports as
            // replicatedPortalServerUniqueId.
            PortalServerSettings.setTextValue(httpdContext, "textPortalServerUniqueId", portalServerUniqueId);
        }

        if (uploadMobileCompanionApiSettings) {
            PortalServerSettings.setBooleanValue(httpdContext, "flagMobileCompanionApiEnabled", mobileCompanionApiEnabled);
            PortalServerSettings.setTextValue(httpdContext, "textMobileCompanionApiAuthenticationToken", mobileCompanionApiAuthenticationToken);
            PortalServerSettings.setTextValue(httpdContext, "textMobileCompanionApiSendPushNotificationUrl", mobileCompanionApiSendPushNotificationUrl);
        }

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }





    /**
     * This method receives all OSHI systems of a certain user from the portal.
     * If a received OSHI system already exists on the AlertProcessor server and its data
     * differs, the existing one is updated with the received data. If an
     * OSHI system is not existing on the AlertProcessor so far, it is added.
     * Existing OSHI systems on the AlertProcessor server which were not received from
     * the portal this time are deleted from the AlertProcessor.
     *
     * @param httpdContext: Context
     * @param inputObject: JsonObject received from the portal with the user's replicated OSHI systems
     */
    private void receiveReplicatedOshiSystemsConfigurationOfUser(QAHTTPdContext httpdContext, JsonObject inputObject)
            throws InterruptedException {
        // A missing oshiSystemsArray makes get return null, so asArray throws before the lock is
        // taken; the exception reaches processReceivedFrame and no reply is queued by this method.
        long userId = inputObject.getLong("userId", -1);
        JsonArray oshiSystemsArray = inputObject.get("oshiSystemsArray").asArray();

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "receiveReplicatedOshiSystemsConfigurationOfUser");

        int numDeletedOshiSystems = 0;
        // The lock is per user and is shared with the rule and group replication handlers, so
        // replication steps for the same user run one at a time.
        ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
        try {
            // lock() runs inside the try, so the finally block below always unlocks, including on
            // the early returns and exceptions.
            configurationLock.lock();
            // Create list of received OSHI systems from the portal which shall be replicated to the AlertProcessor server
            ArrayList<OshiSystemTable.Data> replicatedSystemsList = new ArrayList<>();
            // The table instance serves only as a factory for Data objects; it is given no
            // connection and runs no queries.
            OshiSystemTable oshiSystemTableInstance = new OshiSystemTable(null);  // Do not use this instance for SQL queries
            for( JsonValue jsonValue : oshiSystemsArray ) {
                JsonObject oshiSystemObject = jsonValue.asObject();
                OshiSystemTable.Data dataInstance = oshiSystemTableInstance.getNewDataInstance();
                dataInstance.oshiSystemId = oshiSystemObject.getLong("oshiSystemId", -1);
                dataInstance.ownerUserId = oshiSystemObject.getLong("ownerUserId", -1);
                boolean systemActive = oshiSystemObject.getBoolean("systemActive", false);
                // The database column holds a number: true becomes 1L and false, or a missing
                // value, becomes 0L.
                if( systemActive == true ) {
                    dataInstance.systemActive = 1L;
                } else {
                    dataInstance.systemActive = 0L;
                }
                dataInstance.systemDescription = oshiSystemObject.getString("systemDescription", "");
                dataInstance.oshiDaemonHost = oshiSystemObject.getString("oshiDaemonHost", "");
                dataInstance.oshiDaemonPort = oshiSystemObject.getLong("oshiDaemonPort", -1);
                dataInstance.oshiDaemonUniqueId = oshiSystemObject.getString("oshiDaemonUniqueId", "");
                dataInstance.oshiDaemonAuthToken = oshiSystemObject.getString("oshiDaemonAuthToken", "");
                replicatedSystemsList.add(dataInstance);
            }
            // Get all existing OSHI systems of the user
            Map<Long, OshiSystemTable.Data> existingSystemsMap = OshiSystem.getAllOshiSystemsOfUserMap(httpdContext, userId);

            // Process received data
            HashMap<Long, OshiSystemTable.Data> existingSystemsNonProcessedMap = new HashMap<>(existingSystemsMap);
            // Filled with every system deleted below; after all deletions it decides which daemon
            // connections are no longer needed.
            HashSet<OshiSystemTable.Data> deletedOshiDaemonsSet = new HashSet<>();
            // Each received id is removed from the copy, so after the loop the copy holds only
            // stored systems the portal did not send. Example: stored {1, 2, 3} and received {2,
            // 4}: 2 is updated if changed, 4 is added, and 1 and 3 remain to be deleted.
            for( OshiSystemTable.Data replicatedOshiSystem : replicatedSystemsList ) {

                // Does already exist on AlertProcessor?
                existingSystemsNonProcessedMap.remove(replicatedOshiSystem.oshiSystemId);
                // A known id is written only when isDataModified reports a difference; otherwise
                // nothing is stored and nothing is logged.
                if( existingSystemsMap.containsKey(replicatedOshiSystem.oshiSystemId) == true ) {
                    // Yes - replace existing data
                    if( OshiSystem.isDataModified(replicatedOshiSystem, existingSystemsMap.get(replicatedOshiSystem.oshiSystemId)) == true ) {
                        OshiSystem.updateOshiSystemOfUser(httpdContext, userId, replicatedOshiSystem);
                        // Log
                        log.message(7,
                                "OSHI system replication for user id = " + userId + " : OSHI system [" + replicatedOshiSystem.oshiSystemId +
                                        "] updated");
                    }
                } else {
                    // No - add new OSHI system
                    OshiSystem.addOshiSystemOfUser(httpdContext, userId, replicatedOshiSystem);
                    // Log
                    log.message(7,
                            "OSHI system replication for user id = " + userId + " : OSHI system [" + replicatedOshiSystem.oshiSystemId +
                                    "] added");
                }

            }
            // Go on with remaining entries to be deleted from the AlertProcessor
            for( Map.Entry<Long, OshiSystemTable.Data> entry : existingSystemsNonProcessedMap.entrySet() ) {
                // Each remaining entry is a stored system that the portal no longer lists.
                long oshiSystemId = entry.getKey();
                OshiSystemTable.Data oshiSystem = entry.getValue();

                // Delete OSHI system from AlertProcessor database
                OshiSystem.deleteOshiSystemOfUser(httpdContext, oshiSystemId);
                // The deleted record, including its daemon unique id, is kept for the connection
                // check that follows.
                deletedOshiDaemonsSet.add(oshiSystem);
                // Log
                numDeletedOshiSystems++;
                log.message(7,
                        "OSHI system replication for user id = " + userId + " : OSHI system [" + oshiSystemId +
                                "] deleted");
            }
            // Disconnect the WebSockets of deleted OSHI systems whose daemon unique id is no longer referenced
            for( OshiSystemTable.Data oshiSystem : deletedOshiDaemonsSet ) {
                // Counted after all deletions, so the count reflects the final state. Example:
                // systems 5 and 6 share daemon id "X" and only 5 is deleted; the count is 1 and
                // the daemon stays connected. If both are deleted, the count is 0 and its
                // connection and cache are dropped.
                long countOfOshiSystemsWithUniqueId = OshiSystem.getCountOfOshiSystemsWithUniqueId(httpdContext, oshiSystem.oshiDaemonUniqueId);
                if( countOfOshiSystemsWithUniqueId == 0 ) {
                    // The OSHI system connection is not referenced anymore in the AlertProcessor -- cancel its WebSocket (if connected)
                    ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiSystem.oshiDaemonUniqueId);
                    if( connectedOshiDaemon != null ) {
                        try {
                            // A close frame is sent and the handler then sleeps 2000 ms before
                            // going on, which holds up this connection's request processing for
                            // two seconds per closed daemon. A failure here is logged, and the
                            // cache entry is removed anyway.
                            connectedOshiDaemon.getDaemonWebSocketContext().sendCloseFrame();
                            Thread.currentThread().sleep(2000);  // Wait for WebSocket close before doing further deletions
                        } catch( Exception ex) {
                            log.message(8,
                                    "OSHI system replication for user id = " + userId + " : OSHI system [" + oshiSystem.oshiSystemId +
                                            "] failed to close WebSocket connection", ex);
                        }
                    }
                    // Cancel already cached data of this OSHI system connection
                    serverContext.getAlertProcessorDataCache().removeCachedOshiDaemonData(oshiSystem.oshiDaemonUniqueId);
                }
            }
        } catch( Exception ex ) {
            // The reply carries only the exception message; systems added, updated or deleted
            // before the failure stay changed.
            jsonApiResponse.setGenericErrorText("OSHI system replication error: " + ex.getMessage() );
        } finally {
            configurationLock.unlock();
        }
        // Added even after an error, so the client sees how many deletions happened before the
        // failure.
        jsonApiResponse.addPayload("numDeletedOshiSystems", numDeletedOshiSystems);

        // Send reply message to portal
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * This method receives a list of OSHI system monitoring rule file names from the portal with MD5 file hashes
     * of the files. If an existing file on the AlertProcessor wasn't received from
     * the portal this time, it is deleted. For each received file name the portal gets back whether the file
     * exists on the AlertProcessor server (fileExists) and, if so, whether its MD5 hash differs (fileOutdated).
     *
     * @param inputObject: JsonObject received from the portal with the user's replicated OSHI monitoring rule files
     */
    private void verifyReplicatedOshiMonitoringRulesOfUser(JsonObject inputObject) throws InterruptedException {
        // userId comes from the request, not from apiUserId, and selects both the lock and the
        // user's rule directory.
        long userId = inputObject.getLong("userId", -1);
        JsonArray ruleFilesArray = inputObject.get("ruleFilesArray").asArray();  // can be empty

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "verifyReplicatedOshiMonitoringRulesOfUser");

        int numDeletedRules = 0;
        ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
        try {
            configurationLock.lock();
            // File name to MD5 as sent by the portal. A name listed twice keeps the MD5 of its
            // last occurrence, because put overwrites.
            HashMap<String, String> portalServerUserFilesMap = new HashMap<>();
            for( JsonValue jsonValue : ruleFilesArray ) {
                JsonObject o = jsonValue.asObject();
                String fileName = o.getString("fileName", "");
                String md5 = o.getString("md5", "");
                // Every name is checked before anything is deleted, so one illegal name rejects
                // the whole request with no file removed; the finally block still releases the
                // lock.
                if( VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false ) {
                    jsonApiResponse.setGenericErrorText("Illegal file name received: " + fileName );
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;  // *** ABORT ***
                }
                portalServerUserFilesMap.put(fileName, md5);
            }
            // File name to MD5 of the rule files stored for this user here, computed by
            // UserDirAndFileLib.
            HashMap<String, String> alertProcessorUserFilesMap = UserDirAndFileLib.getAllOshiMonitoringRuleFilesMD5OfUser(serverContext.getAlertProcessorProperties(), userId);

            // Delete rule files from AlertProcessor server which don't exist on the portal server
            File oshiMonitoringRulesDirectory = UserDirAndFileLib.getUserOshiMonitoringRulesDirectory(serverContext.getAlertProcessorProperties(), userId);
            for( String fileName : alertProcessorUserFilesMap.keySet() ) {
                if( portalServerUserFilesMap.containsKey(fileName) == false ) {
                    // The path is built from the user's rule directory and the stored file name.
                    File f = new File(oshiMonitoringRulesDirectory.getPath() + File.separator + fileName);
                    // A failed delete is logged and skipped: it is not counted in numDeletedRules,
                    // and the file stays where it is.
                    if( f.delete() == false ) {
                        // Log
                        log.message(8,
                                getClass().getSimpleName() + ": Failed to delete monitoring rule file: " + f.getPath() );
                        continue;  // Continue with next file
                    }
                    // Log
                    numDeletedRules++;
                    log.message(7,
                            getClass().getSimpleName() + ": Monitoring rule file deleted: " + f.getPath() );
                }
            }
            // Build up result JSON array of received files
            // Return per file whether it exists here and, if so, whether its MD5 hash differs
            JsonArray verifiedRuleFilesArray = new JsonArray();
            for( String portalServerFileName : portalServerUserFilesMap.keySet() ) {
                JsonObject o = new JsonObject();
                o.add("fileName", portalServerFileName);
                // Each portal file is reported with fileExists, and fileOutdated is added only
                // when the file exists here. Example: portal {a.js: m1, b.js: m2} against local
                // {a.js: m1, c.js: m3} deletes c.js; a.js is reported existing and not outdated,
                // and b.js as not existing with no fileOutdated member.
                boolean fileExists = alertProcessorUserFilesMap.containsKey(portalServerFileName);
                o.add("fileExists", fileExists);
                if( fileExists == true ) {
                    String portalServerFileMD5 = portalServerUserFilesMap.get(portalServerFileName);
                    String alertProcessorFileMD5 = alertProcessorUserFilesMap.get(portalServerFileName);
                    // MD5 strings are compared exactly, so the same hash written in different
                    // letter case counts as outdated.
                    o.add("fileOutdated", (portalServerFileMD5.compareTo(alertProcessorFileMD5) != 0));
                }
                verifiedRuleFilesArray.add(o);
            }
            jsonApiResponse.addPayload("verifiedRuleFilesArray", verifiedRuleFilesArray);
            jsonApiResponse.addPayload("numDeletedRules", numDeletedRules);
        } catch( Exception ex ) {
            // Any failure, such as a directory that cannot be read, is logged and returned as
            // error text; files deleted before it stay deleted.
            log.message(9,
                    "OSHI monitoring rules replication error", ex);
            jsonApiResponse.setGenericErrorText("OSHI monitoring rules replication error: " + ex.getMessage() );
        } finally {
            configurationLock.unlock();
        }
        // Send reply message from AlertProcessor to portal
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * This method receives a list of monitoring rule files from the portal that the portal has decided to send to the AlertProcessor server.
     * The monitoring rule files are stored on the AlertProcessor server.
     *
     * @param inputObject: JsonObject received from the portal with the user's replicated OSHI monitoring rule files
     * @throws InterruptedException
     */
    private void uploadReplicatedOshiMonitoringRulesOfUser(JsonObject inputObject) throws InterruptedException {
        // userId from the request selects the lock and the target directory.
        long userId = inputObject.getLong("userId", -1);
        JsonArray uploadRuleFilesArray = inputObject.get("uploadRuleFilesArray").asArray();  // can be empty

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "uploadReplicatedOshiMonitoringRulesOfUser");

        ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
        try {
            configurationLock.lock();
            // Store uploaded monitoring files
            File oshiMonitoringRulesDirectory = UserDirAndFileLib.getUserOshiMonitoringRulesDirectory(serverContext.getAlertProcessorProperties(), userId);
            // Files are written in array order, each overwriting any file of the same name.
            for( JsonValue jsonValue : uploadRuleFilesArray ) {
                JsonObject o = jsonValue.asObject();
                String fileName = o.getString("fileName", "");
                String fileContentB64 = o.getString("fileContentB64", "");
                // An illegal name stops the loop, but files earlier in the array have already been
                // written and stay in place.
                if( VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false ) {
                    jsonApiResponse.setGenericErrorText("Illegal file name received: " + fileName );
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;  // *** ABORT ***
                }
                File f = new File(oshiMonitoringRulesDirectory.getPath() + File.separator + fileName);
                // Base64 decoding throws IllegalArgumentException on malformed content; the catch
                // below turns that into the reply's error text. Commons IO writeByteArrayToFile
                // creates missing parent directories.
                FileUtils.writeByteArrayToFile(f, Base64.getDecoder().decode(fileContentB64));
            }
        } catch( Exception ex ) {
            log.message(9,
                    "OSHI monitoring rules replication error", ex);
            jsonApiResponse.setGenericErrorText("OSHI monitoring rules replication error: " + ex.getMessage() );
        } finally {
            configurationLock.unlock();
        }
        // Send reply message from AlertProcessor to portal
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * This method receives a list of OSHI system monitoring group file names from the portal with MD5 file hashes.
     * If a group file existing on the AlertProcessor wasn't received from the portal this time, the group data
     * directory named after it is deleted. For each received file name the portal gets back whether the file
     * exists on the AlertProcessor server (fileExists) and, if so, whether its MD5 hash differs (fileOutdated).
     *
     * @param inputObject: JsonObject received from the portal with the user's replicated OSHI monitoring group files
     */
    private void verifyReplicatedOshiMonitoringGroupsOfUser(JsonObject inputObject) throws InterruptedException {
        // userId from the request selects the lock and the user's group directories.
        long userId = inputObject.getLong("userId", -1);
        JsonArray groupFilesArray = inputObject.get("groupFilesArray").asArray();  // can be empty

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "verifyReplicatedOshiMonitoringGroupsOfUser");

        int numDeletedGroups = 0;
        ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
        try {
            configurationLock.lock();
            // File name to MD5 as sent by the portal; a duplicate name keeps its last MD5.
            HashMap<String, String> portalServerUserFilesMap = new HashMap<>();
            for( JsonValue jsonValue : groupFilesArray ) {
                JsonObject o = jsonValue.asObject();
                String fileName = o.getString("fileName", "");
                String md5 = o.getString("md5", "");
                // All names are validated before any directory is deleted, so an illegal name
                // aborts with nothing removed.
                if( VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false ) {
                    jsonApiResponse.setGenericErrorText("Illegal file name received: " + fileName );
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;  // *** ABORT ***
                }
                portalServerUserFilesMap.put(fileName, md5);
            }
            // File name to MD5 of the group files currently stored for this user.
            HashMap<String, String> alertProcessorUserFilesMap = UserDirAndFileLib.getAllOshiMonitoringGroupFilesMD5OfUser(serverContext.getAlertProcessorProperties(), userId);

            // Delete monitoring group data directories from AlertProcessor server which don't exist on the portal server
            File oshiMonitoringAllGroupsDirectory = UserDirAndFileLib.getUserAllOshiMonitoringGroupsDirectory(serverContext.getAlertProcessorProperties(), userId);
            for( String fileName : alertProcessorUserFilesMap.keySet() ) {
                if( portalServerUserFilesMap.containsKey(fileName) == false ) {
                    // Group file on the AlertProcessor hasn't been received from the portal -- delete its data directory
                    String monitoringGroupDataDirectoryName = fileName.split("\\.")[0];
                    File monitoringGroupDataDirectory = new File(oshiMonitoringAllGroupsDirectory.getPath() + File.separator + monitoringGroupDataDirectoryName);
                    // A missing directory is neither an error nor counted; there is simply nothing
                    // to delete.
                    if( monitoringGroupDataDirectory.exists() == true ) {
                        try {
                            // FileUtils.deleteDirectory removes the directory with all of its
                            // contents. A failure is logged, not counted and not rethrown, so the
                            // loop goes on.
                            FileUtils.deleteDirectory(monitoringGroupDataDirectory);
                            // Log
                            numDeletedGroups++;
                            log.message(7,
                                    getClass().getSimpleName() + ": Monitoring group directory deleted: " + monitoringGroupDataDirectory.getPath());
                        } catch( Exception ex ) {
                            // Log
                            log.message(8,
                                    getClass().getSimpleName() + ": Failed to delete monitoring group directory: " + monitoringGroupDataDirectory.getPath());
                        }
                    }
                }
            }
            // Build up result JSON array of received files
            // Return per file whether it exists here and, if so, whether its MD5 hash differs
            JsonArray verifiedGroupFilesArray = new JsonArray();
            for( String portalServerFileName : portalServerUserFilesMap.keySet() ) {
                JsonObject o = new JsonObject();
                o.add("fileName", portalServerFileName);
                // Reported the same way as rule files: fileExists for every portal file, and
                // fileOutdated only when the file exists here.
                boolean fileExists = alertProcessorUserFilesMap.containsKey(portalServerFileName);
                o.add("fileExists", fileExists);
                if( fileExists == true ) {
                    String portalServerFileMD5 = portalServerUserFilesMap.get(portalServerFileName);
                    String alertProcessorFileMD5 = alertProcessorUserFilesMap.get(portalServerFileName);
                    // Exact string comparison of the two MD5 values.
                    o.add("fileOutdated", (portalServerFileMD5.compareTo(alertProcessorFileMD5) != 0));
                }
                verifiedGroupFilesArray.add(o);
            }
            jsonApiResponse.addPayload("verifiedGroupFilesArray", verifiedGroupFilesArray);
            jsonApiResponse.addPayload("numDeletedGroups", numDeletedGroups);
        } catch( Exception ex ) {
            log.message(9,
                    "OSHI monitoring groups replication error", ex);
            jsonApiResponse.setGenericErrorText("OSHI monitoring groups replication error: " + ex.getMessage() );
        } finally {
            configurationLock.unlock();
        }
        // Send reply message from AlertProcessor to portal
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * This method receives a list of monitoring group files from the portal that the portal has decided to send to the AlertProcessor server.
     * Each file is stored in the data directory of its monitoring group on the AlertProcessor server.
     *
     * @param inputObject: JsonObject received from the portal with the user's replicated OSHI monitoring group files
     * @throws InterruptedException
     */
    private void uploadReplicatedOshiMonitoringGroupsOfUser(JsonObject inputObject) throws InterruptedException {
        // userId from the request selects the lock and, together with the group id parsed from
        // each file name, the target directory.
        long userId = inputObject.getLong("userId", -1);
        JsonArray uploadGroupFilesArray = inputObject.get("uploadGroupFilesArray").asArray();  // can be empty

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "uploadReplicatedOshiMonitoringGroupsOfUser");

        ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
        try {
            configurationLock.lock();
            // Store uploaded monitoring payload files
            for( JsonValue jsonValue : uploadGroupFilesArray ) {
                JsonObject o = jsonValue.asObject();
                String fileName = o.getString("fileName", "");
                String fileContentB64 = o.getString("fileContentB64", "");
                // As with rule files, an illegal name stops the loop while earlier files stay
                // written.
                if( VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false ) {
                    jsonApiResponse.setGenericErrorText("Illegal file name received: " + fileName );
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;  // *** ABORT ***
                }
                // Extract group id from fileName
                String fileNameWithoutExtension = fileName.split("\\.")[0];
                long monitoringGroupId = Long.parseLong(fileNameWithoutExtension.split("_")[1]);
                // UserDirAndFileLib maps user id and group id to the group's data directory, where
                // the file is stored under its received name.
                File monitoringGroupDataDirectory = UserDirAndFileLib.getOshiMonitoringGroupDataDirectory(serverContext.getAlertProcessorProperties(),
                        userId, monitoringGroupId);
                // Store received data in group data directory
                File f = new File(monitoringGroupDataDirectory.getPath() + File.separator + fileName);
                // Decoded and written; commons-io creates the group directory if it is missing.
                FileUtils.writeByteArrayToFile(f, Base64.getDecoder().decode(fileContentB64));
            }
        } catch( Exception ex ) {
            log.message(9,
                    "OSHI monitoring groups replication error", ex);
            jsonApiResponse.setGenericErrorText("OSHI monitoring groups replication error: " + ex.getMessage() );
        } finally {
            configurationLock.unlock();
        }
        // Send reply message from AlertProcessor to portal
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }




    /**
     * Action "receiveReplicatedMonitoringAlertDevicesOfUser"
     * 
     * @param httpdContext
     * @param inputObject
     * @throws InterruptedException
     */
    private void receiveReplicatedMonitoringAlertDevicesOfUser(QAHTTPdContext httpdContext, JsonObject inputObject)
            throws InterruptedException {
        // userId comes from the request, and every received device must carry this same owner id.
        long userId = inputObject.getLong("userId", -1L);
        // The four flags select categories independently; an unselected category is neither read
        // from the request nor changed in the database, and its three counters stay 0.
        boolean receiveEmailAlertDevices = inputObject.getBoolean("receiveEmailAlertDevices", false);
        boolean receiveSmsAlertDevices = inputObject.getBoolean("receiveSmsAlertDevices", false);
        boolean receiveMobileCompanionAlertDevices = inputObject.getBoolean("receiveMobileCompanionAlertDevices", false);
        boolean receiveOshiMonitoringWebhookAlertDevices = inputObject.getBoolean("receiveOshiMonitoringWebhookAlertDevices", false);

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "receiveReplicatedMonitoringAlertDevicesOfUser");

        // Twelve counters, three (updated, added, deleted) per category; all of them go into the
        // reply even when a category was not processed.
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
        // This whole validation pass runs before any database write, so a mismatch in any category
        // leaves every category unchanged. Parsing happens outside the try below: a missing array
        // or unparsable device throws, and the exception reaches processReceivedFrame.
        if(receiveEmailAlertDevices) {
            JsonArray emailAlertDevicesArray = inputObject.get("emailAlertDevicesArray").asArray();
            for(JsonValue jsonValue : emailAlertDevicesArray) {
                // MonitoringAlertDeviceEmail.newInstance converts the JSON object into a table row
                // before the owner check.
                MonitoringAlertDeviceEmailTable.Data data = MonitoringAlertDeviceEmail.newInstance(jsonValue.asObject());
                // The first foreign owner aborts the whole request with an error reply.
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
        // Mobile companion replication carries two lists: the user's physical devices (owner field
        // userId, keyed by deviceId) and the alert devices that point to them (owner field
        // ownerUserId).
        if(receiveMobileCompanionAlertDevices) {
            JsonArray mobileCompanionUserDevicesArray = inputObject.get("mobileCompanionUserDevicesArray").asArray();
            for(JsonValue jsonValue : mobileCompanionUserDevicesArray) {
                MobileCompanionUserDeviceTable.Data data = MobileCompanionUserDevice.newInstance(jsonValue.asObject());
                // Physical devices are checked through their userId field rather than ownerUserId.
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
                // Alert devices of this category carry their owner in ownerUserId, like the other
                // categories.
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
            // Categories are processed in a fixed order: email, SMS, mobile companion, webhook. An
            // exception stops processing at that point; changes already made, including those of
            // earlier categories, stay in place.
            if(receiveEmailAlertDevices) {
                // Create a set of stored monitoring alert device email id's of user
                HashSet<Long> storedAlertDeviceIdSet = new HashSet<>();
                // Ids of all email devices stored for the user, read before any change so the add,
                // update and delete decisions rest on the state at the start.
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
                    // Stored ids the portal did not send are deleted. Example: stored {10, 11} and
                    // received {11, 12} updates 11, adds 12 and deletes 10, giving 1 updated, 1
                    // added and 1 deleted.
                    if(!receivedAlertDeviceIdSet.contains(alertDeviceId)) {
                        MonitoringAlertDeviceEmail.deleteEmailAlertDevice(httpdContext, alertDeviceId);
                        ++numDeletedEmailAlertDevices;
                    }
                }
            }

            if(receiveSmsAlertDevices) {
                // Create a set of stored monitoring alert device SMS id's of user
                HashSet<Long> storedAlertDeviceIdSet = new HashSet<>();
                // Same reconciliation for SMS devices, with their own stored and received id sets.
                for(MonitoringAlertDeviceSmsTable.Data data : MonitoringAlertDeviceSms.getAllSmsAlertDevicesOfUser(httpdContext, userId))
                    storedAlertDeviceIdSet.add(data.alertDeviceId);

                // Process received monitoring alert device SMS
                HashSet<Long> receivedAlertDeviceIdSet = new HashSet<>();
                for(MonitoringAlertDeviceSmsTable.Data data : receivedSmsAlertDevicesList) {
                    receivedAlertDeviceIdSet.add(data.alertDeviceId);

                    // Update or add the monitoring alert device SMS to the database table
                    if(storedAlertDeviceIdSet.contains(data.alertDeviceId)) {
                        // Updated when stored, otherwise added, with its own counters.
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
                        // Stored SMS devices absent from the received list are deleted.
                        MonitoringAlertDeviceSms.deleteSmsAlertDevice(httpdContext, alertDeviceId);
                        ++numDeletedSmsAlertDevices;
                    }
                }
            }

            if(receiveMobileCompanionAlertDevices) {
                // Create a set of stored user devices ids for the user, then remove not replicated ones
                HashSet<String> storedUserDeviceIdSet = new HashSet<>();
                // Physical devices are reconciled first, by their string deviceId, with the same
                // update, add and delete rule but without counters in the reply.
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
                    // Stored physical devices the portal did not send are deleted.
                    if(!receivedUserDeviceIdSet.contains((deviceId)))
                        MobileCompanionUserDevice.deleteDevice(httpdContext, deviceId);
                }

                // Create a set of stored monitoring alert device id's of user
                HashSet<Long> storedAlertDeviceIdSet = new HashSet<>();
                // Then the mobile companion alert devices are reconciled by numeric id, and these
                // are counted.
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
                        // Stored mobile companion alert devices absent from the received list are
                        // deleted.
                        MonitoringAlertDeviceMobileCompanion.deleteMobileCompanionAlertDevice(httpdContext, alertDeviceId);
                        ++numDeletedMobileCompanionAlertDevices;
                    }
                }
            }

            if(receiveOshiMonitoringWebhookAlertDevices) {
                // Create a set of stored monitoring alert device id's of user
                HashSet<Long> storedAlertDeviceIdSet = new HashSet<>();
                // Webhook alert devices are reconciled last, with the same rule.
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
                        // Stored webhook devices absent from the received list are deleted.
                        OshiMonitoringAlertDeviceWebhook.deleteOshiMonitoringWebhookAlertDevice(httpdContext, alertDeviceId);
                        ++numDeletedOshiMonitoringWebhookAlertDevices;
                    }
                }
            }
        } catch(Exception ex) {
            // The error is logged and returned, and the counters below still show the work done
            // before the failure.
            log.message(9,
                    "MonitoringAlertDevicesOfUser replication error, userId = " + userId, ex);
            jsonApiResponse.setGenericErrorText("Monitoring Alert Devices Of User[" + userId + "] replication error: " + ex.getMessage());
        }

        // All twelve counters are sent every time, so unselected categories show zeros.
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
        // When true, webhook devices are serialized through the two-argument toJsonObject that
        // also takes this flag, so their JavaScript libraries can be included.
        boolean includeOshiMonitoringWebhookJavaScriptLibraries = inputObject.getBoolean("includeOshiMonitoringWebhookJavaScriptLibraries", false);

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getReplicatedMonitoringAlertDevicesOfUser");

        // Devices are read for apiUserId, so the connection must have been opened with a userId.
        if(apiUserId == -1) {
            jsonApiResponse.setGenericErrorText("userId required in WebSocket connection");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // The combined array lists email devices, then mobile companion, then SMS, then webhook,
        // each wrapped in MonitoringAlertDevice and serialized with toJsonObject(true).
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
            // Only webhook devices use the variant with the library flag.
            monitoringAlertDevicesArray.add(monitoringAlertDevice.toJsonObject(true,
                    includeOshiMonitoringWebhookJavaScriptLibraries));
        }
        jsonApiResponse.addPayload("monitoringAlertDevicesArray", monitoringAlertDevicesArray);

        JsonObject supportedAlertDeviceTypes = new JsonObject();
        // Which device types this processor supports comes from ServerContext, so the client can
        // hide types it cannot use.
        supportedAlertDeviceTypes.add("supportEmailAlertDevices", serverContext.isSupportEmailAlertDevices());
        supportedAlertDeviceTypes.add("supportMobileCompanionAlertDevices", serverContext.isSupportMobileCompanionAlertDevices());
        supportedAlertDeviceTypes.add("supportSmsAlertDevices", serverContext.isSupportSmsAlertDevices());
        // Webhook support is reported from whether a JavaScript processor is configured.
        supportedAlertDeviceTypes.add("supportOshiMonitoringWebhookAlertDevices", serverContext.isConnectToJavaScriptProcessor());
        jsonApiResponse.addPayload("supportedAlertDeviceTypes", supportedAlertDeviceTypes);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }




	/*
	* API processor for the OSHI Alert Portal.
	*/

    private void receiveReplicatedOshiAlertGroupsOfUser(QAHTTPdContext httpdContext, JsonObject json) throws InterruptedException {
        // A missing systemMonitoringAlertGroupsArray throws here, outside any try, so the
        // exception reaches processReceivedFrame.
        JsonArray replicatedAlertGroupsArray = json.get("systemMonitoringAlertGroupsArray").asArray();

        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[]{});
        jsonApiResponse.addPayload("action", "receiveReplicatedOshiAlertGroupsOfUser");

        long numUpdatedAlertGroups = 0;
        long numDeletedAlertGroups = 0;

        try {
            // Parse the received alert groups before acquiring the user configuration lock.
            var receivedAlertGroupsArray = new ArrayList<SystemMonitoringAlertGroup>();
            // Parsing happens before the lock is taken, so a malformed group fails the request
            // without writing or deleting anything.
            for (JsonValue jsonAlertGroup : replicatedAlertGroupsArray) {
                SystemMonitoringAlertGroup systemMonitoringAlertGroup = new SystemMonitoringAlertGroup(jsonAlertGroup.asObject());
                receivedAlertGroupsArray.add(systemMonitoringAlertGroup);
            }

            // Unlike the other replication handlers, this one keys the lock and the files by
            // apiUserId, not by a userId in the request.
            ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(apiUserId);

            try {
                configurationLock.lock();

                // Establish a set of all currently defined OSHI alert groups of the user. Needed to detect deleted alert groups.
                HashSet<Long> storedAlertGroupIdSet = new HashSet<>();
                // Ids of the groups stored before this call; ids found here but not in the request
                // are deleted below.
                for (SystemMonitoringAlertGroup systemMonitoringAlertGroup : UserDirAndFileLib.getAllOshiAlertGroupsOfUser(serverContext.getAlertProcessorProperties(), apiUserId, false)) {
                    storedAlertGroupIdSet.add(systemMonitoringAlertGroup.getAlertGroupId());
                }

                // Replicate OSHI alert groups.
                HashSet<Long> receivedAlertGroupIdSet = new HashSet<>();
                // Every received group is written and counted in numUpdatedAlertGroups, whether it
                // is new, changed or identical to what is stored.
                for (SystemMonitoringAlertGroup systemMonitoringAlertGroup : receivedAlertGroupsArray) {
                    receivedAlertGroupIdSet.add(systemMonitoringAlertGroup.getAlertGroupId());
                    UserDirAndFileLib.writeOshiAlertGroup(serverContext.getAlertProcessorProperties(), apiUserId, systemMonitoringAlertGroup);
                    numUpdatedAlertGroups++;
                }

                // Delete non-replicated OSHI alert groups.
                for (long alertGroupId : storedAlertGroupIdSet) {
                    if (!receivedAlertGroupIdSet.contains(alertGroupId)) {
                        // A deletion is counted only when deleteOshiAlertGroup returns true.
                        if (UserDirAndFileLib.deleteOshiAlertGroup(serverContext.getAlertProcessorProperties(), apiUserId, alertGroupId)) {
                            numDeletedAlertGroups++;
                        }
                    }
                }

                // Counts are added only when the locked section completes; on failure the reply
                // carries just the error text.
                jsonApiResponse.addPayload("numUpdatedAlertGroups", numUpdatedAlertGroups);
                jsonApiResponse.addPayload("numDeletedAlertGroups", numDeletedAlertGroups);
            } finally {
                // The inner finally releases the lock before the outer catch builds the error
                // reply.
                configurationLock.unlock();
            }
        } catch (Exception ex) {
            log.message(9, "OSHI alert groups replication error, userId = " + apiUserId, ex);
            jsonApiResponse.setGenericErrorText("OSHI alert groups replication error: " + ex.getMessage());
        }

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Looks up the email alert device by apiUserId and alertDeviceId and queues a test email to
     * its address. The reply confirms only that the email was queued, along with its subject and
     * body; delivery happens later through the user email transmitter.
     */
    private void testEmailAlertDevice(QAHTTPdContext httpdContext, JsonObject json) throws InterruptedException, SQLException {
        long alertDeviceId = json.getLong("alertDeviceId", -1);

        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[]{});
        jsonApiResponse.addPayload("action", "testEmailAlertDevice");

        // Email alert devices supported?
        if (!serverContext.isSupportEmailAlertDevices()) {
            jsonApiResponse.setGenericErrorText("Email alert devices are not supported by this alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Get the alert device.
        MonitoringAlertDeviceEmailTable.Data monitoringAlertDevice = null;
        try {
            // The lookup is keyed by both apiUserId and alertDeviceId, and null from it means no
            // device with this id was found for that user.
            monitoringAlertDevice = MonitoringAlertDeviceEmail.getEmailAlertDevice(httpdContext, apiUserId, alertDeviceId);
            if (monitoringAlertDevice == null) {     // Invalid alertDeviceId ?
                jsonApiResponse.setGenericErrorText("Invalid alert device id");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }
        } catch (SQLException sex) {
            // Database errors go back to the client as the raw SQLException message.
            jsonApiResponse.setGenericErrorText(sex.getMessage());
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Create subject and body text of the test email and queue it for transmission.
        String emailSubject = serverContext.getAlertProcessorProperties().getProperty("ServerDNSName", "???") + " | Test Email Alert Device";
        // The body includes the current epoch milliseconds, so repeated tests can be told apart.
        String emailBody =
            "This is an automatically generated email, please do not reply.\r\n" +
            "Timestamp = " + System.currentTimeMillis() + "\r\n\r\n";

        // The subject uses the ServerDNSName property, with "???" when the property is unset.
        UserEmail email = new UserEmail(httpdContext, apiUserId, monitoringAlertDevice.emailAddress, emailSubject, emailBody);
        // Only queued here; a failed delivery does not affect this reply.
        serverContext.getUserEmailTransmitter().getUserEmailQueue().addEmail(email);

        // Subject and body are echoed so the client can show what was sent.
        jsonApiResponse.addPayload("emailSubject", emailSubject);
        jsonApiResponse.addPayload("emailBody", emailBody);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Sends a test push notification to the phone behind a mobile companion alert device and waits
     * for the transmission thread to finish. The alert device must belong to apiUserId, and so
     * must the physical device it points to. The reply reports whether the thread recorded an
     * exception and includes the notification that was sent.
     */
    private void testMobileCompanionAlertDevice(QAHTTPdContext httpdContext, JsonObject json) throws InterruptedException, SQLException {
        long alertDeviceId = json.getLong("alertDeviceId", -1);

        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[]{});
        jsonApiResponse.addPayload("action", "testMobileCompanionAlertDevice");

        // Check if Mobile Companion alert devices are supported by this alert processor.
        if (!serverContext.isSupportMobileCompanionAlertDevices()) {
            jsonApiResponse.setGenericErrorText("Mobile Companion alert devices are not supported by this alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Get the alert device data.
        MonitoringAlertDeviceMobileCompanionTable.Data monitoringAlertDevice;
        try {
            // Keyed by apiUserId and alertDeviceId; a null result means no device with this id was
            // found for that user.
            monitoringAlertDevice = MonitoringAlertDeviceMobileCompanion.getMobileCompanionAlertDevice(httpdContext, apiUserId, alertDeviceId);
        } catch (SQLException sex) {
            jsonApiResponse.setGenericErrorText(sex.getMessage());
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        if (monitoringAlertDevice == null) {     // Invalid alertDeviceId ?
            jsonApiResponse.setGenericErrorText("Invalid alert device Id");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Get the Mobile Companion device of the Alert Device.
        MobileCompanionUserDeviceTable.Data mobileCompanionUserDeviceData = MobileCompanionUserDevice.getDeviceById(httpdContext, monitoringAlertDevice.mobileCompanionDeviceId);
        // The alert device may point to a physical device that replication has since deleted.
        if (mobileCompanionUserDeviceData == null) {     // Mobile Companion device not found?
            jsonApiResponse.setGenericErrorText("Mobile Companion device not or no longer defined");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        // The physical device's owner is checked separately from the alert device's owner.
        if (mobileCompanionUserDeviceData.userId.longValue() != apiUserId) {     // Does the device belong to the user account?
            jsonApiResponse.setGenericErrorText("Access denied to Mobile Companion device - not not owner");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Prepare a push notification with only a title and a message text to transmit to the Mobile Companion device.
        Date currentUtcTime = Date.from(Instant.now());
        // Day, abbreviated month, year, time and zone name, formatted in UTC below, so the body's
        // time does not depend on the server's time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z");
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

        // The id comes from a database counter that is incremented atomically, so concurrent tests
        // get distinct ids.
        long newNotificationId = EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "mobileCompanionPushNotificationIdCounter");
        String notificationTitle = "Test of Mobile Device Id " + monitoringAlertDevice.mobileCompanionDeviceId;
        String notificationBody = "Alert Device [" + alertDeviceId + "] | " + sdf.format(currentUtcTime);
        // The two fixed strings "SystemMonitoring" and "Info" are passed to PushNotification as
        // they stand; the title names the physical device id and the body names the alert device
        // id and the UTC time.
        var pushNotification = new PushNotification(newNotificationId,
                apiUserId,
                monitoringAlertDevice.mobileCompanionDeviceId,
                "SystemMonitoring",
                "Info",
                notificationTitle,
                notificationBody);

        // Create a thread to transmit the push notification.
        TestMobileCompanionAlertDeviceThread testMobileCompanionAlertDeviceThread = new TestMobileCompanionAlertDeviceThread(
                serverContext,
                pushNotification
        );

        // A daemon thread, so it does not keep the JVM alive at exit.
        testMobileCompanionAlertDeviceThread.setDaemon(true);
        testMobileCompanionAlertDeviceThread.start();

        // Sleep for 1 sec, then wait for the transmit thread to finish.
        Thread.currentThread().sleep(1000);
        // join waits until the thread has ended, after the one-second sleep above, so the reply
        // always takes at least one second and can take as long as the transmission does.
        testMobileCompanionAlertDeviceThread.join();

        // Return the processing exception, if any
        Exception processingException = testMobileCompanionAlertDeviceThread.getProcessingException();
        // hasProcessingException is always present; the exception text is added only when there is
        // one.
        jsonApiResponse.addPayload("hasProcessingException", processingException != null);
        if (processingException != null) {
            jsonApiResponse.addPayload("processingException", "" + processingException);
        }

        jsonApiResponse.addPayload("pushNotification", pushNotification.toJsonObject());
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Sends a test SMS to the device's phone number through serverContext.transmitSMS and replies
     * right away with the message text. Billing is not done here: the callback bills the user only
     * when the transmission reports the sent state.
     */
    private void testSmsAlertDevice(QAHTTPdContext httpdContext, JsonObject json) throws InterruptedException, SQLException {
        long alertDeviceId = json.getLong("alertDeviceId", -1);

        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[]{});
        jsonApiResponse.addPayload("action", "testSmsAlertDevice");

        // SMS alert devices supported?
        if (!serverContext.isSupportSmsAlertDevices()) {
            jsonApiResponse.setGenericErrorText("SMS alert devices are not supported by this alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Get the alert device.
        MonitoringAlertDeviceSmsTable.Data monitoringAlertDevice = null;
        try {
            // Keyed by apiUserId and alertDeviceId; null means no device with this id was found
            // for that user.
            monitoringAlertDevice = MonitoringAlertDeviceSms.getSmsAlertDevice(httpdContext, apiUserId, alertDeviceId);
            if (monitoringAlertDevice == null) {     // Invalid alertDeviceId ?
                jsonApiResponse.setGenericErrorText("Invalid alert device id");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }
        } catch (SQLException sex) {
            jsonApiResponse.setGenericErrorText(sex.getMessage());
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Transmit an SMS message.
        String messageText = serverContext.getAlertProcessorProperties().getProperty("ServerDNSName", "???") + " | Test SMS Alert Device | Timestamp = " + System.currentTimeMillis();
        // An atomically incremented database counter supplies a distinct SMS id.
        long smsId = EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "smsIdCounter");

        // The callback bills the SMS to the user when the transmit state is 2.
        SMS sms = new SMS(smsId, apiUserId, monitoringAlertDevice.smsPhoneNumber, messageText, smsTransmitCallback -> {
            // Any other transmit state passed to the callback leaves the user's SMS count
            // unchanged.
            if (smsTransmitCallback.getTransmitState() == SMS.TRANSMIT_STATE_SENT) {
                // The user id is taken from the callback's SMS object, which was created with
                // apiUserId.
                SystemMonitoringSMSBilling.incrementSmsCountOfUser(httpdContext, smsTransmitCallback.getUserAccountId());
            }
        });
        // The SMS is handed over; the reply below does not wait for the transmit result.
        serverContext.transmitSMS(sms);

        // The reply carries only the text; whether it was sent can be seen later in billing or in
        // the notification history.
        jsonApiResponse.addPayload("messageText", messageText);
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }





	// Tests an Oshi monitoring alert device webhook: checks the alert context, builds the
	// webhook data and runs the JavaScript function through the JavaScript processor.
	private void testOshiMonitoringAlertDeviceWebhook(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException 
	{
		// clientCertificate is read only when the flag is true. Reading it, like reading
		// javaScriptLibrariesArray and alertContext, happens outside any try, so a missing member
		// throws and reaches processReceivedFrame.
		boolean hasClientCertificate = inputObject.getBoolean("hasClientCertificate", false);
		JsonObject clientCertificateObject = null;
		if (hasClientCertificate)
		{
			clientCertificateObject = inputObject.get("clientCertificate").asObject();
		}
		JsonArray javaScriptLibrariesArray = inputObject.get("javaScriptLibrariesArray").asArray();
		String javaScriptFunctionName = inputObject.getString("javaScriptFunctionName", "");
		String javaScriptCodeB64 = inputObject.getString("javaScriptCodeB64", "");
		// Defaults to 60000 ms; it is passed to the JavaScript processor and sets the response
		// wait below.
		long processingTimeoutMillis = inputObject.getLong("processingTimeoutMillis", (60L * 1000L));
		// This object is edited in place below (timestamps, repeat count) and then sent as the
		// first argument of the JavaScript function.
		JsonObject alertContext = inputObject.get("alertContext").asObject();

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "testOshiMonitoringAlertDeviceWebhook");

		// The function name is checked before any state changes or requests are made.
		if (VerifyBasicInput.verifyJavaScriptVariableName(javaScriptFunctionName) == false)
		{
			jsonApiResponse.setGenericErrorText("Invalid JavaScript function name : '" + javaScriptFunctionName + "'");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// The key combines owner id, rule assigner id and alert context key joined by "|"; owner
		// 5, assigner 12 and key "cpu" give "5|12|cpu". Repeat counts are kept per key.
		String alertContextUniqueUserKey = alertContext.getLong("ownerUserId", -1L) + "|" + alertContext.getLong("ruleAssignerId", -1L) + "|" + alertContext.getString("alertContextKey", "");
		String alertType = alertContext.getString("alertType", "");
		// Every alert type gets the current time as its last update.
		alertContext.set("lastUpdatedTimestamp", System.currentTimeMillis());
		
		// The timestamps the webhook code will see are synthesized per type: a new alert is
		// created now, a modified or canceled alert is treated as created one minute (60000 ms)
		// ago, and a repeated alert also had its last status change one minute ago.
		switch(alertType)
		{
			case "newAlert":
				alertContext.set("alertIdCreateTimestamp", System.currentTimeMillis());
				alertContext.set("lastAlertStatusChangedTimestamp", System.currentTimeMillis());
				// A new alert starts with repeat count 0, and the stored count for its key is
				// cleared.
				alertContext.set("lastAlertStatusChangedRepeatCount", 0);
				// reset "repeatedAlert"
				TestOshiMonitoringAlertDeviceWebhookStaticContext.clearAlertStatusChangedRepeatCount(alertContextUniqueUserKey);
				break;
			
			case "modifiedAlert":
			case "canceledAlert":
				// Modified and canceled alerts also reset the stored repeat count for their key.
				alertContext.set("alertIdCreateTimestamp", (System.currentTimeMillis() - (60L * 1000L)));
				alertContext.set("lastAlertStatusChangedTimestamp", System.currentTimeMillis());
				alertContext.set("lastAlertStatusChangedRepeatCount", 0);
				// reset "repeatedAlert"
				TestOshiMonitoringAlertDeviceWebhookStaticContext.clearAlertStatusChangedRepeatCount(alertContextUniqueUserKey);
				break;
				
			case "repeatedAlert":
				alertContext.set("alertIdCreateTimestamp", (System.currentTimeMillis() - (60L * 1000L)));
				alertContext.set("lastAlertStatusChangedTimestamp", (System.currentTimeMillis() - (60L * 1000L)));
				// Each repeatedAlert for the same key raises the stored count, and the raised
				// value becomes lastAlertStatusChangedRepeatCount. The count lives in
				// TestOshiMonitoringAlertDeviceWebhookStaticContext, not in this instance.
				alertContext.set("lastAlertStatusChangedRepeatCount", (TestOshiMonitoringAlertDeviceWebhookStaticContext.incrementAndGetLastAlertStatusChangedRepeatCount(alertContextUniqueUserKey)));
				break;
				
			default:
				// An unknown alertType ends the request before any status check.
				jsonApiResponse.setGenericErrorText("alertContext has invalid alertType : '" + alertType + "'");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
		}
		
		// These checks run after the switch above, so a request rejected here has already cleared
		// or raised the stored repeat count for its key.
		String alertStatus = alertContext.getString("alertStatus", "");
		String previousAlertStatus = alertContext.getString("previousAlertStatus", "");
		
		// Status rules: newAlert needs current not "ok" and previous "ok" or "[no data]";
		// modifiedAlert needs both statuses not "ok" and different from each other; canceledAlert
		// needs current "ok" and previous not "ok"; repeatedAlert needs current not "ok" and equal
		// to previous.
		switch(alertType)
		{
			case "newAlert":
				// A new alert cannot start in "ok".
				if (alertStatus.compareTo("ok") == 0)
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Current Alert Status' cannot be 'ok' for 'new alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				// A new alert must come from "ok" or "[no data]"; any other previous status is
				// rejected.
				if ((previousAlertStatus.compareTo("ok") != 0) && (previousAlertStatus.compareTo("[no data]") != 0))
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Previous Alert Status' must be 'ok' or '[no data]' for 'new alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				break;
				
			case "modifiedAlert":
				// A modification needs a change of status.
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
				
			case "canceledAlert":
				// Cancellation means returning to "ok".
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
				
			case "repeatedAlert":
				if (alertStatus.compareTo("ok") == 0)
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Current Alert Status' cannot be 'ok' for 'repeated alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				// A repeat keeps the same status.
				if (alertStatus.compareTo(previousAlertStatus) != 0)
				{
					jsonApiResponse.setGenericErrorText("Input Error: 'Current Alert Status' must be equal to 'Previous Alert Status' for 'repeated alert'");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				break;
		}
		
		JsonObject webhookContext = new JsonObject();
		// webhookContext becomes the function's second argument.
		webhookContext.add("hasClientCertificate", hasClientCertificate);
		if (hasClientCertificate)
		{
			// The plain password is replaced by a UTF-8 Base64 copy under passwordB64.
			// clientCertificateObject is the same object held in inputObject, so the request
			// object is changed too.
			String passwordB64 = Base64.getEncoder().encodeToString(clientCertificateObject.getString("password", "").getBytes(StandardCharsets.UTF_8));
			clientCertificateObject.remove("password");
			clientCertificateObject.add("passwordB64", passwordB64);
			webhookContext.add("clientCertificate", clientCertificateObject);
		}
		// The rule assigner id from the alert context selects the monitoring group and the rule.
		long ruleAssignerId = alertContext.getLong("ruleAssignerId", -1L);
		SystemMonitoringGroup webhookContextMonitoringGroup = null;
		SystemMonitoringGroupAssignedRule webhookContextRuleAssigner = null;
		SystemMonitoringRule webhookContextMonitoringRule = null;
		// Scans the user's groups for the first assigner with this id, then the user's rules for
		// the rule that assigner points to. The breaks end both loops after the first matching
		// assigner, even when no rule with its rule id exists.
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
				// The assigner was found, so the scan of this group ends whether or not a rule was
				// found.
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
		// No group contains an assigner with this id.
		if (webhookContextMonitoringGroup == null)
		{
			jsonApiResponse.setGenericErrorText("Monitoring Group of Alert Context cannot be determined");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		// The assigner was found, but none of the user's rules has its rule id.
		if (webhookContextMonitoringRule == null)
		{
			jsonApiResponse.setGenericErrorText("Monitoring Rule of Alert Context cannot be determined");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		// Assignment lists are removed from the group copy, so the webhook code receives only the
		// group's own fields.
		JsonObject webhookContextMonitoringGroupObject = webhookContextMonitoringGroup.toJsonObject();
		webhookContextMonitoringGroupObject.remove("assignedOshiSystemsArray");
		webhookContextMonitoringGroupObject.remove("assignedRulesArray");
		webhookContextMonitoringGroupObject.remove("assignedAlertGroupsArray");
		JsonObject webhookContextMonitorinRuleObject = webhookContextMonitoringRule.toJsonObject();
		// The rule's JavaScript sources, code and hash are removed before the rule is handed to
		// the webhook code.
		webhookContextMonitorinRuleObject.remove("javaScriptLibrariesArray");
		webhookContextMonitorinRuleObject.remove("javaScriptCodeB64");
		webhookContextMonitorinRuleObject.remove("javaScriptCodeMD5");
		webhookContext.add("monitoringGroup", webhookContextMonitoringGroupObject);
		webhookContext.add("ruleAssigner", webhookContextRuleAssigner.toJsonObject());
		webhookContext.add("monitoringRule", webhookContextMonitorinRuleObject);
		
		
		// determine server JavaScript cached libraries and upload files if necessary
		if (javaScriptLibrariesArray.size() > 0)
		{
			// Libraries are synced only when some are listed. The JavaScript processor is first
			// asked which names and MD5s it already caches.
			JsonArray	sendJavaScriptLibrariesArray = new JsonArray();
			for(JsonValue jsonValue: javaScriptLibrariesArray)
			{
				// copy needed library data + JsonObject
				JsonObject o = jsonValue.asObject();
				// Library entries here use the "fileName" member, and the name and MD5 are renamed
				// to libraryFileName and libraryFileMD5 for the processor.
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
	    		// The request is sent for apiUserId and returns an id that is used to wait for the
	    		// matching response.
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
	    		// Waits up to 10 seconds for the cache check answer; a timeout or failure ends the
	    		// request with an error reply.
	    		responseObject = serverContext.getJavaScriptProcessorWatchdogThread().getJavaScriptProcessorRequestHandlerOfUser(apiUserId).waitForJavaScriptProcessorResponse(requestId, 10);
			} catch (Exception ex) 
	    	{
	    		log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId, ex);
				jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
	    	// The processor can answer but report an error itself; that also ends the request.
	    	if (responseObject.getBoolean("isError", false))
	    	{
	    		String genericErrorText = responseObject.getString("genericErrorText", "");
				log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId + " | " + genericErrorText);
				jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + genericErrorText);
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
	    	}
	    	
	    	// Names the processor reports as not cached; only these are uploaded.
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
		    	// The upload carries the Base64 source from librarySourceCodeB64 for each missing
		    	// library only.
		    	JsonArray uploadJavaScriptLibrariesArray = new JsonArray();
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
		    		// The upload gets up to 15 seconds for its response, longer than the 10
		    		// seconds of the check.
		    		responseObject = serverContext.getJavaScriptProcessorWatchdogThread().getJavaScriptProcessorRequestHandlerOfUser(apiUserId).waitForJavaScriptProcessorResponse(requestId, 15);
				} catch (Exception ex) 
		    	{
		    		log.message(9, "Communication with JavaScript processor failed | userId = " + apiUserId, ex);
					jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + ex.getMessage());
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
		    	// A processor-side upload error ends the request.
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
		
		// The execution request names every listed library, whether it was already cached or has
		// just been uploaded.
		JsonObject requestObject = new JsonObject();
    	requestObject.add("action", "executeJavaScript");
    	requestObject.add("processingTimeoutMillis", processingTimeoutMillis);
     	requestObject.add("mainExecutionScriptB64", javaScriptCodeB64);
    	// Library names come from the same "fileName" member used for the cache check.
    	JsonArray useCachedJavaScriptLibraries = new JsonArray();
    	for(JsonValue jsonValue: javaScriptLibrariesArray)
    	{
    		JsonObject o = jsonValue.asObject();
    		String libraryFileName = o.getString("fileName", "");
    		useCachedJavaScriptLibraries.add(libraryFileName);
    	}
    	requestObject.add("useCachedJavaScriptLibraries", useCachedJavaScriptLibraries);
    	// No predefined arrays or objects are set for webhook tests; the two arrays are sent
    	// empty.
    	JsonArray setPredefinedArraysArray = new JsonArray();
   		requestObject.add("setPredefinedArraysArray", setPredefinedArraysArray);
    	JsonArray setPredefinedObjectsArray = new JsonArray();
   		requestObject.add("setPredefinedObjectsArray", setPredefinedObjectsArray);
	    JsonArray functionCallParameterArray = new JsonArray();
	    // First argument: the edited alert context, passed as JSON text with type jsonObject.
	    JsonObject ruleConfigParameter_1 = new JsonObject();
	    ruleConfigParameter_1.add("parameterType", "jsonObject");
	    ruleConfigParameter_1.add("parameterTextValue", alertContext.toString());
	    functionCallParameterArray.add(ruleConfigParameter_1);
	    // Second argument: the webhook context with the certificate, group, assigner and rule.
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
    		// Integer seconds of the processing timeout plus 5: the default 60000 ms waits 65 s,
    		// and 2500 ms waits 2 + 5 = 7 s, because the division truncates.
    		int responseTimeoutSeconds = (int)(processingTimeoutMillis / 1000L) + 5;
    		// Waits for the execution response from the request handler of apiUserId.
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
    	
	    // executionSuccessful is copied from the processor's response, false when absent.
	    jsonApiResponse.addPayload("executionSuccessful", responseObject.getBoolean("executionSuccessful", false));
	    
	    boolean javaScriptFunctionExecuted = false;
	    boolean webhookExecuted = false;
	    
	    // Only the result entry whose function name matches is examined; without one, both flags
	    // below stay false.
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
	    			// A webhook function must return a boolean, and any other result type is
	    			// reported as an error.
	    			if (functionResultDataType.compareTo("boolean") != 0)
	    			{
	    				jsonApiResponse.setGenericErrorText("The function " + javaScriptFunctionName + "(...) does not return a boolean value");
	    				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	    				return;
	    			}
	    			// The returned boolean says whether the webhook code chose to fire.
	    			webhookExecuted = functionCallResult.getBoolean("value", false);
	    		}
	    		break;
	    	}
	    }
	    // Both flags are always sent, false when the function did not run.
	    jsonApiResponse.addPayload("javaScriptFunctionExecuted", javaScriptFunctionExecuted);
	    jsonApiResponse.addPayload("webhookExecuted", webhookExecuted);
	    // The processor's execution log is passed through to the client unchanged.
	    jsonApiResponse.addPayload("executionLog", responseObject.get("executionLog").asObject());
    
	    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}	




	/*
	* Portal API processlet. Among others, it answers portal API requests about alert
	* notification history, the alert processor log, and OSHI daemon information and
	* subscriptions.
	*/

    private void getUserAlertNotificationsHistory(JsonObject inputObject) throws InterruptedException
        {
        // Each include flag defaults to false, so a request without flags returns an empty history
        // object.
        boolean includeEmailNotifications=inputObject.getBoolean("includeEmailNotifications", false);
        boolean includeMobileCompanionNotifications=inputObject.getBoolean("includeMobileCompanionNotifications", false);
        boolean includeSmsNotifications=inputObject.getBoolean("includeSmsNotifications", false);
        boolean includeWebhookNotifications=inputObject.getBoolean("includeWebhookNotifications", false);

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getUserAlertNotificationsHistory");

        // Create alertNotificationsHistory-Object
        JsonObject alertNotificationsHistory=new JsonObject();

        // Handle emails
        if (includeEmailNotifications==true)
            {
            // Each category is read in its own try, but a failure in any of them discards the
            // whole reply, including categories already collected, and sends only the error.
            try
                {
                JsonArray emailNotificationsArray=new JsonArray();
                // Read from the user's stored email notifications for apiUserId; each entry is
                // serialized with its own toJsonObject.
                for (UserEmail userEmail : UserDirAndFileLib.getUserNotificationsEmailList(serverContext.getAlertProcessorProperties(), apiUserId, true))
                    emailNotificationsArray.add(userEmail.toJsonObject());
                alertNotificationsHistory.add("emailNotificationsArray", emailNotificationsArray);
                }
            catch(Exception ex)
                {
                log.message(9, "Failed to get sent Email notifications for userId = "+apiUserId, ex);
                jsonApiResponse.setGenericErrorText("Failed to get sent Email notifications : "+ex.getMessage());
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }
            }

        // Handle push notifications
        if (includeMobileCompanionNotifications==true)
            {
            try
                {
                JsonArray mobileCompanionNotificationsArray=new JsonArray();
                // Push notifications sent to the user's mobile companion devices.
                for (PushNotification pushNotification : UserDirAndFileLib.getUserMobileCompanionNotificationsList(serverContext.getAlertProcessorProperties(), apiUserId, true))
                    mobileCompanionNotificationsArray.add(pushNotification.toJsonObject());
                alertNotificationsHistory.add("mobileCompanionNotificationsArray", mobileCompanionNotificationsArray);
                }
            catch(Exception ex)
                {
                log.message(9, "Failed to get sent Mobile Companion notifications for userId = "+apiUserId, ex);
                jsonApiResponse.setGenericErrorText("Failed to get sent Mobile Companion notifications : "+ex.getMessage());
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }
            }

        // Handle SMS
        if (includeSmsNotifications==true)
            {
            try
                {
                JsonArray smsNotificationsArray=new JsonArray();
                // SMS entries are serialized with toJsonObject(false).
                for (SMS sms : UserDirAndFileLib.getUserNotificationsSmsList(serverContext.getAlertProcessorProperties(), apiUserId, true))
                    smsNotificationsArray.add(sms.toJsonObject(false));
                alertNotificationsHistory.add("smsNotificationsArray", smsNotificationsArray);
                }
            catch(Exception ex)
                {
                log.message(9, "Failed to get sent SMS notifications for userId = "+apiUserId, ex);
                jsonApiResponse.setGenericErrorText("Failed to get sent SMS notifications : "+ex.getMessage());
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }
            }

        // Handle Webhooks
        if (includeWebhookNotifications==true)
            {
            try
                {
                JsonArray webhookNotificationsArray=new JsonArray();
                // Webhook notification log entries of the user.
                for (WebhookNotificationLogEntry webhookNotificationLogEntry : UserDirAndFileLib.getUserNotificationsWebhookList(serverContext.getAlertProcessorProperties(), apiUserId, true))
                    webhookNotificationsArray.add(webhookNotificationLogEntry.toJsonObject());
                alertNotificationsHistory.add("webhookNotificationsArray", webhookNotificationsArray);
                }
            catch(Exception ex)
                {
                log.message(9, "Failed to get Webhook notifications for userId = "+apiUserId, ex);
                jsonApiResponse.setGenericErrorText("Failed to get Webhook notifications : "+ex.getMessage());
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }
            }

        // Only categories that were requested appear as members of the history object.
        jsonApiResponse.addPayload("alertNotificationsHistory", alertNotificationsHistory);
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    private void deleteUserAlertNotificationsHistory(JsonObject inputObject) throws InterruptedException
        {
        // Without olderThanTimestamp the cutoff is now, so every stored entry of the selected
        // categories is deleted. Each delete flag defaults to false, so a request without flags
        // deletes nothing.
        long olderThanTimestamp=inputObject.getLong("olderThanTimestamp", System.currentTimeMillis());
        boolean deleteEmailNotifications=inputObject.getBoolean("deleteEmailNotifications", false);
        boolean deleteMobileCompanionNotifications=inputObject.getBoolean("deleteMobileCompanionNotifications", false);
        boolean deleteSmsNotifications=inputObject.getBoolean("deleteSmsNotifications", false);
        boolean deleteWebhookNotifications=inputObject.getBoolean("deleteWebhookNotifications", false);

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "deleteUserAlertNotificationsHistory");

        // Handle emails
        if (deleteEmailNotifications==true)
            UserDirAndFileLib.deleteUserNotificationsEmailsByOlderThanTimestamp(serverContext.getAlertProcessorProperties(), apiUserId, olderThanTimestamp);

        // Handle push notifications
        if (deleteMobileCompanionNotifications==true)
            UserDirAndFileLib.deleteUserMobileCompanionNotificationsByOlderThanTimestamp(serverContext.getAlertProcessorProperties(), apiUserId, olderThanTimestamp);

        // Handle SMS
        if (deleteSmsNotifications==true)
            UserDirAndFileLib.deleteUserNotificationsSmsByOlderThanTimestamp(serverContext.getAlertProcessorProperties(), apiUserId, olderThanTimestamp);

        // Handle Webhooks
        if (deleteWebhookNotifications==true)
            UserDirAndFileLib.deleteUserNotificationsWebhookByOlderThanTimestamp(serverContext.getAlertProcessorProperties(), apiUserId, olderThanTimestamp);

        // The reply carries no counts; it only confirms the action ran without throwing.
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    /**
     * Returns the user's entries from UserAlertProcessorLogMap for apiUserId. logLevel defaults to
     * "INFO" and is passed on to getUserLog.
     */
    private void getUserAlertProcessorLog(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String logLevel=inputObject.getString("logLevel", "INFO");

        // The entries keep the order getUserLog returns them in.
        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getUserAlertProcessorLog");

        // Get log
        List<UserAlertProcessorLogEntry> logEntryList=UserAlertProcessorLogMap.getUserLog(apiUserId, logLevel);

        // Return array with log entries
        JsonArray logEntriesArray=new JsonArray();
        for (UserAlertProcessorLogEntry logEntry : logEntryList)
            logEntriesArray.add(logEntry.toJsonObject());
        jsonApiResponse.addPayload("logEntriesArray", logEntriesArray);
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    /**
     * Removes the user's log entries older than the given timestamp, which defaults to now, so an
     * empty request clears the whole log.
     */
    private void clearUserAlertProcessorLog(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        long olderThanTimestamp=inputObject.getLong("olderThanTimestamp", System.currentTimeMillis());

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "clearUserAlertProcessorLog");

        // Clear log
        UserAlertProcessorLogMap.clearUserLog(apiUserId, olderThanTimestamp);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    /**
     * Forwards a request to a connected daemon instead of answering directly. This connection's
     * queue is first registered with the daemon under jsonOutputQueueRandomId, and the request
     * carries the same id as "context"; the daemon's reply then arrives in this queue. A local
     * reply is queued only when the daemon is not connected.
     */
    private void getAboutRealLoadOshiDaemon(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getAboutRealLoadOshiDaemon");

        // Connect this client to the connected daemon
        ConnectedOshiDaemon connectedOshiDaemon=serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
        // The error reply names the unique id, so the client can tell which daemon is offline.
        if (connectedOshiDaemon==null)
            {
            jsonApiResponse.setGenericErrorText("OSHI daemon "+oshiDaemonUniqueId+" not connected to alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        // The registration remains until the teardown removes it from all connected daemons.
        connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);

        // Send request to OSHI daemon
        JsonObject daemonRequestObject=new JsonObject();
        daemonRequestObject.add("action", "getAboutRealLoadOshiDaemon");
        daemonRequestObject.add("context", jsonOutputQueueRandomId);
        // The daemon is told its own address as this processor sees it.
        daemonRequestObject.add("oshiDaemonRemoteIpAddress", connectedOshiDaemon.getDaemonWebSocketContext().getConnection().getRemoteAddress());
        // The request is queued on the daemon's outgoing queue, not sent directly from this
        // handler.
        connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);

        return;
        }

    /**
     * Forwards to the daemon with the same registration and context id as
     * getAboutRealLoadOshiDaemon; the reply comes from the daemon.
     */
    private void getOperatingSystemInfo(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getOperatingSystemInfo");

        // Connect this client to the connected daemon
        ConnectedOshiDaemon connectedOshiDaemon=serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
        if (connectedOshiDaemon==null)
            {
            jsonApiResponse.setGenericErrorText("OSHI daemon "+oshiDaemonUniqueId+" not connected to alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        // Registering is repeated on every request, each time under the same key.
        connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);

        // Send request to OSHI daemon
        JsonObject daemonRequestObject=new JsonObject();
        daemonRequestObject.add("action", "getOperatingSystemInfo");
        daemonRequestObject.add("context", jsonOutputQueueRandomId);
        connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);

        return;
        }

    /**
     * Answers from cached data instead of asking the daemon, but still requires the daemon to be
     * connected. The newest OPERATING_SYSTEM entry is returned; an empty list gives the "No
     * OperatingSystemInfo available" error.
     */
    private void getOperatingSystemInfoFromCache(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getOperatingSystemInfoFromCache");

        // Make sure OSHI daemon is online
        ConnectedOshiDaemon connectedOshiDaemon=serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
        if (connectedOshiDaemon==null)
            {
            jsonApiResponse.setGenericErrorText("OSHI daemon "+oshiDaemonUniqueId+" not connected to alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }

        // Get operating system info from cache
        AbstractInfo abstractInfo=serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).getCircularInfoList("OPERATING_SYSTEM").getLast();
        // getLast returns null when the list has no entries yet.
        if (abstractInfo==null)
            {
            jsonApiResponse.setGenericErrorText("No OperatingSystemInfo available");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        // The cast relies on the OPERATING_SYSTEM list holding OperatingSystemInfo objects.
        OperatingSystemInfo operatingSystemInfo=(OperatingSystemInfo)abstractInfo;
        jsonApiResponse.addPayload("operatingSystemInfo", operatingSystemInfo.toJsonObject());
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    /**
     * Feeds the daemon's heartbeats into this connection's queue. A reply is queued only on error;
     * success is shown by heartbeats starting to arrive.
     */
    private void subscribeToOshiDaemonHeartbeat(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "subscribeToOshiDaemonHeartbeat");
        // The unique id is echoed so an error reply can be matched to its request.
        jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);

        // Connect this client to the connected OSHI daemon
        ConnectedOshiDaemon connectedOshiDaemon=serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
        if (connectedOshiDaemon==null)
            {
            jsonApiResponse.setGenericErrorText("OSHI daemon "+oshiDaemonUniqueId+" not connected to alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        // The id is recorded before registering, so the teardown removes the registration even if
        // the daemon is the last thing touched.
        synchronized(subscribeToOshiDaemonHeartbeatUniqueIdSet)
            {
            subscribeToOshiDaemonHeartbeatUniqueIdSet.add(oshiDaemonUniqueId);
            }
        // Heartbeats are registered separately from data replies, with their own removal in the
        // teardown.
        connectedOshiDaemon.addClientHeartbeatOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
        }

    /**
     * Subscribes to cached information of one daemon for the listed subjects and adds the daemon
     * to the availability computation. The time range and every subject are checked first; the
     * daemon must be connected and have cached data. The reply is queued after the subscription is
     * in place.
     */
    private void subscribeToOshiInformation(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");
        // Defaults to "last24hours" and must be one of
        // ComputeOshiDaemonsAvailabilityThread.ALL_VALID_TIME_RANGES_SET.
        String calculateAvailabilityTimeRange=inputObject.getString("calculateAvailabilityTimeRange", "last24hours");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "subscribeToOshiInformation");
        jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);

        // Check parameters
        if (ComputeOshiDaemonsAvailabilityThread.ALL_VALID_TIME_RANGES_SET.contains(calculateAvailabilityTimeRange)==false)
            {
            jsonApiResponse.setGenericErrorText("Invalid calculate availability time range '"+calculateAvailabilityTimeRange+"'");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        // A missing subscribeToOshiSubjectsArray throws here and reaches processReceivedFrame.
        JsonArray subscribeToOshiSubjectsArray=inputObject.get("subscribeToOshiSubjectsArray").asArray();
        HashSet<String> subscribeToOshiSubjectsSet=new HashSet<String>();
        for (JsonValue jsonValue : subscribeToOshiSubjectsArray)
            {
            String oshiSubject=jsonValue.asString();
            // Each subject must be in AbstractInfo.oshiSubjectsSet; the first unknown one aborts
            // the request with nothing subscribed.
            if (AbstractInfo.oshiSubjectsSet.contains(oshiSubject)==false)
                {
                jsonApiResponse.setGenericErrorText("Unknown OSHI subject '"+oshiSubject+"'");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }
            subscribeToOshiSubjectsSet.add(oshiSubject);
            }
        // Passed on to subscribeToOshiInformation together with the subject set and this listener.
        boolean includeHistoricalData=inputObject.getBoolean("includeHistoricalData", false);

        // Make sure OSHI daemon is online
        ConnectedOshiDaemon connectedOshiDaemon=serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
        if (connectedOshiDaemon==null)
            {
            jsonApiResponse.setGenericErrorText("OSHI daemon "+oshiDaemonUniqueId+" not connected to alert processor");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }

        // Subscribe to changes of OSHI daemon data
        try
            {
            // A connected daemon may still have no cache entry, for example right after
            // connecting.
            CachedOshiDaemonData cachedOshiDaemonData=serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId);
            if (cachedOshiDaemonData==null)
                {
                jsonApiResponse.setGenericErrorText("No OSHI data of OSHI daemon available");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
                }

            // This instance is registered as the listener, so its onReceiveOshiInfo and
            // onReceiveOshiHistoricalInfo methods queue the data for the client.
            cachedOshiDaemonData.subscribeToOshiInformation(subscribeToOshiSubjectsSet, this, includeHistoricalData);
            synchronized(subscribeToOshiInformationDaemonUniqueIdSet)
                {
                // Recorded so the teardown can unsubscribe this listener from the daemon.
                subscribeToOshiInformationDaemonUniqueIdSet.add(oshiDaemonUniqueId);
                }
            }
        catch(Exception ex)
            {
            // A failure while subscribing is logged and reported, and the availability thread is
            // left untouched.
            log.message(9, "Implementation error in CircularInfoListSubscriberInterface for OSHI daemon unique id = "+oshiDaemonUniqueId, ex);
            jsonApiResponse.setGenericErrorText("Implementation error in CircularInfoListSubscriberInterface");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }

        // Start the thread that computes the OSHI daemons availability (if not already running)
        if (computeOshiDaemonsAvailabilityThread==null)
            {
            // The thread is created only once, with the time range of the first subscription.
            // Later subscriptions with another range pass the check but do not change it:
            // "last24hours" followed by "last7days" keeps last24hours.
            computeOshiDaemonsAvailabilityThread=new ComputeOshiDaemonsAvailabilityThread(serverContext, jsonOutputQueue, calculateAvailabilityTimeRange);
            computeOshiDaemonsAvailabilityThread.setDaemon(true);
            computeOshiDaemonsAvailabilityThread.start();
            }
        // Every subscription adds its daemon to the thread, including repeated subscriptions for
        // the same daemon.
        computeOshiDaemonsAvailabilityThread.addOshiDaemonUniqueId(oshiDaemonUniqueId);

        // The confirmation follows anything the subscription itself may have queued.
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }

    /**
     * Stops the cached-information subscription for one daemon and removes the daemon from the
     * availability thread. If the daemon has no cache entry, the reply still reports success and
     * the recorded set is left unchanged.
     */
    private void unsubscribeFromOshiInformation(JsonObject inputObject) throws InterruptedException
        {
        // Get parameters
        String oshiDaemonUniqueId=inputObject.getString("oshiDaemonUniqueId", "");

        JsonApiResponse jsonApiResponse=new JsonApiResponse();
        jsonApiResponse.addPayload("action", "unsubscribeFromOshiInformation");
        jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);

        // Unsubscribe from changes of OSHI daemon data
        CachedOshiDaemonData cachedOshiDaemonData=serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId);
        // With no cache entry there is no subscription to end.
        if (cachedOshiDaemonData==null)
            {
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
            }
        // Unsubscribes this listener from every subject of that daemon.
        cachedOshiDaemonData.unsubscribeFromOshiInformation(this);
        synchronized(subscribeToOshiInformationDaemonUniqueIdSet)
            {
            // Removed from the set so the teardown does not unsubscribe it again.
            subscribeToOshiInformationDaemonUniqueIdSet.remove(oshiDaemonUniqueId);
            }

        // Remove this OSHI daemon from the availability computation
        if (computeOshiDaemonsAvailabilityThread!=null)
            computeOshiDaemonsAvailabilityThread.removeOshiDaemonUniqueId(oshiDaemonUniqueId);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
        }



	//----------------------------------------------------
	//for CircularInfoListSubscriberInterface
	public void onReceiveOshiHistoricalInfo(String oshiDaemonUniqueId, String oshiSubject, List<AbstractInfo> oshiInfoList,
											long maxDataStorageTimeSeconds, long collectIntervalSeconds) throws Exception
		{
    	// Listener callback with the stored history of one subject. The whole list goes out as one
    	// message, with the storage time and collection interval so the client can place the
    	// entries in time.
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", 					"onReceiveOshiHistoricalInfo");
    	jsonApiResponse.addPayload("timestamp", 				System.currentTimeMillis());
    	jsonApiResponse.addPayload("oshiDaemonUniqueId", 		oshiDaemonUniqueId);
    	jsonApiResponse.addPayload("oshiSubject", 				oshiSubject);
    	jsonApiResponse.addPayload("maxDataStorageTimeSeconds", maxDataStorageTimeSeconds);
    	jsonApiResponse.addPayload("collectIntervalSeconds", 	collectIntervalSeconds);
    	// Each entry is serialized with its own toJsonObject, in the list's order.
    	JsonArray oshiInfoArray = new JsonArray();
    	for (AbstractInfo abstractInfo : oshiInfoList)
    		{
    		oshiInfoArray.add(abstractInfo.toJsonObject());
    		}
    	jsonApiResponse.addPayload("oshiInfoArray", oshiInfoArray);					//contains the historical data
    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());
		}
	
	public void onReceiveOshiInfo(String oshiDaemonUniqueId, String oshiSubject, AbstractInfo oshiInfo,
									long maxDataStorageTimeSeconds, long collectIntervalSeconds) throws Exception
		{
    	// Listener callback for a single new entry; it is queued like the history message, with
    	// the same storage and interval fields.
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", 					"onReceiveOshiInfo");
    	jsonApiResponse.addPayload("timestamp", 				System.currentTimeMillis());
    	jsonApiResponse.addPayload("oshiDaemonUniqueId", 		oshiDaemonUniqueId);
    	jsonApiResponse.addPayload("oshiSubject", 				oshiSubject);
    	jsonApiResponse.addPayload("maxDataStorageTimeSeconds",	maxDataStorageTimeSeconds);
    	jsonApiResponse.addPayload("collectIntervalSeconds", 	collectIntervalSeconds);
    	// A single current object, not a list.
    	jsonApiResponse.addPayload("oshiInfo", 					oshiInfo.toJsonObject());	//contains one single current object
    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());
		}
    //----------------------------------------------------

    
    
	
    
    
    
	
	
    //----------------------------------------------------
    //for ConnectedOshiDaemonsMapListenerInterface
   	public void onConnectedOshiDaemon(ConnectedOshiDaemon connectedOshiDaemon) throws Exception
   		{
   		// Finds every OSHI system that uses the connected daemon's unique id and queues one event
   		// for each such system owned by apiUserId. Two of the user's systems sharing one daemon
   		// therefore produce two events with different oshiSystemId values; systems of other users
   		// produce none.
   		for (OshiSystemTable.Data oshiSystem : OshiSystem.getAllOshiSystemsByUniqueId(serverContext.getHttpdContext(),
   																						connectedOshiDaemon.getOshiDaemonUniqueId(),
   																						true))
   			{
   			// Filtering happens here, so a connection without a userId (-1) receives no events for
   			// systems owned by real user ids.
   			if (oshiSystem.ownerUserId == apiUserId)
   				{
   				JsonApiResponse jsonApiResponse = new JsonApiResponse();
   		    	jsonApiResponse.addPayload("action", 			"onConnectedOshiDaemon");
   		    	jsonApiResponse.addPayload("timestamp", 		System.currentTimeMillis());
   		    	jsonApiResponse.addPayload("oshiSystemId", 		oshiSystem.oshiSystemId.longValue());
   		    	jsonApiResponse.addPayload("oshiDaemonUniqueId",oshiSystem.oshiDaemonUniqueId);
   		    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());
   				}
   		    }
   		}

   	/**
   	 * Mirrors onConnectedOshiDaemon with only the unique id as input: one onDisconnectedOshiDaemon
   	 * event per system of apiUserId that uses it.
   	 */
   	public void onDisconnectedOshiDaemon(String oshiDaemonUniqueId) throws Exception
	   	{
	   	for (OshiSystemTable.Data oshiSystem : OshiSystem.getAllOshiSystemsByUniqueId(serverContext.getHttpdContext(),
																						oshiDaemonUniqueId,
																						true))
	   		{
	   		// Same ownership filter as for connect events.
	   		if (oshiSystem.ownerUserId == apiUserId)
	   			{
	   			JsonApiResponse jsonApiResponse = new JsonApiResponse();
	   	    	jsonApiResponse.addPayload("action", 			"onDisconnectedOshiDaemon");
	   	    	jsonApiResponse.addPayload("timestamp", 		System.currentTimeMillis());
	   	    	jsonApiResponse.addPayload("oshiSystemId", 		oshiSystem.oshiSystemId.longValue());
	   	    	jsonApiResponse.addPayload("oshiDaemonUniqueId",oshiSystem.oshiDaemonUniqueId);
	   	    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	   			}
	   	    }
	   	}
    //----------------------------------------------------

    
    
    
    
    
    
    
    
    
    
    
	private void getNetworkConnectionsListInfo(JsonObject inputObject) throws InterruptedException
    	{
    	// Forwarded to the daemon with the registration and context pattern of
    	// getAboutRealLoadOshiDaemon; a local reply is queued only when the daemon is offline.
    	String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", "getNetworkConnectionsListInfo");
    	ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
    	if (connectedOshiDaemon == null)
    		{
    		jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	// Registers this connection's queue with the daemon so its reply can be delivered here.
    	connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
    	//Requesting the OSHI daemon to perform this and send the result via it's ConnectedOshiDaemon output queue:
    	JsonObject daemonRequestObject = new JsonObject();
    	daemonRequestObject.add("action", "getNetworkConnectionsListInfo");
    	daemonRequestObject.add("context", jsonOutputQueueRandomId);
    	connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);
    	}
    
    /**
     * Forwarded to the daemon like the other live queries; the disk data comes back from the
     * daemon.
     */
    private void getDiskInfo(JsonObject inputObject) throws InterruptedException
    	{
    	String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", "getDiskInfo");
    	ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
    	if (connectedOshiDaemon == null)
    		{
    		jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	// Registers this connection's queue with the daemon under the random id.
    	connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
    	//Requesting the OSHI daemon to perform this and send the result via it's ConnectedOshiDaemon output queue:
    	JsonObject daemonRequestObject = new JsonObject();
    	daemonRequestObject.add("action", "getDiskInfo");
    	daemonRequestObject.add("context", jsonOutputQueueRandomId);
    	connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);
    	}
    
    
    /**
     * Returns the newest cached DISK entry and, on request, the whole cached DISK list.
     * callerContext is echoed unchanged so the client can match the reply to its request.
     */
    private void getDiskInfoFromCache(JsonObject inputObject) throws InterruptedException
    	{
    	String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
    	boolean includeHistoricalData = inputObject.getBoolean("includeHistoricalData", false);
    	String callerContext = inputObject.getString("callerContext", "");
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", "getDiskInfoFromCache");
    	jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);
    	jsonApiResponse.addPayload("callerContext", callerContext);
    	ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
    	if (connectedOshiDaemon == null)
    		{
    		jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	//Getting the information from the cache of the alert processor:
    	CircularInfoList circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).
    																						getCircularInfoList("DISK");
    	// The newest entry decides the error: with no entries, no history is sent either.
    	AbstractInfo abstractInfo = circularInfoList.getLast();
    	if (abstractInfo == null)
    		{
    		jsonApiResponse.setGenericErrorText("No DiskInfo available");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	//Current info:
    	DiskInfo diskInfo = (DiskInfo)abstractInfo;	
    	// The cast relies on the DISK list holding DiskInfo objects.
    	jsonApiResponse.addPayload("diskInfo", 					diskInfo.toJsonObject());
    	//Historical data:
    	if (includeHistoricalData == true)
	    	{
	    	// getSortedList supplies the history entries in the order that list defines, each cast
	    	// to DiskInfo.
	    	List<AbstractInfo> abstractInfoList = circularInfoList.getSortedList();		//got this information from the server context
	    	JsonArray diskInfoHistoricalDataArray = new JsonArray();
	    	for (AbstractInfo abstrInfo : abstractInfoList)
	    		{
	    		DiskInfo histDiskInfo = (DiskInfo)abstrInfo;	
	    		diskInfoHistoricalDataArray.add(histDiskInfo.toJsonObject());
	    		}
	    	jsonApiResponse.addPayload("diskInfoHistoricalDataArray", 		diskInfoHistoricalDataArray);
	    	}	
    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());		
    	}
    
    
    /**
     * Forwarded to the daemon like the other live queries.
     */
    private void getFileSystemInfo(JsonObject inputObject) throws InterruptedException
		{
		String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "getFileSystemInfo");
		ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
		if (connectedOshiDaemon == null)
			{
			jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
			}
		// Registers this connection's queue with the daemon under the random id.
		connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
		//Requesting the OSHI daemon to perform this and send the result via it's ConnectedOshiDaemon output queue:
		JsonObject daemonRequestObject = new JsonObject();
		daemonRequestObject.add("action", "getFileSystemInfo");
		daemonRequestObject.add("context", jsonOutputQueueRandomId);
		connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);
		}
    
    
    /**
     * Returns the newest cached FILE_SYSTEM entry; unlike getDiskInfoFromCache, it offers no
     * history option.
     */
    private void getFileSystemInfoFromCache(JsonObject inputObject) throws InterruptedException
    	{
    	String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", "getFileSystemInfoFromCache");
    	jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);
    	ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
    	if (connectedOshiDaemon == null)
    		{
    		jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	//Getting the information from the cache of the alert processor:
    	AbstractInfo abstractInfo = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).
    														getCircularInfoList("FILE_SYSTEM").getLast();
    	// An empty list gives "No FileSystemInfo available".
    	if (abstractInfo == null)
    		{
    		jsonApiResponse.setGenericErrorText("No FileSystemInfo available");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	//Data:
    	FileSystemInfo fileSystemInfo = (FileSystemInfo)abstractInfo;	
    	jsonApiResponse.addPayload("fileSystemInfo", 					fileSystemInfo.toJsonObject());
    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());		
    	}
    
    
    /**
     * Forwarded to the daemon. collectDataMillis is passed on unchanged, including its default of
     * -1 when the client sends none.
     */
    private void getProcessListInfo(JsonObject inputObject) throws InterruptedException
		{
		String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
		long collectDataMillis = inputObject.getLong("collectDataMillis", -1);
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "getProcessListInfo");
		ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
		if (connectedOshiDaemon == null)
			{
			jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
			}
		// Registers this connection's queue with the daemon under the random id.
		connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
		//Requesting the OSHI daemon to perform this and send the result via it's ConnectedOshiDaemon output queue:
		JsonObject daemonRequestObject = new JsonObject();
		daemonRequestObject.add("action", "getProcessListInfo");
		daemonRequestObject.add("context", jsonOutputQueueRandomId);
		daemonRequestObject.add("collectDataMillis", collectDataMillis);
		connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);
		}
    
    
    /**
     * Forwarded to the daemon for one process id. pid and guiContext are echoed in the local error
     * reply and sent to the daemon, whose reply can carry them back.
     */
    private void getProcessInfo(JsonObject inputObject) throws InterruptedException
		{
		String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
		int pid = inputObject.getInt("pid", -1);
		String guiContext = inputObject.getString("guiContext", "");
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "getProcessInfo");
		jsonApiResponse.addPayload("pid", pid);
		jsonApiResponse.addPayload("guiContext", guiContext);
		ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
		if (connectedOshiDaemon == null)
			{
			jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
			}
		connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
		//Requesting the OSHI daemon to perform this and send the result via it's ConnectedOshiDaemon output queue:
		JsonObject daemonRequestObject = new JsonObject();
		daemonRequestObject.add("action", "getProcessInfo");
		daemonRequestObject.add("pid", pid);
		daemonRequestObject.add("guiContext", guiContext);
		// A fixed collection window of 1000 ms is requested, whatever the client sent.
		daemonRequestObject.add("collectDataMillis", 1000);				//TODO Magic number!
		daemonRequestObject.add("context", jsonOutputQueueRandomId);
		connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);
		}

    
	






	
	




	/*
	 * Tests an OSHI monitoring rule: checks the user and the target system,
	 * verifies or uploads the JavaScript libraries, builds the rule's parameters
	 * and runs the rule on the alert processor or on the OSHI daemon, then queues
	 * the result for the portal.
	 */
	private void testOshiMonitoringRule(QAHTTPdContext httpdContext, JsonObject inputObject)
			throws InterruptedException, SQLException {
		// A missing testMonitoringRuleObject throws here, before any reply exists, and reaches
		// processReceivedFrame.
		JsonObject testMonitoringRuleObject = inputObject.get("testMonitoringRuleObject").asObject();

		long oshiSystemId = testMonitoringRuleObject.getLong("oshiSystemId", -1L);
		// Defaults to -1 when absent; it becomes the processing timeout and the base of every
		// execution wait below.
		long ruleExecutionTimeoutMillis = testMonitoringRuleObject.getLong("ruleExecutionTimeoutMillis", -1L);

		// Only "onAlertProcessor" and "onOshiSystem" lead to library handling and execution. With
		// any other value, the checks and parameter building still run, but no request is sent and
		// no reply is queued.
		String executionTarget = inputObject.getString("executionTarget", "");

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "testOshiMonitoringRule");

		// Rule tests act for the connection's user, so the connection must have been opened with a
		// userId.
		if (apiUserId == -1L) {
			jsonApiResponse.setGenericErrorText("userId required in WebSocket connection");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}

		// *** Get currentOshiSystem ***
		OshiSystemTable.Data oshiSystem = OshiSystem.getOshiSystemById(httpdContext, oshiSystemId);
		// The system id must exist in the replicated database.
		if (oshiSystem == null) {
			jsonApiResponse.setGenericErrorText(
					"Invalid oshiSystemId : " + oshiSystemId + " | no such OSHI system in replication database");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		// Only the system's owner may test rules against it.
		if (oshiSystem.ownerUserId.longValue() != apiUserId) {
			jsonApiResponse.setGenericErrorText("Access denied to OSHI system - not owner");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		String oshiDaemonUniqueId = oshiSystem.oshiDaemonUniqueId;

		// The daemon must be connected for both targets, because the rule context uses the
		// daemon's remote address and its cached data.
		ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap()
				.getConnectedOshiDaemon(oshiDaemonUniqueId);
		if (connectedOshiDaemon == null) {
			jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}

		if (executionTarget.compareTo("onOshiSystem") == 0) {
			// Local execution needs a daemon whose own JavaScript processor is enabled.
			if (connectedOshiDaemon.isOshiDaemonJavaScriptProcessorEnabled() == false) {
				jsonApiResponse
						.setGenericErrorText("The OSHI system '" + oshiSystem.systemDescription + "' does not support the execution of local JavaScript rules");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
		}

		// *** Process JavaScript library files ***

		JsonArray ruleJavaScriptLibrariesArray = testMonitoringRuleObject.get("javaScriptLibrariesArray").asArray();
		// With no libraries, both sync paths are skipped and execution follows directly.
		if (ruleJavaScriptLibrariesArray.size() > 0) {

			// The alert processor's JavaScript processor is checked first, the same way as in the
			// webhook test.
			if (executionTarget.compareTo("onAlertProcessor") == 0) {

				// Check on AlertProcessor
				// Are all libraries already transferred to the JavaScript processor App ?

				JsonArray sendJavaScriptLibrariesArray = new JsonArray();

				for (JsonValue jsonValue : ruleJavaScriptLibrariesArray) {
					JsonObject o = jsonValue.asObject();
					// Rule library entries use the "libraryFileName" member, whereas webhook tests
					// read "fileName".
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
					// Sent for apiUserId; the returned id pairs the response with this request.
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
					// Waits up to 10 seconds for the cache check answer.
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

				// A processor-reported error ends the test before anything is uploaded.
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
				// Names the processor reports as not cached are collected for upload.
				JsonArray cachedJavaScriptLibrariesArray = responseObject.get("cachedJavaScriptLibrariesArray").asArray();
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
					// Only missing libraries are uploaded, with their Base64 source.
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
						// The upload waits up to 15 seconds.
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

					// A processor-side upload error ends the test.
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

			// For the daemon target, each JavaScript processor request is wrapped in a
			// callLocalJavaScriptProcessor request, so every exchange has two error levels: the
			// daemon's own isError and isError inside javaScriptProcessorResponse.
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
				// The daemon is given 10 seconds for its local processor, while the transmitter
				// below waits 20, so a timeout on the daemon side can still be reported back.
				oshiDaemonRequestObject.add("responseTimeoutSeconds", 10);

				// Send VERIFY request to OSHI daemon
				JsonObject oshiDaemonResponseObject = null;
				try {
					// A new transmitter is made for each exchange; it sends the request and then
					// waits up to 20 seconds for the reply.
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

				// An error reported by the daemon itself.
				if (oshiDaemonResponseObject.getBoolean("isError", false) == true) {
					String genericErrorText = oshiDaemonResponseObject.getString("genericErrorText", "");
					log.message(9,
							"Communication with OSHI daemon failed : " + genericErrorText + " | userId = " + apiUserId
									+ ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
					jsonApiResponse.setGenericErrorText("Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				// An error reported by the daemon's JavaScript processor, carried inside the
				// daemon's reply.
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

				// Uncached names come from the daemon's processor, not from the alert processor's.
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
					// Only missing libraries are sent to the daemon's processor.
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
					// The upload gives the daemon 20 seconds and waits 30 locally, keeping the
					// same 10-second margin.
					oshiDaemonRequestObject.add("responseTimeoutSeconds", 20);

					// Send UPLOAD request to OSHI daemon
					oshiDaemonResponseObject = null;
					try {
						OshiDaemonTransmitter oshiDaemonTransmitter = new OshiDaemonTransmitter(connectedOshiDaemon);
						oshiDaemonTransmitter.sendJsonObject(oshiDaemonRequestObject);
						// A timeout or send failure lands in the catch below.
						oshiDaemonResponseObject = oshiDaemonTransmitter.receiveJsonObject(30);
					} catch (Exception ex) {
						log.message(9, "Communication with OSHI daemon failed | userId = "
								+ apiUserId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId, ex);
						jsonApiResponse.setGenericErrorText("Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + ex.getMessage());
						jsonOutputQueue.putFirst(jsonApiResponse.toJson());
						return;
					}

					// An error reported by the daemon itself ends the test.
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

					// An error from the daemon's processor during the upload ends the test.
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
		// The same execution request serves both targets; only how it is delivered differs below.
		requestObject.add("action", "executeJavaScript");
		requestObject.add("processingTimeoutMillis", ruleExecutionTimeoutMillis);

		requestObject.add("mainExecutionScriptB64", testMonitoringRuleObject.getString("javaScriptCodeB64", ""));

		// Every listed library is named for use, whether it was cached before or uploaded just
		// now.
		JsonArray useCachedJavaScriptLibraries = new JsonArray();
		for (JsonValue jsonValue : ruleJavaScriptLibrariesArray) {
			JsonObject o = jsonValue.asObject();
			String libraryFileName = o.getString("libraryFileName", "");
			useCachedJavaScriptLibraries.add(libraryFileName);
		}
		requestObject.add("useCachedJavaScriptLibraries", useCachedJavaScriptLibraries);

		// Rule tests set no predefined arrays or objects.
		JsonArray setPredefinedArraysArray = new JsonArray();
		requestObject.add("setPredefinedArraysArray", setPredefinedArraysArray);

		JsonArray setPredefinedObjectsArray = new JsonArray();
		requestObject.add("setPredefinedObjectsArray", setPredefinedObjectsArray);

		JsonArray functionCallParameterArray = new JsonArray();

		// OshiRuleConfig
		JsonObject ruleConfigObject = new JsonObject();
		// Configuration fields become members of the first argument, converted by dataType:
		// "number" goes through Double.parseDouble, so "3" becomes 3.0, and a text that is not a
		// number throws and reaches processReceivedFrame. An unknown dataType drops the field
		// without notice.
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
				ruleConfigObject.add(variableName, Double.parseDouble(currentValue));
				break;
			case "boolean":
				// Only the exact text "true" becomes true; "True" or "1" become false.
				ruleConfigObject.add(variableName, (currentValue.compareTo("true") == 0));
				break;
			}
		}
		JsonObject ruleConfigParameter = new JsonObject();
		ruleConfigParameter.add("parameterType", "jsonObject");
		ruleConfigParameter.add("parameterTextValue", ruleConfigObject.toString());
		functionCallParameterArray.add(ruleConfigParameter);

		// OshiRuleContext
		JsonObject ruleContextObject = new JsonObject();

		// oshiSystem
		JsonObject oshiSystemObject = new JsonObject();
		// The second argument always starts with an oshiSystem member: id, description, unique id
		// and the daemon's remote address.
		oshiSystemObject.add("oshiSystemId", oshiSystem.oshiSystemId.longValue());
		oshiSystemObject.add("systemDescription", oshiSystem.systemDescription);
		oshiSystemObject.add("oshiDaemonUniqueId", oshiSystem.oshiDaemonUniqueId);
		oshiSystemObject.add("foreignAddress", connectedOshiDaemon.getDaemonWebSocketContext().getConnection().getRemoteAddress());
		ruleContextObject.add("oshiSystem", oshiSystemObject);

		// Rule context entries follow, converted by the same dataType rules as the configuration
		// fields.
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

		// After the configuration and context arguments, parameters are appended in the order of
		// javaScriptFunctionParametersArray. An unknown oshiParameterType adds nothing, which
		// moves every later argument one position forward.
		for (JsonValue jsonValue : testMonitoringRuleObject.get("javaScriptFunctionParametersArray").asArray()) {
			JsonObject o = jsonValue.asObject();
			String oshiParameterType = o.getString("oshiParameterType", "");

			switch (oshiParameterType) {
			// Plain Data 1:1
			case "CurrentTimestamp":
				// The current epoch milliseconds, passed as number text.
				JsonObject functionParameterObject = new JsonObject();
				functionParameterObject.add("parameterType", "number");
				functionParameterObject.add("parameterTextValue", "" + System.currentTimeMillis());
				functionCallParameterArray.add(functionParameterObject);
				break;
			// Snapshots 1:1
			case "OperatingSystemSnapshot":
			// Snapshot types pass the newest cached entry of the matching subject as one
			// jsonObject argument.
			case "CpuSnapshot":
			case "MemorySnapshot":
			case "NetworkSnapshot":
			case "NetworkConnectionsSnapshot":
			case "DisksSnapshot":
			case "FileSystemsSnapshot":
			case "OsProcessesSnapshot": {
				CircularInfoList circularInfoList = null;
				switch (oshiParameterType) {
				case "OperatingSystemSnapshot":
					// Each parameter type maps to one subject name of the daemon cache, for
					// example CpuSnapshot to "CPU" and OsProcessesSnapshot to "PROCESS_LIST".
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

				// A missing subject list ends the test with a "No data" error naming the parameter
				// type.
				if (circularInfoList == null) {
					jsonApiResponse.setGenericErrorText("No data for " + oshiParameterType + " available");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				// An empty list is also treated as no data.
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
			// History types pass the whole cached list of the matching subject as one jsonArray
			// argument.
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
					// Same subject mapping as for the snapshot types.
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

				// A missing list ends the test, but an empty list passes through as an empty
				// array.
				if (circularInfoList == null) {
					jsonApiResponse.setGenericErrorText("No data for " + oshiParameterType + " available");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}

				// Entries are taken from getSortedList, each serialized by its own toJsonObject.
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
		// A missing function name is sent as "".
		functionCallObject.add("javaScriptFunctionName", testMonitoringRuleObject.getString("javaScriptFunctionName", ""));
		functionCallObject.add("functionCallParameterArray", functionCallParameterArray);
		setCallJavaScriptFunctionsArray.add(functionCallObject);

		requestObject.add("setCallJavaScriptFunctionsArray", setCallJavaScriptFunctionsArray);

		// Execution on the alert processor goes through the JavaScript processor request handler
		// of apiUserId.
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
				// Integer seconds of the rule timeout plus 5: 30000 ms waits 35 s, and the default
				// -1 ms truncates to 0 and waits 5 s.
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

			// A processor-reported error ends the test.
			if (responseObject.getBoolean("isError", false) == true) {
				String genericErrorText = responseObject.getString("genericErrorText", "");
				log.message(9,
						"Communication with JavaScript processor failed | userId = " + apiUserId + " | " + genericErrorText);
				jsonApiResponse.setGenericErrorText("Communication with JavaScript processor failed : " + genericErrorText);
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}

			// executionSuccessful and the execution log come straight from the processor's
			// response.
			jsonApiResponse.addPayload("executionSuccessful", responseObject.getBoolean("executionSuccessful", false));

			jsonApiResponse.addPayload("executionLog", responseObject.get("executionLog").asObject());

			JsonArray javaScriptFunctionResultsArray = responseObject.get("javaScriptFunctionResultsArray").asArray();

			// Only testing first function call
			jsonApiResponse.addPayload("javaScriptFunctionResult",
					javaScriptFunctionResultsArray.get(0).asObject());

			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
		}

		// Execution on the daemon: the whole request is wrapped in callLocalJavaScriptProcessor
		// for the daemon's local processor.
		if (executionTarget.compareTo("onOshiSystem") == 0) {

			// Run this JavaScript on OSHI system

			JsonObject oshiDaemonRequestObject = new JsonObject();
			oshiDaemonRequestObject.add("action", "callLocalJavaScriptProcessor");
			oshiDaemonRequestObject.add("userId", apiUserId);
			oshiDaemonRequestObject.add("javaScriptProcessorRequestObject", requestObject);
			// The daemon gets the rule timeout in seconds plus 10, and the local wait below is
			// plus 20: 30000 ms gives the daemon 40 s and the transmitter 50 s, so the daemon's
			// own timeout can be reported back in time.
			oshiDaemonRequestObject.add("responseTimeoutSeconds",
					(ruleExecutionTimeoutMillis / 1000L) + 10);

			// Send execution request to OSHI daemon
			JsonObject oshiDaemonResponseObject = null;
			try {
				// A fresh transmitter sends the request and waits for the daemon's reply.
				OshiDaemonTransmitter oshiDaemonTransmitter = new OshiDaemonTransmitter(connectedOshiDaemon);
				oshiDaemonTransmitter.sendJsonObject(oshiDaemonRequestObject);
				oshiDaemonResponseObject = oshiDaemonTransmitter
						.receiveJsonObject(((int) (ruleExecutionTimeoutMillis / 1000L)) + 20);
			} catch (Exception ex) {
				log.message(9, "Communication with OSHI daemon failed | userId = "
						+ apiUserId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId, ex);
				jsonApiResponse.setGenericErrorText("Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed" + ex.getMessage());
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}

			// An error reported by the daemon itself.
			if (oshiDaemonResponseObject.getBoolean("isError", false) == true) {
				String genericErrorText = oshiDaemonResponseObject.getString("genericErrorText", "");
				log.message(9,
						"Communication with OSHI daemon failed : " + genericErrorText + " | userId = " + apiUserId
								+ ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
				jsonApiResponse.setGenericErrorText("Communication with OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}

			// The processor's answer is nested inside the daemon's reply, so the result fields are
			// read from javaScriptProcessorResponse.
			JsonObject javaScriptProcessorResponse = oshiDaemonResponseObject.get("javaScriptProcessorResponse").asObject();

			// An error from the daemon's processor ends the test.
			if (javaScriptProcessorResponse.getBoolean("isError", false) == true) {
				String genericErrorText = javaScriptProcessorResponse.getString("genericErrorText", "");
				log.message(9,
						"Communication with JavaScript processor of OSHI daemon failed : " + genericErrorText
								+ " | userId = " + apiUserId + ", oshiDaemonUniqueId = " + oshiDaemonUniqueId);
				jsonApiResponse.setGenericErrorText("Communication with JavaScript processor of OSHI system[" + oshiSystem.oshiSystemId + "] failed : " + genericErrorText);
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}

			// The same result fields as for the alert processor target, read from the nested
			// response.
			jsonApiResponse.addPayload("executionSuccessful", javaScriptProcessorResponse.getBoolean("executionSuccessful", false));

			jsonApiResponse.addPayload("executionLog", javaScriptProcessorResponse.get("executionLog").asObject());

			JsonArray javaScriptFunctionResultsArray = javaScriptProcessorResponse.get("javaScriptFunctionResultsArray").asArray();

			// Only testing first function call
			jsonApiResponse.addPayload("javaScriptFunctionResult",
					javaScriptFunctionResultsArray.get(0).asObject());

			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
		}
	}



    /**
     * Registers this instance with AlertContext as a subscriber for
     * getAlertContextSubscribeToUserId, which returns apiUserId. A failure becomes the reply's
     * error text, and the reply is queued in either case. The teardown removes the subscription
     * when the connection ends.
     */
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


    /**
     * Removes the subscription and confirms; the confirmation is sent even when no subscription
     * existed.
     */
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
        // The initial snapshot for a new subscription. An empty list yields an empty
        // alertContextDataArray, not an error.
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
        // One message per new alert context.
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
        // Both versions are sent, so the client can see what changed.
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
        // One message per deleted alert context, carrying its last data.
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
        // Sent once in place of one deletion message per context, with the user id whose contexts
        // were removed.
        jsonApiResponse.addPayload("action",  "onAllAlertContextDeleteOfUserId");
        jsonApiResponse.addPayload("userId",  onlyOfUserId);

        // send response to client
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }





    /**
     * Returns all alert contexts of apiUserId. With getNewAlertId set, it also returns a new id
     * from the atomic "alertIdCounter" counter; the counter advances on every such call, whether
     * or not the id is used.
     */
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
        // Read fresh from the database on every call, independent of any subscription.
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


    /**
     * Deletes one alert context identified by apiUserId, rule assigner id and key, after checking
     * that it exists; a missing context gets an error reply and nothing is deleted.
     */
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
        // The existence check uses the same three values as the deletion, so only a context of
        // this user can be removed.
        if (alertContextData == null) {
            jsonApiResponse.setGenericErrorText("Alert context no exists");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // delete this alert context
        AlertContext.deleteAlertContext(httpdContext, apiUserId, ruleAssignerId, alertContextKey);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    /**
     * Deletes every alert context of apiUserId for the given OSHI system id, without a prior
     * existence check; with no matching contexts, the reply still reports success.
     */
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


    /**
     * Deletes the user's alert contexts whose last update lies before now minus olderThanHours.
     * For example, 48 hours gives a cutoff of now minus 172,800,000 ms.
     */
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
        // The cutoff is computed in milliseconds with long arithmetic, 3600 s times 1000 ms per
        // hour.
        AlertContext.deleteAllAlertContextsOfUserWithOutdatedUpdateTimestamp(httpdContext, apiUserId, olderThanUpdateTimestamp);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    /**
     * Removes every alert context of apiUserId.
     */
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


    /**
     * Reports, per monitoring group of apiUserId, when it last ran. hasStatistic is false when no
     * map exists for the user, and then no array and no server time are sent.
     */
    private void getMonitoringGroupsLastExecutedStatisticOfUser(QAHTTPdContext httpdContext, JsonObject inputObject) throws InterruptedException {
        JsonApiResponse  jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action",  "getMonitoringGroupsLastExecutedStatisticOfUser");

        if (apiUserId == -1) {
            jsonApiResponse.setGenericErrorText("userId required in WebSocket connection");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        JsonObject  monitoringGroupsLastExecutedStatistic = new JsonObject();

        // null means no statistic exists for this user.
        HashMap<Long, Long>  monitoringGroupIdsMap = MonitoringGroupsLastExecutedStatistic.getUserSpecificMonitoringGroupsLastExecutedStatistic(apiUserId);
        monitoringGroupsLastExecutedStatistic.add("hasStatistic",  (monitoringGroupIdsMap != null));

        if (monitoringGroupIdsMap != null) {
            // loop this map and assemble a JSON array
            JsonArray  statisticArray = new JsonArray();
            for (Map.Entry<Long, Long>  entry:monitoringGroupIdsMap.entrySet()) {
                // Keys are group ids and values are epoch milliseconds of the last execution,
                // unboxed from Long.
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


    /**
     * Returns the SMS billing records of one user: the request's userId on a connection without a
     * user, otherwise always apiUserId, whatever the request says.
     */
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
        // Each billing record is serialized by its own toJsonObject.
        List<SystemMonitoringSMSBillingRecord>  smsBillingRecords = SystemMonitoringSMSBilling.getAllSmsBillingRecordsOfUser(httpdContext, userId);
        for (SystemMonitoringSMSBillingRecord smsBillingRecord:smsBillingRecords) {
            smsBillingRecordsArray.add(smsBillingRecord.toJsonObject());
        }
        jsonApiResponse.addPayload("smsBillingRecordsArray",  smsBillingRecordsArray);

        // send JSON object
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    /**
     * Computes the availability of one daemon over a time range. The unique id must belong to at
     * least one OSHI system, and the range must be valid, not in the future and no longer than
     * getOshiDaemonsConnectHistoryDays days. The calculation then returns the alert processor's
     * availability, the daemon's availability, the transient disconnect figures and the statistic
     * elements; a calculation failure is logged and returned as error text.
     */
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
            // Without any OSHI system for this unique id, nothing is calculated.
            jsonApiResponse.setGenericErrorText("Invalid oshiDaemonUniqueId " + oshiDaemonUniqueId);
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // calculate the time range
        long  calcStartTimestamp;
        long  calcEndTimestamp;
        // The preset ranges end now and reach back a fixed period. The selectRange case converts
        // HTML date and time inputs in the given time zone.
        switch (timeRange) {
            case "last24hours":
                // calculate start & end
                calcEndTimestamp = System.currentTimeMillis();
                // The +1 keeps the span 1 ms under a full day: with end T, the start is T −
                // 86,400,000 + 1, so the duration is 86,399,999 ms.
                calcStartTimestamp = calcEndTimestamp - (24L * 3600L * 1000L) + 1;
                break;
            case "last7days":
                // calculate start & end
                calcEndTimestamp = System.currentTimeMillis();
                // Seven days less 1 ms, built the same way.
                calcStartTimestamp = calcEndTimestamp - (7L * 24L * 3600L * 1000L) + 1;
                break;
            case "allRange":
                // calculate start & end, use OshiDaemonsConnectHistoryDays
                calcEndTimestamp = System.currentTimeMillis();
                // The configured history length less 1 ms, so the duration never exceeds the limit
                // checked below.
                calcStartTimestamp = calcEndTimestamp - (serverContext.getOshiDaemonsConnectHistoryDays() * 24L * 3600L * 1000L) + 1;
                break;
            case "selectRange":
                // calculate start & end
                // dates and times are interpreted in the given time zone
                // 1) verify timeZone
                TimeZone  javaTimeZone = VerifyBasicInput.verifyAndGetTimeZone(timeZone);
                // An unknown or unsupported time zone name is rejected before any date is parsed.
                if (javaTimeZone == null) {
                    jsonApiResponse.setGenericErrorText("Invalid or unsupported Time Zone : '" + timeZone + "'");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                // 2) convert from
                try {
                    // The start converts selectDateFrom and selectTimeFrom, passing 0 and 0 as the
                    // last two arguments; any conversion exception becomes the "Invalid 'from'
                    // date/time" error.
                    calcStartTimestamp = com.galnemex.server.utils.Lib.convertHtmlDateAndTimeInputToCalendar(javaTimeZone, selectDateFrom, selectTimeFrom, 0, 0).getTimeInMillis();
                }
                catch (Exception ex) {
                    jsonApiResponse.setGenericErrorText("Invalid 'from' date/time");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                // 3) convert to
                try {
                    // The end converts selectDateTo and selectTimeTo, passing 59 and 999 where the
                    // start passes 0 and 0.
                    calcEndTimestamp = com.galnemex.server.utils.Lib.convertHtmlDateAndTimeInputToCalendar(javaTimeZone, selectDateTo, selectTimeTo, 59, 999).getTimeInMillis();
                    // 3a) limit to now()
                    if (calcEndTimestamp > System.currentTimeMillis()) {
                        // An end in the future is moved back to now instead of being rejected.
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
        // Equal start and end also count as invalid, since the range would be empty.
        if (calcStartTimestamp >= calcEndTimestamp) {
            jsonApiResponse.setGenericErrorText("Start of time range >= end of time range | or time range is in future");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        // Can only be reached by selectRange, whose start is not clamped.
        if (calcStartTimestamp > System.currentTimeMillis()) {
            jsonApiResponse.setGenericErrorText("Start of time range is in future");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        // The preset ranges and the clamp above already end at or before now, and the clock is
        // read again here, so this check is a last guard.
        if (calcEndTimestamp > System.currentTimeMillis()) {
            jsonApiResponse.setGenericErrorText("End of time range is in future");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        // calculate the total duration of the time range
        long  calcTotalDurationMillis = calcEndTimestamp - calcStartTimestamp;
        // The duration in days as a float. Example: 86,399,999 ms divided by 86,400,000 is just
        // under 1 and rounds to 1.0f, which is not greater than a limit of 1.
        float  calcTotalDurationDays = calcTotalDurationMillis / (float)(24L * 3600L * 1000L);
        // limit to OshiDaemonsConnectHistoryDays
        if (calcTotalDurationDays > serverContext.getOshiDaemonsConnectHistoryDays()) {
            // A selectRange longer than the history limit is refused; with a limit of 7 days, a
            // 10-day selection fails here.
            jsonApiResponse.setGenericErrorText("Selected time range too large - see property OshiDaemonsConnectHistoryDays (=" + serverContext.getOshiDaemonsConnectHistoryDays() + ")");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        // add to response
        jsonApiResponse.addPayload("calcStartTimestamp",  calcStartTimestamp);
        // The final range is echoed so the client can see any clamping of the end.
        jsonApiResponse.addPayload("calcEndTimestamp",  calcEndTimestamp);

        // get the alive timestamp gap list
        List<AliveTimestampGap>  aliveTimestampGapList = serverContext.getAliveTimestampGapList();
        // calculate availabilities
        CalculateOshiDaemonAvailability  calculateOshiDaemonAvailability = new CalculateOshiDaemonAvailability(serverContext, aliveTimestampGapList, oshiDaemonUniqueId);
        // CalculateOshiDaemonAvailability is constructed outside the try with the server's
        // alive-gap list and the unique id; only the calculation and the reading of its results
        // are guarded.
        try {
            // The calculation covers exactly the checked range; its results are read from the
            // calculator's getters below.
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
            // Each statistic element is serialized by its own toJsonObject, in the calculator's
            // order.
            for (CalculateOshiDaemonAvailabilityElement statisticElement:calculateOshiDaemonAvailability.getStatisticElementsList()) {
                // add to JSON array
                statisticElementsArray.add(statisticElement.toJsonObject());
            }
            jsonApiResponse.addPayload("statisticElementsArray",  statisticElementsArray);
        }
        catch (Exception ex) {
            // log the error
            log.message(9,  "Calculation of availability failed for OSHI daemon " + oshiDaemonUniqueId,  ex);
            // The error text includes the exception's toString, so the exception type is visible
            // to the client.
            jsonApiResponse.setGenericErrorText("Calculation of availability failed for OSHI daemon " + oshiDaemonUniqueId + " : " + ex);
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Sent only when the calculation succeeded; every failure path queues its own error reply
        // and returns.
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


} // class PortalApiProcesslet
