/*
 * Per-connection record for one OSHI daemon attached over a WebSocket. It holds identity data
 * captured at connect time, the queue of JSON messages headed for the daemon, and two maps of
 * client queues keyed by a random id. Registering a heartbeat client queue puts a subscribe action
 * at the head of the daemon queue, and removing one so the map is empty puts an unsubscribe action
 * there. Each map is guarded by synchronizing on the map itself, and instances sort by daemon
 * unique id.
 */
package com.galnemex.oshialertprocessor.product;

import com.dkfqa.qahttpd.HTTPdWebSocketContext;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class ConnectedOshiDaemon implements Comparable<ConnectedOshiDaemon>
{

	private final ServerContext               serverContext;
	private final String                      oshiDaemonUniqueId;
	private final String                      oshiDaemonProductVersion;
	private final boolean                     oshiDaemonJavaScriptProcessorEnabled;
	private final long                        connectTimestamp;
	private final HTTPdWebSocketContext       daemonWebSocketContext;
	/**
	 * Messages placed here are destined for the daemon; heartbeat subscribe and unsubscribe
	 * actions use putFirst so they go ahead of anything already waiting.
	 */
	private volatile LinkedBlockingDeque<JsonObject>  jsonOutputQueue;
	/**
	 * Stays -1 until updateLastReceivedWebSocketTimestamp is first called.
	 */
	private volatile long                     lastReceivedWebSocketTimestamp = -1;
	private volatile HashMap<String, LinkedBlockingDeque<JsonObject>>  clientOutputQueueMap 
												= new HashMap<String, LinkedBlockingDeque<JsonObject>>();
	private volatile boolean                  subscribedToHeartbeat = false;
	private volatile HashMap<String, LinkedBlockingDeque<JsonObject>>  clientHeartbeatOutputQueueMap 
												= new HashMap<String, LinkedBlockingDeque<JsonObject>>();


	public ConnectedOshiDaemon(ServerContext serverContext, String oshiDaemonUniqueId, String oshiDaemonProductVersion, boolean oshiDaemonJavaScriptProcessorEnabled, HTTPdWebSocketContext daemonWebSocketContext, LinkedBlockingDeque<JsonObject> jsonOutputQueue)
		{
		this.serverContext = serverContext;
		this.oshiDaemonUniqueId = oshiDaemonUniqueId;
		this.oshiDaemonProductVersion = oshiDaemonProductVersion;
		this.oshiDaemonJavaScriptProcessorEnabled = oshiDaemonJavaScriptProcessorEnabled;
		// Connect time is the moment of construction, in epoch milliseconds.
		this.connectTimestamp = System.currentTimeMillis();
		this.daemonWebSocketContext = daemonWebSocketContext;
		this.jsonOutputQueue = jsonOutputQueue;
		}


	public ServerContext  getServerContext()
		{
		return(serverContext);
		}


	public String  getOshiDaemonUniqueId()
		{
		return(oshiDaemonUniqueId);
		}


	public String  getOshiDaemonProductVersion()
		{
		return(oshiDaemonProductVersion);
		}


	public boolean isOshiDaemonJavaScriptProcessorEnabled()
		{
		return(oshiDaemonJavaScriptProcessorEnabled);
		}


	public long  getConnectTimestamp()
		{
		return(connectTimestamp);
		}


	public HTTPdWebSocketContext  getDaemonWebSocketContext()
		{
		return(daemonWebSocketContext);
		}


	public LinkedBlockingDeque<JsonObject>  getJsonOutputQueue()
		{
		return(jsonOutputQueue);
		}


	public void updateLastReceivedWebSocketTimestamp()
		{
		this.lastReceivedWebSocketTimestamp = System.currentTimeMillis();
		}


	public long  getLastReceivedWebSocketTimestamp()
		{
		return(lastReceivedWebSocketTimestamp);
		}


	/**
	 * Putting an id that is already present replaces its queue.
	 */
	public void  addClientOutputQueue(String queueRandomId, LinkedBlockingDeque<JsonObject> clientOutputQueue)
		{
		synchronized(clientOutputQueueMap)
			{
			clientOutputQueueMap.put(queueRandomId, clientOutputQueue);
			}
		}


	public LinkedBlockingDeque<JsonObject>  getClientOutputQueue(String queueRandomId)
		{
		synchronized(clientOutputQueueMap)
			{
			return(clientOutputQueueMap.get(queueRandomId));
			}
		}


	public void  removeClientOutputQueue(String queueRandomId)
		{
		synchronized(clientOutputQueueMap)
			{
			clientOutputQueueMap.remove(queueRandomId);
			}
		}


	public void  removeAllClientOutputQueues()
		{
		synchronized(clientOutputQueueMap)
			{
			clientOutputQueueMap.clear();
			}
		}


	/**
	 * Called only while the heartbeat map lock is held. The flag keeps later registrations from
	 * sending the subscribe action again; if putFirst throws InterruptedException, the flag stays
	 * unchanged.
	 */
	private void  subscribeToOshiDaemonHeartbeat()
			throws InterruptedException
		{
		if(subscribedToHeartbeat)
			return;

		JsonObject  o = new JsonObject();
		o.add("action", "subscribeToHeartbeat");
		jsonOutputQueue.putFirst(o);
		subscribedToHeartbeat = true;
		}


	/**
	 * Sends without checking the flag, then clears it so the next registration subscribes again.
	 */
	private void  unsubscribeFromOshiDaemonHeartbeat()
			throws InterruptedException
		{
		JsonObject  o = new JsonObject();
		o.add("action", "unsubscribeFromHeartbeat");
		jsonOutputQueue.putFirst(o);
		subscribedToHeartbeat = false;
		}


	public void  addClientHeartbeatOutputQueue(String queueRandomId, LinkedBlockingDeque<JsonObject> clientHeartbeatOutputQueue)
			throws InterruptedException
		{
		synchronized(clientHeartbeatOutputQueueMap)
			{
			clientHeartbeatOutputQueueMap.put(queueRandomId, clientHeartbeatOutputQueue);
			subscribeToOshiDaemonHeartbeat();
			}
		}


	/**
	 * The unsubscribe runs whenever the map is empty after the removal, including when the id was
	 * not present.
	 */
	public void  removeClientHeartbeatOutputQueue(String queueRandomId)
			throws InterruptedException
		{
		synchronized(clientHeartbeatOutputQueueMap)
			{
			clientHeartbeatOutputQueueMap.remove(queueRandomId);
			if(clientHeartbeatOutputQueueMap.size() == 0)
				unsubscribeFromOshiDaemonHeartbeat();
			}
		}


	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads add or
	 * remove queues.
	 */
	public List<LinkedBlockingDeque<JsonObject>>  getAllClientHeartbeatOutputQueues()
		{
		synchronized(clientHeartbeatOutputQueueMap)
			{
			return( new ArrayList<LinkedBlockingDeque<JsonObject>>(clientHeartbeatOutputQueueMap.values()));
			}
		}


	/**
	 * Empties the map only; no unsubscribe action is queued and the subscription flag is left as
	 * it is.
	 */
	public void  removeAllClientHeartbeatOutputQueues()
		{
		synchronized(clientHeartbeatOutputQueueMap)
			{
			clientHeartbeatOutputQueueMap.clear();
			}
		}


	/**
	 * Uses string order of unique ids; two instances with the same id compare as 0.
	 */
	public int compareTo(ConnectedOshiDaemon otherInstance)
		{
		return(this.oshiDaemonUniqueId.compareTo(otherInstance.oshiDaemonUniqueId));
		}


	/**
	 * The remote address comes from the HTTP request that opened the WebSocket.
	 */
	public JsonObject toJsonObject()
		{
		JsonObject  o = new JsonObject();
		o.add("oshiDaemonUniqueId", oshiDaemonUniqueId);
		o.add("oshiDaemonProductVersion", oshiDaemonProductVersion);
		o.add("oshiDaemonJavaScriptProcessorEnabled", this.oshiDaemonJavaScriptProcessorEnabled);
		o.add("connectTimestamp", this.connectTimestamp);
		o.add("remoteAddress", this.daemonWebSocketContext.getHttpdRequest().getRemoteAddress());
		o.add("lastReceivedWebSocketTimestamp", lastReceivedWebSocketTimestamp);
		return(o);
		}

}
