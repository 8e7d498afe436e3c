package com.galnemex.oshi.test;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.hardware.VirtualMemory;
import oshi.software.os.FileSystem;
import oshi.software.os.NetworkParams;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/*
 * This Java code attempts to show some of the basic features and usage of the OSHI library.
 */

public class InternalTest {
	/**
	 * Joins DNS servers and interface addresses into a single printable string.
	 */
	private static final String IP_ADDRESS_SEPARATOR = ";";

	
	/**
	 * Prints each section once, in order. An exception in any section skips all the sections after
	 * it.
	 */
	public static void main(String[] args) {
		try {
			// Create the base OSHI objects, 
			// these are just a system representation that is used by the methods to retrieve information.
			// Note: These are probably expensive to create and should not be done often, so best to do it once at the start.
			SystemInfo systemInfo = new SystemInfo();
			OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
			HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
			CentralProcessor centralProcessor = hardwareAbstractionLayer.getProcessor();
			
			// get operating system information
			System.out.println();
			System.out.println("--- OS ---");
			System.out.println("OS Manufacturer = " + operatingSystem.getManufacturer());
			System.out.println("OS Family = " + operatingSystem.getFamily());
			// Prints a blank instead of "null" when no version string is available.
			System.out.println("OS Version = " + nullToBlank(operatingSystem.getVersionInfo().getVersion()));
			System.out.println("System Boot Timestamp = " + operatingSystem.getSystemBootTime());
			System.out.println("System Up Time (seconds) = " + operatingSystem.getSystemUptime());
			System.out.println("Current Number of Processes = " + operatingSystem.getProcessCount());
			System.out.println("Current Number of Threads = " + operatingSystem.getThreadCount());
			
			// CPU information
			System.out.println();
			System.out.println("--- CPU ---");
			System.out.println("Physical Processors = " + centralProcessor.getPhysicalProcessorCount());
			System.out.println("Logical Processors = " + centralProcessor.getLogicalProcessorCount());
			// Blocks for about one second while measuring. The 0..1 fraction is scaled to percent,
			// so 0.25 prints as 25.0%.
			double systemCpuLoadPercent = centralProcessor.getSystemCpuLoad(1000)*100;
			System.out.println("systemCpuLoadPercent = " + systemCpuLoadPercent + "%");
			System.out.println("Total Context Switches = " + centralProcessor.getContextSwitches());
			System.out.println("Total Interrupts = " + centralProcessor.getInterrupts());
			
			// physical memory information
			System.out.println();
			System.out.println("--- Physical Memory ---");
			GlobalMemory globalMemory = systemInfo.getHardware().getMemory();
			long totalPhysicalMemoryBytes = globalMemory.getTotal();
			// 1073741824 is 2^30 bytes. Float division keeps the fraction, so 17179869184 bytes
			// prints as 16.0.
			float totalPhysicalMemoryGib = totalPhysicalMemoryBytes / 1073741824f;  // bytes per gib
			long availablePhysicalMemoryBytes = globalMemory.getAvailable();
			float availablePhysicalMemoryGib = availablePhysicalMemoryBytes / 1073741824f;  // bytes per gib
			// Used memory is derived as total minus available, in GiB. For example, 16.0 - 6.5
			// gives 9.5.
			float usedPhysicalMemoryGib = totalPhysicalMemoryGib - availablePhysicalMemoryGib;
			System.out.println("totalPhysicalMemory (GiB) = " + totalPhysicalMemoryGib);
			System.out.println("usedPhysicalMemoryGib (GiB) = " + usedPhysicalMemoryGib);
			System.out.println("availablePhysicalMemory (GiB) = " + availablePhysicalMemoryGib);

			// virtual (aka "swap") memory information
			System.out.println();
			System.out.println("--- Virtual Memory (Swap) ---");
			VirtualMemory virtualMemory = globalMemory.getVirtualMemory();
			long maxVirtualMemoryBytes = virtualMemory.getVirtualMax();
			float maxVirtualMemoryGib = maxVirtualMemoryBytes / 1073741824f;  // bytes per gib
			long totalVirtualMemoryBytes = virtualMemory.getSwapTotal();
			float totalVirtualMemoryGib = totalVirtualMemoryBytes / 1073741824f;  // bytes per gib
			long usedVirtualMemoryBytes = virtualMemory.getSwapUsed();
			float usedVirtualMemoryGib = usedVirtualMemoryBytes / 1073741824f;  // bytes per gib
			System.out.println("maxVirtualMemory (GiB) = " + maxVirtualMemoryGib);
			System.out.println("totalVirtualMemory (GiB) = " + totalVirtualMemoryGib);
			System.out.println("usedVirtualMemoryGib (GiB) = " + usedVirtualMemoryGib);
			System.out.println("Number of hard page faults = " + virtualMemory.getSwapPagesIn());
			System.out.println("Number of pages written to swap = " + virtualMemory.getSwapPagesOut());
			
			// network information
			System.out.println();
			System.out.println("--- Network ---");

			// network parameters - these are the same for all interfaces
			NetworkParams networkParams = operatingSystem.getNetworkParams();
			System.out.println("Host name = " + networkParams.getHostName());
			System.out.println("ipv4 default gateway = " + networkParams.getIpv4DefaultGateway());
			System.out.println("ipv6 default gateway = " + networkParams.getIpv6DefaultGateway());
			String[] dnsServers = networkParams.getDnsServers();
			System.out.println("DNS servers = " + getIPAddressesString(dnsServers));

			// network interface information - each network interface has these attributes
			for (NetworkIF networkIF : hardwareAbstractionLayer.getNetworkIFs(true)) {
				// display info only for interfaces with ipv4 or ipv6 address(es)
				String ipv4addresses = getIPAddressesString(networkIF.getIPv4addr());
				String ipv6addresses = getIPAddressesString(networkIF.getIPv6addr());
				// An empty joined string means the interface has no address of that kind.
				if (ipv4addresses.length() > 0 || ipv6addresses.length() > 0) {
					// NetworkIF attributes must be updated before they can be used. 
					networkIF.updateAttributes();
					// only display interfaces with received or sent bytes (bytesRecv and bytesSent)
					if (networkIF.getBytesRecv() > 0 || networkIF.getBytesSent() > 0) {
						System.out.print("Interface: Name = " + networkIF.getName() + ", ");
						System.out.print("ipv4address(es) = " + ipv4addresses + ", ");
						System.out.print("ipv6address(es) = " + ipv6addresses + ", ");
						System.out.print("receivedBytes = " + networkIF.getBytesRecv() + ", ");
						System.out.print("sentBytes = " + networkIF.getBytesSent() + ", ");
						System.out.print("input errors = " + networkIF.getInErrors() + ", ");
						System.out.print("output errors = " + networkIF.getOutErrors());
						System.out.println();
					}
				}
			}
			
			// file system information (mount points)
			System.out.println();
			System.out.println("--- File Systems ---");
			FileSystem fileSystem = operatingSystem.getFileSystem();
			for (OSFileStore osFileStore : fileSystem.getFileStores()) {
				// only get info about OSFileStore's with a size
				long totalSpaceBytes = osFileStore.getTotalSpace();
				// Stores reporting zero or negative total space are skipped, which also keeps the
				// percent below from dividing by zero. The total is read before updateAttributes,
				// so the filter and the printed total both use the pre-update value.
				if (totalSpaceBytes > 0) {
					// OSFileStore attributes must be updated before they can be used. 
					osFileStore.updateAttributes();
					float totalSpaceGib = totalSpaceBytes / 1073741824f;  // bytes per gib
					long freeSpaceBytes = osFileStore.getUsableSpace();
					float freeSpaceGib = freeSpaceBytes / 1073741824f;  // bytes per gib
					// Free percent is free space over total space. For example, 50 GiB free of 200
					// GiB gives 25.0.
					float freeSpacePercent = freeSpaceGib * 100 / totalSpaceGib;
					System.out.print("File System: Name = " + osFileStore.getName() + ", ");
					System.out.print("Mount Point = " + osFileStore.getMount() + ", ");
					System.out.print("total space (GiB) = " + totalSpaceGib + ", ");
					System.out.print("free space (GiB) = " + freeSpaceGib + ", ");
					System.out.print("free space % = " + freeSpacePercent);
					System.out.println();
				}
			}
			// disk information
			System.out.println();
			System.out.println("--- Disk Stores ---");
			for (HWDiskStore hwDiskStore : hardwareAbstractionLayer.getDiskStores()) {
				// HWDiskStore attributes must be updated before they can be used. 
				hwDiskStore.updateAttributes();
				long diskSizeBytes = hwDiskStore.getSize();
				float diskSizeGib = diskSizeBytes / 1073741824f;  // bytes per gib
				System.out.print("Disk Store: Name = " + hwDiskStore.getName() + ", ");
				System.out.print("Model = " + hwDiskStore.getModel() + ", ");
				System.out.print("Size (GiB) = " + diskSizeGib + ", ");
				System.out.print("total I/O reads = " + hwDiskStore.getReads() + ", ");
				System.out.print("total I/O writes = " + hwDiskStore.getWrites() + ", ");
				System.out.print("Current Queue Length = " + hwDiskStore.getCurrentQueueLength() + ", "); 
				// Average time per operation is transfer time divided by reads plus writes. For
				// example, 3000 over 1200 operations is 2.5, which rounds to 3. With no operations
				// the double division gives NaN, and Math.round turns that into 0.
				long averageTransferTimeMillis = Math.round(hwDiskStore.getTransferTime() / (double)(hwDiskStore.getReads()+hwDiskStore.getWrites()));
				System.out.print("averageTransferTime = " + averageTransferTimeMillis + " ms");  
				System.out.println();
			}
			
			// OS process information
			System.out.println();
			System.out.println("--- OS Processes ---");
			for (OSProcess osProcess : operatingSystem.getProcesses()) {
				// osProcess attributes must be updated before they can be used. 
				osProcess.updateAttributes();
				System.out.print("Process: Pid = " + osProcess.getProcessID() + ", ");
				System.out.print("Parent Pid = " + osProcess.getParentProcessID() + ", ");
				System.out.print("State = " + osProcess.getState().toString() + ", ");
				System.out.print("User Id = " + osProcess.getUserID() + ", ");
				System.out.print("Name = " + osProcess.getName() + ", ");
				
				System.out.println();
			}
		}
	    catch (Exception e) {
	    	// oops - let's see what happened
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Converts null to an empty string. Any other value is returned unchanged.
	 */
	private static String nullToBlank(String value) {
		if (value == null) {
			return "";
		} else {
			return value;
		}
	}

	/**
	 * Joins the addresses with the separator, so {"a","b"} becomes "a;b" and a single address gets
	 * no separator. An empty array yields "", and a null array throws NullPointerException in the
	 * loop.
	 */
	private static String getIPAddressesString(String[] ipAddressArr) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String ipAddress : ipAddressArr) {
			if (first) {
				first = false;
			} else {
				sb.append(IP_ADDRESS_SEPARATOR);
			}
			sb.append(ipAddress);
		}
		return sb.toString();
	}

}
