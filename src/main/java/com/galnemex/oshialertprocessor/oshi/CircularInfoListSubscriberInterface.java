/*
 * Callbacks a CircularInfoList makes: one historical batch when subscribing, then each live entry;
 * an exception from the live callback gets the subscriber removed.
 */
package com.galnemex.oshialertprocessor.oshi;

import java.util.List;

public interface CircularInfoListSubscriberInterface {
	
	public void onReceiveOshiHistoricalInfo(String oshiDaemonUniqueId, String oshiSubject, List<AbstractInfo> abstractInfoList, long maxDataStorageTimeSeconds, long collectIntervalSeconds) throws Exception;
	public void onReceiveOshiInfo(String oshiDaemonUniqueId, String oshiSubject, AbstractInfo abstractInfo, long maxDataStorageTimeSeconds, long collectIntervalSeconds) throws Exception;

}
