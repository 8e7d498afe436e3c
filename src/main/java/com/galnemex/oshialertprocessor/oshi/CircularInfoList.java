/*
 * Keeps a bounded in-memory history of snapshots for one daemon and one subject, and pushes each
 * new live snapshot to subscribers. The capacity is the storage time divided by the collect
 * interval, and when the list is full addLast drops its head before appending. Two monitors guard
 * the state, the list and the subscriber list, and wherever both are held the list is locked
 * first. Callbacks for new entries run on a copied subscriber list outside both locks, and a
 * subscriber whose callback throws is removed.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CircularInfoList {
	
	private final ServerContext serverContext;
	private final String oshiDaemonUniqueId;
	private final String oshiSubject;

	private int maxCapacity;
	private final long maxDataStorageTimeSeconds;
	private long collectIntervalSeconds;
	
	private final LinkedList<AbstractInfo> abstractInfoList;
	
	// duplicate subscribers are rejected within subscribeToOshiInfo(..)
	private final ArrayList<CircularInfoListSubscriberInterface> subscriberList = new ArrayList<CircularInfoListSubscriberInterface>();
	
	
	/**
	 * Example: 3600 s of storage at a 10 s interval gives a capacity of 360, while 25 s at 10 s
	 * gives 2.5, which Math.round takes to 3.
	 */
	public CircularInfoList(ServerContext serverContext, String oshiDaemonUniqueId, String oshiSubject, long maxDataStorageTimeSeconds, long collectIntervalSeconds) {
		if(!AbstractInfo.oshiSubjectsSet.contains(oshiSubject)) throw new IllegalArgumentException("Invalid oshiSubject '" + oshiSubject + "'");
		this.serverContext = serverContext;
		this.oshiDaemonUniqueId = oshiDaemonUniqueId;
		this.oshiSubject = oshiSubject;
		this.maxCapacity = Math.round((float) maxDataStorageTimeSeconds / (float) collectIntervalSeconds);
		this.maxDataStorageTimeSeconds = maxDataStorageTimeSeconds;
		this.collectIntervalSeconds = collectIntervalSeconds;
		
		abstractInfoList = new LinkedList<AbstractInfo>();
	}	
	

	public String getOshiDaemonUniqueId() {
		return oshiDaemonUniqueId;
	}
	
	
	public String getOshiSubject() {
		return oshiSubject;
	}

	
	public int getMaxCapacity() {
		return maxCapacity;
	}
	

	public long getMaxDataStorageTimeSeconds() {
		return maxDataStorageTimeSeconds;
	}


	public long getCollectIntervalSeconds() {
		return collectIntervalSeconds;
	}


	/**
	 * Shrinking rebuilds the list from the timestamp-sorted copy and keeps its tail: with 300
	 * entries and a new capacity of 120, deltaIndex is 180 and entries 180 to 299 stay. Growing
	 * drops nothing, and the list fills the new capacity as entries arrive.
	 */
	public void updateCollectIntervalSeconds(long collectIntervalSeconds) {

		if (this.collectIntervalSeconds == collectIntervalSeconds) return; 
				
		final int newMaxCapacity = Math.round((float) maxDataStorageTimeSeconds / collectIntervalSeconds);
		synchronized (abstractInfoList) {
			if(abstractInfoList.size() > newMaxCapacity) {
				// keep only the newest elements that fit into the new capacity
				final List<AbstractInfo> oldSortedList = this.getSortedList(); 
				abstractInfoList.clear();
				final int deltaIndex = oldSortedList.size() - newMaxCapacity;
				abstractInfoList.addAll(oldSortedList.subList(deltaIndex, oldSortedList.size()));
			}
			this.collectIntervalSeconds = collectIntervalSeconds;
			this.maxCapacity = newMaxCapacity;
		}		
		
	}

	
	public int getSize() {
		synchronized (abstractInfoList) {
			return abstractInfoList.size();
		}
	}

	
	/**
	 * Returns null when empty. With sorting on, the stored list itself is reordered by timestamp,
	 * which also decides which entry addLast will drop next.
	 */
	public AbstractInfo[] getFirstAndLastElement(boolean sortByInfoTimestamp) {
		synchronized (abstractInfoList) {
			if (abstractInfoList.size() == 0) return null;
			if(sortByInfoTimestamp) Collections.sort(abstractInfoList);
			final AbstractInfo[] result = new AbstractInfo[2];
			result[0] = abstractInfoList.getFirst();
			result[1] = abstractInfoList.getLast();
			return result;
		}
	}
	

	/**
	 * The age limit comes from the server context in minutes, not from maxDataStorageTimeSeconds:
	 * at 60 minutes, an entry more than 3,600,000 ms older than the current clock is ignored.
	 * Historical entries are stored but never announced.
	 */
	public void addLast(AbstractInfo abstractInfo, boolean isHistoricalData) {
		
		// do not store in CircularInfoList and do not notify subscribers if abstractInfo is "already outdated"
		final long maxStorageTimeMinutes = serverContext.getDataCacheMaxStorageTimeMinutes();
		if(System.currentTimeMillis() - abstractInfo.getInfoTimestamp() > maxStorageTimeMinutes * 60L * 1000){
			return;
		}
		
		ArrayList<CircularInfoListSubscriberInterface> notifySubscriberList = new ArrayList<CircularInfoListSubscriberInterface>();
		 
		synchronized (abstractInfoList) {
			// Drops the head, which is the earliest inserted entry unless a sort has reordered the
			// list.
			if (abstractInfoList.size() >= maxCapacity) abstractInfoList.removeFirst(); 
			abstractInfoList.addLast(abstractInfo);
			if(!isHistoricalData){
				// collect list of subscribers to be notified under synchronized ...
				synchronized (subscriberList) {
					// create copy of subscriberList ...
					notifySubscriberList.addAll(subscriberList);	
				}
			}
		}

		// ... and notify resp. subscribers outside of synchronized ...
		// ... to avoid dead locks !!!
		for (CircularInfoListSubscriberInterface subscriber : notifySubscriberList) {
			// Because the loop walks the copy, removing a failing subscriber does not disturb the
			// iteration, and the remaining subscribers are still notified.
			try {
				subscriber.onReceiveOshiInfo(oshiDaemonUniqueId, oshiSubject, abstractInfo, maxDataStorageTimeSeconds, collectIntervalSeconds);
				
			} catch (Exception ex) {
				HTTPdLogAdapterInterface log = serverContext.getLogAdapter();
				log.message(
						9, 
						"Implementation error in CircularInfoListSubscriberInterface - subscriber removed",
						ex);
				synchronized (subscriberList) {
					subscriberList.remove(subscriber);
				}
			}
		}
		
	}
	
	
	/**
	 * Returns the last appended entry, or null when empty; this is not necessarily the one with
	 * the newest timestamp.
	 */
	public AbstractInfo getLast() {
		synchronized (abstractInfoList) {
			if (abstractInfoList.size() == 0) return null;
			return abstractInfoList.getLast();
		}
	}
		
	
	/**
	 * The copy is made under the lock and sorted outside it, so callers get a list that later
	 * additions cannot change.
	 */
	public List<AbstractInfo> getSortedList() {
		final ArrayList<AbstractInfo> resultList;
		synchronized (abstractInfoList) {
			resultList = new ArrayList<AbstractInfo>(abstractInfoList);
		}
		Collections.sort(resultList);
		return resultList;
	}
	
	
	public List<AbstractInfo> getSortedList(long maxOldestTimestamp) {
		final List<AbstractInfo> sortedList = this.getSortedList();
		final ArrayList<AbstractInfo> resultList = new ArrayList<AbstractInfo>(sortedList.size());
		for (AbstractInfo abstractInfo : sortedList) {
			// The bound is inclusive: an entry stamped exactly at maxOldestTimestamp is kept.
			if(abstractInfo.getInfoTimestamp() < maxOldestTimestamp) continue;
			resultList.add(abstractInfo);
		}
		return resultList;
	}
	
	
	public boolean subscribeToOshiInfo(CircularInfoListSubscriberInterface subscriber, boolean includeHistoricalData) throws Exception {
		// returns "true" if subscriber wasn't already registered
		// abstractInfoList is locked before subscriberList, in the same order as in addLast(..)
		synchronized (abstractInfoList) {
			synchronized (subscriberList) {
				// The historical batch is sent under both locks, before the duplicate check. An
				// already registered subscriber receives the batch again and then gets false. An
				// exception from the callback leaves the subscriber unregistered.
				if(includeHistoricalData){
					// With 3600 s of storage the batch holds entries stamped no more than
					// 3,600,000 ms before now; any exception thrown by the callback propagates to
					// the caller.
					final long maxOldestTimestamp = System.currentTimeMillis() - (maxDataStorageTimeSeconds * 1000);
					subscriber.onReceiveOshiHistoricalInfo(oshiDaemonUniqueId, oshiSubject, this.getSortedList(maxOldestTimestamp), maxDataStorageTimeSeconds, collectIntervalSeconds);
				}
				
				// subscriberList is an ArrayList, therefore a Set functionality has to be set up manually ...
				if(subscriberList.contains(subscriber)) return false;

				return subscriberList.add(subscriber);
			}
		}
		
	}
	
	
	/**
	 * Removal goes by equals, and a subscriber that is not registered is ignored.
	 */
	public void unsubscribeFromOshiInfo(CircularInfoListSubscriberInterface subscriber) {
		synchronized (subscriberList) {
			subscriberList.remove(subscriber);
		}
	}

	
}
