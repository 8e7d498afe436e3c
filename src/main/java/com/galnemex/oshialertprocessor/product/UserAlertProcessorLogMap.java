/*
 * Keeps one log object per user id in a static map and forwards every add, read and clear call to
 * that user's log. getUserCircularLog is the single path into the map; each other method calls it
 * first, so even a read or clear for an unknown user creates and keeps an empty log. The map lock
 * covers only lookup and insertion; calls on the returned log run outside it. No code here removes
 * entries, so the map grows with each distinct user id seen.
 */
package com.galnemex.oshialertprocessor.product;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.HashMap;
import java.util.List;

public class UserAlertProcessorLogMap {
    /**
     * Keyed by boxed user id and touched only inside synchronized(userLogMap) blocks.
     */
    private static final HashMap<Long, UserAlertProcessorCircularLog> userLogMap = new HashMap<Long, UserAlertProcessorCircularLog>();

    /**
     * Private so the class is used only through its static methods.
     */
    private UserAlertProcessorLogMap() {

    }

    /**
     * Get-or-create: the null check and the put run under one lock, so two threads asking for id
     * 42 at once both receive the same instance.
     */
    public static UserAlertProcessorCircularLog getUserCircularLog(final long userId) {
        synchronized(userLogMap) {
            final UserAlertProcessorCircularLog circularLog = userLogMap.get(Long.valueOf(userId));
            if (circularLog == null) {
                // OSHI UserAlertProcessor Log is not present.
                final UserAlertProcessorCircularLog newCircularLog = new UserAlertProcessorCircularLog(userId);
                userLogMap.put(Long.valueOf(userId), newCircularLog);
                return newCircularLog;
            } else {
                // OSHI UserAlertProcessor Log is present.
                return circularLog;
            }
        }
    }

    public static void addLogEntry(
            final long userId,
            final long monitoringGroupId,
            final long monitoringRuleId,
            final String logLevel,
            final String message) throws IllegalArgumentException {

        // The user's log is created before delegating, so it stays in the map even if this call
        // then throws.
        getUserCircularLog(userId).addLogEntry(monitoringGroupId, monitoringRuleId, logLevel, message);
    }

    public static void addLogEntry(
            final long userId,
            final long monitoringGroupId,
            final long monitoringRuleId,
            final String logLevel,
            final String message,
            final JsonObject additionalJsonObject) throws IllegalArgumentException {

        getUserCircularLog(userId).addLogEntry(monitoringGroupId, monitoringRuleId, logLevel, message, additionalJsonObject);
    }

    public static void addLogEntry(
            final long userId,
            final long monitoringGroupId,
            final long monitoringRuleId,
            final String logLevel,
            final String message,
            final Throwable throwable) throws IllegalArgumentException {

        getUserCircularLog(userId).addLogEntry(monitoringGroupId, monitoringRuleId, logLevel, message, throwable);
    }

    public static void addLogEntry(
            final long userId,
            final long monitoringGroupId,
            final long monitoringRuleId,
            final String logLevel,
            final String message,
            final JsonObject additionalJsonObject,
            final Throwable throwable) throws IllegalArgumentException {

        getUserCircularLog(userId).addLogEntry(monitoringGroupId, monitoringRuleId, logLevel, message, additionalJsonObject, throwable);
    }

    public static List<UserAlertProcessorLogEntry> getUserLog(final long userId) {
        // For a user id never seen before, this first registers an empty log and then reads from
        // it.
        return getUserCircularLog(userId).getLog();
    }

    public static List<UserAlertProcessorLogEntry> getUserLog(
            final long userId,
            final String logLevel) throws IllegalArgumentException {

        return getUserCircularLog(userId).getLog(logLevel);
    }

    public static void clearUserLog(final long userId) {
        // Clearing keeps the log object in the map; only its contents are affected.
        getUserCircularLog(userId).clearLog();
    }

    public static void clearUserLog(final long userId, final long olderThanTimestamp) {
        getUserCircularLog(userId).clearLog(olderThanTimestamp);
    }

}
