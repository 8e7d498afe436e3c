/*
 * Keeps a bounded, time-ordered history of snapshots for one OSHISubject and drops the oldest
 * entry when full. Every access to the internal LinkedList holds a lock on that list, so addLast,
 * getLast and getSortedList can be called from different threads.
 */
package com.galnemex.oshi.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CircularInfoList {

    // ===== fields ===================================================================================================
    private final AbstractInfo.OSHISubject oshiSubject;
    private final int maxCapacity;
    private final LinkedList<AbstractInfo> abstractInfoList;


    // ===== constructor ==============================================================================================
    public CircularInfoList(AbstractInfo.OSHISubject oshiSubject, int maxCapacity) {
        this.oshiSubject = oshiSubject;
        this.maxCapacity = maxCapacity;
        this.abstractInfoList = new LinkedList<>();
    }


    // ===== methods ==================================================================================================
    public void addLast(AbstractInfo abstractInfo) {
        // The subject check runs before the lock is taken. A snapshot of any other subject is
        // refused with IllegalArgumentException and never stored.
        if (abstractInfo.getOshiSubject() != this.oshiSubject) {
            throw new IllegalArgumentException("OSHI subject mismatch");
        }

        synchronized (this.abstractInfoList) {
            // drop the oldest entry when the list is full
            if (this.abstractInfoList.size() >= this.maxCapacity) {
                this.abstractInfoList.removeFirst();
            }

            this.abstractInfoList.addLast(abstractInfo);
        }
    }

    public AbstractInfo getLast() {
        synchronized (this.abstractInfoList) {
            if (this.abstractInfoList.size() == 0) {
                return null;
            }
            else {
                return this.abstractInfoList.getLast();
            }
        }
    }

    public List<AbstractInfo> getSortedList() {
        List<AbstractInfo> resultList;
        synchronized (this.abstractInfoList) {
            // The list is copied under the lock and sorted after it is released, so the lock
            // covers only the copy. Collections.sort is stable, so entries with equal timestamps
            // keep insertion order.
            resultList = new ArrayList<>(this.abstractInfoList);
        }

        Collections.sort(resultList);

        return resultList;
    }

}
