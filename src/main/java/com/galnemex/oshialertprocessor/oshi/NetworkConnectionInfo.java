/*
 * Holds one network connection read from a JSON object, orders connections for display and writes
 * them back. Strings default to "", numbers to -1 and hasConnectionState to false when keys are
 * absent. compareTo groups connections by protocol type, then remote endpoint, then local
 * endpoint, comparing text without regard to case.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class NetworkConnectionInfo implements Comparable<NetworkConnectionInfo>
{
  private final long infoTimestamp;

  private final String protocolType;

  private final String localAddress;
  private final int localPort;

  private final String remoteAddress;
  private final int remotePort;

  private final boolean hasConnectionState;
  private final String connectionState;

  private final int ownerProcessId;

  public NetworkConnectionInfo(JsonObject o)
  {
    this.infoTimestamp = o.getLong("infoTimestamp", -1);

    this.protocolType = o.getString("protocolType", "");

    this.localAddress = o.getString("localAddress", "");
    this.localPort = o.getInt("localPort", -1);

    this.remoteAddress = o.getString("remoteAddress", "");
    this.remotePort = o.getInt("remotePort", -1);

    // connectionState is read whether or not hasConnectionState is set, so with the flag false it
    // holds whatever the input carried, or "".
    this.hasConnectionState = o.getBoolean("hasConnectionState", false);
    this.connectionState = o.getString("connectionState", "");

    this.ownerProcessId = o.getInt("ownerProcessId", -1);
  }

  public long getInfoTimestamp()
  {
    return infoTimestamp;
  }

  public String getProtocolType()
  {
    return protocolType;
  }

  public String getLocalAddress()
  {
    return localAddress;
  }

  public int getLocalPort()
  {
    return localPort;
  }

  public String getRemoteAddress()
  {
    return remoteAddress;
  }

  public int getRemotePort()
  {
    return remotePort;
  }

  public boolean isHasConnectionState()
  {
    return hasConnectionState;
  }

  public String getConnectionState()
  {
    return connectionState;
  }

  public int getOwnerProcessId()
  {
    return ownerProcessId;
  }

  @Override
  public int compareTo(NetworkConnectionInfo otherInstance)
  {
    int protocolTypeCompare = protocolType.compareToIgnoreCase(otherInstance.protocolType);
    if (protocolTypeCompare != 0)
    {
      return protocolTypeCompare;
    }

    // Addresses compare as text, character by character, not by numeric address value.
    int remoteAddressCompare = remoteAddress.compareToIgnoreCase(otherInstance.remoteAddress);
    if (remoteAddressCompare != 0)
    {
      return remoteAddressCompare;
    }

    // Integer.compare keeps ports in numeric order, so 80 sorts before 443, where comparing them
    // as text would put "443" first.
    int remotePortCompare = Integer.compare(remotePort, otherInstance.remotePort); // auf gleichen Server sortiert
    if (remotePortCompare != 0)
    {
      return remotePortCompare;
    }

    int localAddressCompare = localAddress.compareToIgnoreCase(otherInstance.localAddress);
    if (localAddressCompare != 0)
    {
      return localAddressCompare;
    }

    return Integer.compare(localPort, otherInstance.localPort);
  }

  /**
   * Writes every field under the key it is read from, so the output can be passed back to the
   * constructor.
   */
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();

    o.add("infoTimestamp", infoTimestamp);
    o.add("protocolType", protocolType);
    o.add("localAddress", localAddress);
    o.add("localPort", localPort);
    o.add("remoteAddress", remoteAddress);
    o.add("remotePort", remotePort);
    o.add("hasConnectionState", hasConnectionState);
    o.add("connectionState", connectionState);
    o.add("ownerProcessId", ownerProcessId);

    return o;
  }
}
