/*
 * Mutable holder of per-user counts, filled field by field through setters and rendered as one
 * flat JSON object. Every count starts at zero, so a count that the builder never sets is reported
 * as 0 rather than left out. The user id is fixed at construction; setters overwrite rather than
 * add, so calling one twice keeps only the last value. The class has no locking of its own.
 */
package com.galnemex.oshialertprocessor.product;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class UserDataStatistic {
    /**
     * Final and emitted first in the JSON; it is the only field without a setter.
     */
    private final long userId;
    /**
     * Counts of replicated data, from here through numReplicatedMonitoringRules; each is set once
     * by the code that builds the statistic.
     */
    private long numReplicatedOshiSystems;
    private long numReplicatedAlertDeviceEmail;
    private long numReplicatedAlertDeviceSms;
    private long numReplicatedAlertDeviceMobileCompanion;
    private long numReplicatedAlertDeviceWebhook;
    private long numReplicatedMonitoringGroupsTotal;
    /**
     * Set alongside the total from the same scan, so it never exceeds
     * numReplicatedMonitoringGroupsTotal when both come from that scan.
     */
    private long numReplicatedMonitoringGroupsEnabled;
    private long numReplicatedMonitoringRules;

    /**
     * These three counts come from separate sources from the replicated counts above and are
     * grouped apart in the JSON as well.
     */
    private long numRuleContexts;
    private long numAlertContexts;
    private long numSentSms;

    /**
     * The explicit zeroing matches Java's defaults and is what lets toJsonObject emit every key
     * even when a source never reported this user.
     */
    public UserDataStatistic(final long userId) {
        this.userId = userId;
        this.numReplicatedOshiSystems = 0;
        this.numReplicatedAlertDeviceEmail = 0;
        this.numReplicatedAlertDeviceSms = 0;
        this.numReplicatedAlertDeviceMobileCompanion = 0;
        this.numReplicatedAlertDeviceWebhook = 0;
        this.numReplicatedMonitoringGroupsTotal = 0;
        this.numReplicatedMonitoringGroupsEnabled = 0;
        this.numReplicatedMonitoringRules = 0;

        this.numRuleContexts = 0;
        this.numAlertContexts = 0;
        this.numSentSms = 0;
    }

    /**
     * Each setter replaces the stored value; there is no increment, so callers must pass the full
     * count.
     */
    public void setNumReplicatedOshiSystems(long numReplicatedOshiSystems) {
        this.numReplicatedOshiSystems = numReplicatedOshiSystems;
    }

    public void setNumReplicatedAlertDeviceEmail(long numReplicatedAlertDeviceEmail) {
        this.numReplicatedAlertDeviceEmail = numReplicatedAlertDeviceEmail;
    }

    public void setNumReplicatedAlertDeviceSms(long numReplicatedAlertDeviceSms) {
        this.numReplicatedAlertDeviceSms = numReplicatedAlertDeviceSms;
    }

    public void setNumReplicatedAlertDeviceMobileCompanion(long numReplicatedAlertDeviceMobileCompanion) {
        this.numReplicatedAlertDeviceMobileCompanion = numReplicatedAlertDeviceMobileCompanion;
    }

    public void setNumReplicatedAlertDeviceWebhook(long numReplicatedAlertDeviceWebhook) {
        this.numReplicatedAlertDeviceWebhook = numReplicatedAlertDeviceWebhook;
    }

    public void setNumReplicatedMonitoringGroupsTotal(long numReplicatedMonitoringGroupsTotal) {
        this.numReplicatedMonitoringGroupsTotal = numReplicatedMonitoringGroupsTotal;
    }

    public void setNumReplicatedMonitoringGroupsEnabled(long numReplicatedMonitoringGroupsEnabled) {
        this.numReplicatedMonitoringGroupsEnabled = numReplicatedMonitoringGroupsEnabled;
    }

    public void setNumReplicatedMonitoringRules(long numReplicatedMonitoringRules) {
        this.numReplicatedMonitoringRules = numReplicatedMonitoringRules;
    }

    public void setNumRuleContexts(long numRuleContexts) {
        this.numRuleContexts = numRuleContexts;
    }

    public void setNumAlertContexts(long numAlertContexts) {
        this.numAlertContexts = numAlertContexts;
    }

    public void setNumSentSms(long numSentSms) {
        this.numSentSms = numSentSms;
    }

    /**
     * Builds a new JsonObject on each call with keys equal to the field names, so editing the
     * result does not change this instance. Example: new UserDataStatistic(7) with only
     * setNumSentSms(3) yields twelve keys: userId 7, numSentSms 3 and the other ten counts 0.
     */
    public JsonObject toJsonObject() {
        JsonObject o = new JsonObject();

        o.add("userId", this.userId);
        o.add("numReplicatedOshiSystems", this.numReplicatedOshiSystems);
        o.add("numReplicatedAlertDeviceEmail", this.numReplicatedAlertDeviceEmail);
        o.add("numReplicatedAlertDeviceSms", this.numReplicatedAlertDeviceSms);
        o.add("numReplicatedAlertDeviceMobileCompanion", this.numReplicatedAlertDeviceMobileCompanion);
        o.add("numReplicatedAlertDeviceWebhook", this.numReplicatedAlertDeviceWebhook);
        o.add("numReplicatedMonitoringGroupsTotal", this.numReplicatedMonitoringGroupsTotal);
        o.add("numReplicatedMonitoringGroupsEnabled", this.numReplicatedMonitoringGroupsEnabled);
        o.add("numReplicatedMonitoringRules", this.numReplicatedMonitoringRules);

        o.add("numRuleContexts", this.numRuleContexts);
        o.add("numAlertContexts", this.numAlertContexts);
        o.add("numSentSms", this.numSentSms);

        return o;
    }

}
