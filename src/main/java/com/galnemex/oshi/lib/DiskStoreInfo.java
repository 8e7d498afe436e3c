/*
 * Snapshot of one physical disk, read from an OSHI HWDiskStore. When a previous snapshot of the
 * same disk is supplied, read and write deltas and per-second rates are measured against it. Each
 * instance has its own timestamp, so the time gap is measured per disk rather than per DiskInfo.
 * Instances sort case-insensitively by disk name and serialise themselves to JSON, including
 * derived sizes and rates.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import oshi.hardware.HWDiskStore;

public class DiskStoreInfo implements Comparable<DiskStoreInfo> {

    // ===== constants ================================================================================================
    private final static float ONE_GIGABYTE = 1024 * 1024 * 1024;                    // bytes in one gibibyte


    // ===== fields ===================================================================================================
    private final long infoTimestamp;
    private long infoDeltaMillis = -1;                                          // milliseconds between this and the previous call of DiskStoreInfo constructor
    private final String diskStoreName;                                         // name of disk store
    private final String diskModel;                                             // disk model
    private final long diskSizeBytes;                                           // size of disk (bytes)
    private final long totalReads;                                              // total amount of disk reads
    private long deltaReads = -1;                                               // disk reads between this and the previous call of DiskStoreInfo constructor
    private final long totalWrites;                                             // total amount of disk writes
    private long deltaWrites = -1;                                              // disk writes between this and the previous call of DiskStoreInfo constructor
    private final long currentQueueLength;                                      // current size of disk access queue
    private final long totalTransferTimeMillis;                                 // time spent for transferring data from and to this disk


    // ===== constructor ==============================================================================================
    public DiskStoreInfo(HWDiskStore hwDiskStore, DiskStoreInfo previousDiskStoreInfo) {
        this.infoTimestamp = System.currentTimeMillis();

        // calculate delta time to previousDiskStoreInfo
        if (previousDiskStoreInfo != null) {
            // Measured from this disk's own previous timestamp, not from the timestamp of the
            // enclosing DiskInfo.
            this.infoDeltaMillis = this.infoTimestamp - previousDiskStoreInfo.infoTimestamp;
        }

        this.diskStoreName = hwDiskStore.getName();
        this.diskModel = hwDiskStore.getModel();
        this.diskSizeBytes = hwDiskStore.getSize();
        this.totalReads = hwDiskStore.getReads();
        if (previousDiskStoreInfo != null) {
            // Counter difference since the previous snapshot of the same disk; -1 when there is
            // none.
            this.deltaReads = this.totalReads - previousDiskStoreInfo.totalReads;
        }
        this.totalWrites = hwDiskStore.getWrites();
        if (previousDiskStoreInfo != null) {
            this.deltaWrites = this.totalWrites - previousDiskStoreInfo.totalWrites;
        }
        this.currentQueueLength = hwDiskStore.getCurrentQueueLength();
        // Cumulative transfer time as OSHI reports it. getAverageTransferTimeMillis divides it by
        // the total number of operations.
        this.totalTransferTimeMillis = hwDiskStore.getTransferTime();
    }


    // ===== methods ==================================================================================================
    public long getInfoTimestamp() {
        return(this.infoTimestamp);
    }

    public long getInfoDeltaMillis() {
        return(this.infoDeltaMillis);
    }

    public String getDiskStoreName() {
        return(this.diskStoreName);
    }

    public String getDiskModel() {
        return(this.diskModel);
    }

    public long getDiskSizeBytes() {
        return(this.diskSizeBytes);
    }

    public float getDiskSizeGiB() {
        // Dividing the long by the float constant 1073741824 gives a float. For example,
        // 500107862016 bytes is about 465.76 GiB.
        return(this.diskSizeBytes / ONE_GIGABYTE);
    }

    public long getTotalReads() {
        return(this.totalReads);
    }

    public long getDeltaReads() {
        return(this.deltaReads);
    }

    public long getReadsPerSecond() {
        // Needs a positive time gap and a known delta. For example, 1200 reads over 400 ms is 3
        // per ms, which gives 3000 per second; otherwise the result is -1.
        if ((this.infoDeltaMillis > 0) && (this.deltaReads != -1)) {
            double readsPerMilli = (double) this.deltaReads / this.infoDeltaMillis;
            return(Math.round(readsPerMilli * 1000.0));
        }
        else {
            return(-1);
        }
    }

    public long getTotalWrites() {
        return(this.totalWrites);
    }

    public long getDeltaWrites() {
        return(this.deltaWrites);
    }

    public long getWritesPerSecond() {
        // Same scheme as getReadsPerSecond, applied to writes.
        if ((this.infoDeltaMillis > 0) && (this.deltaWrites != -1)) {
            double writesPerMilli = (double) this.deltaWrites / this.infoDeltaMillis;
            return(Math.round(writesPerMilli * 1000.0));
        }
        else {
            return(-1);
        }
    }

    public long getCurrentQueueLength() {
        return(this.currentQueueLength);
    }

    public long getTotalTransferTimeMillis() {
        return(this.totalTransferTimeMillis);
    }

    public long getAverageTransferTimeMillis() {
        // Averages over all reads and writes since the counters began, not over the last interval.
        // For example, 9000 ms of transfer across 3000 operations gives 3 ms. With no operations
        // at all, -1 avoids dividing by zero.
        if (this.totalReads + this.totalWrites == 0) {
            return(-1);
        }
        else {
            return(Math.round((double) this.totalTransferTimeMillis / (this.totalReads + this.totalWrites)));
        }
    }

    @Override
    public int compareTo(DiskStoreInfo otherDiskStoreInfo) {
        // Case-insensitive, so "sda" and "SDA" compare equal. DiskInfo.getDiskStores sorts by this
        // order.
        return this.diskStoreName.compareToIgnoreCase(otherDiskStoreInfo.diskStoreName);
    }

    public JsonObject toJsonObject() {
        JsonObject o = new JsonObject();
        o.add("infoTimestamp", this.infoTimestamp);
        o.add("infoDeltaMillis", this.infoDeltaMillis);
        o.add("diskStoreName", this.diskStoreName);
        o.add("diskModel", this.diskModel);
        o.add("diskSizeBytes", this.diskSizeBytes);
        o.add("diskSizeGiB", this.getDiskSizeGiB());
        o.add("totalReads", this.totalReads);
        o.add("deltaReads", this.deltaReads);
        // Rates are recomputed on each serialisation, so the JSON of a first snapshot shows -1 for
        // both rates.
        o.add("readsPerSecond", this.getReadsPerSecond());
        o.add("totalWrites", this.totalWrites);
        o.add("deltaWrites", this.deltaWrites);
        o.add("writesPerSecond", this.getWritesPerSecond());
        o.add("currentQueueLength", this.currentQueueLength);
        o.add("totalTransferTimeMillis", this.totalTransferTimeMillis);
        o.add("averageTransferTimeMillis", this.getAverageTransferTimeMillis());

        return(o);
    }

}
