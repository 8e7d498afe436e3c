/*
 * Builds a list of FileStoreInfo entries from the "fileStoresArray" member of a JSON object and
 * writes them back out in the same shape. The constructor hands the object to the base class
 * first, then wraps each array element. getFileStores sorts that same stored list in place, so the
 * order toJsonObject writes depends on whether getFileStores was called before it.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSystemInfo extends AbstractInfo
{
  private final ArrayList<FileStoreInfo> fileStoreInfoList = new ArrayList<>();

  public FileSystemInfo(JsonObject o)
  {
    super(o);

    JsonArray fileStoresArray = o.get("fileStoresArray").asArray();
    for (JsonValue jsonValue : fileStoresArray)
    {
      JsonObject oo = jsonValue.asObject();
      FileStoreInfo fileStoreInfo = new FileStoreInfo(oo);
      fileStoreInfoList.add(fileStoreInfo);
    }
  }

  public List<FileStoreInfo> getFileStores()
  {
    // Sorts the stored list itself by FileStoreInfo's natural order and returns it, not a copy, so
    // a caller that changes the returned list also changes what toJsonObject writes.
    Collections.sort(fileStoreInfoList);
    return fileStoreInfoList;
  }

  @Override
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();
    // The base class adds its members to o before the file stores are appended under their own
    // key.
    appendAbstractToJsonObject(o);

    JsonArray fileStoresArray = new JsonArray();
    for (FileStoreInfo fileStoreInfo : fileStoreInfoList)
    {
      fileStoresArray.add(fileStoreInfo.toJsonObject());
    }
    o.add("fileStoresArray", fileStoresArray);

    return o;
  }
}
