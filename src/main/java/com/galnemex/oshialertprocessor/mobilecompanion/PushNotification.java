/*
 * Holds one push notification: the user or device it targets, category, type, title and body, plus
 * transmit state, transmit timestamp and an accumulated transmit log. It is built either directly,
 * taking the create time from the clock, or from a JsonObject in the layout toJsonObject writes,
 * so both must keep the same keys. The state moves from initial to pending when queued, then to
 * sent or failed once the transmitter finishes. Because queuing and sending happen on different
 * threads, the state field is volatile.
 */
package com.galnemex.oshialertprocessor.mobilecompanion;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class PushNotification implements Comparable<PushNotification> {

    /**
     * These numeric states are the values toJsonObject writes and the JSON constructor reads back
     * unchanged.
     */
    public static final int TRANSMIT_STATE_INITIAL = 0;
    public static final int TRANSMIT_STATE_PENDING = 1;
    public static final int TRANSMIT_STATE_SENT = 2;
    public static final int TRANSMIT_STATE_FAILED = 3;
    public static final HashSet<Integer> VALID_TRANSMIT_STATES_SET = new HashSet<>(Arrays.asList(TRANSMIT_STATE_INITIAL, TRANSMIT_STATE_PENDING, TRANSMIT_STATE_SENT, TRANSMIT_STATE_FAILED));
    /**
     * Allowed categories; both constructors reject any value outside VALID_CATEGORY_SET.
     */
    public static final String CATEGORY_SYNTHETIC_MONITORING = "SyntheticMonitoring"; //$NON-NLS-1$
    public static final String CATEGORY_SYSTEM_MONITORING = "SystemMonitoring"; //$NON-NLS-1$
    public static final String CATEGORY_LOAD_TESTING = "LoadTesting"; //$NON-NLS-1$
    public static final String CATEGORY_SYSTEM_STATUS = "SystemStatus"; //$NON-NLS-1$
    public static final String CATEGORY_OTHER = "Other"; //$NON-NLS-1$
    public static final HashSet<String> VALID_CATEGORY_SET = new HashSet<>(Arrays.asList(CATEGORY_SYNTHETIC_MONITORING, CATEGORY_SYSTEM_MONITORING, CATEGORY_LOAD_TESTING, CATEGORY_SYSTEM_STATUS, CATEGORY_OTHER));
    /**
     * Allowed notification types; both constructors reject any value outside
     * VALID_NOTIFICATION_TYPE_SET.
     */
    public static final String NOTIFICATION_TYPE_NOTIFICATION = "Notification"; //$NON-NLS-1$
    public static final String NOTIFICATION_TYPE_INFO = "Info"; //$NON-NLS-1$
    public static final String NOTIFICATION_TYPE_SUCCESS = "Success"; //$NON-NLS-1$
    public static final String NOTIFICATION_TYPE_WARNING = "Warning"; //$NON-NLS-1$
    public static final String NOTIFICATION_TYPE_ERROR = "Error"; //$NON-NLS-1$
    public static final HashSet<String> VALID_NOTIFICATION_TYPE_SET = new HashSet<>(Arrays.asList(NOTIFICATION_TYPE_NOTIFICATION, NOTIFICATION_TYPE_INFO, NOTIFICATION_TYPE_SUCCESS, NOTIFICATION_TYPE_WARNING, NOTIFICATION_TYPE_ERROR));

    /**
     * Oldest first by create time, the same order as compareTo.
     */
    public static class CreateTimeStampComparator implements Comparator<PushNotification> {
        @Override
        public int compare(PushNotification o1, PushNotification o2) {
            return Long.compare(o1.createTimestamp, o2.createTimestamp);
        }
    }

    /**
     * Newest first by create time; the arguments are swapped in the compare call.
     */
    public static class CreateTimeStampReverseComparator implements Comparator<PushNotification> {
        @Override
        public int compare(PushNotification o1, PushNotification o2) {
            return Long.compare(o2.createTimestamp, o1.createTimestamp);
        }
    }

    private final long notificationId;
    private final long createTimestamp;
    /**
     * Written on the worker thread and read on others, e.g. by the queue's initial-state check, so
     * it is volatile.
     */
    private volatile int transmitState = TRANSMIT_STATE_INITIAL;
    /**
     * Stays -1 until the notification is marked sent or failed.
     */
    private long transmitTimestamp = -1;
    private final long userId;
    /**
     * -1 means no sub-user is set; only setSubUserId or the JSON constructor changes it.
     */
    private long subUserId = -1;
    private final String deviceId;
    private final String category;
    private final String notificationType;
    private final String title;
    private final String body;
    /**
     * The list object is final and is only appended to, so each state change adds lines to
     * whatever was there before.
     */
    private final List<String> transmitLog = new ArrayList<>();
    /**
     * Null means no callback, and the worker then skips the call; this field is not written to
     * JSON.
     */
    private MobileCompanionTransmitCallbackInterface transmitCallbackInterface = null;


    /**
     * Checks run before any field is set. A null category or type fails the set lookup and throws
     * IllegalArgumentException, while a null title throws NullPointerException from trim. The
     * device id and body are not checked, and an empty device id makes the transmitter address the
     * user instead.
     */
    public PushNotification(long notificationId, long userId, String deviceId, String category, String notificationType, String title, String body) {
        if (!VALID_CATEGORY_SET.contains(category)) { throw new IllegalArgumentException("Invalid category"); } //$NON-NLS-1$
        if (!VALID_NOTIFICATION_TYPE_SET.contains(notificationType)) { throw new IllegalArgumentException("Invalid notification type"); } //$NON-NLS-1$
        if (title.trim().length() == 0) { throw new IllegalArgumentException("Title required"); } //$NON-NLS-1$
        this.notificationId = notificationId;
        this.createTimestamp = System.currentTimeMillis();
        this.userId = userId;
        this.deviceId = deviceId;
        this.category = category;
        this.notificationType = notificationType;
        // Stored trimmed, e.g. "  Disk full " becomes "Disk full".
        this.title = title.trim();
        this.body = body;
    }

    /**
     * Fields fall back to -1 or empty strings when keys are missing, but transmitLogArray has no
     * default and must be present. The same checks as the other constructor run after all fields
     * are read. Here the title is checked in trimmed form but stored exactly as read.
     */
    public PushNotification(JsonObject o) {
        notificationId = o.getLong("notificationId", -1); //$NON-NLS-1$
        createTimestamp = o.getLong("createTimestamp", -1); //$NON-NLS-1$
        // The stored state is kept as is; a missing key gives -1, which matches no state, so the
        // queue refuses the object and transmitStateToString returns "???".
        transmitState = o.getInt("transmitState", -1); //$NON-NLS-1$
        transmitTimestamp = o.getLong("transmitTimestamp", -1); //$NON-NLS-1$
        userId = o.getLong("userId", -1); //$NON-NLS-1$
        subUserId = o.getLong("subUserId", -1); //$NON-NLS-1$
        deviceId = o.getString("deviceId", ""); //$NON-NLS-1$
        category = o.getString("category", ""); //$NON-NLS-1$ //$NON-NLS-2$
        notificationType = o.getString("notificationType", ""); //$NON-NLS-1$ //$NON-NLS-2$
        title = o.getString("title", ""); //$NON-NLS-1$ //$NON-NLS-2$
        body = o.getString("body", ""); //$NON-NLS-1$ //$NON-NLS-2$
        JsonArray transmitLogArray = o.get("transmitLogArray").asArray(); //$NON-NLS-1$
        for (JsonValue jsonValue : transmitLogArray) {
            transmitLog.add(jsonValue.asString());
        }
        if (!VALID_CATEGORY_SET.contains(category)) { throw new IllegalArgumentException("Invalid category"); } //$NON-NLS-1$
        if (!VALID_NOTIFICATION_TYPE_SET.contains(notificationType)) { throw new IllegalArgumentException("Invalid notification type"); } //$NON-NLS-1$
        if (title.trim().length() == 0) { throw new IllegalArgumentException("Title required"); } //$NON-NLS-1$
    }

    public void setSubUserId(long subUserId) {
        this.subUserId = subUserId;
    }

    public void setTransmitCallbackInterface(MobileCompanionTransmitCallbackInterface transmitCallbackInterface) {
        this.transmitCallbackInterface = transmitCallbackInterface;
    }

    /**
     * Called by the queue on add; it does not check the previous state itself.
     */
    public void setTransmitStatePending() {
        this.transmitState = TRANSMIT_STATE_PENDING;
    }

    /**
     * The state is written last, after the log and timestamp, so a thread that reads the volatile
     * state and sees sent also sees them.
     */
    public void setTransmitStateSent(List<String> transmitLog) {
        this.transmitLog.addAll(transmitLog);
        this.transmitTimestamp = System.currentTimeMillis();
        this.transmitState = TRANSMIT_STATE_SENT;
    }

    public void setTransmitStateFailed(List<String> transmitLog) {
        this.transmitLog.addAll(transmitLog);
        this.transmitTimestamp = System.currentTimeMillis();
        this.transmitState = TRANSMIT_STATE_FAILED;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public int getTransmitState() {
        return transmitState;
    }

    /**
     * Maps a state number to a label; any other value, such as -1 from incomplete JSON, gives
     * "???".
     */
    public static String transmitStateToString(int transmitState) {
        switch (transmitState) {
            case PushNotification.TRANSMIT_STATE_INITIAL: return "initial"; //$NON-NLS-1$
            case PushNotification.TRANSMIT_STATE_PENDING: return "pending"; //$NON-NLS-1$
            case PushNotification.TRANSMIT_STATE_SENT: return "sent"; //$NON-NLS-1$
            case PushNotification.TRANSMIT_STATE_FAILED: return "failed"; //$NON-NLS-1$
            default: return "???"; //$NON-NLS-1$
        }
    }

    public MobileCompanionTransmitCallbackInterface getTransmitCallbackInterface() {
        return transmitCallbackInterface;
    }

    public long getTransmitTimestamp() {
        return transmitTimestamp;
    }

    public long getUserId() {
        return userId;
    }

    public long getSubUserId() {
        return subUserId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCategory() {
        return category;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter the stored log and later JSON
     * output.
     */
    public List<String> getTransmitLog() {
        return transmitLog;
    }

    @Override
    public int compareTo(PushNotification otherInstance) {
        return Long.compare(this.createTimestamp, otherInstance.createTimestamp);
    }

    /**
     * Writes every field except the callback, so a copy rebuilt from this JSON has no callback
     * set.
     */
    public JsonObject toJsonObject() {
        JsonObject o = new JsonObject();
        o.add("notificationId", notificationId); //$NON-NLS-1$
        o.add("createTimestamp", createTimestamp); //$NON-NLS-1$
        o.add("transmitState", transmitState); //$NON-NLS-1$
        o.add("transmitTimestamp", transmitTimestamp); //$NON-NLS-1$
        o.add("userId", userId); //$NON-NLS-1$
        o.add("subUserId", subUserId); //$NON-NLS-1$
        o.add("deviceId", deviceId); //$NON-NLS-1$
        o.add("category", category); //$NON-NLS-1$
        o.add("notificationType", notificationType); //$NON-NLS-1$
        o.add("title", title); //$NON-NLS-1$
        o.add("body", body); //$NON-NLS-1$
        JsonArray transmitLogArray = new JsonArray();
        for (String logLine : transmitLog) {
            transmitLogArray.add(logLine);
        }
        o.add("transmitLogArray", transmitLogArray); //$NON-NLS-1$
        return o;
    }

}
