/*
 * Takes a snapshot of every process OSHI lists: it counts processes per state, builds a
 * ProcessInfo for each one, and serializes the result sorted by a chosen order. Each snapshot
 * receives the previous one and looks up that snapshot's ProcessInfo and raw OSProcess by PID.
 * This lookup lets deltas and CPU load between ticks be computed, so callers must keep the prior
 * instance and pass it back to get rates. The nested comparators serve the ProcessSortOrder cases
 * in getProcessList. toJsonObject emits the state counts and then the sorted process list.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.lib.KeyValuePair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;

public class ProcessListInfo extends AbstractInfo
{
   /**
    * Each constant maps to exactly one comparator in getProcessList, so any new constant needs a
    * matching case there.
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
      CPU_LOAD_PERCENT_REVERSE,
      
   }
   
   /**
    * Each comparator compares one ProcessInfo getter; the Reverse variants swap the arguments
    * rather than negating the result.
    */
   public static class ProcessPIDComparator implements Comparator<ProcessInfo>
   {
       @Override
       public int compare (ProcessInfo p1, ProcessInfo p2)
       {
           return Integer.compare(p1.getProcessId(), p2.getProcessId());
       }
   }

   public static class ProcessPIDReverseComparator implements Comparator<ProcessInfo>
   {
       @Override
       public int compare (ProcessInfo p1, ProcessInfo p2)
       {
           return Integer.compare(p2.getProcessId(), p1.getProcessId());
       }
   }

   /**
    * Names compare ignoring case, so "java" and "Java" count as equal and keep their relative
    * order under List.sort.
    */
   public static class ProcessNameComparator implements Comparator<ProcessInfo>
   {
       @Override
       public int compare (ProcessInfo p1, ProcessInfo p2)
       {
           return p1.getProcessName().compareToIgnoreCase(p2.getProcessName());
       }
   }

   public static class ProcessNameReverseComparator implements Comparator<ProcessInfo>
   {
       @Override
       public int compare (ProcessInfo p1, ProcessInfo p2)
       {
           return p2.getProcessName().compareToIgnoreCase(p1.getProcessName());
       }
   }

   public static class ProcessPhysicalMemoryComparator implements Comparator<ProcessInfo>
   {
       @Override
       public int compare (ProcessInfo p1, ProcessInfo p2)
       {
           return Long.compare(p1.getPhysicalMemoryBytes(), p2.getPhysicalMemoryBytes());
       }
   }

   public static class ProcessPhysicalMemoryReverseComparator implements Comparator<ProcessInfo>
   {
       @Override
       public int compare (ProcessInfo p1, ProcessInfo p2)
       {
           return Long.compare(p2.getPhysicalMemoryBytes(), p1.getPhysicalMemoryBytes());
       }
   }

   public static class ProcessVirtualMemoryComparator implements Comparator<ProcessInfo>
   {
       @Override
       public int compare (ProcessInfo p1, ProcessInfo p2)
       {
           return Long.compare(p1.getVirtualMemoryBytes(), p2.getVirtualMemoryBytes());
       }
   }

   public static class ProcessVirtualMemoryReverseComparator implements Comparator<ProcessInfo>
   {
       @Override
       public int compare (ProcessInfo p1, ProcessInfo p2)
       {
           return Long.compare(p2.getVirtualMemoryBytes(), p1.getVirtualMemoryBytes());
       }
   }

   /**
    * Processes without a previous sample carry -1, so they sort before any measured load ascending
    * and after it in reverse.
    */
   public static class ProcessCpuLoadPercentComparator implements Comparator<ProcessInfo>
   {
       @Override
       public int compare (ProcessInfo p1, ProcessInfo p2)
       {
           return Float.compare(p1.getCpuLoadPercent(), p2.getCpuLoadPercent());
       }
   }

   public static class ProcessCpuLoadPercentReverseComparator implements Comparator<ProcessInfo>
   {
       @Override
       public int compare (ProcessInfo p1, ProcessInfo p2)
       {
           return Float.compare(p2.getCpuLoadPercent(), p1.getCpuLoadPercent());
       }
   }

   /**
    * -1 for the first snapshot; otherwise the gap between the two snapshots' AbstractInfo
    * timestamps.
    */
   private long infoDeltaMillis = -1L;
   /**
    * Counts per state, keyed by the state's enum text.
    */
   private final HashMap<String, Integer> processStatesMap = new HashMap<>();
   /**
    * Raw OSProcess objects are kept so the next snapshot can pass them as previous data for CPU
    * load between ticks.
    */
   private final HashMap<Integer, OSProcess> osProcessMap = new HashMap<>();
   /**
    * Keyed by PID; a PID listed twice keeps only the last ProcessInfo, while the state counts
    * include both entries.
    */
   private final HashMap<Integer, ProcessInfo> processListMap = new HashMap<>();

   /**
    * @param systemInfo
    * @param previousProcessListInfo
    */
   public ProcessListInfo(SystemInfo systemInfo, ProcessListInfo previousProcessListInfo)
   {
      super(OSHISubject.PROCESS_LIST, System.currentTimeMillis());
      if (previousProcessListInfo != null)
      {
         this.infoDeltaMillis = this.getInfoTimestamp() - previousProcessListInfo.getInfoTimestamp();
      }
      for (OSProcess osProcess : systemInfo.getOperatingSystem().getProcesses())
      {
         try
         {
            // A process whose update throws is skipped entirely and is left out of every map, so
            // the next snapshot finds no previous data for it.
            osProcess.updateAttributes();
         }
         catch (Exception ex)
         {
            // skip processes whose attributes cannot be updated
            continue;
         }
         
         //Map for process state checks
         String processState = osProcess.getState().toString();
         // The first process in a state stores 1, and later ones add 1; for example, three running
         // processes leave 3 under that state's text.
         if (!this.processStatesMap.containsKey(processState))
         {
            this.processStatesMap.put(processState, 1);
         }
         else
         {
            this.processStatesMap.put(processState, this.processStatesMap.get(processState) + 1);
         }
         
         //Map for CPU load data 
         this.osProcessMap.put(osProcess.getProcessID(), osProcess);
         
          
         // Matching is by PID only, so a new process or the first snapshot gets null here, and its
         // deltas stay -1.
         ProcessInfo previousProcessInfo = null;
         if (previousProcessListInfo != null)
         {
            previousProcessInfo = previousProcessListInfo.processListMap.get(osProcess.getProcessID());
         }
         OSProcess previousOSProcessData = null;
         if (previousProcessListInfo != null)
         {
            previousOSProcessData = previousProcessListInfo.osProcessMap.get(osProcess.getProcessID());
         }
         ProcessInfo processInfo = new ProcessInfo(systemInfo, osProcess, previousProcessInfo, previousOSProcessData);
         this.processListMap.put(osProcess.getProcessID(), processInfo);
      }
   }
   
   public long getInfoDeltaMillis()
   {
      return this.infoDeltaMillis;
   }
   
   /**
    * Returns one pair for every State constant in enum declaration order, giving 0 to states no
    * process was in, so the list has the same shape each time.
    */
   public List<KeyValuePair<String, Integer>> getProcessStatesList()
   {
      ArrayList<KeyValuePair<String, Integer>> resultList = new ArrayList<>();
      //put all possible process states into the list
      for (OSProcess.State osProcessState : OSProcess.State.values())
      {
         String processState = osProcessState.toString();
         int numberOfProcessesInSameState = 0;
         if (this.processStatesMap.containsKey(processState))
         {
            numberOfProcessesInSameState = this.processStatesMap.get(processState);
         }
         KeyValuePair<String, Integer> keyValuePair = new KeyValuePair<>(processState, numberOfProcessesInSameState);
         resultList.add(keyValuePair);
      }
      return resultList;
   }
   
   public List<ProcessInfo> getProcessList(ProcessSortOrder sortOrder)
   {
      // A new list is built on each call, so sorting it never reorders the internal map.
      ArrayList<ProcessInfo> processInfoList = new ArrayList<>(this.processListMap.values());
      // A null sortOrder throws NullPointerException here. There is no default case, so an
      // unhandled constant would return the list in HashMap order.
      switch (sortOrder)
      {
         case PID:
            //sort by process id
            processInfoList.sort(new ProcessPIDComparator());
            break;
         case PID_REVERSE:
            //sort by process id, but reverse
            processInfoList.sort(new ProcessPIDReverseComparator());
            break;
         case PROCESS_NAME:
            //sort by process name
            processInfoList.sort(new ProcessNameComparator());
            break;
         case PROCESS_NAME_REVERSE:
            //sort by process name, but reverse
            processInfoList.sort(new ProcessNameReverseComparator());
            break;
         case PHYSICAL_MEMORY:
            //sort by physical memory
            processInfoList.sort(new ProcessPhysicalMemoryComparator());
            break;
         case PHYSICAL_MEMORY_REVERSE:
            //sort by physical memory, but reverse
            processInfoList.sort(new ProcessPhysicalMemoryReverseComparator());
            break;
         case VIRTUAL_MEMORY:
            //sort by virtual memory
            processInfoList.sort(new ProcessVirtualMemoryComparator());
            break;
         case VIRTUAL_MEMORY_REVERSE:
            //sort by virtual memory, but reverse
            processInfoList.sort(new ProcessVirtualMemoryReverseComparator());
            break;
         case CPU_LOAD_PERCENT:
            //sort by cpu load
            processInfoList.sort(new ProcessCpuLoadPercentComparator());
            break;
         case CPU_LOAD_PERCENT_REVERSE:
            //sort by cpu load, but reverse
            processInfoList.sort(new ProcessCpuLoadPercentReverseComparator());
            break;
      }
      return processInfoList;
   }

   @Override
   public JsonObject toJsonObject()
   {
      // The AbstractInfo entry point defaults to ascending PID order.
      return toJsonObject(ProcessSortOrder.PID);
   }

   public JsonObject toJsonObject(ProcessSortOrder sortOrder)
   {
      JsonObject o = new JsonObject();
      appendAbstractToJsonObject(o);
      o.add("infoDeltaMillis", this.infoDeltaMillis);
      
      // State counts come from getProcessStatesList, so every state appears, including those with
      // zero processes.
      JsonArray processStatesArray = new JsonArray();
      for (KeyValuePair<String, Integer> keyValuePair : getProcessStatesList())
      {
         String processState = keyValuePair.getKey();
         int numberProcesses = keyValuePair.getValue();
         JsonObject oo = new JsonObject();
         oo.add("processState", processState);
         oo.add("numberProcesses", numberProcesses);
         processStatesArray.add(oo);
      }
      o.add("processStatesArray", processStatesArray);
      
      JsonArray osProcessesArray = new JsonArray();
      // Each process is serialized by ProcessInfo.toJsonObject in the requested order.
      for (ProcessInfo processInfo : getProcessList(sortOrder))
      {
         osProcessesArray.add(processInfo.toJsonObject());
      }
      o.add("osProcessesArray", osProcessesArray);
      
      return o;
   }
}
