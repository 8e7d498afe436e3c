package com.galnemex.oshialertprocessor.product;

import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;
import com.galnemex.oshialertprocessor.oshi.CircularInfoList;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds one CircularInfoList per OSHI subject for one daemon. Instances sort by unique id.
 */
public class CachedOshiDaemonData implements Comparable<CachedOshiDaemonData> {

	private final ServerContext serverContext;
	private final String oshiDaemonUniqueId;
	/**
	 * Not final because setReconnectedOshiDaemon() replaces it when the daemon reconnects.
	 */
	private String oshiDaemonRemoteIpAddress;
	private final long cacheCreateTimestamp;

	/**
	 * Filled only in the constructor with every subject of oshiSubjectsSet. getCircularInfoList()
	 * returns null for any other subject.
	 */
	private final HashMap<String, CircularInfoList> circularInfoListMap = new HashMap<>();


	public CachedOshiDaemonData(final ServerContext serverContext, final String oshiDaemonUniqueId, final String oshiDaemonRemoteIpAddress, final long collectIntervalSeconds) {
		
		this.serverContext = serverContext;
		this.oshiDaemonUniqueId = oshiDaemonUniqueId;
		this.oshiDaemonRemoteIpAddress = oshiDaemonRemoteIpAddress;
		this.cacheCreateTimestamp = System.currentTimeMillis();

		// For every OSHI topic a circularList is instanziated
		for (String oshiSubject : AbstractInfo.oshiSubjectsSet) {
			if (AbstractInfo.oshiDaemonCachedSubjectsSet.contains(oshiSubject) == true) {
				// instanziate a circular list (a FIFO queue with a list interface, automatically replace the oldest value with the newest if the list is full)
				this.circularInfoListMap.put(oshiSubject, new CircularInfoList(serverContext, oshiDaemonUniqueId, oshiSubject, this.serverContext.getDataCacheMaxStorageTimeMinutes() * 60L, collectIntervalSeconds));
			} else {
				// instanziate a circular list (a FIFO queue with a list interface, automatically replace the oldest value with the newest if the list is full)
				// for all none daemonCachedSubjects the collectIntervalSeconds is 1 minute
				this.circularInfoListMap.put(oshiSubject, new CircularInfoList(serverContext, oshiDaemonUniqueId, oshiSubject, this.serverContext.getDataCacheMaxStorageTimeMinutes() * 60L, 60L));
			} // if
		} // for
	} // constructor


	public String getOshiDaemonUniqueId() {
		return this.oshiDaemonUniqueId;
	} // getOshiDaemonUniqueId


	public String getOshiDaemonRemoteIpAddress() {
		return this.oshiDaemonRemoteIpAddress;
	} // getOshiDaemonRemoteIpAddress()


	public void setOshiDaemonRemoteIpAddress(final String oshiDaemonRemoteIpAddress) {
		this.oshiDaemonRemoteIpAddress = oshiDaemonRemoteIpAddress;
	} // setOshiDaemonRemoteIpAddress


	public long getCacheCreateTimestamp() {
		return this.cacheCreateTimestamp;
	} // getCacheCreateTimestamp


	// return a fixed size queue where oldest elements are overwritten when the queue is full
	public CircularInfoList getCircularInfoList(final String oshiSubject) {
		return this.circularInfoListMap.get(oshiSubject);
	} // getCircularInfoList


	/**
	 * If one list throws, the loop stops and subscriptions already made to earlier lists stay in
	 * place.
	 */
	public void subscribeToOshiInformation(final CircularInfoListSubscriberInterface subscriber, final boolean includeHistoricalData) throws Exception {

		// Subcribe to all topics
		for (CircularInfoList circularInfoList : this.circularInfoListMap.values()) {
			circularInfoList.subscribeToOshiInfo(subscriber, includeHistoricalData);
		} // for
	} // subscribeToOshiInformation


	public void subscribeToOshiInformation(final HashSet<String> subscribeToOshiSubjectsSet, final CircularInfoListSubscriberInterface subscriber, final boolean includeHistoricalData) throws Exception {

		// Subcribe to defined topics
		for (String subscribeToOshiSubject : subscribeToOshiSubjectsSet) {
			// Each subject must be in oshiSubjectsSet, otherwise the lookup yields null and
			// throws, leaving earlier subjects subscribed. HashSet iteration order is unspecified.
			this.circularInfoListMap.get(subscribeToOshiSubject).subscribeToOshiInfo(subscriber, includeHistoricalData);
		} // for
	} // subscribeToOshiInformation


	/**
	 * Covers every list, so it also undoes a partial subscription made to a subject set.
	 */
	public void unsubscribeFromOshiInformation(final CircularInfoListSubscriberInterface subscriber) {

		// Unsubscribe from the topics
		for (CircularInfoList circularInfoList : this.circularInfoListMap.values()) {
			circularInfoList.unsubscribeFromOshiInfo(subscriber);
		} // for
	} // unsubscribeFromOshiInformation


	/**
	 * Two instances with the same unique id compare as equal.
	 */
	@Override
	public int compareTo(final CachedOshiDaemonData otherInstance) {
		// sort by unique id
		return this.oshiDaemonUniqueId.compareTo(otherInstance.oshiDaemonUniqueId);
	} // compareTo


} // class CachedOshiDaemonData
