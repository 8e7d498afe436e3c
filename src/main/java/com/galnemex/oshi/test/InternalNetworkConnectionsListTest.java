/*
 * Prints two snapshots of the host's network connections, three seconds apart, from one shared
 * OperatingSystem handle. Each pass builds a fresh NetworkConnectionsListInfo. It reads that
 * object's JSON form to print per-protocol totals and, where given, per-state counts. It then
 * walks the connection list to print each connection's endpoints and state. The passes share no
 * data, so the second pass is a new snapshot, not a difference from the first.
 */
package com.galnemex.oshi.test;

import com.galnemex.oshi.lib.NetworkConnectionInfo;
import com.galnemex.oshi.lib.NetworkConnectionsListInfo;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;

import oshi.SystemInfo;
import oshi.software.os.OperatingSystem;

public class InternalNetworkConnectionsListTest {

	
	public static void main(String[] args) {
		try {
			// SystemInfo is an expensive to create and should not be done often,
			// so it is just once at the start.
			SystemInfo systemInfo = new SystemInfo();
			OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
			
			// Get the first network connections list.
			// Calls down to Oshi systemInfo object to obtain current network values.
			printNetworkConnectionsList(operatingSystem);
			
			// Wait a little bit and get the network connections list again.
			Thread.currentThread().sleep(3000);
			// The second pass passes no earlier result, so the second block is built the same way
			// as the first.
			printNetworkConnectionsList(operatingSystem);
		}
	    catch (Exception e) {
	    	// oops - let's see what happened
	    	e.printStackTrace();
	    }
	}
	
	private static void printNetworkConnectionsList(OperatingSystem operatingSystem) {
		NetworkConnectionsListInfo networkConnectionsListInfo = new NetworkConnectionsListInfo(operatingSystem);
		System.out.println("============================================================");
		
		JsonObject rootInfoObject = networkConnectionsListInfo.toJsonObject();
		// Protocol totals are read by key from the JSON form, not through getters; each array
		// element is one protocol object.
		JsonArray networkConnectionsStatisticArray = rootInfoObject.get("networkConnectionsStatisticArray").asArray(); 
		for (JsonValue jsonValue : networkConnectionsStatisticArray) {
			JsonObject protocolObject = jsonValue.asObject();
			String protocolType = protocolObject.getString("protocolType", "");
			// Missing keys fall back to "" and -1, so a printed -1 means the count was absent
			// rather than zero.
			int totalConnections = protocolObject.getInt("totalConnections", -1);
			System.out.println(protocolType + " | " + totalConnections + " connections");
			// Only protocols carrying connectionStatesArray get a per-state breakdown; others
			// print just the total line.
			if (protocolObject.names().contains("connectionStatesArray")) {
				HashMap<String,Integer> connectionStatesMap = new HashMap<>();
				JsonArray connectionStatesArray = protocolObject.get("connectionStatesArray").asArray();
				for (JsonValue jValue : connectionStatesArray) {
					JsonObject connectionStateObject = jValue.asObject();
					String connectionState = connectionStateObject.getString("connectionState", "");
					int numberOfConnections = connectionStateObject.getInt("numberOfConnections", -1);
					// A state name seen twice keeps only its last count, because put overwrites.
					connectionStatesMap.put(connectionState, numberOfConnections);
				}
				// put connectionStates in a list so we can sort them
				ArrayList<String> connectionStateList = new ArrayList<>(connectionStatesMap.keySet());
				// HashMap key order is arbitrary, so states are sorted ignoring case, e.g.
				// "closed" before "ESTABLISHED".
				connectionStateList.sort(String.CASE_INSENSITIVE_ORDER);
				for (String connectionState : connectionStateList) {
					// Each key came from this map's key set, so get finds a value to unbox.
					int numberOfConnections = connectionStatesMap.get(connectionState);
					System.out.println("- " + connectionState + " : " + numberOfConnections);
				}
			}
		}
		System.out.println("------------------------------------------------------------");
		for (NetworkConnectionInfo networkConnectionInfo : networkConnectionsListInfo.getNetworkConnectionsList()) {
			System.out.print("protocol = " + networkConnectionInfo.getProtocolType() + ", remote address = " + networkConnectionInfo.getRemoteAddress() + ", remote port = " + networkConnectionInfo.getRemotePort());
			System.out.print(", local address = " + networkConnectionInfo.getLocalAddress() + ", local port = " + networkConnectionInfo.getLocalPort());
			// Connections without a state print "---" and getConnectionState is not called for
			// them.
			if (networkConnectionInfo.hasConnectionState()) {
				System.out.print(", state = " + networkConnectionInfo.getConnectionState().toString());
			} else {
				System.out.print(", state = ---");
			}
			System.out.println();
		}
	}
	
}
