/*
 * Carries one process's metrics as read from a JsonObject: identity, state, CPU load, page faults,
 * memory, CPU time and disk I/O. Every field is final and is set once in the constructor from the
 * key of the same name, and toJsonObject writes each field back under that key. Nothing is
 * computed here: totals, deltas, per-second rates, MiB and percent figures are each taken from
 * their own key. Instances order by process id alone through compareTo.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class ProcessInfo
	implements Comparable<ProcessInfo>
{
	/**
	 * Both values are copied as given, and nothing in this class checks them against each other or
	 * against the per-second rates below.
	 */
	private final long infoTimestamp;
	private final long infoDeltaMillis;
	private final int processId;
	private final int parentProcessId;
	private final long processStartTimestamp;
	private final int processPriority;
	private final String processState;
	private final String userId;
	private final String processName;
	private final String commandLine;
	private final int threadCount;
	private final long openFiles;
	/**
	 * Both load figures are read as floats with no range enforced, so values above 100 or the -1
	 * default pass through unchanged.
	 */
	private final float cpuLoadPercent;
	private final float cpuLoadCumulativePercent;
	private final int logicalProcessorCount;
	/**
	 * Each fault counter and byte counter arrives as a total, a delta and a per-second value under
	 * separate keys. None is derived from the others here, so they agree only as far as the sender
	 * made them agree.
	 */
	private final long totalSoftPageFaults;
	private final long deltaSoftPageFaults;
	private final long softPageFaultsPerSecond;
	private final long totalHardPageFaults;
	private final long deltaHardPageFaults;
	private final long hardPageFaultsPerSecond;
	private final long virtualMemoryBytes;
	/**
	 * The MiB and percent figures come from their own keys rather than being computed from the
	 * byte counts and totalSystemMemory, so changing one key in the input leaves the other as it
	 * was.
	 */
	private final float virtualMemoryMiB;
	private final long physicalMemoryBytes;
	private final float physicalMemoryMiB;
	private final float physicalMemoryPercent;
	private final long totalSystemMemory;
	private final long totalKernelTimeMillis;
	private final long totalUserTimeMillis;
	private final long totalBytesRead;
	private final long deltaBytesRead;
	private final long bytesReadPerSecond;
	private final long totalBytesWritten;
	private final long deltaBytesWritten;
	private final long bytesWrittenPerSecond;
	
	
	/**
	 * A missing key falls back to -1 for numbers or "" for strings, and for the float fields the
	 * int literal -1 widens to -1.0f. A key that is present but holds the wrong JSON type makes
	 * the minimal-json getter throw instead of using the default.
	 */
	public ProcessInfo (JsonObject jo)
	{
		infoTimestamp = jo.getLong("infoTimestamp", -1);
		infoDeltaMillis = jo.getLong("infoDeltaMillis", -1);
		processId = jo.getInt("processId", -1);
		parentProcessId = jo.getInt("parentProcessId", -1);
		processStartTimestamp = jo.getLong("processStartTimestamp", -1);
		processPriority = jo.getInt("processPriority", -1);
		processState = jo.getString("processState", "");
		userId = jo.getString("userId", "");
		processName = jo.getString("processName", "");
		commandLine = jo.getString("commandLine", "");
		threadCount = jo.getInt("threadCount", -1);
		openFiles = jo.getLong("openFiles", -1);
		cpuLoadPercent = jo.getFloat("cpuLoadPercent", -1);
		cpuLoadCumulativePercent = jo.getFloat("cpuLoadCumulativePercent", -1);
		logicalProcessorCount = jo.getInt("logicalProcessorCount", -1);
		totalSoftPageFaults = jo.getLong("totalSoftPageFaults", -1);
		deltaSoftPageFaults = jo.getLong("deltaSoftPageFaults", -1);
		softPageFaultsPerSecond = jo.getLong("softPageFaultsPerSecond", -1);
		totalHardPageFaults = jo.getLong("totalHardPageFaults", -1);
		deltaHardPageFaults = jo.getLong("deltaHardPageFaults", -1);
		hardPageFaultsPerSecond = jo.getLong("hardPageFaultsPerSecond", -1);
		virtualMemoryBytes = jo.getLong("virtualMemoryBytes", -1);
		virtualMemoryMiB = jo.getFloat("virtualMemoryMiB", -1);
		physicalMemoryBytes = jo.getLong("physicalMemoryBytes", -1);
		physicalMemoryMiB = jo.getFloat("physicalMemoryMiB", -1);
		physicalMemoryPercent = jo.getFloat("physicalMemoryPercent", -1);
		totalSystemMemory =jo.getLong("totalSystemMemory", -1);
		totalKernelTimeMillis = jo.getLong("totalKernelTimeMillis", -1);
		totalUserTimeMillis = jo.getLong("totalUserTimeMillis", -1);
		totalBytesRead = jo.getLong("totalBytesRead", -1);
		deltaBytesRead = jo.getLong("deltaBytesRead", -1);
		bytesReadPerSecond = jo.getLong("bytesReadPerSecond", -1);
		totalBytesWritten = jo.getLong("totalBytesWritten", -1);
		deltaBytesWritten = jo.getLong("deltaBytesWritten", -1);
		bytesWrittenPerSecond = jo.getLong("bytesWrittenPerSecond", -1);
	}// constructor()


	public long getInfoTimestamp()
	{
		return infoTimestamp;
	}// getInfoTimestamp()


	public long getInfoDeltaMillis()
	{
		return infoDeltaMillis;
	}// getInfoDeltaMillis()

	
	/**
	 * Returns -1 when processId was absent. ProcessListInfo keys its map by this value, so several
	 * records without an id collapse into one entry there.
	 */
	public int getProcessId()
	{
		return processId;
	}// getProcessId()


	public int getParentProcessId()
	{
		return parentProcessId;
	}// getParentProcessId()


	public long getProcessStartTimestamp()
	{
		return processStartTimestamp;
	}// getProcessStartTimestamp()


	public int getProcessPriority()
	{
		return processPriority;
	}// getProcessPriority()


	public String getProcessState()
	{
		return processState;
	}// getProcessState()


	public String getUserId()
	{
		return userId;
	}// getUserId()


	/**
	 * ProcessListInfo's name comparators call compareToIgnoreCase on this value, which works
	 * because getString with a default of "" never stores null here.
	 */
	public String getProcessName()
	{
		return processName;
	}// getProcessName()


	public String getCommandLine()
	{
		return commandLine;
	}// getCommandLine()


	public int getThreadCount()
	{
		return threadCount;
	}// getThreadCount()


	public long getOpenFiles()
	{
		return openFiles;
	}// getOpenFiles()


	/**
	 * ProcessListInfo compares this with Float.compare, which orders NaN above every other value
	 * and -0.0 below 0.0.
	 */
	public float getCpuLoadPercent()
	{
		return cpuLoadPercent;
	}// getCpuLoadPercent()


	public float getCpuLoadCumulativePercent()
	{
		return cpuLoadCumulativePercent;
	}// getCpuLoadCumulativePercent()


	public int getLogicalProcessorCount()
	{
		return logicalProcessorCount;
	}// getLogicalProcessorCount()


	public long getTotalSoftPageFaults()
	{
		return totalSoftPageFaults;
	}// getTotalSoftPageFaults()


	public long getDeltaSoftPageFaults()
	{
		return deltaSoftPageFaults;
	}// getDeltaSoftPageFaults()


	public long getSoftPageFaultsPerSecond()
	{
		return softPageFaultsPerSecond;
	}// getSoftPageFaultsPerSecond()


	public long getTotalHardPageFaults()
	{
		return totalHardPageFaults;
	}// getTotalHardPageFaults()


	public long getDeltaHardPageFaults()
	{
		return deltaHardPageFaults;
	}// getDeltaHardPageFaults()


	public long getHardPageFaultsPerSecond()
	{
		return hardPageFaultsPerSecond;
	}// getHardPageFaultsPerSecond()


	/**
	 * ProcessListInfo's memory comparators sort on this value, so a -1 default comes before every
	 * real size in ascending order.
	 */
	public long getVirtualMemoryBytes()
	{
		return virtualMemoryBytes;
	}// getVirtualMemoryBytes()


	public float getVirtualMemoryMiB()
	{
		return virtualMemoryMiB;
	}// getVirtualMemoryMiB()


	public long getPhysicalMemoryBytes()
	{
		return physicalMemoryBytes;
	}// getPhysicalMemoryBytes()


	public float getPhysicalMemoryMiB()
	{
		return physicalMemoryMiB;
	}// getPhysicalMemoryMiB()


	public float getPhysicalMemoryPercent()
	{
		return physicalMemoryPercent;
	}// getPhysicalMemoryPercent()


	public long getTotalSystemMemory()
	{
		return totalSystemMemory;
	}// getTotalSystemMemory()


	public long getTotalKernelTimeMillis()
	{
		return totalKernelTimeMillis;
	}// getTotalKernelTimeMillis()


	public long getTotalUserTimeMillis()
	{
		return totalUserTimeMillis;
	}// getTotalUserTimeMillis()


	public long getTotalBytesRead()
	{
		return totalBytesRead;
	}// getTotalBytesRead()


	public long getDeltaBytesRead()
	{
		return deltaBytesRead;
	}// getDeltaBytesRead()


	public long getBytesReadPerSecond()
	{
		return bytesReadPerSecond;
	}// getBytesReadPerSecond()


	public long getTotalBytesWritten()
	{
		return totalBytesWritten;
	}// getTotalBytesWritten()


	public long getDeltaBytesWritten()
	{
		return deltaBytesWritten;
	}// getDeltaBytesWritten()


	public long getBytesWrittenPerSecond()
	{
		return bytesWrittenPerSecond;
	}// getBytesWrittenPerSecond()


	/**
	 * Orders by processId only, using Integer.compare so no subtraction can overflow. Records with
	 * the same id compare as 0 whatever their other fields hold.
	 */
	public int compareTo(ProcessInfo otherProcessInfo)
	{
		return (Integer.compare(processId, otherProcessInfo.processId));
	}// compareTo()


	/**
	 * Writes every field under the key the constructor reads, including -1 and "" defaults, so
	 * output fed back to the constructor yields the same values.
	 */
	public JsonObject toJsonObject()
	{
		JsonObject jo = new JsonObject();
		jo.add("infoTimestamp", infoTimestamp);
		jo.add("infoDeltaMillis", infoDeltaMillis);
		jo.add("processId", processId);
		jo.add("parentProcessId", parentProcessId);
		jo.add("processStartTimestamp", processStartTimestamp);
		jo.add("processPriority", processPriority);
		jo.add("processState", processState);
		jo.add("userId", userId);
		jo.add("processName", processName);
		jo.add("commandLine", commandLine);
		jo.add("threadCount", threadCount);
		jo.add("openFiles", openFiles);
		jo.add("cpuLoadPercent", cpuLoadPercent);
		jo.add("cpuLoadCumulativePercent", cpuLoadCumulativePercent);
		jo.add("logicalProcessorCount", logicalProcessorCount);
		jo.add("totalSoftPageFaults", totalSoftPageFaults);
		jo.add("deltaSoftPageFaults", deltaSoftPageFaults);
		jo.add("softPageFaultsPerSecond", softPageFaultsPerSecond);
		jo.add("totalHardPageFaults", totalHardPageFaults);
		jo.add("deltaHardPageFaults", deltaHardPageFaults);
		jo.add("hardPageFaultsPerSecond", hardPageFaultsPerSecond);
		jo.add("virtualMemoryBytes", virtualMemoryBytes);
		jo.add("virtualMemoryMiB", virtualMemoryMiB);
		jo.add("physicalMemoryBytes", physicalMemoryBytes);
		jo.add("physicalMemoryMiB", physicalMemoryMiB);
		jo.add("physicalMemoryPercent", physicalMemoryPercent);
		jo.add("totalSystemMemory", totalSystemMemory);
		jo.add("totalKernelTimeMillis", totalKernelTimeMillis);
		jo.add("totalUserTimeMillis", totalUserTimeMillis);
		jo.add("totalBytesRead", totalBytesRead);
		jo.add("deltaBytesRead", deltaBytesRead);
		jo.add("bytesReadPerSecond", bytesReadPerSecond);
		jo.add("totalBytesWritten", totalBytesWritten);
		jo.add("deltaBytesWritten", deltaBytesWritten);
		jo.add("bytesWrittenPerSecond", bytesWrittenPerSecond);
		return jo;
	}// toJsonObject()

	
}// ProcessInfo
