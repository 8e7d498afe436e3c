/*
 * Takes a network snapshot at construction: host name, default gateways and DNS servers from the
 * operating system, plus one NetworkInterfaceInfo per qualifying interface, keyed by name. When
 * the preceding NetworkInfo is passed, each interface is paired with the entry of the same name
 * there so its counters get deltas. toJsonObject writes the parameters and then the interfaces
 * sorted by name.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import oshi.SystemInfo;
import oshi.hardware.NetworkIF;
import oshi.software.os.NetworkParams;

public class NetworkInfo extends AbstractInfo {
	/**
	 * Milliseconds since the previous snapshot; it stays -1 without one.
	 */
	private long infoDeltaMillis = -1;
	
	private final String hostName;
	private final String ipv4DefaultGateway;
	private final String ipv6DefaultGateway;
	private final String dnsServers;
	
	private final HashMap<String, NetworkInterfaceInfo> networkInterfaceMap;


	public NetworkInfo(SystemInfo systemInfo, NetworkInfo previousNetworkInfo) {
		super(AbstractInfo.OSHISubject.NETWORK, System.currentTimeMillis());

		if (previousNetworkInfo != null) {
			infoDeltaMillis = getInfoTimestamp() - previousNetworkInfo.getInfoTimestamp();
		}
		
		networkInterfaceMap = new HashMap<>();
		
		// get general network parameters
		NetworkParams networkParams = systemInfo.getOperatingSystem().getNetworkParams();

		this.hostName = networkParams.getHostName();
		this.ipv4DefaultGateway = networkParams.getIpv4DefaultGateway();
		this.ipv6DefaultGateway = networkParams.getIpv6DefaultGateway();
		this.dnsServers = Utils.getIPAddressesString(networkParams.getDnsServers());

		// get network interfaces info
		for (NetworkIF networkIF : systemInfo.getHardware().getNetworkIFs(true)) {
			String interfaceName = networkIF.getName();
			
			// An interface is kept only if it has at least one IPv4 or IPv6 address, its
			// attributes refresh without an exception, and it has received or sent at least one
			// byte. Any other interface is skipped.
			if ( (networkIF.getIPv4addr().length > 0) || (networkIF.getIPv6addr().length > 0) ) {
				try {
					networkIF.updateAttributes();
				} catch(Exception ex) {
					continue;
				}

				if ( (networkIF.getBytesRecv() > 0) || (networkIF.getBytesSent() > 0) ) {
					// If two interfaces share a name, only the first one is kept.
					if (!networkInterfaceMap.containsKey(interfaceName)) {
						// interface not yet added; take its previous info, if any, for the deltas
						NetworkInterfaceInfo previousNetworkInterfaceInfo = null;
						
						if (previousNetworkInfo != null) {
							// Only interfaces that passed these filters last time are in the
							// previous map. An interface seen here for the first time therefore
							// gets a null predecessor and keeps -1 deltas.
							previousNetworkInterfaceInfo = previousNetworkInfo.networkInterfaceMap.get(interfaceName);
						}
						
						NetworkInterfaceInfo networkInterfaceInfo = new NetworkInterfaceInfo(networkIF, previousNetworkInterfaceInfo);
						networkInterfaceMap.put(interfaceName, networkInterfaceInfo);
					}
				}
			}
		}
	}
	
	public long getInfoDeltaMillis() {
		return infoDeltaMillis;
	}

	public String getHostName() {
		return hostName;
	}

	public String getIpv4DefaultGateway() {
		return ipv4DefaultGateway;
	}

	public String getIpv6DefaultGateway() {
		return ipv6DefaultGateway;
	}

	public String getDnsServers() {
		return dnsServers;
	}

	public List<NetworkInterfaceInfo> getNetworkInterfaces() {
		// Builds a new list on each call, sorted case-insensitively by interface name, since the
		// map itself has no order.
		ArrayList<NetworkInterfaceInfo> resultList = new ArrayList<>(networkInterfaceMap.values());
		Collections.sort(resultList);

		return resultList;
	}

	@Override
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();

		appendAbstractToJsonObject(o);
		
		// info deltas
		o.add("infoDeltaMillis", infoDeltaMillis);

		// add parameters
		o.add("hostName", hostName);
		o.add("ipv4DefaultGateway", ipv4DefaultGateway);
		o.add("ipv6DefaultGateway", ipv6DefaultGateway);
		o.add("dnsServers", dnsServers);

		// interfaces
		JsonArray networkInterfacesArray = new JsonArray();

		for (NetworkInterfaceInfo networkInterfaceInfo : getNetworkInterfaces()) {
			networkInterfacesArray.add(networkInterfaceInfo.toJsonObject());
		}

		o.add("networkInterfacesArray", networkInterfacesArray);

		return o;
	}
}
