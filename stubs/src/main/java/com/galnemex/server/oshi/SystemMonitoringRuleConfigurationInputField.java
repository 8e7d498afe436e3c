// The portal's model of monitoring rules, groups and alert groups, absent here; written from the project's callers.
package com.galnemex.server.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

/**
 * A configuration value of an assigned rule: name, data type (string, number, boolean) and value.
 */
public class SystemMonitoringRuleConfigurationInputField extends JsonModel
{
    SystemMonitoringRuleConfigurationInputField(JsonObject json)
    {
        super(json);
    }

    public String getVariableName() { return json.getString("variableName", ""); }
    public String getDataType() { return json.getString("dataType", ""); }
    public String getCurrentValue() { return json.getString("currentValue", ""); }
}
