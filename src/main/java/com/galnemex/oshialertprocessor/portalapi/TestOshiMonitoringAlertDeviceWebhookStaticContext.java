/*
 * Keeps a process-wide, thread-safe counter per alert context key for webhook test calls. Calls to
 * increment bump the count for a key, and clear removes it so the next count starts again at 1.
 */
package com.galnemex.oshialertprocessor.portalapi;

import java.util.HashMap;

public class TestOshiMonitoringAlertDeviceWebhookStaticContext {


	private TestOshiMonitoringAlertDeviceWebhookStaticContext() {
		// private constructor to hide the implicit public one
	} // constructor


	/**
	 * Shared by all callers; every access synchronizes on this map.
	 */
	private static final HashMap<String, Integer> lastAlertStatusChangedRepeatCountMap = new HashMap<>();

	public static int incrementAndGetLastAlertStatusChangedRepeatCount(final String alertContextUniqueUserKey) {
		synchronized (lastAlertStatusChangedRepeatCountMap) {
			if (lastAlertStatusChangedRepeatCountMap.containsKey(alertContextUniqueUserKey) == false) {
				lastAlertStatusChangedRepeatCountMap.put(alertContextUniqueUserKey, 0);
			} // if
			// For a new key the entry is first set to 0 and then raised to 1, so the first call
			// returns 1 and a second call returns 2.
			lastAlertStatusChangedRepeatCountMap.put(alertContextUniqueUserKey, lastAlertStatusChangedRepeatCountMap.get(alertContextUniqueUserKey) + 1);
			return lastAlertStatusChangedRepeatCountMap.get(alertContextUniqueUserKey);
		} // syncronized
	} // incrementAndGetLastAlertStatusChangedRepeatCount


	/**
	 * Removing the key, rather than storing 0, lets the next increment call recreate it and return
	 * 1.
	 */
	public static void clearAlertStatusChangedRepeatCount(final String alertContextUniqueUserKey) {
		synchronized (lastAlertStatusChangedRepeatCountMap) {
			lastAlertStatusChangedRepeatCountMap.remove(alertContextUniqueUserKey);
		} // syncronized
	} // clearAlertStatusChangedRepeatCount


} // class TestOshiMonitoringAlertDeviceWebhookStaticContext
