// The portal's model of monitoring rules, groups and alert groups, absent here; written from the project's callers.
package com.galnemex.server.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

/**
 * An alert group assigned to a rule of a monitoring group.
 */
public class SystemMonitoringGroupAssignedRuleAssignedAlertGroup extends JsonModel
{
    SystemMonitoringGroupAssignedRuleAssignedAlertGroup(JsonObject json)
    {
        super(json);
    }

    public long getAssignedAlertGroupId() { return json.getLong("assignedAlertGroupId", -1); }
}
