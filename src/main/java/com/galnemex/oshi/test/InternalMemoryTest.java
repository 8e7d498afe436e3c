package com.galnemex.oshi.test;

import com.galnemex.oshi.lib.MemoryInfo;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;

/**
 * Prints memory information twice, three seconds apart. The second MemoryInfo receives the first
 * so page rates can be computed.
 */
public class InternalMemoryTest {

	
	public static void main(String[] args) {
		try {
			// SystemInfo and GlobalMemory are expensive to create and should not be done often,
			// so these are just once at the start.
			SystemInfo systemInfo = new SystemInfo();
			GlobalMemory globalMemory = systemInfo.getHardware().getMemory();
			
			// Create first memory information object.
			// Calls down to Oshi systemInfo object to obtain current memory values.
			MemoryInfo previousMemoryInfo = printMemoryInfo(globalMemory, null);   // first calculation without any previous info
			
			// Wait a little bit and get more memory information.
			// Passing previous memory information allows page rate calculations.
			Thread.currentThread().sleep(3000);
			previousMemoryInfo = printMemoryInfo(globalMemory, previousMemoryInfo);  // second calculation using previousMemoryInfo
		}
	    catch (Exception e) {
	    	// oops - let's see what happened
	    	e.printStackTrace();
	    }
	}

	/**
	 * Returns the new MemoryInfo for use as the next call's predecessor. Null marks the first
	 * sample.
	 */
	private static MemoryInfo printMemoryInfo(GlobalMemory globalMemory, MemoryInfo previousMemoryInfo) {
		// Create physical and virtual memory information.
		MemoryInfo memoryInfo = new MemoryInfo(globalMemory, previousMemoryInfo);
		System.out.println("============================================================");
		
		// Output all the information as JSON formatted attribute value pairs.
		String jsonString = memoryInfo.toJsonObject().toString();
		// One pair per line. A value containing a comma is also split.
		String[] jsonPairs = jsonString.split(",");
		for (String jsonPair : jsonPairs) {
			System.out.println(jsonPair);
		}
		return memoryInfo;
	}
}
