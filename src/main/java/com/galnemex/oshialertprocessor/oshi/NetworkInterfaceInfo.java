/*
 * Holds the traffic and error counters of one network interface read from a JSON object and writes
 * them back under the same keys. Each of the four measures comes as a running total, a change over
 * infoDeltaMillis and a per-second rate, and none is computed here. Instances order by interface
 * name alone, ignoring case.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class NetworkInterfaceInfo implements Comparable<NetworkInterfaceInfo>
{
  private final long infoTimestamp;
  private final long infoDeltaMillis;

  private final String interfaceName;

  /**
   * Address lists arrive as single strings and are stored and written back unparsed.
   */
  private final String ipv4addresses;
  private final String ipv6addresses;

  /**
   * The three received-byte values are read independently: a delta of 6000 with infoDeltaMillis
   * 60000 fits a rate of 100 only if the input says so.
   */
  private final long totalBytesReceived;
  private final long deltaBytesReceived;
  private final long receivedBytesPerSecond;

  private final long totalBytesSent;
  private final long deltaBytesSent;
  private final long sentBytesPerSecond;

  /**
   * Error counters follow the same total, delta and per-second pattern as the byte counters.
   */
  private final long totalInputErrors;
  private final long deltaInputErrors;
  private final long inputErrorsPerSecond;

  private final long totalOutputErrors;
  private final long deltaOutputErrors;
  private final long outputErrorsPerSecond;

  public NetworkInterfaceInfo(JsonObject o)
  {
    // Absent numeric keys become -1 and absent strings "", so a -1 rate means no value rather than
    // a negative rate.
    this.infoTimestamp = o.getLong("infoTimestamp", -1);
    this.infoDeltaMillis = o.getLong("infoDeltaMillis", -1);

    this.interfaceName = o.getString("interfaceName", "");

    this.ipv4addresses = o.getString("ipv4addresses", "");
    this.ipv6addresses = o.getString("ipv6addresses", "");

    this.totalBytesReceived = o.getLong("totalBytesReceived", -1);
    this.deltaBytesReceived = o.getLong("deltaBytesReceived", -1);
    this.receivedBytesPerSecond = o.getLong("receivedBytesPerSecond", -1);

    this.totalBytesSent = o.getLong("totalBytesSent", -1);
    this.deltaBytesSent = o.getLong("deltaBytesSent", -1);
    this.sentBytesPerSecond = o.getLong("sentBytesPerSecond", -1);

    this.totalInputErrors = o.getLong("totalInputErrors", -1);
    this.deltaInputErrors = o.getLong("deltaInputErrors", -1);
    this.inputErrorsPerSecond = o.getLong("inputErrorsPerSecond", -1);

    this.totalOutputErrors = o.getLong("totalOutputErrors", -1);
    this.deltaOutputErrors = o.getLong("deltaOutputErrors", -1);
    this.outputErrorsPerSecond = o.getLong("outputErrorsPerSecond", -1);
  }

  public long getInfoTimestamp()
  {
    return infoTimestamp;
  }

  public long getInfoDeltaMillis()
  {
    return infoDeltaMillis;
  }

  public String getInterfaceName()
  {
    return interfaceName;
  }

  public String getIpv4addresses()
  {
    return ipv4addresses;
  }

  public String getIpv6addresses()
  {
    return ipv6addresses;
  }

  public long getTotalBytesReceived()
  {
    return totalBytesReceived;
  }

  public long getDeltaBytesReceived()
  {
    return deltaBytesReceived;
  }

  public long getReceivedBytesPerSecond()
  {
    return receivedBytesPerSecond;
  }

  public long getTotalBytesSent()
  {
    return totalBytesSent;
  }

  public long getDeltaBytesSent()
  {
    return deltaBytesSent;
  }

  public long getSentBytesPerSecond()
  {
    return sentBytesPerSecond;
  }

  public long getTotalInputErrors()
  {
    return totalInputErrors;
  }

  public long getDeltaInputErrors()
  {
    return deltaInputErrors;
  }

  public long getInputErrorsPerSecond()
  {
    return inputErrorsPerSecond;
  }

  public long getTotalOutputErrors()
  {
    return totalOutputErrors;
  }

  public long getDeltaOutputErrors()
  {
    return deltaOutputErrors;
  }

  public long getOutputErrorsPerSecond()
  {
    return outputErrorsPerSecond;
  }

  @Override
  public int compareTo(NetworkInterfaceInfo otherNetworkInterfaceInfo)
  {
    return interfaceName.compareToIgnoreCase(otherNetworkInterfaceInfo.interfaceName);
  }

  /**
   * Writes each field under the key the constructor reads it from, so the output can build an
   * instance with the same values again.
   */
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();

    o.add("infoTimestamp", infoTimestamp);
    o.add("infoDeltaMillis", infoDeltaMillis);

    o.add("interfaceName", interfaceName);

    o.add("ipv4addresses", ipv4addresses);
    o.add("ipv6addresses", ipv6addresses);

    o.add("totalBytesReceived", totalBytesReceived);
    o.add("deltaBytesReceived", deltaBytesReceived);
    o.add("receivedBytesPerSecond", receivedBytesPerSecond);

    o.add("totalBytesSent", totalBytesSent);
    o.add("deltaBytesSent", deltaBytesSent);
    o.add("sentBytesPerSecond", sentBytesPerSecond);

    o.add("totalInputErrors", totalInputErrors);
    o.add("deltaInputErrors", deltaInputErrors);
    o.add("inputErrorsPerSecond", inputErrorsPerSecond);

    o.add("totalOutputErrors", totalOutputErrors);
    o.add("deltaOutputErrors", deltaOutputErrors);
    o.add("outputErrorsPerSecond", outputErrorsPerSecond);

    return o;
  }
}
