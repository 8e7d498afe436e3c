// The portal's model of monitoring rules, groups and alert groups, absent here; written from the project's callers.
package com.galnemex.server.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

/**
 * An OSHI system assigned to a monitoring group.
 */
public class SystemMonitoringGroupAssignedOshiSystem extends JsonModel
{
    SystemMonitoringGroupAssignedOshiSystem(JsonObject json)
    {
        super(json);
    }

    public long getAssignedOshiSystemId() { return json.getLong("assignedOshiSystemId", -1); }
}
