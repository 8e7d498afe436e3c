/*
 * Captures every current IP connection from the operating system at construction, keeping a
 * NetworkConnectionInfo for each. In the same pass it counts connections per protocol type and per
 * state name. toJsonObject turns the counts into one entry per protocol, sorted
 * case-insensitively, and for TCP protocols lists a count for every TcpState value. All
 * connections follow in compareTo order.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import oshi.software.os.InternetProtocolStats;
import oshi.software.os.OperatingSystem;

public class NetworkConnectionsListInfo extends AbstractInfo {

	private final ArrayList<NetworkConnectionInfo> networkConnectionsList;
	/**
	 * Maps protocol type to state name to number of connections, e.g. "tcp4" to {"ESTABLISHED" to
	 * 3}. The getter hands out this map itself, so changes made through it alter what toJsonObject
	 * writes.
	 */
	private final HashMap<String, HashMap<String, Integer>> networkConnectionsStatisticMap;

	public NetworkConnectionsListInfo(OperatingSystem operatingSystem) {
		super(AbstractInfo.OSHISubject.NETWORK_CONNECTIONS_LIST, System.currentTimeMillis());

		networkConnectionsList = new ArrayList<NetworkConnectionInfo>();
		networkConnectionsStatisticMap = new HashMap<String, HashMap<String, Integer>>();

		InternetProtocolStats internetProtocolStats = operatingSystem.getInternetProtocolStats();

		for (InternetProtocolStats.IPConnection ipConnection : internetProtocolStats.getConnections()) {

			NetworkConnectionInfo networkConnectionInfo = new NetworkConnectionInfo(ipConnection);
			networkConnectionsList.add(networkConnectionInfo);

			// add connection to statistic
			String protocolType = ipConnection.getType();
			// The state's string form is the inner key. toJsonObject later looks counts up by
			// TcpState.toString, so both sides must use the same text.
			String connectionState = ipConnection.getState().toString();

			// add protocol type if not already in statistic
			if (!networkConnectionsStatisticMap.containsKey(protocolType)) {
				HashMap<String, Integer> hashValueMap = new HashMap<String, Integer>();
				hashValueMap.put(connectionState, 1);
				networkConnectionsStatisticMap.put(protocolType, hashValueMap);

			} else {
				HashMap<String, Integer> hashValueMap = networkConnectionsStatisticMap.get(protocolType);

				if (!hashValueMap.containsKey(connectionState)) {
					hashValueMap.put(connectionState, 1);
				} else {
					hashValueMap.put(connectionState, hashValueMap.get(connectionState) + 1);
				}
			}
		}
	}

	public HashMap<String, HashMap<String, Integer>> getNetworkConnectionsStatisticMap() {
		return networkConnectionsStatisticMap;
	}

	public List<NetworkConnectionInfo> getNetworkConnectionsList() {
		// Sorts a fresh copy on every call, leaving the stored list in capture order.
		ArrayList<NetworkConnectionInfo> resultList = new ArrayList<>(networkConnectionsList);
		Collections.sort(resultList);

		return resultList;
	}

	@Override
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();

		appendAbstractToJsonObject(o);

		// Network connections statistic
		JsonArray networkConnectionsStatisticArray = new JsonArray();

		// sort by protocol
		ArrayList<String> protocolTypeList = new ArrayList<String>(networkConnectionsStatisticMap.keySet());
		protocolTypeList.sort(String.CASE_INSENSITIVE_ORDER);

		// for each protocol...
		for (String protocolType : protocolTypeList) {
			HashMap<String, Integer> hashValueMap = networkConnectionsStatisticMap.get(protocolType);

			JsonObject oo = new JsonObject();
			oo.add("protocolType", protocolType);

			int totalConnections = 0;

			JsonArray connectionStatesArray = new JsonArray();

			// Walking every TcpState value gives a fixed row per state, with 0 for states never
			// seen; totalConnections is the sum of those rows.
			for (InternetProtocolStats.TcpState tcpState : InternetProtocolStats.TcpState.values()) {
				String connectionState = tcpState.toString();

				int numberOfConnections = 0;
				if (hashValueMap.containsKey(connectionState)) {
					numberOfConnections = hashValueMap.get(connectionState);
				}

				totalConnections += numberOfConnections;

				JsonObject ooo = new JsonObject();
				ooo.add("connectionState", connectionState);
				ooo.add("numberOfConnections", numberOfConnections);

				connectionStatesArray.add(ooo);
			}

			oo.add("totalConnections", totalConnections);

			// add connection states only for TCP
			if (protocolType.toLowerCase().startsWith("tcp")) {
				oo.add("connectionStatesArray", connectionStatesArray);
			}

			networkConnectionsStatisticArray.add(oo);
		}

		o.add("networkConnectionsStatisticArray", networkConnectionsStatisticArray);

		// Network connections list
		JsonArray networkConnectionsArray = new JsonArray();

		for (NetworkConnectionInfo networkConnectionInfo : getNetworkConnectionsList()) {
			networkConnectionsArray.add(networkConnectionInfo.toJsonObject());
		}

		o.add("networkConnectionsArray", networkConnectionsArray);

		return o;
	}
}
