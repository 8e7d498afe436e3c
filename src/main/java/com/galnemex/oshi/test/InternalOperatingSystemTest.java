package com.galnemex.oshi.test;

import com.galnemex.oshi.lib.OperatingSystemInfo;

import oshi.SystemInfo;
import oshi.software.os.OperatingSystem;

/**
 * Prints operating system information twice, three seconds apart. Each snapshot stands alone.
 */
public class InternalOperatingSystemTest {
	
	
	public static void main(String[] args) {
		try {
			// SystemInfo and OperatingSystem are expensive to create and should not be done often,
			// so these are just once at the start.
			SystemInfo systemInfo = new SystemInfo();
			OperatingSystem operatingSystem = systemInfo.getOperatingSystem();

			// Create first operating system information object.
			printOperatingSystemInfo(operatingSystem);
			
			// Wait a little bit and get operating system information again.
			Thread.currentThread().sleep(3000);
			printOperatingSystemInfo(operatingSystem);
		}
	    catch (Exception e) {
	    	// oops - let's see what happened
	    	e.printStackTrace();
	    }
	}
	
	
	/**
	 * Builds a new OperatingSystemInfo from the shared OperatingSystem on every call, so values
	 * reflect the moment of the call.
	 */
	private static void printOperatingSystemInfo(OperatingSystem operatingSystem) {
		// Get information.
		OperatingSystemInfo operatingSystemInfo = new OperatingSystemInfo(operatingSystem);
		System.out.println("============================================================");

		// Output all the information as JSON formatted attribute value pairs.
		String jsonString = operatingSystemInfo.toJsonObject().toString();
		// One pair per line. A value containing a comma is also split.
		String[] jsonPairs = jsonString.split(",");
		for (String jsonPair : jsonPairs) {
			System.out.println(jsonPair);
		}
	}

}
