package com.galnemex.oshi.test;

import com.galnemex.oshi.lib.FileStoreInfo;
import com.galnemex.oshi.lib.FileSystemInfo;

import oshi.SystemInfo;
import oshi.software.os.FileSystem;

/**
 * Prints the file stores twice. No earlier snapshot is carried over, so each listing stands alone.
 */
public class InternalFileSystemTest {
	
	
	public static void main(String[] args) {
		try {
			// SystemInfo, OperatingSystem, and FileSystem are expensive to create and should not be done often,
			// so these are just once at the start.
			SystemInfo systemInfo = new SystemInfo();
			FileSystem fileSystem = systemInfo.getOperatingSystem().getFileSystem();

			// Create first file system information object.
			printFileSystemInfo(fileSystem);
			
			// Wait a little bit and get more file system information.
			Thread.currentThread().sleep(3000);
			printFileSystemInfo(fileSystem);
		}
	    catch (Exception e) {
	    	// oops - let's see what happened
	    	e.printStackTrace();
	    }
	}
	
	
	/**
	 * Builds a fresh FileSystemInfo from the shared FileSystem on every call. With no stores, only
	 * the top separator is printed.
	 */
	private static void printFileSystemInfo(FileSystem fileSystem)  {
		FileSystemInfo fileSystemInfo = new FileSystemInfo(fileSystem);
		System.out.println("============================================================");
		for (FileStoreInfo fileStoreInfo : fileSystemInfo.getFileStores()) {
			String jsonString = fileStoreInfo.toJsonObject().toString();
			String[] jsonPairs = jsonString.split(",");
			for (String jsonPair : jsonPairs) {
				System.out.println(jsonPair);
			}
			System.out.println("------------------------------------------------------------");
		}
	}

}
