/*
 * Holds one operating-system snapshot read from a JsonObject and writes it back out under the same
 * keys. The constructor hands the object to AbstractInfo first and then reads eight members.
 * toJsonObject works the other way: appendAbstractToJsonObject fills the base entries, then the
 * same eight keys are added, so output fed back to the constructor gives equal values.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class OperatingSystemInfo
	extends AbstractInfo
{
	private final String osManufacturer;
	private final String osFamily;
	private final String osVersion;
	private final String osBuildNumber;
	private final long systemBootTimestamp;
	private final long systemUpTimeSeconds;
	private final int processCount;
	private final int threadCount;
	
	
	/**
	 * A member absent from jo falls back to "" for strings and -1 for numbers, so a caller cannot
	 * tell a missing systemBootTimestamp or processCount from one that was sent as -1.
	 */
	public OperatingSystemInfo (JsonObject jo)
	{
		super(jo);
		osManufacturer = jo.getString("osManufacturer", "");
		osFamily = jo.getString("osFamily", "");
		osVersion = jo.getString("osVersion", "");
		osBuildNumber = jo.getString("osBuildNumber", "");
		systemBootTimestamp = jo.getLong("systemBootTimestamp", -1);
		systemUpTimeSeconds = jo.getLong("systemUpTimeSeconds", -1);
		processCount = jo.getInt("processCount", -1);
		threadCount = jo.getInt("threadCount", -1);
	}// constructor()


	public String getOsManufacturer()
	{
		return osManufacturer;
	}// getOsManufacturer()


	public String getOsFamily()
	{
		return osFamily;
	}// getOsFamily()


	public String getOsVersion()
	{
		return osVersion;
	}// getOsVersion()


	public String getOsBuildNumber()
	{
		return osBuildNumber;
	}// getOsBuildNumber()


	public long getSystemBootTimestamp()
	{
		return systemBootTimestamp;
	}// getSystemBootTimestamp()


	public long getSystemUpTimeSeconds()
	{
		return systemUpTimeSeconds;
	}// getSystemUpTimeSeconds()


	public int getProcessCount()
	{
		return processCount;
	}// getProcessCount()


	public int getThreadCount()
	{
		return threadCount;
	}// getThreadCount()


	/**
	 * Defaults are written back explicitly, so a missing processCount comes out as "processCount":
	 * -1 rather than being left out.
	 */
	public JsonObject toJsonObject()
	{
		JsonObject jo = new JsonObject();
		appendAbstractToJsonObject(jo);
		jo.add("osManufacturer", osManufacturer);
		jo.add("osFamily",osFamily);
		jo.add("osVersion", osVersion);
		jo.add("osBuildNumber", osBuildNumber);
		jo.add("systemBootTimestamp", systemBootTimestamp);
		jo.add("systemUpTimeSeconds", systemUpTimeSeconds);
		jo.add("processCount", processCount);
		jo.add("threadCount", threadCount);
		return jo;
	}// toJsonObject()

	
}// OperatingSystemInfo
