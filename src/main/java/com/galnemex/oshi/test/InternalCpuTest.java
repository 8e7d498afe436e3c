package com.galnemex.oshi.test;

import com.galnemex.oshi.lib.CpuInfo;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;

/**
 * Prints two CPU snapshots three seconds apart. The second is built with the first as its
 * predecessor, so it can report rates.
 */
public class InternalCpuTest {
	
	
	public static void main(String[] args) {
		try {
			// SystemInfo and CentralProcessor are expensive to create and should not be done often,
			// so these are just once at the start.
			SystemInfo systemInfo = new SystemInfo();
			CentralProcessor centralProcessor = systemInfo.getHardware().getProcessor();
			
			// Create first cpu information object.
			// Calls down to Oshi centralProcessor object to obtain current cpu values.
			long collectDataMillis = 1000;  // how long to wait to collect data
			// The first call gets null as its predecessor. The same collection time is passed to
			// both calls.
			CpuInfo previousCpuInfo = printCpuInfo(centralProcessor, null, collectDataMillis);  // first calculation without any previous info
			
			// Wait a little bit and get more cpu information.
			// Passing previous cpu information allows cpu rate calculations.
			Thread.currentThread().sleep(3000);
			previousCpuInfo = printCpuInfo(centralProcessor, previousCpuInfo, collectDataMillis);  // second calculation using previousCpuInfo
		}
	    catch (Exception e) {
	    	// oops - let's see what happened
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Returns the new CpuInfo so the caller can pass it in as the predecessor on the next call.
	 */
	private static CpuInfo printCpuInfo(CentralProcessor centralProcessor, CpuInfo previousCpuInfo, long collectDataMillis) {
		CpuInfo cpuInfo = new CpuInfo(centralProcessor, previousCpuInfo, collectDataMillis);
		System.out.println("============================================================");
		String jsonString = cpuInfo.toJsonObject().toString();
		// Splitting on every comma puts one pair per line, but a value that itself contains a
		// comma is also split.
		String[] jsonPairs = jsonString.split(",");
		for (String jsonPair : jsonPairs) {
			System.out.println(jsonPair);
		}
		return cpuInfo;
	}
}
