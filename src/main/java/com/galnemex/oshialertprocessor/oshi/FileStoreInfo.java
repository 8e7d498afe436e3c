/*
 * Holds the space figures for one file store read from JSON. Each number defaults to -1, and the
 * name and mount point default to an empty string. Stores are ordered by name regardless of case,
 * and the same keys are written back.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class FileStoreInfo implements Comparable<FileStoreInfo>{
	
	private final long infoTimestamp;	
	private final String fileStoreName;
	private final String mountPoint;
	private final long totalSpaceBytes;
	private final float totalSpaceGiB;
	private final long freeSpaceBytes;
	private final float freeSpaceGiB;
	/**
	 * Byte, GiB and percent values are taken as sent; freeSpacePercent is not derived here from
	 * the free and total space.
	 */
	private final float freeSpacePercent;
	
	
	public FileStoreInfo(JsonObject o) {
		
		// read in constructor:
		this.infoTimestamp = o.getLong("infoTimestamp", -1);
		this.fileStoreName = o.getString("fileStoreName", "");
		this.mountPoint = o.getString("mountPoint", "");
		this.totalSpaceBytes = o.getLong("totalSpaceBytes", -1);
		this.totalSpaceGiB = o.getFloat("totalSpaceGiB", -1);
		this.freeSpaceBytes = o.getLong("freeSpaceBytes", -1);
		this.freeSpaceGiB = o.getFloat("freeSpaceGiB", -1);
		this.freeSpacePercent = o.getFloat("freeSpacePercent", -1);
			
	}

	public long getInfoTimestamp() {
		return infoTimestamp;
	}


	public String getFileStoreName() {
		return fileStoreName;
	}


	public String getMountPoint() {
		return mountPoint;
	}


	public long getTotalSpaceBytes() {
		return totalSpaceBytes;
	}


	public float getTotalSpaceGiB() {
		return totalSpaceGiB;
	}


	public long getFreeSpaceBytes() {
		return freeSpaceBytes;
	}


	public float getFreeSpaceGiB() {
		return freeSpaceGiB;
	}


	public float getFreeSpacePercent() {
		return freeSpacePercent;
	}


	@Override
	public int compareTo(FileStoreInfo otherFileStoreInfo) {
		// Uses compareToIgnoreCase, so names that differ only in case compare as equal; the mount
		// point plays no part in the order.
		return this.fileStoreName.compareToIgnoreCase(otherFileStoreInfo.fileStoreName);
	}
	
	
	/**
	 * Each key matches the constructor's, so new FileStoreInfo(..) on the output restores every
	 * field.
	 */
	public JsonObject toJsonObject() {
		
		JsonObject o = new JsonObject();
		
		o.add("infoTimestamp", this.infoTimestamp);
		
		o.add("fileStoreName", this.fileStoreName);
		o.add("mountPoint", this.mountPoint);

		o.add("totalSpaceBytes", this.totalSpaceBytes);
		o.add("totalSpaceGiB", this.totalSpaceGiB);
		o.add("freeSpaceBytes", this.freeSpaceBytes);
		o.add("freeSpaceGiB", this.freeSpaceGiB);
		o.add("freeSpacePercent", this.freeSpacePercent);
		
		return o;
		
	}
	
}
