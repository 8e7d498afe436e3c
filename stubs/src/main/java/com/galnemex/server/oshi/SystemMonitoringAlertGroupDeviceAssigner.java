// The portal's model of monitoring rules, groups and alert groups, absent here; written from the project's callers.
package com.galnemex.server.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

/**
 * An alert device of an alert group.
 */
public class SystemMonitoringAlertGroupDeviceAssigner extends JsonModel
{
    SystemMonitoringAlertGroupDeviceAssigner(JsonObject json)
    {
        super(json);
    }

    public long getAlertDeviceId() { return json.getLong("alertDeviceId", -1); }
    /** "email", "sms", "mobileCompanion" or "oshiMonitoringWebhook". */
    public String getAlertDeviceType() { return json.getString("alertDeviceType", ""); }
}
