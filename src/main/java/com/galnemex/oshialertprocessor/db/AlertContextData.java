/*
 * Holds the state of one alert context, identified by an owner user id, a rule assigner id and a
 * context key that are fixed at construction, plus a mutable alert id, texts, status, repeat count
 * and timestamps. The status is limited to three values and is checked both in the constructor and
 * in its setter, so no instance can carry any other status. Instances sort by the identity triple,
 * can be copied with getClone, and are written field by field to a JSON object whose keys match
 * the field names.
 */
package com.galnemex.oshialertprocessor.db;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AlertContextData implements Comparable<AlertContextData>
{
    public static final String ALERT_STATUS_OK = "ok";
    public static final String ALERT_STATUS_WARNING = "warning";
    public static final String ALERT_STATUS_ERROR = "error";
    /**
     * The set is unmodifiable, so callers cannot widen the allowed statuses;
     * HashSet.contains(null) is false, so a null status also fails validation.
     */
    public static final Set<String> VALID_ALERT_STATUS_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[]{ALERT_STATUS_OK, ALERT_STATUS_WARNING, ALERT_STATUS_ERROR})));

    /**
     * These three final fields form the identity that compareTo uses, and every other field can be
     * changed through a setter.
     */
    private final long ownerUserId;
    private final long ruleAssignerId;
    private final String alertContextKey;
    private long alertId;
    private long alertIdCreateTimestamp;
    private String alertContextDescription;
    private String alertMessage;
    private String alertStatus = "ok";  // must be "ok", "warning", "error"
    private long lastAlertStatusChangedTimestamp;
    private long lastAlertStatusChangedRepeatCount;
    private long oshiSystemId;
    private long lastUpdatedTimestamp;

    public AlertContextData(long ownerUserId, long ruleAssignerId, String alertContextKey, long alertId, long alertIdCreateTimestamp, String alertContextDescription, String alertMessage, String alertStatus, long lastAlertStatusChangedTimestamp, long lastAlertStatusChangedRepeatCount, long oshiSystemId, long lastUpdatedTimestamp) throws IllegalArgumentException
    {
        // Validation runs before any field is assigned, so a rejected status never yields an
        // object; "OK" fails, for example, because the match is case-sensitive.
        if(!VALID_ALERT_STATUS_SET.contains(alertStatus))
        {
            throw new IllegalArgumentException("invalid alertStatus");
        }

        this.ownerUserId = ownerUserId;
        this.ruleAssignerId = ruleAssignerId;
        this.alertContextKey = alertContextKey;
        this.alertId = alertId;
        this.alertIdCreateTimestamp = alertIdCreateTimestamp;
        this.alertContextDescription = alertContextDescription;
        this.alertMessage = alertMessage;
        this.alertStatus = alertStatus;
        this.lastAlertStatusChangedTimestamp = lastAlertStatusChangedTimestamp;
        this.lastAlertStatusChangedRepeatCount = lastAlertStatusChangedRepeatCount;
        this.oshiSystemId = oshiSystemId;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    /**
     * Builds a new instance from the current field values through the main constructor, so the
     * status is checked again, and setters on the copy do not affect this instance. The four
     * string fields must be non-null here, because the String copy constructor throws
     * NullPointerException on null.
     */
    public AlertContextData getClone()
    {
        return new AlertContextData(this.ownerUserId,
            this.ruleAssignerId,
            new String(this.alertContextKey),
            this.alertId, this.alertIdCreateTimestamp,
            new String(this.alertContextDescription),
            new String(this.alertMessage),
            new String(this.alertStatus),
            this.lastAlertStatusChangedTimestamp,
            this.lastAlertStatusChangedRepeatCount,
            this.oshiSystemId,
            this.lastUpdatedTimestamp);
    }

    public long getOwnerUserId() { return ownerUserId; }
    public long getRuleAssignerId() { return ruleAssignerId; }
    public String getAlertContextKey() { return alertContextKey; }
    public long getAlertId() { return alertId; }
    public long getAlertIdCreateTimestamp() { return alertIdCreateTimestamp; }
    public String getAlertContextDescription() { return alertContextDescription; }
    public String getAlertMessage() { return alertMessage; }
    public String getAlertStatus() { return alertStatus; }
    public long getLastAlertStatusChangedTimestamp() { return lastAlertStatusChangedTimestamp; }
    public long getLastAlertStatusChangedRepeatCount() { return lastAlertStatusChangedRepeatCount; }
    public long getOshiSystemId() { return oshiSystemId; }
    public long getLastUpdatedTimestamp() { return lastUpdatedTimestamp; }

    public void setAlertId(long alertId) { this.alertId = alertId; }
    public void setAlertIdCreateTimestamp(long alertIdCreateTimestamp) { this.alertIdCreateTimestamp = alertIdCreateTimestamp; }
    public void setAlertContextDescription(String alertContextDescription) { this.alertContextDescription = alertContextDescription; }
    public void setAlertMessage(String alertMessage) { this.alertMessage = alertMessage; }
    /**
     * Uses the same check as the constructor; when a value is rejected, the previous status stays
     * in place.
     */
    public void setAlertStatus(String alertStatus) throws IllegalArgumentException
    {
        if(!VALID_ALERT_STATUS_SET.contains(alertStatus))
        {
            throw new IllegalArgumentException("invalid alertStatus");
        }
        this.alertStatus = alertStatus;
    }
    public void setLastAlertStatusChangedTimestamp(long lastAlertStatusChangedTimestamp) { this.lastAlertStatusChangedTimestamp = lastAlertStatusChangedTimestamp; }
    public void setLastAlertStatusChangedRepeatCount(long lastAlertStatusChangedRepeatCount) { this.lastAlertStatusChangedRepeatCount = lastAlertStatusChangedRepeatCount; }
    public void setOshiSystemId(long oshiSystemId) { this.oshiSystemId = oshiSystemId; }
    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) { this.lastUpdatedTimestamp = lastUpdatedTimestamp; }

    /**
     * Orders by owner user id, then rule assigner id, then context key in String order; for
     * example (1, 5, "b") sorts after (1, 5, "a") and before (2, 0, "a"). Mutable fields play no
     * part, so two instances with the same triple compare as equal even when their statuses
     * differ. The key must be non-null.
     */
    @Override
    public int compareTo(AlertContextData otherInstance)
    {
        int compareOwnerUserId = Long.compare(this.ownerUserId, otherInstance.ownerUserId);
        if(compareOwnerUserId != 0)
        {
            return compareOwnerUserId;
        }
        int compareRuleAssignerId = Long.compare(this.ruleAssignerId, otherInstance.ruleAssignerId);
        if(compareRuleAssignerId != 0)
        {
            return compareRuleAssignerId;
        }
        return this.alertContextKey.compareTo(otherInstance.alertContextKey);
    }

    /**
     * Writes all twelve fields under keys equal to their field names, long values as JSON numbers
     * and text values as JSON strings.
     */
    public JsonObject toJsonObject()
    {
        JsonObject o = new JsonObject();
        o.add("ownerUserId", this.ownerUserId);
        o.add("ruleAssignerId", this.ruleAssignerId);
        o.add("alertContextKey", this.alertContextKey);
        o.add("alertId", this.alertId);
        o.add("alertIdCreateTimestamp", this.alertIdCreateTimestamp);
        o.add("alertContextDescription", this.alertContextDescription);
        o.add("alertMessage", this.alertMessage);
        o.add("alertStatus", this.alertStatus);
        o.add("lastAlertStatusChangedTimestamp", this.lastAlertStatusChangedTimestamp);
        o.add("lastAlertStatusChangedRepeatCount", this.lastAlertStatusChangedRepeatCount);
        o.add("oshiSystemId", this.oshiSystemId);
        o.add("lastUpdatedTimestamp", this.lastUpdatedTimestamp);
        return o;
    }
}
