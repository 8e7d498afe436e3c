/*
 * Holds one immutable console log line from the JavaScript processor: a timestamp, a log type and
 * a message. The constructor reads them from a JSON object and fills in defaults for missing keys.
 * toJsonObject writes them back under the same three keys, so its output can be passed back into
 * the constructor and yields an equal entry.
 */
package com.galnemex.oshialertprocessor.javascript;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class JavaScriptConsoleLogEntry {

    //------------------------------------------------
    // members
    //------------------------------------------------
    private final long timestamp;
    private final String logType;
    private final String message;


    //------------------------------------------------
    // constructor
    //------------------------------------------------
    public JavaScriptConsoleLogEntry(JsonObject o) {
        // A missing timestamp becomes -1 and missing text fields become empty strings, so callers
        // get no null values from this class.
        this.timestamp = o.getLong("timestamp", -1);
        this.logType = o.getString("logType", "");
        this.message = o.getString("message", "");
    }


    //------------------------------------------------
    // getters
    //------------------------------------------------
    public long getTimestamp() {
        return this.timestamp;
    }

    public String getLogType() {
        return this.logType;
    }

    public String getMessage() {
        return this.message;
    }


    //------------------------------------------------
    // toJsonObject
    //------------------------------------------------
    public JsonObject toJsonObject() {
        // Writes the default values as well, so an entry built from an incomplete object
        // serializes with -1 or "" rather than leaving keys out.
        JsonObject o = new JsonObject();
        o.add("timestamp", this.timestamp);
        o.add("logType", this.logType);
        o.add("message", this.message);
        return o;
    }


}
