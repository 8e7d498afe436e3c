/*
 * Base for the timestamped snapshot records that are parsed from JSON, one subclass per subject.
 * It keeps the subject name and the timestamp in milliseconds, orders records by that timestamp,
 * and gives subclasses a helper that writes both fields back under the same keys the constructor
 * reads.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.Arrays;
import java.util.HashSet;

public abstract class AbstractInfo implements Comparable<AbstractInfo> {
	
	public final static String OSHI_SUBJECT_OPERATING_SYSTEM = "OPERATING_SYSTEM";
	public final static String OSHI_SUBJECT_CPU	= "CPU";
	public final static String OSHI_SUBJECT_MEMORY = "MEMORY";
	public final static String OSHI_SUBJECT_PROCESS_LIST = "PROCESS_LIST";
	public final static String OSHI_SUBJECT_DISK = "DISK";
	public final static String OSHI_SUBJECT_FILE_SYSTEM = "FILE_SYSTEM";
	public final static String OSHI_SUBJECT_NETWORK	= "NETWORK";
	public final static String OSHI_SUBJECT_NETWORK_CONNECTIONS_LIST = "NETWORK_CONNECTIONS_LIST";
	
	/**
	 * CircularInfoList checks subjects against this set and throws IllegalArgumentException for
	 * any other name.
	 */
	public final static HashSet<String> oshiSubjectsSet = new HashSet<String>(Arrays.asList(
		OSHI_SUBJECT_OPERATING_SYSTEM,
		OSHI_SUBJECT_CPU, 
		OSHI_SUBJECT_MEMORY, 
		OSHI_SUBJECT_PROCESS_LIST,
		OSHI_SUBJECT_DISK, 
		OSHI_SUBJECT_FILE_SYSTEM, 
		OSHI_SUBJECT_NETWORK, 
		OSHI_SUBJECT_NETWORK_CONNECTIONS_LIST));
	

	// only OSHI subjects listed here will be cached.
	// Other OSHI subjects will NOT be cached !!
	public final static HashSet<String> oshiDaemonCachedSubjectsSet = new HashSet<String>(Arrays.asList(
		OSHI_SUBJECT_CPU, 
		OSHI_SUBJECT_MEMORY, 
		OSHI_SUBJECT_NETWORK));
	
	
	private final String oshiSubject;
	private final long infoTimestamp;			// in ms
	
	
	/**
	 * A missing key yields an empty subject or a timestamp of -1, and such a record sorts before
	 * every real timestamp.
	 */
	public AbstractInfo(JsonObject o) {
		this.oshiSubject = o.getString("oshiSubject", "");
		this.infoTimestamp = o.getLong("infoTimestamp", -1);
	}
	
	public String getOshiSubject() {
		return oshiSubject;
	}
	
	public long getInfoTimestamp() {
		return infoTimestamp;
	}

	
	@Override
	public int compareTo(AbstractInfo otherAbstractInfo) {
		// Ascending by timestamp, so sorted lists run oldest first; Long.compare avoids the
		// overflow a subtraction of two longs could cause.
		return Long.compare(this.infoTimestamp, otherAbstractInfo.infoTimestamp);
	}
	
	
	public abstract JsonObject toJsonObject();

	
	public void appendAbstractToJsonObject(JsonObject o){
		o.add("oshiSubject", oshiSubject);
		o.add("infoTimestamp", infoTimestamp);
	}
	
}
