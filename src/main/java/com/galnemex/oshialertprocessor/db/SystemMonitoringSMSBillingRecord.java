/*
 * Holds one user's SMS count for one year and month in final fields, with two orderings and a JSON
 * form for output.
 */
package com.galnemex.oshialertprocessor.db;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.Comparator;

public class SystemMonitoringSMSBillingRecord {

    /**
     * Orders ascending by userId, then year, then month. smsCount is ignored, so two records for
     * the same user and month compare as equal.
     */
    public static class SMSBillingRecordComparator implements Comparator<SystemMonitoringSMSBillingRecord> {
        @Override
        public int compare(SystemMonitoringSMSBillingRecord r1, SystemMonitoringSMSBillingRecord r2) {
            int result = Long.compare(r1.userId, r2.userId);
            if (result != 0) {
                return result;
            }
            result = Integer.compare(r1.year, r2.year);
            if (result != 0) {
                return result;
            }
            return Integer.compare(r1.month, r2.month);
        }
    }

    /**
     * Keeps userId ascending but orders year and month descending by swapping the arguments, so
     * within one user the newest month comes first. The SMS billing queries sort their results
     * with this comparator.
     */
    public static class SMSBillingRecordReverseDateComparator implements Comparator<SystemMonitoringSMSBillingRecord> {
        @Override
        public int compare(SystemMonitoringSMSBillingRecord r1, SystemMonitoringSMSBillingRecord r2) {
            int result = Long.compare(r1.userId, r2.userId);
            if (result != 0) {
                return result;
            }
            result = Integer.compare(r2.year, r1.year);
            if (result != 0) {
                return result;
            }
            return Integer.compare(r2.month, r1.month);
        }
    }

    private final long userId;
    private final int year;
    private final int month;
    private final long smsCount;

    public SystemMonitoringSMSBillingRecord(long userId, int year, int month, long smsCount) {
        this.userId = userId;
        this.year = year;
        this.month = month;
        this.smsCount = smsCount;
    }

    public long getUserId() {
        return userId;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public long getSmsCount() {
        return smsCount;
    }

    /**
     * Builds a new JsonObject on each call, with the four fields under their own field names and
     * month left as the stored number.
     */
    public JsonObject toJsonObject() {
        JsonObject o = new JsonObject();
        o.add("userId", userId);
        o.add("year", year);
        o.add("month", month);
        o.add("smsCount", smsCount);
        return o;
    }

}
