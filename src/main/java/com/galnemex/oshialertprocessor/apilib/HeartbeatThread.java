/*
 * Sends a heartbeat JSON response, carrying an action name and the current time in milliseconds,
 * to the head of a shared output deque at a fixed interval until the thread is interrupted. The
 * defaults are one second and "realtimeHeartbeat".
 */
package com.galnemex.oshialertprocessor.apilib;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.concurrent.LinkedBlockingDeque;

public class HeartbeatThread extends Thread {

	private final HTTPdLogAdapterInterface log;
    private final LinkedBlockingDeque<JsonObject> jsonOutputQueue;
	private long heartbeatInterval = 1000; // 1000ms = 1 second
	private String apiResponseAction = "realtimeHeartbeat";
	
	public HeartbeatThread(
				QAHTTPdContext httpdContext,
				LinkedBlockingDeque<JsonObject> jsonOutputQueue) {
		// Constructor.
		this.log = httpdContext.getLogAdapter();
		this.jsonOutputQueue = jsonOutputQueue;
	}
	
	public HeartbeatThread(
			QAHTTPdContext httpdContext,
			LinkedBlockingDeque<JsonObject> jsonOutputQueue,
			long heartbeatInterval,
			String apiResponseAction) {
		// Constructor.
		this.log = httpdContext.getLogAdapter();
		this.jsonOutputQueue = jsonOutputQueue;
		// A negative interval makes Thread.sleep throw IllegalArgumentException, which run() logs
		// as an error before stopping.
		this.heartbeatInterval = heartbeatInterval;
		this.apiResponseAction = apiResponseAction;
	}
	
	@Override
	public void run() {
		this.log.message(7, "Heartbeat Thread started");
		try {
			while (!Thread.currentThread().isInterrupted()) {
				// An interrupt and any other exception both end the thread through return instead
				// of retrying; the finally block still logs termination.
				try {
					// Process.
			        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[] {});
			        jsonApiResponse.addPayload("action", this.apiResponseAction);
			        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
			        // putFirst puts each heartbeat ahead of anything already queued.
			        this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());

			        // Sleep before next round.
					Thread.currentThread().sleep(this.heartbeatInterval);

				} catch (InterruptedException iex) {
					return;
				} catch (Exception ex) {
					this.log.message(9, "Error in Heartbeat Thread", ex);
					return;
				}
			} // while (!Thread.currentThread().isInterrupted()) 
		} finally {
			this.log.message(7, "Heartbeat Thread terminated");
		}
	} // public void run() 

}
