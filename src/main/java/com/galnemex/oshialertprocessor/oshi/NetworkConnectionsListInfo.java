/*
 * Reads per-protocol connection statistics and a list of individual connections from a JSON object
 * and writes them back out. For each protocol type the constructor stores the reported total in
 * one map and, for types whose name begins with "tcp" in any case, a state-to-count map in
 * another; both maps receive the same keys. toJsonObject rebuilds the statistics in
 * case-insensitive protocol order and, for tcp types, emits one entry per OSHI TcpState value,
 * filling states absent from the input with 0.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import oshi.software.os.InternetProtocolStats;

public class NetworkConnectionsListInfo extends AbstractInfo
{
  /**
   * Protocol type to a map of connection state name to count; non-tcp types map to an empty map.
   */
  private final HashMap<String, HashMap<String, Integer>> networkConnectionsStatisticMap = new HashMap<>();
  private final ArrayList<NetworkConnectionInfo> networkConnectionsList = new ArrayList<>();
  /**
   * Protocol type to the total as read; when a type appears twice in the input, the later entry
   * replaces the earlier one here and in the statistic map.
   */
  private final HashMap<String, Integer> protocolTypeTotalConnectionsMap = new HashMap<>();

  public NetworkConnectionsListInfo(JsonObject o)
  {
    super(o);

    JsonArray networkConnectionsStatisticArray = o.get("networkConnectionsStatisticArray").asArray();
    for (JsonValue jsonValue : networkConnectionsStatisticArray)
    {
      JsonObject oo = jsonValue.asObject();

      String protocolType = oo.getString("protocolType", "");

      int totalConnections = oo.getInt("totalConnections", -1);
      protocolTypeTotalConnectionsMap.put(protocolType, totalConnections);

      HashMap<String, Integer> connectionStatesMap = new HashMap<>();
      // Only tcp types have their connectionStatesArray read; for other types it is ignored.
      if (protocolType.toLowerCase().startsWith("tcp"))
      {
        JsonArray connectionStatesArray = oo.get("connectionStatesArray").asArray();
        for (JsonValue jsonValue1 : connectionStatesArray)
        {
          JsonObject ooo = jsonValue1.asObject();
          String connectionState = ooo.getString("connectionState", "");
          // A missing count is stored as -1 and is later added into the total that toJsonObject
          // writes for tcp types.
          int numberOfConnections = ooo.getInt("numberOfConnections", -1);
          connectionStatesMap.put(connectionState, numberOfConnections);
        }
      }

      networkConnectionsStatisticMap.put(protocolType, connectionStatesMap);
    }

    JsonArray networkConnectionsArray = o.get("networkConnectionsArray").asArray();
    for (JsonValue jsonValue : networkConnectionsArray)
    {
      JsonObject oo = jsonValue.asObject();
      NetworkConnectionInfo networkConnectionInfo = new NetworkConnectionInfo(oo);
      networkConnectionsList.add(networkConnectionInfo);
    }
  }

  /**
   * Returns null for a protocol type absent from the input, as HashMap.get does, so unboxing the
   * result needs a null check first.
   */
  public Integer getProtocolTypeTotalConnections(String protocolType)
  {
    return protocolTypeTotalConnectionsMap.get(protocolType);
  }

  /**
   * Hands out the stored map itself, so changes made by the caller show up in toJsonObject's
   * output.
   */
  public HashMap<String, HashMap<String, Integer>> getNetworkConnectionsStatisticMap()
  {
    return networkConnectionsStatisticMap;
  }

  public List<NetworkConnectionInfo> getNetworkConnectionsList()
  {
    // Sorts a copy, leaving the stored list in input order, which is the order toJsonObject
    // writes.
    ArrayList<NetworkConnectionInfo> resultList = new ArrayList<>(networkConnectionsList);
    Collections.sort(resultList);
    return resultList;
  }

  @Override
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();
    appendAbstractToJsonObject(o);

    JsonArray networkConnectionsStatisticArray = new JsonArray();

    ArrayList<String> protocolTypeList = new ArrayList<>(networkConnectionsStatisticMap.keySet());
    protocolTypeList.sort(String.CASE_INSENSITIVE_ORDER);
    for (String protocolType : protocolTypeList)
    {
      HashMap<String, Integer> hashValueMap = networkConnectionsStatisticMap.get(protocolType);

      JsonObject oo = new JsonObject();
      oo.add("protocolType", protocolType);

      // For tcp types the total written is the sum of the per-state counts, not the value read into
      // protocolTypeTotalConnectionsMap. Other types write the value read.
      int totalConnections = 0;
      JsonArray connectionStatesArray = new JsonArray();
      // Iterating the TcpState values fixes which states are written and in what order; a state
      // name read from the input that matches the string of no TcpState value is dropped. Example:
      // for "tcp4" with two states read as 3 and 2 and a total of 7, the loop sums 5 and 5 is
      // written.
      for (InternetProtocolStats.TcpState tcpState : InternetProtocolStats.TcpState.values())
      {
        String connectionState = tcpState.toString();
        int numberOfConnections = 0;
        if (hashValueMap.containsKey(connectionState))
        {
          numberOfConnections = hashValueMap.get(connectionState);
        }
        totalConnections += numberOfConnections;

        JsonObject ooo = new JsonObject();
        ooo.add("connectionState", connectionState);
        ooo.add("numberOfConnections", numberOfConnections);
        connectionStatesArray.add(ooo);
      }
      // For non-tcp types the loop still runs over an empty map and sums 0; the total read in is
      // used instead, and the built state array is not written.
      if (!protocolType.toLowerCase().startsWith("tcp"))
      {
        totalConnections = protocolTypeTotalConnectionsMap.getOrDefault(protocolType, 0);
      }
      oo.add("totalConnections", totalConnections);

      if (protocolType.toLowerCase().startsWith("tcp"))
      {
        oo.add("connectionStatesArray", connectionStatesArray);
      }

      networkConnectionsStatisticArray.add(oo);
    }
    o.add("networkConnectionsStatisticArray", networkConnectionsStatisticArray);

    JsonArray networkConnectionsArray = new JsonArray();
    for (NetworkConnectionInfo networkConnectionInfo : networkConnectionsList)
    {
      networkConnectionsArray.add(networkConnectionInfo.toJsonObject());
    }
    o.add("networkConnectionsArray", networkConnectionsArray);

    return o;
  }
}
