/*
 * Holds cached OSHI data per connected daemon in a map keyed by the daemon's unique id, guarded by
 * synchronizing on that map. A daemon's entry is created on first connect, updated with a new IP
 * address and collect interval on reconnect, looked up or removed by id, and listed as a snapshot
 * sorted by unique id.
 */
package com.galnemex.oshialertprocessor.product;

import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AlertProcessorDataCache {

	private final ServerContext serverContext;

	/**
	 * Keyed by daemon unique id; all reads and writes lock on this map.
	 */
	private final HashMap<String, CachedOshiDaemonData> cachedOshiDaemonDataMap = new HashMap<>();


	public AlertProcessorDataCache(final ServerContext serverContext) {
		this.serverContext = serverContext;
	} // constructor


	/**
	 * A duplicate id leaves the existing entry and its cached data unchanged, so IP address and
	 * interval are not updated here.
	 */
	public void addNewConnectedOshiDaemon(final String oshiDaemonUniqueId, final String oshiDaemonRemoteIpAddress, final long collectIntervalSeconds) {
		synchronized (this.cachedOshiDaemonDataMap) {
			if (this.cachedOshiDaemonDataMap.containsKey(oshiDaemonUniqueId) == false) {
				// this is a newly connected oshiDaemonUniqueId: create a new entry in the cache
				CachedOshiDaemonData cachedOshiDaemonData = new CachedOshiDaemonData(this.serverContext, oshiDaemonUniqueId, oshiDaemonRemoteIpAddress, collectIntervalSeconds);
				this.cachedOshiDaemonDataMap.put(oshiDaemonUniqueId, cachedOshiDaemonData);
			} // if
		} // synchronized
	} // addNewConnectedOshiDaemon


	/**
	 * Expects an entry for the id to exist; for an unknown id the map returns null and the next
	 * call fails with a NullPointerException.
	 */
	public void setReconnectedOshiDaemon(final String oshiDaemonUniqueId, final String oshiDaemonRemoteIpAddress, final long collectIntervalSeconds) {
		synchronized (this.cachedOshiDaemonDataMap) {
			CachedOshiDaemonData cachedOshiDaemonData = this.cachedOshiDaemonDataMap.get(oshiDaemonUniqueId);

			// new IP address
			cachedOshiDaemonData.setOshiDaemonRemoteIpAddress(oshiDaemonRemoteIpAddress);

			// update the collect interval for all daemon cached oshiSubject circular buffers
			for (String oshiSubject : AbstractInfo.oshiDaemonCachedSubjectsSet) {
				// Only subjects cached from the daemon get the new interval; the other subjects
				// keep their fixed 60-second interval.
				cachedOshiDaemonData.getCircularInfoList(oshiSubject).updateCollectIntervalSeconds(collectIntervalSeconds);
			} // for
		} // synchronized
	} // setReconnectedOshiDaemon


	/**
	 * Returns null if no daemon with this id is cached.
	 */
	public CachedOshiDaemonData getCachedOshiDaemonData(final String oshiDaemonUniqueId) {
		synchronized (this.cachedOshiDaemonDataMap) {
			return this.cachedOshiDaemonDataMap.get(oshiDaemonUniqueId);
		} // synchronized
	} // getCachedOshiDaemonData


	public void removeCachedOshiDaemonData(final String oshiDaemonUniqueId) {
		synchronized (this.cachedOshiDaemonDataMap) {
			this.cachedOshiDaemonDataMap.remove(oshiDaemonUniqueId);
		} // synchronized
	} // removeCachedOshiDaemonData


	public List<CachedOshiDaemonData> getAllCachedOshiDaemonsData() {
		List<CachedOshiDaemonData> resultList;
		synchronized (this.cachedOshiDaemonDataMap) {
			// Copies the values under the lock so that sorting and the caller's iteration don't
			// hold it.
			resultList = new ArrayList<>(this.cachedOshiDaemonDataMap.values());
		} // synchronized
		
		// sort the list
		Collections.sort(resultList);
		// Sorted by compareTo of CachedOshiDaemonData, which orders by daemon unique id.
		return resultList;
	} // getAllCachedOshiDaemonsData

} // class AlertProcessorDataCache
