/*
 * One-time snapshot of a single mounted file store, read from an OSHI OSFileStore: its name, mount
 * point, and total and usable space. GiB values and the free percentage are derived on demand from
 * the stored byte counts. Instances sort case-insensitively by store name.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import oshi.software.os.OSFileStore;

public class FileStoreInfo implements Comparable<FileStoreInfo> {

    // ===== constants ================================================================================================
    private final static float ONE_GIGABYTE = 1024 * 1024 * 1024;                    // bytes in one gibibyte


    // ===== fields ===================================================================================================
    private final long infoTimestamp;
    private final String fileStoreName;                                 // name of file store
    private final String mountPoint;                                    // mount point
    private final long totalSpaceBytes;                                 // total space in file store (bytes)
    private final long freeSpaceBytes;                                  // usable space in file store (bytes)


    // ===== constructor ==============================================================================================
    public FileStoreInfo(OSFileStore osFileStore) {
        this.infoTimestamp = System.currentTimeMillis();

        this.fileStoreName = osFileStore.getName();
        this.mountPoint = osFileStore.getMount();
        this.totalSpaceBytes = osFileStore.getTotalSpace();
        // The usable space reported by OSFileStore, not getFreeSpace, is stored as the free
        // figure.
        this.freeSpaceBytes = osFileStore.getUsableSpace();
    }


    // ===== methods ==================================================================================================
    public long getInfoTimestamp() {
            return(this.infoTimestamp);
        }

    public String getFileStoreName() {
        return(this.fileStoreName);
    }

    public String getMountPoint() {
        return(this.mountPoint);
    }

    public long getTotalSpaceBytes() {
        return(this.totalSpaceBytes);
    }

    public float getTotalSpaceGiB() {
        // Divides by 1073741824 bytes per GiB, so 214748364800 bytes gives 200.0.
        return(this.totalSpaceBytes / ONE_GIGABYTE);
    }

    public long getFreeSpaceBytes() {
        return(this.freeSpaceBytes);
    }

    public float getFreeSpaceGiB() {
        return(this.freeSpaceBytes / ONE_GIGABYTE);
    }

    public float getFreeSpacePercent() {
        // Ratio of the two GiB values times 100: 50 GiB free of 200 GiB gives 25.0. With a total
        // of zero, the float division yields NaN or infinity instead of throwing.
        return(this.getFreeSpaceGiB() * 100.0f / this.getTotalSpaceGiB());
    }

    @Override
    public int compareTo(FileStoreInfo otherFileStoreInfo) {
        // Case-insensitive name order, which FileSystemInfo.getFileStores uses when it sorts.
        return this.fileStoreName.compareToIgnoreCase(otherFileStoreInfo.fileStoreName);
    }

    public JsonObject toJsonObject() {
        JsonObject o = new JsonObject();
        o.add("infoTimestamp", this.infoTimestamp);
        o.add("fileStoreName", this.fileStoreName);
        o.add("mountPoint", this.mountPoint);
        o.add("totalSpaceBytes", this.totalSpaceBytes);
        o.add("totalSpaceGiB", this.getTotalSpaceGiB());
        o.add("freeSpaceBytes", this.freeSpaceBytes);
        o.add("freeSpaceGiB", this.getFreeSpaceGiB());
        // Derived values are recomputed from the stored byte counts on every serialisation.
        o.add("freeSpacePercent", this.getFreeSpacePercent());

        return(o);
    }

}
