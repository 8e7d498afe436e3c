// The portal's model of monitoring rules, groups and alert groups, absent here; written from the project's callers.
package com.galnemex.server.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule assigned to a monitoring group, with its configuration values, execution target and alert groups.
 */
public class SystemMonitoringGroupAssignedRule extends JsonModel
{
    SystemMonitoringGroupAssignedRule(JsonObject json)
    {
        super(json);
    }

    /** The id of this assignment. */
    public long getAssignerId() { return json.getLong("assignerId", -1); }
    public long getAssignedRuleId() { return json.getLong("assignedRuleId", -1); }
    /** "onAlertProcessor" or "onOshiSystems". */
    public String getExecutionTarget() { return json.getString("executionTarget", ""); }

    public ArrayList<SystemMonitoringRuleConfigurationInputField> getConfigurationInputFieldsList()
    {
        return list(json, "configurationInputFieldsArray", SystemMonitoringRuleConfigurationInputField::new);
    }

    public List<SystemMonitoringGroupAssignedRuleAssignedAlertGroup> getAssignedAlertGroupsOfAssignedRule(boolean enabledOnly)
    {
        return enabled(list(json, "assignedAlertGroupsArray", SystemMonitoringGroupAssignedRuleAssignedAlertGroup::new), enabledOnly);
    }
}
