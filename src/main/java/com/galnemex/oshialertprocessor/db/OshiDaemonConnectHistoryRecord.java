/*
 * Immutable value object for one connect or disconnect event of a daemon, as built by
 * OshiDaemonConnectHistory from a table row. It comes with a timestamp comparator for sorting and
 * a JSON form for output.
 */
package com.galnemex.oshialertprocessor.db;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.Comparator;

public class OshiDaemonConnectHistoryRecord
{
	private final String oshiDaemonUniqueId;
	private final long timestamp;
	private final boolean connectFlag;
	private final String remoteIpAddress;
	
	
	
	// a comparator comparing two OshiDaemonConnectHistoryRecords based on their timestamp value, so that these records can be sorted
	public static class OshiDaemonConnectHistoryRecordTimestampComparator implements Comparator<OshiDaemonConnectHistoryRecord>
	{
		@Override
		public int compare(OshiDaemonConnectHistoryRecord r1, OshiDaemonConnectHistoryRecord r2)
		{
			// Long.compare gives ascending timestamp order without the sign errors that casting a
			// long difference to int could cause; equal timestamps compare as 0.
			return Long.compare(r1.timestamp, r2.timestamp);
		}		
	}
	
	
	public OshiDaemonConnectHistoryRecord(String oshiDaemonUniqueId,
										  long timestamp,
										  boolean connectFlag,
										  String remoteIpAddress)
	{
		this.oshiDaemonUniqueId = oshiDaemonUniqueId;
		this.timestamp = timestamp;
		this.connectFlag = connectFlag;
		this.remoteIpAddress = remoteIpAddress;
	}

	public String getOshiDaemonUniqueId()
	{
		return oshiDaemonUniqueId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * isConnectFlag and isConnect return the same field, and isDisconnect is its negation.
	 */
	public boolean isConnectFlag()
	{
		return connectFlag;
	}

	public boolean isConnect()
	{
		return connectFlag;
	}
	
	public boolean isDisconnect()
	{
		return !connectFlag;
	}
	
	public String getRemoteIpAddress()
	{
		return remoteIpAddress;
	}
	
	
	/**
	 * Writes all four fields under their field names, with connectFlag as a JSON boolean and the
	 * timestamp unchanged as a number.
	 */
	public JsonObject toJsonObject()
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("oshiDaemonUniqueId", oshiDaemonUniqueId);
		jsonObject.add("timestamp", timestamp);
		jsonObject.add("connectFlag", connectFlag);
		jsonObject.add("remoteIpAddress", remoteIpAddress);

		return jsonObject;
	}
}
