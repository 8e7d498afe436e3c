/*
 * Holds one process's metrics, read from an OSHI OSProcess when the object is built, plus deltas
 * against the same process's previous sample. ProcessListInfo builds one per process for each
 * snapshot and passes in the ProcessInfo and OSProcess it kept for that PID last time. When those
 * are null, the delta fields and cpuLoadPercent keep their -1 marker. The per-second and MiB
 * getters derive values on demand, and toJsonObject writes raw, delta and derived values together.
 * Instances order by process id.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;

public class ProcessInfo implements Comparable<ProcessInfo>
{
   private final long infoTimestamp; 
   /**
    * Stays -1 without a previous sample, and the per-second getters treat any value of zero or
    * less as having no interval.
    */
   private long infoDeltaMillis = -1L;
   private final int processId;
   private final int parentProcessId;
   private final long processStartTimestamp;
   private final int processPriority;
   private final OSProcess.State processState;
   private final String userId; 
   private final String processName;
   private final String commandLine;
   private final int threadCount;
   private final long openFiles;
   private float cpuLoadPercent = -1; //stays -1 without previous process data
   /**
    * Not final because the constructor may clamp it to 0 after assigning it.
    */
   private float cpuLoadCumulativePercent; 
   private final int logicalProcessorCount;
   private final long totalSoftPageFaults;
   /**
    * The delta fields use -1 to mean there was no previous ProcessInfo to subtract from.
    */
   private long deltaSoftPageFaults = -1;
   private final long totalHardPageFaults;
   private long deltaHardPageFaults = -1;
   private final long virtualMemoryBytes; 
   private final long physicalMemoryBytes;
   private final float physicalMemoryPercent;
   /**
    * Read again from the hardware for every process, and used as the divisor for
    * physicalMemoryPercent.
    */
   private final long totalSystemMemory;
   private final long totalKernelTimeMillis;
   private final long totalUserTimeMillis;
   private final long totalBytesRead;
   private long deltaBytesRead = -1;
   private final long totalBytesWritten;
   private long deltaBytesWritten = -1;
   

   /**
    * @param systemInfo
    * @param osProcess
    * @param previousProcessInfo
    * @param previousOSProcessData
    */
   public ProcessInfo (SystemInfo systemInfo, OSProcess osProcess, ProcessInfo previousProcessInfo, OSProcess previousOSProcessData)
   {      
      this.totalSystemMemory = systemInfo.getHardware().getMemory().getTotal();
      this.logicalProcessorCount = systemInfo.getHardware().getProcessor().getLogicalProcessorCount();
      
      
      // The sample time is taken per process, so each delta uses that process's own sampling
      // moment; for example, samples at 10000 and 12000 give an infoDeltaMillis of 2000.
      this.infoTimestamp = System.currentTimeMillis();
      if (previousProcessInfo != null)
      {
         this.infoDeltaMillis = this.infoTimestamp - previousProcessInfo.infoTimestamp;
      }
      
      this.processId = osProcess.getProcessID();
      this.parentProcessId = osProcess.getParentProcessID();
      this.processStartTimestamp = osProcess.getStartTime();
      this.processPriority = osProcess.getPriority();
      this.processState = osProcess.getState();
      this.userId = osProcess.getUserID(); 
      this.processName = osProcess.getName();
      this.commandLine = osProcess.getCommandLine();
      this.threadCount = osProcess.getThreadCount();
      this.openFiles = osProcess.getOpenFiles();
      
      if (previousOSProcessData != null)
      {
         // OSHI's load between ticks needs the prior OSProcess object of the same process, and the
         // returned fraction is scaled by 100 to give a percent.
         this.cpuLoadPercent = (float)(osProcess.getProcessCpuLoadBetweenTicks(previousOSProcessData) * 100D);
      }
      this.cpuLoadCumulativePercent = (float)(osProcess.getProcessCpuLoadCumulative() * 100D);
      // Anything below 0.001 percent, negatives included, becomes 0; for example, 0.0004 is stored
      // as 0.
      if (this.cpuLoadCumulativePercent < 0.001F)
      {
         this.cpuLoadCumulativePercent = 0F;
      }
      
      this.totalSoftPageFaults = osProcess.getMinorFaults();
      if (previousProcessInfo != null)
      {
         // Each delta subtracts the previous sample's cumulative total, so 1500 faults now and
         // 1200 before gives 300.
         this.deltaSoftPageFaults = this.totalSoftPageFaults - previousProcessInfo.totalSoftPageFaults;
      }
      this.totalHardPageFaults = osProcess.getMajorFaults();
      if (previousProcessInfo != null)
      {
         this.deltaHardPageFaults = this.totalHardPageFaults - previousProcessInfo.totalHardPageFaults;
      }
      
      this.virtualMemoryBytes = osProcess.getVirtualSize(); // virtual size 
      this.physicalMemoryBytes = osProcess.getResidentSetSize(); // resident set size - the number of pages that the associated process has in main memory
      // Worked in double before the cast; for example, a 512 MiB resident set out of 8 GiB gives
      // 6.25. A total of 0 yields Infinity or NaN rather than an exception.
      this.physicalMemoryPercent = (float)(100D * osProcess.getResidentSetSize() / this.totalSystemMemory);
      
      this.totalKernelTimeMillis = osProcess.getKernelTime();
      this.totalUserTimeMillis = osProcess.getUserTime();
      
      this.totalBytesRead = osProcess.getBytesRead();
      if (previousProcessInfo != null)
      {
         this.deltaBytesRead = this.totalBytesRead - previousProcessInfo.totalBytesRead;
      }
      this.totalBytesWritten = osProcess.getBytesWritten();
      if (previousProcessInfo != null)
      {
         this.deltaBytesWritten = this.totalBytesWritten - previousProcessInfo.totalBytesWritten;
      }
   
   }
      
   public long getInfoTimestamp()
   {
      return this.infoTimestamp;
   }
   
   public long getInfoDeltaMillis()
   {
      return this.infoDeltaMillis;
   }
   
   public int getProcessId()
   {
      return this.processId;
   }
   
   public int getParentProcessId()
   {
      return this.parentProcessId;
   }
   
   public long getProcessStartTimestamp()
   {
      return this.processStartTimestamp;
   }
   
   public int getProcessPriority()
   {
      return this.processPriority;
   }
   
   public OSProcess.State getProcessState()
   {
      return this.processState;
   }
   
   public String getUserId()
   {
      return this.userId;
   }

   public String getProcessName()
   {
      return this.processName;
   }

   public String getCommandLine()
   {
      return this.commandLine;
   }

   public int getThreadCount()
   {
      return this.threadCount;
   }

   public long getOpenFiles()
   {
      return this.openFiles;
   }
   
   public float getCpuLoadPercent()
   {
      return this.cpuLoadPercent;
   }
   
   public float getCpuLoadCumulativePercent()
   {
      return this.cpuLoadCumulativePercent;
   }
   
   public int getLogicalProcessorCount()
   {
      return this.logicalProcessorCount;
   }
   
   public long getTotalSoftPageFaults()
   {
      return this.totalSoftPageFaults;
   }

   public long getDeltaSoftPageFaults()
   {
      return this.deltaSoftPageFaults;
   }
   
   public long getSoftPageFaultsPerSecond()
   {
      // A rate needs both a positive interval and a real delta, otherwise -1; for example, a delta
      // of 30 faults over 2000 ms is 0.015 per ms, times 1000 is 15 per second.
      if ((this.infoDeltaMillis > 0) && (this.deltaSoftPageFaults != -1))
      {
         double softPageFaultsPerMilli = (double)this.deltaSoftPageFaults / (double)this.infoDeltaMillis;
         return Math.round(softPageFaultsPerMilli * 1000D);
      }
      return -1L;
   }
   
   public long getTotalHardPageFaults()
   {
      return this.totalHardPageFaults;
   }

   public long getDeltaHardPageFaults()
   {
      return this.deltaHardPageFaults;
   }
   
   public long getHardPageFaultsPerSecond()
   {
      // Same rule as the soft-fault rate, applied to the hard-fault delta.
      if ((this.infoDeltaMillis > 0) && (this.deltaHardPageFaults != -1))
      {
         double hardPageFaultsPerMilli = (double)this.deltaHardPageFaults / (double)this.infoDeltaMillis;
         return Math.round(hardPageFaultsPerMilli * 1000D);
      }
      return -1L;
   }
   
   public long getVirtualMemoryBytes()
   {
      return this.virtualMemoryBytes;
   }
   
   public float getVirtualMemoryMiB()
   {
      // Divides by 1048576 (2 to the 20th); for example, 2097152 bytes gives 2.0 MiB. Float
      // precision limits the result for very large sizes.
      return (float)this.virtualMemoryBytes / 1048576F;
   }
   
   public long getPhysicalMemoryBytes()
   {
      return this.physicalMemoryBytes;
   }
   
   public float getPhysicalMemoryMiB()
   {
      return (float)this.physicalMemoryBytes / 1048576F;
   }
   
   public float getPhysicalMemoryPercent()
   {
      return this.physicalMemoryPercent;
   }
   
   public long getTotalSystemMemory()
   {
      return this.totalSystemMemory;
   }
   
   public long getTotalKernelTimeMillis()
   {
      return this.totalKernelTimeMillis;
   }
   
   public long getTotalUserTimeMillis()
   {
      return this.totalUserTimeMillis;
   }
   
   public long getTotalBytesRead()
   {
      return this.totalBytesRead;
   }

   public long getDeltaBytesRead()
   {
      return this.deltaBytesRead;
   }
   
   public long getBytesReadPerSecond()
   {
      // For example, a delta of 5000 bytes over 2000 ms is 2.5 per ms, which rounds to 2500 per
      // second.
      if ((this.infoDeltaMillis > 0) && (this.deltaBytesRead != -1))
      {
         double bytesReadPerMilli = (double)this.deltaBytesRead / (double)this.infoDeltaMillis;
         return Math.round(bytesReadPerMilli * 1000D);
      }
      return -1L;
   }
   
   public long getTotalBytesWritten()
   {
      return this.totalBytesWritten;
   }
   
   public long getDeltaBytesWritten()
   {
      return this.deltaBytesWritten;
   }
   
   public long getBytesWrittenPerSecond()
   {
      // Same rule as the read rate: -1 unless both the interval and the write delta are available.
      if ((this.infoDeltaMillis > 0) && (this.deltaBytesWritten != -1))
      {
         double bytesWrittenPerMilli = (double)this.deltaBytesWritten / (double)this.infoDeltaMillis;
         return Math.round(bytesWrittenPerMilli * 1000D);
      }
      return -1L;
   }

   /**
    * Orders by process id.
    */
   @Override
   public int compareTo(ProcessInfo otherProcessInfo)
   {
      // Matches ProcessListInfo's ProcessPIDComparator, so natural ordering and PID sort agree.
      return Integer.compare(this.processId, otherProcessInfo.processId);
   }
   
   public JsonObject toJsonObject()
   {
      JsonObject o = new JsonObject();
      o.add("infoTimestamp", this.infoTimestamp);
      o.add("infoDeltaMillis", this.infoDeltaMillis);
      o.add("processId", this.processId);
      o.add("parentProcessId", this.parentProcessId);
      o.add("processStartTimestamp", this.processStartTimestamp);
      o.add("processPriority", this.processPriority);
      // The state is written as its enum text, the same text that ProcessListInfo uses as its
      // state-count key.
      o.add("processState", this.processState.toString());
      o.add("userId", this.userId);
      o.add("processName", this.processName);
      o.add("commandLine", this.commandLine);
      o.add("threadCount", this.threadCount);
      o.add("openFiles", this.openFiles);
      o.add("cpuLoadPercent", this.cpuLoadPercent);
      o.add("cpuLoadCumulativePercent", this.cpuLoadCumulativePercent);
      o.add("logicalProcessorCount", this.logicalProcessorCount);
      o.add("totalSoftPageFaults", this.totalSoftPageFaults);
      o.add("deltaSoftPageFaults", this.deltaSoftPageFaults);
      // Per-second and MiB values are computed at serialization time from the stored fields.
      o.add("softPageFaultsPerSecond", getSoftPageFaultsPerSecond());
      o.add("totalHardPageFaults", this.totalHardPageFaults);
      o.add("deltaHardPageFaults", this.deltaHardPageFaults);
      o.add("hardPageFaultsPerSecond", getHardPageFaultsPerSecond());
      o.add("virtualMemoryBytes", this.virtualMemoryBytes);
      o.add("virtualMemoryMiB", getVirtualMemoryMiB());
      o.add("physicalMemoryBytes", this.physicalMemoryBytes);
      o.add("physicalMemoryMiB", getPhysicalMemoryMiB());
      o.add("physicalMemoryPercent", this.physicalMemoryPercent);
      o.add("totalSystemMemory", this.totalSystemMemory);
      o.add("totalKernelTimeMillis", this.totalKernelTimeMillis);
      o.add("totalUserTimeMillis", this.totalUserTimeMillis);
      o.add("totalBytesRead", this.totalBytesRead);
      o.add("deltaBytesRead", this.deltaBytesRead);
      o.add("bytesReadPerSecond", getBytesReadPerSecond());
      o.add("totalBytesWritten", this.totalBytesWritten);
      o.add("deltaBytesWritten", this.deltaBytesWritten);
      o.add("bytesWrittenPerSecond", getBytesWrittenPerSecond());
      return o;
   }
}
