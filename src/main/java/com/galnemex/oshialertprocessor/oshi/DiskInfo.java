/*
 * Holds one disk snapshot: the interval since the previous one and a map from store name to
 * DiskStoreInfo. The map is built from diskStoresArray, which is required because it has no
 * default, and is written back as an array.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.util.HashMap;

public class DiskInfo extends AbstractInfo {
	
	private final long infoDeltaMillis;
	private final HashMap<String, DiskStoreInfo> diskStoreMap;
	
	
	public DiskInfo(JsonObject o) {
		super(o);
		
		this.diskStoreMap = new HashMap<String, DiskStoreInfo>();
		this.infoDeltaMillis = o.getLong("infoDeltaMillis", -1);
		final JsonArray diskStoresArray = o.get("diskStoresArray").asArray();
		for (JsonValue jsonValue : diskStoresArray) {
			JsonObject oo = jsonValue.asObject();
			DiskStoreInfo diskStoreInfo = new DiskStoreInfo(oo);
			// Entries are keyed by name, so a later store with the same name replaces an earlier
			// one, and stores lacking a name all fall under the same empty key.
			diskStoreMap.put(diskStoreInfo.getDiskStoreName(), diskStoreInfo);
		}		
		
	}
	
	
	@Override
	public JsonObject toJsonObject() {
		
		JsonObject o = new JsonObject();
				
		appendAbstractToJsonObject(o);
		
		o.add("infoDeltaMillis", this.infoDeltaMillis);
		final JsonArray diskStoresArray = new JsonArray();
		// Follows HashMap order, so the array is not sorted by name even though DiskStoreInfo is
		// comparable.
		for (DiskStoreInfo diskStoreInfo : diskStoreMap.values()) {
			diskStoresArray.add(diskStoreInfo.toJsonObject());
		}
		o.add("diskStoresArray", diskStoresArray);
		
		return o;
			
	}
	
}
