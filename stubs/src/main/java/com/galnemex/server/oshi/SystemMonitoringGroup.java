// The portal's model of monitoring rules, groups and alert groups, absent here; written from the project's callers.
package com.galnemex.server.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.List;

/**
 * A monitoring group: the OSHI systems, rules and alert groups assigned to it, run at its interval.
 */
public class SystemMonitoringGroup extends JsonModel implements Comparable<SystemMonitoringGroup>
{
    public SystemMonitoringGroup(JsonObject json)
    {
        super(json);
    }

    public long getMonitoringGroupId() { return json.getLong("monitoringGroupId", -1); }
    public String getMonitoringGroupTitle() { return json.getString("monitoringGroupTitle", ""); }
    public boolean isGroupExecutionEnabled() { return json.getBoolean("groupExecutionEnabled", false); }
    public long getExecutionIntervalSeconds() { return json.getLong("executionIntervalSeconds", -1); }

    public List<SystemMonitoringGroupAssignedOshiSystem> getAssignedOshiSystemsOfGroup(boolean enabledOnly)
    {
        return enabled(list(json, "assignedOshiSystemsArray", SystemMonitoringGroupAssignedOshiSystem::new), enabledOnly);
    }

    public List<SystemMonitoringGroupAssignedRule> getAssignedMonitoringRulesOfGroup(boolean enabledOnly)
    {
        return enabled(list(json, "assignedRulesArray", SystemMonitoringGroupAssignedRule::new), enabledOnly);
    }

    public List<SystemMonitoringGroupAssignedAlertGroup> getAssignedAlertGroupsOfGroup(boolean enabledOnly)
    {
        return enabled(list(json, "assignedAlertGroupsArray", SystemMonitoringGroupAssignedAlertGroup::new), enabledOnly);
    }

    /** The assigned rule of that assigner id, or null. */
    public SystemMonitoringGroupAssignedRule getAssignedMonitoringRule(long ruleAssignerId)
    {
        for (SystemMonitoringGroupAssignedRule assignedRule : getAssignedMonitoringRulesOfGroup(false))
            if (assignedRule.getAssignerId() == ruleAssignerId)
                return assignedRule;
        return null;
    }

    @Override
    public int compareTo(SystemMonitoringGroup other)
    {
        return Long.compare(getMonitoringGroupId(), other.getMonitoringGroupId());
    }
}
