// The portal's model of monitoring rules, groups and alert groups, absent here; written from the project's callers.
package com.galnemex.server.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.util.ArrayList;

/**
 * A monitoring rule: a JavaScript function, its libraries and the OSHI data it is called with.
 */
public class SystemMonitoringRule extends JsonModel implements Comparable<SystemMonitoringRule>
{
    public SystemMonitoringRule(JsonObject json)
    {
        this(json, true);
    }

    /** Without includeJavaScriptLibrariesSourceCodeB64 the libraries' source code is dropped. */
    public SystemMonitoringRule(JsonObject json, boolean includeJavaScriptLibrariesSourceCodeB64)
    {
        super(json);
        JsonValue libraries = this.json.get("javaScriptLibrariesArray");
        if (!includeJavaScriptLibrariesSourceCodeB64 && libraries != null && libraries.isArray())
            for (JsonValue library : libraries.asArray())
                library.asObject().remove("librarySourceCodeB64");
    }

    public long getRuleId() { return json.getLong("ruleId", -1); }
    public String getRuleTitle() { return json.getString("ruleTitle", ""); }
    public long getRuleExecutionTimeoutMillis() { return json.getLong("ruleExecutionTimeoutMillis", -1); }
    public String getJavaScriptCodeB64() { return json.getString("javaScriptCodeB64", ""); }
    public String getJavaScriptFunctionName() { return json.getString("javaScriptFunctionName", ""); }

    public ArrayList<SystemMonitoringRuleJavaScriptLibrary> getJavaScriptLibrariesList()
    {
        return list(json, "javaScriptLibrariesArray", SystemMonitoringRuleJavaScriptLibrary::new);
    }

    public ArrayList<SystemMonitoringRuleJavaScriptFunctionParameter> getJavaScriptFunctionParametersList()
    {
        return list(json, "javaScriptFunctionParametersArray", SystemMonitoringRuleJavaScriptFunctionParameter::new);
    }

    @Override
    public int compareTo(SystemMonitoringRule other)
    {
        return Long.compare(getRuleId(), other.getRuleId());
    }
}
