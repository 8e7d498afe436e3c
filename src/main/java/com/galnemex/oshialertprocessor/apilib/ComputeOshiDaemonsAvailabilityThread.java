/*
 * Computes OSHI daemon availability over a rolling time window in a background thread and pushes
 * each report as a JSON API response onto the head of a shared output deque. Callers register
 * daemon ids with addOshiDaemonUniqueId, which also sends an immediate single-daemon report on the
 * caller's thread, and drop them with the remove methods. run() wakes every 60 seconds, snapshots
 * the registered ids and sends one report covering all of them. The id set is shared between
 * caller threads and the worker, and every access to it locks on the set itself.
 */
package com.galnemex.oshialertprocessor.apilib;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.product.CalculateOshiDaemonAvailability;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

public class ComputeOshiDaemonsAvailabilityThread extends Thread {

	public static final String TIME_RANGE_LAST_24_HOURS = "last24hours";
    public static final String TIME_RANGE_LAST_7_DAYS = "last7days";
    /**
     * Valid values for the timeRange constructor argument; the constructor rejects anything else,
     * so the default branches of the later switches are not reached.
     */
    public static final HashSet<String> ALL_VALID_TIME_RANGES_SET = new HashSet<String>(
    														Arrays.asList(new String[] { 
    																TIME_RANGE_LAST_24_HOURS,
    																TIME_RANGE_LAST_7_DAYS }));
	
	private final ServerContext serverContext;
	private final HTTPdLogAdapterInterface log;
	private final LinkedBlockingDeque<JsonObject> jsonOutputQueue;
	private final String timeRange;
	private final String threadName;
	/**
	 * Ids recomputed on every pass of run(); add, remove and the snapshot in run() happen on
	 * different threads, so each synchronizes on this set.
	 */
	private final HashSet<String> oshiDaemonUniqueIdSet = new HashSet<String>(); 
	
	public ComputeOshiDaemonsAvailabilityThread(ServerContext serverContext, LinkedBlockingDeque<JsonObject> jsonOutputQueue,
												String timeRange) throws IllegalArgumentException {
		if (!ALL_VALID_TIME_RANGES_SET.contains(timeRange)) {
			throw new IllegalArgumentException("Invalid time range '" + timeRange + "'");
		}
		this.serverContext = serverContext;
		this.log = serverContext.getLogAdapter();
		this.jsonOutputQueue = jsonOutputQueue;
		// timeRange is fixed for the thread's lifetime; the name built just below comes from the
		// thread that calls the constructor and is applied only once run() starts.
		this.timeRange = timeRange;
		
		// Set thread name.
		this.threadName = currentThread().getName() + "-ComputeOshiDaemonsAvailability";
	}

	/**
	 * Only a newly added id triggers an immediate report whose array holds just that daemon, so
	 * its data arrives without waiting up to 60 seconds for the next pass; a duplicate id returns
	 * without sending anything.
	 */
	public void addOshiDaemonUniqueId(String oshiDaemonUniqueId) {
		// Add the oshiDaemonUniqueId.
		boolean isOshiDaemonAdded;
		synchronized (this.oshiDaemonUniqueIdSet) {
			isOshiDaemonAdded = this.oshiDaemonUniqueIdSet.add(oshiDaemonUniqueId);
		}
		if (!isOshiDaemonAdded) {
			// This oshidaemon is already added - nothing to do. 
			return;
		}
		
		// Send the initial report to the GUI with this one oshiDaemon.
		try {
			// Get calc start and end timestamp.
			long calcStartTimestamp;
			long calcEndTimestamp;
			switch (this.timeRange) {
				case TIME_RANGE_LAST_24_HOURS:
					calcEndTimestamp = System.currentTimeMillis();
					// The window is inclusive at both ends and spans exactly 86400000 ms: with end
					// = 100000000, start = 13600001, and 100000000 - 13600001 + 1 = 86400000.
					calcStartTimestamp = calcEndTimestamp - 86400000L + 1;
					break;
				case TIME_RANGE_LAST_7_DAYS:
					calcEndTimestamp = System.currentTimeMillis();
					calcStartTimestamp = calcEndTimestamp - 604800000L + 1;
					break;
				default:
					// Should be impossible because the constructor has already tested all valid time ranges.
					throw new RuntimeException("Invalid time range '" + this.timeRange + "'");
			}
			
			JsonArray oshiDaemonsAvailabilityArray = new JsonArray();
			// If the calculation throws, the catch below only logs; the id stays registered, so
			// the next pass of run() tries it again.
			oshiDaemonsAvailabilityArray.add(calculateOshiDaemonAvailabilityToJsonObject(oshiDaemonUniqueId, calcStartTimestamp, calcEndTimestamp));
			
			// Prepare JSON response.
			JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[] {});
			jsonApiResponse.addPayload("action", "computeOshiDaemonsAvailability");
			// putFirst below places the report at the head of the deque, ahead of anything already
			// queued.
			jsonApiResponse.addPayload("oshiDaemonsAvailabilityArray", oshiDaemonsAvailabilityArray);
			
			// Add response to outputQueue.
	        this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
		} catch (Exception ex) {
			// Do not send an error response to the GUI, only log the failure.
			this.log.message(9, "Failed to calculate the availability of OSHI daemon unique id " + oshiDaemonUniqueId);
		}
		
    }

	/**
	 * Takes effect on the next pass only; a snapshot already taken in run() still includes the
	 * removed id for its current round.
	 */
	public void removeOshiDaemonUniqueId(String oshiDaemonUniqueId) {
		// Remove this oshiDaemonUniqueId.
		synchronized (this.oshiDaemonUniqueIdSet) {
			this.oshiDaemonUniqueIdSet.remove(oshiDaemonUniqueId);
		}
	}

	/**
	 * After clearing, run() keeps sending a report every 60 seconds, with an empty
	 * oshiDaemonsAvailabilityArray.
	 */
	public void removeAllOshiDaemons() {
		// Remove all OSHI daemons from the set of OSHI daemons to calculate.
		synchronized (this.oshiDaemonUniqueIdSet) {
			this.oshiDaemonUniqueIdSet.clear();
		}
	}

	
	@Override
	public void run() {
		Thread.currentThread().setName(this.threadName);
		this.log.message(7, "Thread started");
		try {
			// The loop ends when an interrupt arrives during the 60-second sleep: sleep throws
			// InterruptedException out of the finally block, and the outer catch treats it as
			// normal termination.
			while (!Thread.currentThread().isInterrupted()) {
				// Execute step.
				try {
					// Get calc start and end timestamp.
					long calcStartTimestamp;
					long calcEndTimestamp;
					switch (this.timeRange) {
						case TIME_RANGE_LAST_24_HOURS:
							calcEndTimestamp = System.currentTimeMillis();
							calcStartTimestamp = calcEndTimestamp - 86400000L + 1;
							break;
						case TIME_RANGE_LAST_7_DAYS:
							calcEndTimestamp = System.currentTimeMillis();
							calcStartTimestamp = calcEndTimestamp - 604800000L + 1;
							break;
						default:
							// Should be impossible because the constructor has already tested all valid time ranges.
							throw new RuntimeException("Invalid time range '" + this.timeRange + "'");
					}
					
					// Get oshiDaemonUniqueIdList from oshiDaemonUniqueIdSet.
					ArrayList<String> oshiDaemonUniqueIdList;
					// Copy under the lock, then calculate without it, so slow calculations do not
					// block callers of add and remove.
					synchronized (this.oshiDaemonUniqueIdSet) {
						oshiDaemonUniqueIdList = new ArrayList<String>(this.oshiDaemonUniqueIdSet);
					}
					
					// Process.
					JsonArray oshiDaemonsAvailabilityArray = new JsonArray();
					for (String oshiDaemonUniqueId : oshiDaemonUniqueIdList) {
						// A failing daemon is logged and left out, so the array can be shorter
						// than the snapshot while the other daemons are still reported.
						try {
							oshiDaemonsAvailabilityArray.add(calculateOshiDaemonAvailabilityToJsonObject(oshiDaemonUniqueId, calcStartTimestamp, calcEndTimestamp));
						} catch (Exception ex) {
							this.log.message(9, "Failed to calculate the availability of OSHI daemon unique id " + oshiDaemonUniqueId);
						}
					}
					
					// Prepare JSON response.
					JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[] {});
					jsonApiResponse.addPayload("action", "computeOshiDaemonsAvailability");
					jsonApiResponse.addPayload("oshiDaemonsAvailabilityArray", oshiDaemonsAvailabilityArray);
					
					// Add response to outputQueue.
			        this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				} catch (Exception ex) {
					// Any other failure of a pass is only logged; the finally still sleeps, so the
					// next attempt comes 60 seconds later.
					this.log.message(9, "Internal error in thread");
				} finally {
					// Sleep until next step.
					Thread.currentThread().sleep(60000);
				}
				
			} // while (!Thread.currentThread().isInterrupted()
		} catch (InterruptedException iex) {
			// Terminated.
		} finally {
			this.log.message(7, "Thread terminated");
		}
	}

	
	/**
	 * Builds a new calculator for each daemon and call, runs it over the given window and wraps
	 * the result together with the id, range and timestamps; calculation errors propagate to the
	 * caller, which logs them.
	 */
	private JsonObject calculateOshiDaemonAvailabilityToJsonObject(String oshiDaemonUniqueId, long calcStartTimestamp, long calcEndTimestamp) throws Exception {
		// Calculate.
		CalculateOshiDaemonAvailability calculateOshiDaemonAvailability = new CalculateOshiDaemonAvailability(
				this.serverContext,
				oshiDaemonUniqueId);
		calculateOshiDaemonAvailability.executeCalculation(calcStartTimestamp, calcEndTimestamp);
		
		// Put results into responseObject.
		JsonObject o = new JsonObject();

		// Response object.
		o.add("oshiDaemonUniqueId", oshiDaemonUniqueId);
		o.add("timeRange", this.timeRange);
		o.add("calcStartTimestamp", calcStartTimestamp);
		o.add("calcEndTimestamp", calcEndTimestamp);
		o.add("oshiDaemonAvailability", calculateOshiDaemonAvailability.getOshiDaemonAvailability());
		
		return o;
	}
	
} // public class ComputeOshiDaemonsAvailabilityThread extends Thread
