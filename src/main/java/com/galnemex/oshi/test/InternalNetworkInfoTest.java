package com.galnemex.oshi.test;

import com.galnemex.oshi.lib.NetworkInfo;
import com.galnemex.oshi.lib.NetworkInterfaceInfo;

import oshi.SystemInfo;

/**
 * Prints host-level network settings and every interface twice, three seconds apart. The second
 * NetworkInfo receives the first so rates can be computed.
 */
public class InternalNetworkInfoTest {
	
	
	public static void main(String[] args) {
		try {
			// SystemInfo is expensive to create and should not be done often,
			// so this is just once at the start.
			SystemInfo systemInfo = new SystemInfo();
			
			// Create first network information object.
			// Calls down to Oshi systemInfo object to obtain current network values.
			NetworkInfo previousNetworkInfo = printNetworkInfo(systemInfo, null);  // first calculation without any previous info
			
			// Wait a little bit and get more network information.
			// Passing previous network information allows network rate calculations.
			Thread.currentThread().sleep(3000);
			previousNetworkInfo = printNetworkInfo(systemInfo, previousNetworkInfo);
		}
	    catch (Exception e) {
	    	// oops - let's see what happened
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Returns the new NetworkInfo for use as the next call's predecessor. Null marks the first
	 * sample.
	 */
	private static NetworkInfo printNetworkInfo(SystemInfo systemInfo, NetworkInfo previousNetworkInfo)  {
		NetworkInfo networkInfo = new NetworkInfo(systemInfo, previousNetworkInfo);
		System.out.println("============================================================");
		// Timestamp and delta are printed exactly as NetworkInfo reports them.
		System.out.println("infoTimestamp = " + networkInfo.getInfoTimestamp());
		System.out.println("infoDeltaMillis = " + networkInfo.getInfoDeltaMillis());
		System.out.println("hostName = " + networkInfo.getHostName());
		System.out.println("ipv4DefaultGateway = " + networkInfo.getIpv4DefaultGateway());
		System.out.println("ipv6DefaultGateway = " + networkInfo.getIpv6DefaultGateway());
		System.out.println("dnsServers = " + networkInfo.getDnsServers());
		// Each interface block is preceded by a dashed line, so the separator comes before the
		// pairs, not after them.
		for (NetworkInterfaceInfo networkInterfaceInfo : networkInfo.getNetworkInterfaces()) {
			// Output all the information as JSON formatted attribute value pairs.
			System.out.println("------------------------------------------------------------");
			String jsonString = networkInterfaceInfo.toJsonObject().toString();
			String[] jsonPairs = jsonString.split(",");
			for (String jsonPair : jsonPairs) {
				System.out.println(jsonPair);
			}
		}
		return networkInfo;
	}

}
