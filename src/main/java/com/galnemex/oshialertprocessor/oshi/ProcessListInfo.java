/*
 * Holds a process-list snapshot: a count for each process state and one ProcessInfo per process
 * id, both built from JSON arrays in the constructor and kept in two hash maps.
 * getProcessStatesList lines the counts up with OSHI's OSProcess.State constants. getProcessList
 * copies the processes and sorts them with the nested comparator chosen by ProcessSortOrder.
 * toJsonObject rebuilds both arrays through those two methods, so it writes that normalized,
 * sorted view.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;
import com.galnemex.tools.lib.KeyValuePair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import oshi.software.os.OSProcess;

public class ProcessListInfo
	extends AbstractInfo
{
	private final long infoDeltaMillis;

	/**
	 * Each sort key has an ascending constant and a _REVERSE twin, and getProcessList maps every
	 * constant to the comparator of matching name.
	 */
	public enum ProcessSortOrder
	{
		PID,
		PID_REVERSE,
		PROCESS_NAME,
		PROCESS_NAME_REVERSE,
		PHYSICAL_MEMORY,
		PHYSICAL_MEMORY_REVERSE,
		VIRTUAL_MEMORY,
		VIRTUAL_MEMORY_REVERSE,
		CPU_LOAD_PERCENT,
		CPU_LOAD_PERCENT_REVERSE
	}// ProcessSortOrder

	/**
	 * Sorts ascending by process id through Integer.compare, which returns only the sign, so ids
	 * of any size compare correctly.
	 */
	public static class ProcessPIDComparator implements Comparator<ProcessInfo> 
	{
		public int compare(ProcessInfo p1, ProcessInfo p2) 
		{
			return (Integer.compare(p1.getProcessId(), p2.getProcessId()));
		}
	}// ProcessPIDComparator
	
	/**
	 * The reverse variants swap the arguments instead of negating the result, which gives
	 * descending order on the same key.
	 */
	public static class ProcessPIDReverseComparator implements Comparator<ProcessInfo> 
	{
		public int compare(ProcessInfo p1, ProcessInfo p2) 
		{
			return (Integer.compare(p2.getProcessId(), p1.getProcessId()));
		}
	}// ProcessPIDReverseComparator
	
	/**
	 * Compares names ignoring case, so "Java" and "java" tie and keep their relative order under
	 * List.sort, which is stable.
	 */
	public static class ProcessNameComparator implements Comparator<ProcessInfo> 
	{
		public int compare(ProcessInfo p1, ProcessInfo p2) 
		{
			return (p1.getProcessName().compareToIgnoreCase(p2.getProcessName()));
		}
	}// ProcessNameComparator
		
	public static class ProcessNameReverseComparator implements Comparator<ProcessInfo> 
	{
		public int compare(ProcessInfo p1, ProcessInfo p2) 
		{
			return (p2.getProcessName().compareToIgnoreCase(p1.getProcessName()));
		}
	}// ProcessNameReverseComparator
		
	public static class ProcessPhysicalMemoryComparator implements Comparator<ProcessInfo> 
	{
		public int compare(ProcessInfo p1, ProcessInfo p2) 
		{
			return (Long.compare(p1.getPhysicalMemoryBytes(), p2.getPhysicalMemoryBytes()));
		}
	}// ProcessPhysicalMemoryComparator
	
	public static class ProcessPhysicalMemoryReverseComparator implements Comparator<ProcessInfo> 
	{
		public int compare(ProcessInfo p1, ProcessInfo p2) 
		{
			return (Long.compare(p2.getPhysicalMemoryBytes(), p1.getPhysicalMemoryBytes()));
		}
	}// ProcessPhysicalMemoryReverseComparator
	
	public static class ProcessVirtualMemoryComparator implements Comparator<ProcessInfo> 
	{
		public int compare(ProcessInfo p1, ProcessInfo p2) 
		{
			return (Long.compare(p1.getVirtualMemoryBytes(), p2.getVirtualMemoryBytes()));
		}
	}// ProcessVirtualMemoryComparator
	
	public static class ProcessVirtualMemoryReverseComparator implements Comparator<ProcessInfo> 
	{
		public int compare(ProcessInfo p1, ProcessInfo p2) 
		{
			return (Long.compare(p2.getVirtualMemoryBytes(), p1.getVirtualMemoryBytes()));
		}
	}// ProcessVirtualMemoryReverseComparator
	
	/**
	 * Float.compare puts NaN after every number and puts the -1 default of a missing
	 * cpuLoadPercent before every real load.
	 */
	public static class ProcessCpuLoadPercentComparator implements Comparator<ProcessInfo> 
	{
		public int compare(ProcessInfo p1, ProcessInfo p2) 
		{
			return (Float.compare(p1.getCpuLoadPercent(), p2.getCpuLoadPercent()));
		}
	}// ProcessCpuLoadPercentComparator
	
	public static class ProcessCpuLoadPercentReverseComparator implements Comparator<ProcessInfo> 
	{
		public int compare(ProcessInfo p1, ProcessInfo p2) 
		{
			return (Float.compare(p2.getCpuLoadPercent(), p1.getCpuLoadPercent()));
		}
	}// ProcessCpuLoadPercentReverseComparator
	
	/**
	 * Maps a state name to its process count; if a state is listed twice, the count from its last
	 * entry wins.
	 */
	private final HashMap<String,Integer> processStatesMap = new HashMap<String,Integer>();
	/**
	 * Maps a process id to its record. A later record with an id already seen replaces the earlier
	 * one, and records lacking processId all share the key -1.
	 */
	private final HashMap<Integer,ProcessInfo> processListMap = new HashMap<Integer,ProcessInfo>();
	
	
	/**
	 * Both arrays must be present and must be arrays: jo.get returns null for a missing key, and
	 * asArray then fails. asObject likewise fails on an element that is not an object.
	 */
	public ProcessListInfo (JsonObject jo)
	{
		super(jo);
		infoDeltaMillis = jo.getLong("infoDeltaMillis", -1);
		JsonArray processStatesArray = jo.get("processStatesArray").asArray();
		for (JsonValue jv : processStatesArray) 
		{
			JsonObject ojo = jv.asObject();
			String processState = ojo.getString("processState", "");
			int numberProcesses = ojo.getInt("numberProcesses", -1);
			processStatesMap.put(processState, numberProcesses);
		}// for (JsonValue jv : processStatesArray)

		JsonArray osProcessesArray = jo.get("osProcessesArray").asArray();
		for (JsonValue jv : osProcessesArray) 
		{
			JsonObject ojo = jv.asObject();
			ProcessInfo processInfo = new ProcessInfo(ojo);
			processListMap.put(processInfo.getProcessId(), processInfo);
		}// for (JsonValue jv : osProcessesArray)
	}// constructor()


	public long getInfoDeltaMillis()
	{
		return infoDeltaMillis;
	}// getInfoDeltaMillis()
	
	
	/**
	 * Returns one pair per OSProcess.State constant, in the enum's declaration order, keyed by
	 * toString. A state absent from the map gets 0, and map entries whose name matches no constant
	 * are left out. For example, a map holding only RUNNING=3 yields RUNNING with 3 and every
	 * other state with 0.
	 */
	public List<KeyValuePair<String,Integer>> getProcessStatesList()
	{
		final ArrayList<KeyValuePair<String,Integer>> resultList = new ArrayList<KeyValuePair<String,Integer>>();
		for (OSProcess.State osProcessState : OSProcess.State.values()) 
		{
			String processState = osProcessState.toString();
			int numberOfProcessesInSameState = 0;
			if (processStatesMap.containsKey(processState))
			{
				numberOfProcessesInSameState = processStatesMap.get(processState);
			}
			KeyValuePair<String,Integer> keyValuePair = new KeyValuePair<String,Integer>(processState, numberOfProcessesInSameState);
			resultList.add(keyValuePair);
		}// for (OSProcess.State osProcessState : OSProcess.State.values())
		return resultList;
	}// getProcessStatesList()
	
	
	/**
	 * Copies the map values into a new list so that sorting never touches the map. Since HashMap
	 * gives no order, the list is ordered only by the chosen comparator, and ties keep whatever
	 * order the copy had. A null sortOrder makes the switch throw NullPointerException.
	 */
	public List<ProcessInfo> getProcessList(ProcessSortOrder sortOrder)
	{
		ArrayList<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>(processListMap.values());
		switch (sortOrder)
		{
			case PID:
				processInfoList.sort(new ProcessPIDComparator());
				break;

			case PID_REVERSE:
				processInfoList.sort(new ProcessPIDReverseComparator());
				break;

			case PROCESS_NAME:
				processInfoList.sort(new ProcessNameComparator());
				break;

			case PROCESS_NAME_REVERSE:
				processInfoList.sort(new ProcessNameReverseComparator());
				break;

			case PHYSICAL_MEMORY:
				processInfoList.sort(new ProcessPhysicalMemoryComparator());
				break;

			case PHYSICAL_MEMORY_REVERSE:
				processInfoList.sort(new ProcessPhysicalMemoryReverseComparator());
				break;

			case VIRTUAL_MEMORY:
				processInfoList.sort(new ProcessVirtualMemoryComparator());
				break;

			case VIRTUAL_MEMORY_REVERSE:
				processInfoList.sort(new ProcessVirtualMemoryReverseComparator());
				break;

			case CPU_LOAD_PERCENT:
				processInfoList.sort(new ProcessCpuLoadPercentComparator());
				break;

			case CPU_LOAD_PERCENT_REVERSE:
				processInfoList.sort(new ProcessCpuLoadPercentReverseComparator());
				break;
		}// switch (sortOrder)
		return processInfoList;
	}// getProcessList()
	
	
	/**
	 * Uses PID order, so the no-argument form lists processes by ascending id.
	 */
	public JsonObject toJsonObject()
	{
		return (toJsonObject(ProcessSortOrder.PID));
	}// toJsonObject()

	
	/**
	 * States are written from getProcessStatesList rather than the stored map, so reading this
	 * output back gives a zero entry for every known state and drops unknown ones. Processes are
	 * written in sortOrder, but the constructor loses that order when it rebuilds the map.
	 */
	public JsonObject toJsonObject(ProcessSortOrder sortOrder)
	{
		JsonObject jo = new JsonObject();
		appendAbstractToJsonObject(jo);
		jo.add("infoDeltaMillis", infoDeltaMillis);
		JsonArray processStatesArray = new JsonArray();
		for (KeyValuePair<String,Integer> keyValuePair : getProcessStatesList())
		{
			String processState = keyValuePair.getKey();
			int numberProcesses = keyValuePair.getValue();
			JsonObject ojo = new JsonObject();
			ojo.add("processState", processState);
			ojo.add("numberProcesses", numberProcesses);
			processStatesArray.add(ojo);
		}// for (KeyValuePair<String,Integer> keyValuePair : getProcessStatesList())
		jo.add("processStatesArray", processStatesArray);
		JsonArray osProcessesArray = new JsonArray();
		for (ProcessInfo processInfo : getProcessList(sortOrder))
		{
			osProcessesArray.add(processInfo.toJsonObject());
		}
		jo.add("osProcessesArray", osProcessesArray);
		return jo;
	}// toJsonObject()

	
}// ProcessListInfo
