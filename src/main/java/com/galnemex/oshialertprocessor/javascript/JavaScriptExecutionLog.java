/*
 * Holds the result summary of a JavaScript run: warning and error counts plus the ordered console
 * log entries. It is built from a JSON object and serialized back with the same keys. Each entry
 * is parsed and written by JavaScriptConsoleLogEntry, so the nested format is defined there.
 */
package com.galnemex.oshialertprocessor.javascript;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.util.ArrayList;

public class JavaScriptExecutionLog {

    //------------------------------------------------
    // members
    //------------------------------------------------
    private final long numberOfWarnings;
    private final long numberOfErrors;
    private final ArrayList<JavaScriptConsoleLogEntry> consoleLogEntriesArrayList;


    //------------------------------------------------
    // constructor
    //------------------------------------------------
    public JavaScriptExecutionLog(JsonObject o) {

        // Created before any parsing, so the list exists even if a later step in the constructor
        // throws.
        this.consoleLogEntriesArrayList = new ArrayList<JavaScriptConsoleLogEntry>();

        // A missing count becomes -1, which keeps it distinct from a real count of 0.
        this.numberOfWarnings = o.getLong("numberOfWarnings", -1);
        this.numberOfErrors = o.getLong("numberOfErrors", -1);

        // Unlike the counts, this key has no default. The loop expects an array whose elements are
        // all JSON objects, and each one becomes an entry in its array order.
        for (JsonValue jsonValue : o.get("consoleLogEntriesArray").asArray()) {
            JavaScriptConsoleLogEntry javaScriptConsoleLogEntry = new JavaScriptConsoleLogEntry(jsonValue.asObject());
            this.consoleLogEntriesArrayList.add(javaScriptConsoleLogEntry);
        }
    }


    //------------------------------------------------
    // getters
    //------------------------------------------------
    public long getNumberOfWarnings() {
        return this.numberOfWarnings;
    }

    public long getNumberOfErrors() {
        return this.numberOfErrors;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by the caller show up in this
     * object and in toJsonObject.
     */
    public ArrayList<JavaScriptConsoleLogEntry> getConsoleLogEntriesArrayList() {
        return this.consoleLogEntriesArrayList;
    }


    //------------------------------------------------
    // toJsonObject
    //------------------------------------------------
    public JsonObject toJsonObject() {
        JsonObject o = new JsonObject();

        o.add("numberOfWarnings", this.numberOfWarnings);
        o.add("numberOfErrors", this.numberOfErrors);

        // Rebuilds the array in list order and delegates each element to the entry's own
        // serializer.
        JsonArray consoleLogEntriesArray = new JsonArray();
        for (JavaScriptConsoleLogEntry logEntry : this.consoleLogEntriesArrayList) {
            consoleLogEntriesArray.add(logEntry.toJsonObject());
        }
        o.add("consoleLogEntriesArray", consoleLogEntriesArray);

        return o;
    }


}
