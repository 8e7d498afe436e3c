/*
 * Snapshots each file store of an OSHI FileSystem that reports a positive total space, refreshing
 * each store before copying its values into a FileStoreInfo. The list is built once in the
 * constructor. getFileStores and toJsonObject both return it in name order.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;

public class FileSystemInfo extends AbstractInfo {

	// ===== fields ===================================================================================================
    private final ArrayList<FileStoreInfo> fileStoreInfoList;					// current file stores info


	// ===== constructor ==============================================================================================
    public FileSystemInfo(FileSystem fileSystem) {
		super(OSHISubject.FILE_SYSTEM, System.currentTimeMillis());

        // constants & objects
        this.fileStoreInfoList = new ArrayList<>();

        // create collection of info about each fileStore
        for (OSFileStore osFileStore : fileSystem.getFileStores()) {
            // only take fileStores with a total space greater than zero
            long totalSpaceBytes = osFileStore.getTotalSpace();
            // The filter uses the size read before the refresh, while the FileStoreInfo copies the
            // values read after updateAttributes.
            if (totalSpaceBytes > 0) {
				osFileStore.updateAttributes();
                this.fileStoreInfoList.add(new FileStoreInfo(osFileStore));
            }
        }
    }


	// ===== methods ==================================================================================================
    public List<FileStoreInfo> getFileStores() {
        // Sorts the stored list in place and returns that same list, not a copy, so callers share
        // it and can change it.
        Collections.sort(this.fileStoreInfoList);

        return(this.fileStoreInfoList);
	}

	@Override
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();
		appendAbstractToJsonObject(o);

        // file stores
        JsonArray fileStoresArray = new JsonArray();
        // Going through getFileStores also re-sorts the stored list.
        for (FileStoreInfo fileStoreInfo : this.getFileStores()) {
            fileStoresArray.add(fileStoreInfo.toJsonObject());
        }
        o.add("fileStoresArray", fileStoresArray);

        return o;
	}

}
