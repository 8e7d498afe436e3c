// The portal's model of monitoring rules, groups and alert groups, absent here; written from the project's callers.
package com.galnemex.server.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

/**
 * A parameter of a rule's function: which OSHI data it is called with.
 */
public class SystemMonitoringRuleJavaScriptFunctionParameter extends JsonModel
{
    SystemMonitoringRuleJavaScriptFunctionParameter(JsonObject json)
    {
        super(json);
    }

    public String getOshiParameterType() { return json.getString("oshiParameterType", ""); }
}
