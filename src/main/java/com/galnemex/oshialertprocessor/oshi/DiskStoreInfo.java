/*
 * Holds the figures for one disk store read from a JSON object: size, read and write counters,
 * queue length and transfer times. Each number defaults to -1, and the name and model default to
 * an empty string. It carries its own timestamp rather than extending AbstractInfo, orders stores
 * by name ignoring case, and writes back the keys its constructor reads. DiskInfo builds one per
 * array element and keys them by name.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class DiskStoreInfo implements Comparable<DiskStoreInfo> {
	
	private final long infoTimestamp;	
	private final long infoDeltaMillis;
	private final String diskStoreName;
	private final String diskModel;
	private final long diskSizeBytes;
	/**
	 * Size in bytes and size in GiB are both taken as sent; neither is computed from the other.
	 */
	private final float diskSizeGiB;
	private final long totalReads;
	/**
	 * Totals, deltas and rates for reads and writes are stored as sent, with no check that they
	 * agree.
	 */
	private final long deltaReads;
	private final long readsPerSecond;
	private final long totalWrites;
	private final long deltaWrites;
	private final long writesPerSecond;
	private final long currentQueueLength;
	private final long totalTransferTimeMillis;
	private final long averageTransferTimeMillis;
	

	/**
	 * No key is required, so a JSON object with none of them still yields a record made entirely
	 * of defaults.
	 */
	public DiskStoreInfo(JsonObject o) {
		
		// read in constructor:
		this.infoTimestamp = o.getLong("infoTimestamp", -1);
		this.infoDeltaMillis = o.getLong("infoDeltaMillis", -1);
		this.diskStoreName = o.getString("diskStoreName", "");
		this.diskModel = o.getString("diskModel", "");
		this.diskSizeBytes = o.getLong("diskSizeBytes", -1);
		this.diskSizeGiB = o.getFloat("diskSizeGiB", -1);
		this.totalReads = o.getLong("totalReads", -1);
		this.deltaReads = o.getLong("deltaReads", -1);
		this.readsPerSecond = o.getLong("readsPerSecond", -1);
		this.totalWrites = o.getLong("totalWrites", -1);
		this.deltaWrites = o.getLong("deltaWrites", -1);
		this.writesPerSecond = o.getLong("writesPerSecond", -1);
		this.currentQueueLength = o.getLong("currentQueueLength", -1);
		this.totalTransferTimeMillis = o.getLong("totalTransferTimeMillis", -1);
		this.averageTransferTimeMillis = o.getLong("averageTransferTimeMillis", -1);
		
	}
	
	
	public long getInfoTimestamp() {
		return infoTimestamp;
	}


	public long getInfoDeltaMillis() {
		return infoDeltaMillis;
	}


	public String getDiskStoreName() {
		return diskStoreName;
	}


	public String getDiskModel() {
		return diskModel;
	}


	public long getDiskSizeBytes() {
		return diskSizeBytes;
	}


	public float getDiskSizeGiB() {
		return diskSizeGiB;
	}


	public long getTotalReads() {
		return totalReads;
	}


	public long getDeltaReads() {
		return deltaReads;
	}


	public long getReadsPerSecond() {
		return readsPerSecond;
	}


	public long getTotalWrites() {
		return totalWrites;
	}


	public long getDeltaWrites() {
		return deltaWrites;
	}


	public long getWritesPerSecond() {
		return writesPerSecond;
	}


	public long getCurrentQueueLength() {
		return currentQueueLength;
	}


	public long getTotalTransferTimeMillis() {
		return totalTransferTimeMillis;
	}


	public long getAverageTransferTimeMillis() {
		return averageTransferTimeMillis;
	}


	/**
	 * Case is ignored, so "sda" and "SDA" compare as equal, although equals still treats them as
	 * distinct objects.
	 */
	@Override
	public int compareTo(DiskStoreInfo otherDiskStoreInfo) {
		return this.diskStoreName.compareToIgnoreCase(otherDiskStoreInfo.diskStoreName);
	}
	

	/**
	 * The output feeds back into new DiskStoreInfo(..) with the same values; DiskInfo collects
	 * these objects into diskStoresArray.
	 */
	public JsonObject toJsonObject() {
		
		JsonObject o = new JsonObject();
		
		o.add("infoTimestamp", this.infoTimestamp);
		o.add("infoDeltaMillis", this.infoDeltaMillis);
		
		o.add("diskStoreName", this.diskStoreName);
		o.add("diskModel", this.diskModel);

		o.add("diskSizeBytes", this.diskSizeBytes);
		o.add("diskSizeGiB", this.diskSizeGiB);
		o.add("totalReads", this.totalReads);
		o.add("deltaReads", this.deltaReads);
		o.add("readsPerSecond", this.readsPerSecond);
		o.add("totalWrites", this.totalWrites);
		o.add("deltaWrites", this.deltaWrites);
		o.add("writesPerSecond", this.writesPerSecond);
		o.add("currentQueueLength", this.currentQueueLength);
		o.add("totalTransferTimeMillis", this.totalTransferTimeMillis);
		o.add("averageTransferTimeMillis", this.averageTransferTimeMillis);
		
		return o;
			
	}
	
}
