// The portal's model of monitoring rules, groups and alert groups, absent here; written from the project's callers.
package com.galnemex.server.oshi;

import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Base of the model classes: each keeps the JSON object it was read from.
 */
abstract class JsonModel
{
    protected final JsonObject json;

    JsonModel(JsonObject json)
    {
        this.json = Json.parse(json.toString()).asObject();
    }

    /** A copy of the JSON object. */
    public JsonObject toJsonObject()
    {
        return Json.parse(json.toString()).asObject();
    }

    public void writeToFile(File file) throws IOException
    {
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The objects of a JSON array member (none if it is missing), each read by the reader. */
    static <T> ArrayList<T> list(JsonObject json, String arrayName, Function<JsonObject, T> reader)
    {
        ArrayList<T> list = new ArrayList<>();
        JsonValue array = json.get(arrayName);
        if (array != null && array.isArray())
            for (JsonValue item : array.asArray())
                list.add(reader.apply(item.asObject()));
        return list;
    }

    /** The items of the list whose "enabled" flag is set, or all of them. */
    static <T extends JsonModel> List<T> enabled(List<T> list, boolean enabledOnly)
    {
        ArrayList<T> result = new ArrayList<>();
        for (T item : list)
            if (!enabledOnly || item.json.getBoolean("enabled", false))
                result.add(item);
        return result;
    }

}
