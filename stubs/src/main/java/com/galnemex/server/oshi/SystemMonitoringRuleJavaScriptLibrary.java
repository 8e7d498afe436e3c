// The portal's model of monitoring rules, groups and alert groups, absent here; written from the project's callers.
package com.galnemex.server.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

/**
 * A JavaScript library of a rule.
 */
public class SystemMonitoringRuleJavaScriptLibrary extends JsonModel
{
    SystemMonitoringRuleJavaScriptLibrary(JsonObject json)
    {
        super(json);
    }

    public String getLibraryFileName() { return json.getString("libraryFileName", ""); }
    public String getLibrarySourceCodeMD5() { return json.getString("librarySourceCodeMD5", ""); }
    public String getLibrarySourceCodeB64() { return json.getString("librarySourceCodeB64", ""); }
}
