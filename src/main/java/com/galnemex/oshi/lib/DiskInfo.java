package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;

/**
 * Snapshot of all disk stores keyed by name. Each entry is paired with the same-named entry of the
 * previous snapshot to derive deltas.
 */
public class DiskInfo extends AbstractInfo {

	// ===== fields ===================================================================================================
	private long infoDeltaMillis = -1;																	// milliseconds between this and the previous call of DiskInfo constructor
    private final HashMap<String, DiskStoreInfo> diskStoreMap;					// current disk stores info


	// ===== constructor ==============================================================================================
    public DiskInfo(SystemInfo systemInfo, DiskInfo previousDiskInfo) {
		super(OSHISubject.DISK, System.currentTimeMillis());

        // constants & objects
        this.diskStoreMap = new HashMap<String, DiskStoreInfo>();

        // calculate delta time to previousDiskInfo
        if (previousDiskInfo != null) {
            this.infoDeltaMillis = this.getInfoTimestamp() - previousDiskInfo.getInfoTimestamp();
        }

        // fetch disk store info
		DiskStoreInfo diskStoreInfo;
		DiskStoreInfo previousDiskStoreInfo;
		for (HWDiskStore hwDiskStore : systemInfo.getHardware().getDiskStores()) {
            // if previousDiskInfo exists: get previous diskStore information of this diskStore from previousDiskInfo
            previousDiskStoreInfo = null;
            String diskStoreName = hwDiskStore.getName();
            // A disk absent from the previous snapshot gets no predecessor, so its deltas and
            // rates stay -1.
            if (previousDiskInfo != null) {
				previousDiskStoreInfo = previousDiskInfo.diskStoreMap.get(diskStoreName);
            }

            // add information of current diskStore to this object
            if (!this.diskStoreMap.containsKey(diskStoreName)) {
				// skip disk stores whose attributes cannot be updated
				try { hwDiskStore.updateAttributes(); } catch (Exception ex) { continue; };

                // Only the first store with a given name is kept. Stores whose attribute update
                // throws are left out entirely.
                diskStoreInfo = new DiskStoreInfo(hwDiskStore, previousDiskStoreInfo);
                this.diskStoreMap.put(diskStoreName, diskStoreInfo);
			}
		}
    }


	// ===== methods ==================================================================================================
	public long getInfoDeltaMillis() {
		return(this.infoDeltaMillis);
    }

    /**
     * Returns a new list sorted by name ignoring case; the map itself is unchanged.
     */
    public List<DiskStoreInfo> getDiskStores() {
        ArrayList<DiskStoreInfo> resultList = new ArrayList<DiskStoreInfo>(this.diskStoreMap.values());
        Collections.sort(resultList);

        return resultList;
    }

	@Override
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();
		appendAbstractToJsonObject(o);
		o.add("infoDeltaMillis", this.infoDeltaMillis);

        // disk stores
        JsonArray diskStoresArray = new JsonArray();
        for (DiskStoreInfo diskStoreInfo : this.getDiskStores()) {
            diskStoresArray.add(diskStoreInfo.toJsonObject());
        }
        o.add("diskStoresArray", diskStoresArray);

        return o;
	}

}
