/*
 * Callback contract for subscribers: each one names the subjects it wants, then receives either
 * lists of historical infos or single infos for those subjects.
 */
package com.galnemex.oshi.lib;

import com.galnemex.oshi.lib.AbstractInfo.OSHISubject;

import java.util.List;
import java.util.Set;

public interface OshiSubscriberInterface
{
   public Set<OSHISubject> getSubscribeToOshiSubjectsSet() throws Exception;
   
   public void onReceiveOshiHistoricalInfo (OSHISubject oshiSubject, List<AbstractInfo> list, int numberOsHistoricalInfos) throws Exception;
   
   public void onReceiveOshiInfo (OSHISubject oshiSubject, AbstractInfo abstractInfo, int minimumNumberOfSeconds) throws Exception;
}
