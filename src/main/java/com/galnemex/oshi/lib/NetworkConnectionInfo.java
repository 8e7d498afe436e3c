/*
 * Copies one OSHI IP connection into plain fields at construction: protocol type, textual local
 * and remote addresses, ports, TCP state, owning process id and the capture time. The instance
 * cannot change after construction. Instances sort by protocol and then by remote and local
 * endpoint, and serialize to a flat JSON object.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

import oshi.software.os.InternetProtocolStats;

public class NetworkConnectionInfo implements Comparable<NetworkConnectionInfo> {
	private final long infoTimestamp;
	
	private final String protocolType;
	/**
	 * "???" remains when the raw address bytes cannot be turned into an InetAddress.
	 */
	private String localAddress = "???";
	private final int localPort;
	private String remoteAddress  = "???";
	private final int remotePort;
	private final boolean hasConnectionState;
	private final InternetProtocolStats.TcpState connectionState;
	private final int ownerProcessId;

	
	public NetworkConnectionInfo(InternetProtocolStats.IPConnection ipConnection) {
		infoTimestamp = System.currentTimeMillis();
		
		this.protocolType = ipConnection.getType();
		
        // InetAddress.getByAddress throws UnknownHostException for a byte array that is not 4 or
        // 16 bytes long. The exception is swallowed, so one unusable address leaves "???" instead
        // of failing the whole connection.
        try {
    		byte[] localAddressBytes = ipConnection.getLocalAddress();    		
        	this.localAddress = InetAddress.getByAddress(localAddressBytes).getHostAddress();
		} catch (UnknownHostException e) {
			// ignore any error
		}
		
		this.localPort = ipConnection.getLocalPort();
		
        try {
    		byte[] remoteAddressBytes = ipConnection.getForeignAddress();    		
        	this.remoteAddress = InetAddress.getByAddress(remoteAddressBytes).getHostAddress();
		} catch (UnknownHostException e) {
			// ignore any error
		}
		
        this.remotePort = ipConnection.getForeignPort();
        
        // A null state from OSHI is recorded as hasConnectionState false with TcpState.NONE
        // stored. connectionState is therefore never null, and toJsonObject can call toString on
        // it.
        this.hasConnectionState = (ipConnection.getState() != null);
        if (hasConnectionState) {
        	this.connectionState = ipConnection.getState();
        } else {
        	this.connectionState = InternetProtocolStats.TcpState.NONE;
        }
        
        this.ownerProcessId = ipConnection.getowningProcessId();
	}

	public long getInfoTimestamp() {
		return infoTimestamp;
	}

	public String getProtocolType() {
		return protocolType;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public boolean hasConnectionState() {
		return hasConnectionState;
	}

	public InternetProtocolStats.TcpState getConnectionState() {
		return connectionState;
	}

	public int getOwnerProcessId() {
		return ownerProcessId;
	}


	@Override
	public int compareTo(NetworkConnectionInfo otherInstance) {
		// compare protocol types
		int protocolTypeCompare = this.protocolType.compareToIgnoreCase(otherInstance.protocolType);
		if (protocolTypeCompare != 0) {
			return protocolTypeCompare;
		}
		
		// compare remote addresses
		int remoteAddressCompare = this.remoteAddress.compareToIgnoreCase(otherInstance.remoteAddress);
		if (remoteAddressCompare != 0) {
			return remoteAddressCompare;
		}

		// compare remote ports
		int remotePortCompare = Integer.compare(this.remotePort, otherInstance.remotePort);
		if (remotePortCompare != 0) {
			return remotePortCompare;
		}

		// compare local addresses
		int localAddressCompare = this.localAddress.compareToIgnoreCase(otherInstance.localAddress);
		if (localAddressCompare != 0) {
			return localAddressCompare;
		}

		// compare local ports
		int localPortCompare = Integer.compare(this.localPort, otherInstance.localPort);
		if (localPortCompare != 0) {
			return localPortCompare;
		}

		return 0;
	}



	public JsonObject toJsonObject() {
				
		JsonObject o = new JsonObject();
		
		o.add("infoTimestamp", infoTimestamp);

		// protocol type and addresses
		o.add("protocolType", protocolType);
		
		o.add("localAddress", localAddress);
		o.add("localPort", localPort);
		
		o.add("remoteAddress", remoteAddress);
		o.add("remotePort", remotePort);
		
		// connection
		o.add("hasConnectionState", hasConnectionState);
		o.add("connectionState", connectionState.toString());
		o.add("ownerProcessId", ownerProcessId);

		return o;
	}
}
