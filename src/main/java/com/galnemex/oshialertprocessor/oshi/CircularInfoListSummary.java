/*
 * Captures a CircularInfoList's settings, element count and oldest and newest timestamps at
 * construction, and writes them as JSON.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class CircularInfoListSummary {
	
	private final String oshiDaemonUniqueId;
	private final String oshiSubject;

	private final int maxCapacity;
	private final long maxDataStorageTimeSeconds;
	private final long collectIntervalSeconds;
	
	private final int numElements;
	/**
	 * -1 marks that the list was empty when the summary was taken.
	 */
	private long firstElementTimestamp = -1;
	private long lastElementTimestamp = -1;
	
	
	/**
	 * Each value comes from a separate call under its own lock, so concurrent additions can make
	 * numElements and the timestamps disagree. Passing true sorts the source list in place, so
	 * first and last hold the oldest and newest timestamps; an empty list leaves both at -1.
	 */
	public CircularInfoListSummary(CircularInfoList circularInfoList) {
		this.oshiDaemonUniqueId = circularInfoList.getOshiDaemonUniqueId();
		this.oshiSubject = circularInfoList.getOshiSubject();
		this.maxCapacity = circularInfoList.getMaxCapacity();
		this.maxDataStorageTimeSeconds = circularInfoList.getMaxDataStorageTimeSeconds();
		this.collectIntervalSeconds = circularInfoList.getCollectIntervalSeconds();
		this.numElements = circularInfoList.getSize();
		AbstractInfo[] firstAndLastElement = circularInfoList.getFirstAndLastElement(true);
		if(firstAndLastElement != null){
			this.firstElementTimestamp = firstAndLastElement[0].getInfoTimestamp();
			this.lastElementTimestamp = firstAndLastElement[1].getInfoTimestamp();
		}
	}
	
	
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();
		o.add("oshiDaemonUniqueId", this.oshiDaemonUniqueId);
		o.add("oshiSubject", this.oshiSubject);
		o.add("maxCapacity", this.maxCapacity);
		o.add("maxDataStorageTimeSeconds", this.maxDataStorageTimeSeconds);
		o.add("collectIntervalSeconds", this.collectIntervalSeconds);
		o.add("numElements", this.numElements);
		o.add("firstElementTimestamp", this.firstElementTimestamp);
		o.add("lastElementTimestamp", this.lastElementTimestamp);
		return o;
	}


	
	
}
