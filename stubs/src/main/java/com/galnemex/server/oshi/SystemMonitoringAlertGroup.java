// The portal's model of monitoring rules, groups and alert groups, absent here; written from the project's callers.
package com.galnemex.server.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.List;

/**
 * An alert group: which alerts are reported, and to which alert devices.
 */
public class SystemMonitoringAlertGroup extends JsonModel implements Comparable<SystemMonitoringAlertGroup>
{
    public SystemMonitoringAlertGroup(JsonObject json)
    {
        super(json);
    }

    public long getAlertGroupId() { return json.getLong("alertGroupId", -1); }
    public boolean isAlertGroupEnabled() { return json.getBoolean("alertGroupEnabled", false); }
    public long getDelayRuleAlertsRepeatCount() { return json.getLong("delayRuleAlertsRepeatCount", 0); }
    public boolean isRepeatRuleAlerts() { return json.getBoolean("repeatRuleAlerts", false); }
    public boolean isReportRuleWarnings() { return json.getBoolean("reportRuleWarnings", false); }
    public boolean isReportRuleErrors() { return json.getBoolean("reportRuleErrors", false); }
    /** "no alert", "info", "warning" or "error". */
    public String getOnActiveOshiSystemsDisconnectAlertType() { return json.getString("onActiveOshiSystemsDisconnectAlertType", "no alert"); }

    public List<SystemMonitoringAlertGroupDeviceAssigner> getAlertDeviceAssignerList()
    {
        return list(json, "alertDeviceAssignerArray", SystemMonitoringAlertGroupDeviceAssigner::new);
    }

    @Override
    public int compareTo(SystemMonitoringAlertGroup other)
    {
        return Long.compare(getAlertGroupId(), other.getAlertGroupId());
    }
}
