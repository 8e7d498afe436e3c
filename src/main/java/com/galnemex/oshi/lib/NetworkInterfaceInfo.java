/*
 * Records one network interface's name, addresses and cumulative byte and error counters at
 * construction. Given the same interface's record from the previous snapshot, it also computes the
 * elapsed milliseconds and the increase of each counter. Four rate getters turn those increases
 * into per-second values on demand, and toJsonObject writes totals, deltas and rates side by side.
 * Without a previous record every delta and rate reads -1.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import oshi.hardware.NetworkIF;

public class NetworkInterfaceInfo implements Comparable<NetworkInterfaceInfo> {
	private final long infoTimestamp;
	/**
	 * Measured against the previous record's own infoTimestamp, not the enclosing snapshot's, so
	 * it is the gap between the two captures of this interface.
	 */
	private long infoDeltaMillis = -1;
	
	private final String interfaceName;
	private final String ipv4addresses;
	private final String ipv6addresses;
	
	private final long totalBytesReceived;
	/**
	 * -1 marks that there is no previous record; the same convention holds for the other three
	 * delta fields.
	 */
	private long deltaBytesReceived = -1L;
	
	private final long totalBytesSent;
	private long deltaBytesSent = -1L;
	
	private final long totalInputErrors;
	private long deltaInputErrors = -1L;

	private final long totalOutputErrors;
	private long deltaOutputErrors = -1L;


	public NetworkInterfaceInfo(NetworkIF networkIF, NetworkInterfaceInfo previousNetworkInterfaceInfo) {
		this.infoTimestamp = System.currentTimeMillis();
		
		if (previousNetworkInterfaceInfo != null) {
			this.infoDeltaMillis = this.infoTimestamp - previousNetworkInterfaceInfo.infoTimestamp;
		}
		
		this.interfaceName = networkIF.getName();
		this.ipv4addresses = Utils.getIPAddressesString(networkIF.getIPv4addr());
		this.ipv6addresses = Utils.getIPAddressesString(networkIF.getIPv6addr());
		
		// received bytes
		this.totalBytesReceived = networkIF.getBytesRecv();
		// Each delta is the current counter minus the previous one: 1500000 bytes now and 1000000
		// before gives 500000.
		if (previousNetworkInterfaceInfo != null) {
			this.deltaBytesReceived = this.totalBytesReceived - previousNetworkInterfaceInfo.totalBytesReceived;
		}

		// sent bytes
		this.totalBytesSent = networkIF.getBytesSent();
		if (previousNetworkInterfaceInfo != null) {
			this.deltaBytesSent = this.totalBytesSent - previousNetworkInterfaceInfo.totalBytesSent;
		}

		// input errors
		this.totalInputErrors = networkIF.getInErrors();
		if (previousNetworkInterfaceInfo != null) {
			this.deltaInputErrors = this.totalInputErrors - previousNetworkInterfaceInfo.totalInputErrors;
		}

		// output errors
		this.totalOutputErrors = networkIF.getOutErrors();
		if (previousNetworkInterfaceInfo != null) {
			this.deltaOutputErrors = this.totalOutputErrors - previousNetworkInterfaceInfo.totalOutputErrors;
		}
	}


	public long getInfoTimestamp() {
		return infoTimestamp;
	}

	public long getInfoDeltaMillis() {
		return infoDeltaMillis;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getIpv4addresses() {
		return ipv4addresses;
	}

	public String getIpv6addresses() {
		return ipv6addresses;
	}

	public long getTotalBytesReceived() {
		return totalBytesReceived;
	}

	public long getDeltaBytesReceived() {
		return deltaBytesReceived;
	}

	public long getReceivedBytesPerSecond() {
		// Needs a positive interval and a computed delta, otherwise -1 is returned. For example,
		// 500000 bytes over 2000 ms is 250 bytes per ms, rounded to 250000 per second.
		if ( (this.infoDeltaMillis > 0) && (this.deltaBytesReceived != -1) ) {
			double receivedBytesPerMilli = (double) this.deltaBytesReceived / (double) this.infoDeltaMillis;
			return Math.round(receivedBytesPerMilli * 1000D);
		} else {
			return -1;
		}
	}

	public long getTotalBytesSent() {
		return totalBytesSent;
	}

	public long getDeltaBytesSent() {
		return deltaBytesSent;
	}

	public long getSentBytesPerSecond() {
		// Applies the same computation to sent bytes.
		if ( (this.infoDeltaMillis > 0) && (this.deltaBytesSent != -1) ) {
			double sentBytesPerMilli = (double) this.deltaBytesSent / (double) this.infoDeltaMillis;
			return Math.round(sentBytesPerMilli * 1000D);
		} else {
			return -1;
		}
	}

	public long getTotalInputErrors() {
		return totalInputErrors;
	}

	public long getDeltaInputErrors() {
		return deltaInputErrors;
	}

	public long getInputErrorsPerSecond() {
		// Applies the same computation to input errors; 3 errors over 2000 ms gives 1.5 per
		// second, which rounds to 2.
		if ( (this.infoDeltaMillis > 0) && (this.deltaInputErrors != -1) ) {
			double inputErrorsPerMilli = (double) this.deltaInputErrors / (double) this.infoDeltaMillis;
			return Math.round(inputErrorsPerMilli * 1000D);
		} else {
			return -1;
		}
	}

	public long getTotalOutputErrors() {
		return totalOutputErrors;
	}

	public long getDeltaOutputErrors() {
		return deltaOutputErrors;
	}

	public long getOutputErrorsPerSecond() {
		// Applies the same computation to output errors.
		if ( (this.infoDeltaMillis > 0) && (this.deltaOutputErrors != -1) ) {
			double outputErrorsPerMilli = (double) this.deltaOutputErrors / (double) this.infoDeltaMillis;
			return Math.round(outputErrorsPerMilli * 1000D);
		} else {
			return -1;
		}
	}


	@Override
	public int compareTo(NetworkInterfaceInfo otherNetworkInterfaceInfo) {
		// Sorts by interface name only, ignoring case, which is the order in which NetworkInfo
		// returns and serializes interfaces.
		return interfaceName.compareToIgnoreCase(otherNetworkInterfaceInfo.interfaceName);
	}


	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();
		
		// Rates are computed here rather than stored, so they always agree with the serialized
		// deltas and interval.
		o.add("infoTimestamp", infoTimestamp);
		o.add("infoDeltaMillis", infoDeltaMillis);
		
		o.add("interfaceName", interfaceName);
		o.add("ipv4addresses", ipv4addresses);
		o.add("ipv6addresses", ipv6addresses);
		
		o.add("totalBytesReceived", totalBytesReceived);
		o.add("deltaBytesReceived", deltaBytesReceived);
		o.add("receivedBytesPerSecond", getReceivedBytesPerSecond());
		
		o.add("totalBytesSent", totalBytesSent);
		o.add("deltaBytesSent", deltaBytesSent);
		o.add("sentBytesPerSecond", getSentBytesPerSecond());
		
		o.add("totalInputErrors", totalInputErrors);
		o.add("deltaInputErrors", deltaInputErrors);
		o.add("inputErrorsPerSecond", getInputErrorsPerSecond());
		
		o.add("totalOutputErrors", totalOutputErrors);
		o.add("deltaOutputErrors", deltaOutputErrors);
		o.add("outputErrorsPerSecond", getOutputErrorsPerSecond());

		return o;
	}
}
