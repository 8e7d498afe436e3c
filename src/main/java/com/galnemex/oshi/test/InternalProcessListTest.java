package com.galnemex.oshi.test;

import com.galnemex.oshi.lib.ProcessInfo;
import com.galnemex.oshi.lib.ProcessListInfo;
import com.galnemex.tools.lib.KeyValuePair;

import oshi.SystemInfo;

/**
 * Prints the process list twice. The first is ordered by PID; the second receives the first as
 * predecessor and uses the reverse physical memory order.
 */
public class InternalProcessListTest {

	
	public static void main(String[] args) {
		try {
			// SystemInfo is an expensive to create and should not be done often,
			// so it is just once at the start.
			SystemInfo systemInfo = new SystemInfo();
			
			// Get the first process list.
			// Calls down to Oshi systemInfo object to obtain current process and memory values.
			ProcessListInfo previousProcessListInfo = printProcessList(systemInfo, null, ProcessListInfo.ProcessSortOrder.PID);  // first calculation without any previous info
			
			// Wait a little bit and get the process list again.
			Thread.currentThread().sleep(3000);
			// The sort order is applied only when the list is read, so each call can choose its
			// own order.
			previousProcessListInfo = printProcessList(systemInfo, previousProcessListInfo, ProcessListInfo.ProcessSortOrder.PHYSICAL_MEMORY_REVERSE);
		}
	    catch (Exception e) {
	    	// oops - let's see what happened
	    	e.printStackTrace();
	    }
	}

	
	/**
	 * Prints counts per process state, then one line per process in the requested order. Returns
	 * the list for the next call.
	 */
	private static ProcessListInfo printProcessList(SystemInfo systemInfo, ProcessListInfo previousProcessListInfo, ProcessListInfo.ProcessSortOrder sortOrder) {
		ProcessListInfo processListInfo = new ProcessListInfo(systemInfo, previousProcessListInfo);
		System.out.println("============================================================");
		for (KeyValuePair<String,Integer> keyValuePair : processListInfo.getProcessStatesList()) {
			String processState = keyValuePair.getKey();
			// Auto-unboxing throws NullPointerException if a pair holds a null count.
			int numberProcesses = keyValuePair.getValue();
			System.out.println(processState + " = " + numberProcesses);
		}
		System.out.println("------------------------------------------------------------");
		
		// The order comes from sortOrder, not from collection order.
		for (ProcessInfo processInfo : processListInfo.getProcessList(sortOrder)) {
			int pid = processInfo.getProcessId();
			String name = processInfo.getProcessName();
			float cpuLoadPercent = processInfo.getCpuLoadPercent();
			float physicalMemoryPercent = processInfo.getPhysicalMemoryPercent();
			System.out.print("PID = " + pid + ", ");
			System.out.print("Name = " + name + ", ");
			System.out.print("CPU = " + cpuLoadPercent + "%, ");
			System.out.print("Memory = " + physicalMemoryPercent + "%, ");
			System.out.println();
		}
		
		return processListInfo;
	}

}
