/*
 * Holds host-level network settings and a set of interfaces read from a JSON object. Interfaces
 * are kept in a map keyed by name, so getNetworkInterfaces returns them sorted by name ignoring
 * case, while toJsonObject writes them in the map's own iteration order.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NetworkInfo extends AbstractInfo
{
  private final long infoDeltaMillis;

  private final String hostName;

  private final String ipv4DefaultGateway;
  private final String ipv6DefaultGateway;
  private final String dnsServers;

  /**
   * Interface name to interface; a second interface with the same name, or a second one without a
   * name (both keyed ""), leaves only the last one read.
   */
  private final HashMap<String, NetworkInterfaceInfo> networkInterfaceMap = new HashMap<>();

  public NetworkInfo(JsonObject o)
  {
    super(o);

    // -1 and "" are the fallbacks for absent keys.
    infoDeltaMillis = o.getLong("infoDeltaMillis", -1);

    hostName = o.getString("hostName", "");

    ipv4DefaultGateway = o.getString("ipv4DefaultGateway", "");
    ipv6DefaultGateway = o.getString("ipv6DefaultGateway", "");
    dnsServers = o.getString("dnsServers", "");

    JsonArray networkInterfacesArray = o.get("networkInterfacesArray").asArray();
    for (JsonValue jsonValue : networkInterfacesArray)
    {
      JsonObject oo = jsonValue.asObject();
      NetworkInterfaceInfo networkInterfaceInfo = new NetworkInterfaceInfo(oo);
      networkInterfaceMap.put(networkInterfaceInfo.getInterfaceName(), networkInterfaceInfo);
    }
  }

  public long getInfoDeltaMillis()
  {
    return infoDeltaMillis;
  }

  public String getHostName()
  {
    return hostName;
  }

  public String getIpv4DefaultGateway()
  {
    return ipv4DefaultGateway;
  }

  public String getIpv6DefaultGateway()
  {
    return ipv6DefaultGateway;
  }

  public String getDnsServers()
  {
    return dnsServers;
  }

  public List<NetworkInterfaceInfo> getNetworkInterfaces()
  {
    // Copies the map's values before sorting, so the map is untouched and each call returns a new
    // list; names differing only in case compare equal and keep their copied relative order, since
    // Collections.sort is stable.
    ArrayList<NetworkInterfaceInfo> resultList = new ArrayList<>(networkInterfaceMap.values());
    Collections.sort(resultList);
    return resultList;
  }

  @Override
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();
    appendAbstractToJsonObject(o);

    o.add("infoDeltaMillis", infoDeltaMillis);

    o.add("hostName", hostName);

    o.add("ipv4DefaultGateway", ipv4DefaultGateway);
    o.add("ipv6DefaultGateway", ipv6DefaultGateway);
    o.add("dnsServers", dnsServers);

    JsonArray networkInterfacesArray = new JsonArray();
    // HashMap iteration order is unspecified, so the written array need not match either the input
    // order or the sorted order of getNetworkInterfaces.
    for (NetworkInterfaceInfo networkInterfaceInfo : networkInterfaceMap.values())
    {
      networkInterfacesArray.add(networkInterfaceInfo.toJsonObject());
    }
    o.add("networkInterfacesArray", networkInterfacesArray);

    return o;
  }
}
