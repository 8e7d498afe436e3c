package com.galnemex.oshi.test;

import com.galnemex.oshi.lib.DiskInfo;
import com.galnemex.oshi.lib.DiskStoreInfo;

import oshi.SystemInfo;

/**
 * Prints every disk store twice, three seconds apart. The second DiskInfo receives the first so
 * rates can be computed.
 */
public class InternalDiskTest {

	
	public static void main(String[] args) {
		try {
			// SystemInfo is expensive to create and should not be done often,
			// so it is just once at the start.
			SystemInfo systemInfo = new SystemInfo();
			
			// Create first disk information object.
			// Calls down to Oshi systemInfo object to obtain current disk values.
			DiskInfo previousDiskInfo = printDiskList(systemInfo, null);  // first calculation without any previous info
			
			// Wait a little bit and get more disk information.
			// Passing previous disk information allows disk rate calculations.
			Thread.currentThread().sleep(3000);
			previousDiskInfo = printDiskList(systemInfo, previousDiskInfo);  // second calculation using previousDiskInfo
		}
		catch (Exception e) {
			// oops - let's see what happened
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns the new DiskInfo for use as the next call's predecessor. Null means there is no
	 * earlier sample.
	 */
	private static DiskInfo printDiskList(SystemInfo systemInfo, DiskInfo previousDiskInfo) {
		DiskInfo diskInfo = new DiskInfo(systemInfo, previousDiskInfo);
		System.out.println("============================================================");
		// Each store prints as its own block ending in a dashed line. With no stores, only the top
		// separator appears.
		for (DiskStoreInfo diskStoreInfo : diskInfo.getDiskStores()) {
			String jsonString = diskStoreInfo.toJsonObject().toString();
			String[] jsonPairs = jsonString.split(",");
			for (String jsonPair : jsonPairs) {
				System.out.println(jsonPair);
			}
			System.out.println("------------------------------------------------------------");
		}
		return diskInfo;
	}
	
}
