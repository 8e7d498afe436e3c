/*
 * Reads and writes rows of AlertContextTable through pooled connections named
 * "SystemMonitoringDB", and tells registered in-process subscribers about inserts, updates and
 * deletes. Each database method borrows a connection, runs one prepared statement, closes the
 * statement, and returns the connection in a finally block. Most write methods first call
 * getAppliedSubscribers for the row owner, and some also read the affected rows. They then run the
 * SQL and call the subscriber callbacks after the connection has gone back to the pool. A
 * subscriber whose callback throws is logged and removed from the shared subscriberList, and every
 * change to that list is made while holding its lock.
 */
package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Holds only static members, and the private constructor below stops anyone creating an instance,
 * so all state is the single shared subscriberList.
 */
public class AlertContext {

    private AlertContext() {
        // ensure static-only usage by making the constructor private.
    }

    //
    // methods that use a SQL connection from the pool:
    //

    public static boolean alertContextExists(QAHTTPdContext httpdContext, long userId, long ruleAssignerId, String alertContextKey) throws SQLException {
        // Starts at -1, so if the query returns no row the final test count > 0 gives false rather
        // than true.
        long count = -1;
        Connection sqlConnection = null;
        try {
            // The connection is borrowed before the inner try; the outer finally must hand it back
            // whether the statement succeeds or throws, or the pool would lose one connection per
            // failure.
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");

            PreparedStatement pstmt = null;
            try {
                // A row is identified by the triple ownerUserId, ruleAssignerId, alertContextKey;
                // EXISTS yields a single row holding 1 or 0, which is why only one rs.next() is
                // checked.
                pstmt = sqlConnection.prepareStatement("SELECT EXISTS(SELECT 1 FROM AlertContextTable WHERE ownerUserId = ? AND ruleAssignerId = ? AND alertContextKey = ? LIMIT 1)");
                pstmt.setLong(1, userId);
                pstmt.setLong(2, ruleAssignerId);
                pstmt.setString(3, alertContextKey);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    count = rs.getLong(1); // 1 if a row exists, 0 if not.
                }
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            // Runs on both the normal and the exception path, after the inner finally has already
            // closed the statement.
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
        // Only a stored 1 gives true; 0 and the initial -1 both give false.
        return (count > 0);
    }

    /**
     * Returns each owner user id that has at least one alert context, in ascending order; an empty
     * table gives an empty list, never null.
     */
    public static List<Long> getDistinctOwnerUserIdList(QAHTTPdContext httpdContext) throws SQLException {
        Connection sqlConnection = null;
        try {
            ArrayList<Long> resultList = new ArrayList<Long>();
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");

            PreparedStatement pstmt = null;
            try {
                // The order comes from ORDER BY in SQL, not from sorting in Java; removing it
                // would leave the list in whatever order the database returns.
                pstmt = sqlConnection.prepareStatement("SELECT DISTINCT ownerUserId FROM AlertContextTable ORDER BY ownerUserId");
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    resultList.add(rs.getLong(1));
                }
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }

            // Returning from inside the try is fine, because the outer finally still returns the
            // connection before the caller receives the list.
            return resultList;
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
    }

    /**
     * Counts the rows owned by one user; an owner with no rows yields 0 from COUNT(*), and -1
     * remains only if the query produced no row at all.
     */
    public static long getCountOfAlertContextsOfOwnerUserId(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException {
        long count = -1;
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");

            PreparedStatement pstmt = null;
            try {
                // COUNT(*) returns exactly one row even when nothing matches, so the single
                // rs.next() check reads it.
                pstmt = sqlConnection.prepareStatement("SELECT COUNT(*) FROM AlertContextTable WHERE ownerUserId=?");
                pstmt.setLong(1, ownerUserId);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    count = rs.getLong(1);
                }
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
        return count;
    }

    /**
     * Looks up one row by its identifying triple and returns it as an AlertContextData, or null
     * when nothing matches; the write methods call it to capture the stored state for subscribers.
     */
    public static AlertContextData getAlertContext(QAHTTPdContext httpdContext, long userId, long ruleAssignerId, String alertContextKey) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");

            PreparedStatement pstmt = null;
            try {
                // LIMIT 1 means that if several rows ever shared the triple, only the first one
                // returned is used.
                pstmt = sqlConnection.prepareStatement("SELECT * FROM AlertContextTable WHERE ownerUserId = ? AND ruleAssignerId = ? AND alertContextKey = ? LIMIT 1");
                pstmt.setLong(1, userId);
                pstmt.setLong(2, ruleAssignerId);
                pstmt.setString(3, alertContextKey);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    long alertId = rs.getLong("alertId");
                    long alertIdCreateTimestamp = rs.getLong("alertIdCreateTimestamp");
                    String alertContextDescription = rs.getString("alertContextDescription");
                    String alertMessage = rs.getString("alertMessage");
                    String alertStatus = rs.getString("alertStatus");
                    long lastAlertStatusChangedTimestamp = rs.getLong("lastAlertStatusChangedTimestamp");
                    long lastAlertStatusChangedRepeatCount = rs.getLong("lastAlertStatusChangedRepeatCount");
                    long oshiSystemId = rs.getLong("oshiSystemId");
                    long lastUpdatedTimestamp = rs.getLong("lastUpdatedTimestamp");
                    // Owner, rule assigner and key are taken from the arguments rather than from
                    // the columns, because the WHERE clause already fixes them to those values.
                    AlertContextData data = new AlertContextData(userId, ruleAssignerId, alertContextKey, alertId, alertIdCreateTimestamp, alertContextDescription, alertMessage, alertStatus, lastAlertStatusChangedTimestamp, lastAlertStatusChangedRepeatCount, oshiSystemId, lastUpdatedTimestamp);
                    return data;
                }
                else {
                    return null;
                }
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
    }

    /**
     * Loads every row of the table for every owner; addSubscriber uses it to give wildcard
     * subscribers their initial data.
     */
    public static List<AlertContextData> getAllAlertContexts(QAHTTPdContext httpdContext) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                ArrayList<AlertContextData> resultList = new ArrayList<AlertContextData>();
                pstmt = sqlConnection.prepareStatement("SELECT * FROM AlertContextTable");
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    long userId = rs.getLong("ownerUserId");
                    long ruleAssignerId = rs.getLong("ruleAssignerId");
                    String alertContextKey = rs.getString("alertContextKey");
                    long alertId = rs.getLong("alertId");
                    long alertIdCreateTimestamp = rs.getLong("alertIdCreateTimestamp");
                    String alertContextDescription = rs.getString("alertContextDescription");
                    String alertMessage = rs.getString("alertMessage");
                    String alertStatus = rs.getString("alertStatus");
                    long lastAlertStatusChangedTimestamp = rs.getLong("lastAlertStatusChangedTimestamp");
                    long lastAlertStatusChangedRepeatCount = rs.getLong("lastAlertStatusChangedRepeatCount");
                    long oshiSystemId = rs.getLong("oshiSystemId");
                    long lastUpdatedTimestamp = rs.getLong("lastUpdatedTimestamp");
                    AlertContextData data = new AlertContextData(userId, ruleAssignerId, alertContextKey, alertId, alertIdCreateTimestamp, alertContextDescription, alertMessage, alertStatus, lastAlertStatusChangedTimestamp, lastAlertStatusChangedRepeatCount, oshiSystemId, lastUpdatedTimestamp);
                    resultList.add(data);
                }
                // The order comes from AlertContextData's own comparison, not from the SQL, which
                // has no ORDER BY; changing that comparison changes the order every list method
                // returns.
                Collections.sort(resultList);
                return resultList;
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
    }

    /**
     * Returns all rows of one owner on one monitored system, sorted;
     * deleteAllAlertContextsOfUserOshiSystemId uses it to snapshot rows before deleting them.
     */
    public static List<AlertContextData> getAllAlertContextsOfUserOshiSystemId(QAHTTPdContext httpdContext, long userId, long oshiSystemId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                ArrayList<AlertContextData> resultList = new ArrayList<AlertContextData>();
                pstmt = sqlConnection.prepareStatement("SELECT * FROM AlertContextTable WHERE ownerUserId = ? AND oshiSystemId = ?");
                pstmt.setLong(1, userId);
                pstmt.setLong(2, oshiSystemId);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    long ruleAssignerId = rs.getLong("ruleAssignerId");
                    String alertContextKey = rs.getString("alertContextKey");
                    long alertId = rs.getLong("alertId");
                    long alertIdCreateTimestamp = rs.getLong("alertIdCreateTimestamp");
                    String alertContextDescription = rs.getString("alertContextDescription");
                    String alertMessage = rs.getString("alertMessage");
                    String alertStatus = rs.getString("alertStatus");
                    long lastAlertStatusChangedTimestamp = rs.getLong("lastAlertStatusChangedTimestamp");
                    long lastAlertStatusChangedRepeatCount = rs.getLong("lastAlertStatusChangedRepeatCount");
                    long lastUpdatedTimestamp = rs.getLong("lastUpdatedTimestamp");
                    // userId and oshiSystemId come from the arguments, since the WHERE clause
                    // guarantees each row carries exactly those values.
                    AlertContextData data = new AlertContextData(userId, ruleAssignerId, alertContextKey, alertId, alertIdCreateTimestamp, alertContextDescription, alertMessage, alertStatus, lastAlertStatusChangedTimestamp, lastAlertStatusChangedRepeatCount, oshiSystemId, lastUpdatedTimestamp);
                    resultList.add(data);
                }
                Collections.sort(resultList);
                return resultList;
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
    }

    /**
     * Returns one owner's rows whose lastUpdatedTimestamp is strictly below the cutoff, sorted.
     * For example, with a cutoff of 1000 a row updated at 999 is returned and a row updated at
     * 1000 is not.
     */
    public static List<AlertContextData> getAllAlertContextsOfUserWithOutdatedUpdateTimestamp(QAHTTPdContext httpdContext, long userId, long olderThanUpdateTimestamp) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                ArrayList<AlertContextData> resultList = new ArrayList<AlertContextData>();
                // The strict < here must stay the same as in the DELETE of
                // deleteAllAlertContextsOfUserWithOutdatedUpdateTimestamp, so that subscribers are
                // told about exactly the rows that are removed.
                pstmt = sqlConnection.prepareStatement("SELECT * FROM AlertContextTable WHERE ownerUserId = ? AND lastUpdatedTimestamp < ?");
                pstmt.setLong(1, userId);
                pstmt.setLong(2, olderThanUpdateTimestamp);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    long ruleAssignerId = rs.getLong("ruleAssignerId");
                    String alertContextKey = rs.getString("alertContextKey");
                    long alertId = rs.getLong("alertId");
                    long alertIdCreateTimestamp = rs.getLong("alertIdCreateTimestamp");
                    String alertContextDescription = rs.getString("alertContextDescription");
                    String alertMessage = rs.getString("alertMessage");
                    String alertStatus = rs.getString("alertStatus");
                    long lastAlertStatusChangedTimestamp = rs.getLong("lastAlertStatusChangedTimestamp");
                    long lastAlertStatusChangedRepeatCount = rs.getLong("lastAlertStatusChangedRepeatCount");
                    long oshiSystemId = rs.getLong("oshiSystemId");
                    long lastUpdatedTimestamp = rs.getLong("lastUpdatedTimestamp");
                    AlertContextData data = new AlertContextData(userId, ruleAssignerId, alertContextKey, alertId, alertIdCreateTimestamp, alertContextDescription, alertMessage, alertStatus, lastAlertStatusChangedTimestamp, lastAlertStatusChangedRepeatCount, oshiSystemId, lastUpdatedTimestamp);
                    resultList.add(data);
                }
                Collections.sort(resultList);
                return resultList;
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
    }

    /**
     * Returns all rows of one owner, sorted; addSubscriber uses it for the initial data of a
     * subscriber bound to a single user.
     */
    public static List<AlertContextData> getAllAlertContextsOfUser(QAHTTPdContext httpdContext, long userId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                ArrayList<AlertContextData> resultList = new ArrayList<AlertContextData>();
                pstmt = sqlConnection.prepareStatement("SELECT * FROM AlertContextTable WHERE ownerUserId = ?");
                pstmt.setLong(1, userId);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    long ruleAssignerId = rs.getLong("ruleAssignerId");
                    String alertContextKey = rs.getString("alertContextKey");
                    long alertId = rs.getLong("alertId");
                    long alertIdCreateTimestamp = rs.getLong("alertIdCreateTimestamp");
                    String alertContextDescription = rs.getString("alertContextDescription");
                    String alertMessage = rs.getString("alertMessage");
                    String alertStatus = rs.getString("alertStatus");
                    long lastAlertStatusChangedTimestamp = rs.getLong("lastAlertStatusChangedTimestamp");
                    long lastAlertStatusChangedRepeatCount = rs.getLong("lastAlertStatusChangedRepeatCount");
                    long oshiSystemId = rs.getLong("oshiSystemId");
                    long lastUpdatedTimestamp = rs.getLong("lastUpdatedTimestamp");
                    AlertContextData data = new AlertContextData(userId, ruleAssignerId, alertContextKey, alertId, alertIdCreateTimestamp, alertContextDescription, alertMessage, alertStatus, lastAlertStatusChangedTimestamp, lastAlertStatusChangedRepeatCount, oshiSystemId, lastUpdatedTimestamp);
                    resultList.add(data);
                }
                Collections.sort(resultList);
                return resultList;
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
    }

    /**
     * Inserts a new row and then tells the matching subscribers; the caller supplies every column
     * except the status-change timestamp, the repeat count and the update timestamp, which are set
     * here.
     */
    public static void insertNewAlertContext(QAHTTPdContext httpdContext, long userId, long ruleAssignerId, String alertContextKey, long alertId, long alertIdCreateTimestamp, String alertContextDescription, String alertMessage, String alertStatus, long oshiSystemId) throws SQLException {
        // The status is checked before any connection is borrowed, so an invalid value throws
        // SQLException without touching the database.
        if (AlertContextData.VALID_ALERT_STATUS_SET.contains(alertStatus) == false) {
            throw new SQLException("invalid alertStatus");
        }

        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("INSERT INTO AlertContextTable (ownerUserId, ruleAssignerId, alertContextKey, alertId, alertIdCreateTimestamp, alertContextDescription, alertMessage, alertStatus, lastAlertStatusChangedTimestamp, lastAlertStatusChangedRepeatCount, oshiSystemId, lastUpdatedTimestamp) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
                pstmt.setLong(1, userId);
                pstmt.setLong(2, ruleAssignerId);
                pstmt.setString(3, alertContextKey);
                pstmt.setLong(4, alertId);
                pstmt.setLong(5, alertIdCreateTimestamp);
                pstmt.setString(6, alertContextDescription);
                pstmt.setString(7, alertMessage);
                pstmt.setString(8, alertStatus);
                // A new row starts with its status-change time at now and its repeat count at 0.
                pstmt.setLong(9, System.currentTimeMillis());
                pstmt.setLong(10, 0);
                pstmt.setLong(11, oshiSystemId);
                // currentTimeMillis is called a second time here, so lastUpdatedTimestamp can
                // differ from the status-change timestamp by a millisecond.
                pstmt.setLong(12, System.currentTimeMillis());
                pstmt.executeUpdate();
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }

        // notify the subscribers after the SQL connection has been returned to the pool
        ArrayList<AlertContextSubscriberInterface> appliedSubscriberList = AlertContext.getAppliedSubscribers(httpdContext, userId);
        // The row is read back instead of built from the arguments, so subscribers see the stored
        // values, including the timestamps set above. If the row cannot be found, SQLException is
        // thrown even though the insert already ran.
        if (appliedSubscriberList.size() > 0) {
            AlertContextData alertContextData = AlertContext.getAlertContext(httpdContext, userId, ruleAssignerId, alertContextKey);
            if (alertContextData == null) {
                throw new SQLException("Internal error: no alert context data");
            }
            // Failing subscribers are gathered during the loop and removed only afterwards, so the
            // loop never holds the lock while calling outside code.
            ArrayList<AlertContextSubscriberInterface> failedSubscriberList = new ArrayList<AlertContextSubscriberInterface>();
            for (AlertContextSubscriberInterface subscriber : appliedSubscriberList) {
                try {
                    subscriber.onAlertContextNew(alertContextData);
                }
                catch (Exception ex) {
                    failedSubscriberList.add(subscriber);
                    // One subscriber's exception is logged and does not stop the others from being
                    // called.
                    httpdContext.getLogAdapter().message(9, "Implementation error in AlertContextSubscriberInterface", ex);
                }
            }
            // The list is shared with addSubscriber, removeSubscriber and getAppliedSubscribers,
            // so removals have to happen under its lock.
            synchronized (subscriberList) {
                for (AlertContextSubscriberInterface failedSubscriber : failedSubscriberList) {
                    subscriberList.remove(failedSubscriber);
                }
            }
        }
    }

    /**
     * Writes every non-key field of the given object to the row with the same triple, and passes
     * subscribers the state before and after. The old state is read only when at least one
     * subscriber applies.
     */
    public static void updateAlertContext(QAHTTPdContext httpdContext, AlertContextData alertContextData) throws SQLException {
        ArrayList<AlertContextSubscriberInterface> appliedSubscriberList = AlertContext.getAppliedSubscribers(httpdContext, alertContextData.getOwnerUserId());
        AlertContextData oldAlertContextData = null;
        if (appliedSubscriberList.size() > 0) {
            // The old row is read before the UPDATE; reading it afterwards would return the new
            // values. getAlertContext borrows its own connection, so this happens before this
            // method takes one.
            oldAlertContextData = AlertContext.getAlertContext(httpdContext, alertContextData.getOwnerUserId(), alertContextData.getRuleAssignerId(), alertContextData.getAlertContextKey());
            if (oldAlertContextData == null) {
                throw new SQLException("Internal error: no old alert context data");
            }
        }

        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                // ownerUserId, ruleAssignerId and alertContextKey appear only in the WHERE clause,
                // so an update can never move a row to another key; if no row matches, nothing is
                // changed and no error is raised.
                pstmt = sqlConnection.prepareStatement("UPDATE AlertContextTable SET alertId=?,alertIdCreateTimestamp=?,alertContextDescription=?,alertMessage=?,alertStatus=?,lastAlertStatusChangedTimestamp=?,lastAlertStatusChangedRepeatCount=?,oshiSystemId=?,lastUpdatedTimestamp=? WHERE ownerUserId = ? AND ruleAssignerId = ? AND alertContextKey = ?");
                pstmt.setLong(1, alertContextData.getAlertId());
                pstmt.setLong(2, alertContextData.getAlertIdCreateTimestamp());
                pstmt.setString(3, alertContextData.getAlertContextDescription());
                pstmt.setString(4, alertContextData.getAlertMessage());
                pstmt.setString(5, alertContextData.getAlertStatus());
                pstmt.setLong(6, alertContextData.getLastAlertStatusChangedTimestamp());
                pstmt.setLong(7, alertContextData.getLastAlertStatusChangedRepeatCount());
                pstmt.setLong(8, alertContextData.getOshiSystemId());
                // The stored lastUpdatedTimestamp is always set to now and ignores the value in
                // alertContextData.
                pstmt.setLong(9, System.currentTimeMillis());
                pstmt.setLong(10, alertContextData.getOwnerUserId());
                pstmt.setLong(11, alertContextData.getRuleAssignerId());
                pstmt.setString(12, alertContextData.getAlertContextKey());
                pstmt.executeUpdate();
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
        if (appliedSubscriberList.size() > 0) {
            ArrayList<AlertContextSubscriberInterface> failedSubscriberList = new ArrayList<AlertContextSubscriberInterface>();
            for (AlertContextSubscriberInterface subscriber : appliedSubscriberList) {
                try {
                    // The new state given to subscribers is the caller's object as passed, not a
                    // row read back after the update.
                    subscriber.onAlertContextUpdate(oldAlertContextData, alertContextData);
                }
                catch (Exception ex) {
                    failedSubscriberList.add(subscriber);
                    httpdContext.getLogAdapter().message(9, "Implementation error in AlertContextSubscriberInterface", ex);
                }
            }
            synchronized (subscriberList) {
                for (AlertContextSubscriberInterface failedSubscriber : failedSubscriberList) {
                    subscriberList.remove(failedSubscriber);
                }
            }
        }
    }

    /**
     * Deletes one row by its triple. When subscribers apply, the row is read first so they can
     * receive its final contents; if it is missing, SQLException is thrown before anything is
     * deleted. With no subscribers, deleting a missing row does nothing.
     */
    public static void deleteAlertContext(QAHTTPdContext httpdContext, long userId, long ruleAssignerId, String alertContextKey) throws SQLException {
        ArrayList<AlertContextSubscriberInterface> appliedSubscriberList = AlertContext.getAppliedSubscribers(httpdContext, userId);
        AlertContextData alertContextData = null;
        if (appliedSubscriberList.size() > 0) {
            alertContextData = AlertContext.getAlertContext(httpdContext, userId, ruleAssignerId, alertContextKey);
            if (alertContextData == null) {
                throw new SQLException("Internal error: no alert context data");
            }
        }

        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("DELETE FROM AlertContextTable WHERE ownerUserId = ? AND ruleAssignerId = ? AND alertContextKey = ?");
                pstmt.setLong(1, userId);
                pstmt.setLong(2, ruleAssignerId);
                pstmt.setString(3, alertContextKey);
                pstmt.executeUpdate();
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
        if (appliedSubscriberList.size() > 0) {
            ArrayList<AlertContextSubscriberInterface> failedSubscriberList = new ArrayList<AlertContextSubscriberInterface>();
            for (AlertContextSubscriberInterface subscriber : appliedSubscriberList) {
                try {
                    subscriber.onAlertContextDelete(alertContextData);
                }
                catch (Exception ex) {
                    failedSubscriberList.add(subscriber);
                    httpdContext.getLogAdapter().message(9, "Implementation error in AlertContextSubscriberInterface", ex);
                }
            }
            synchronized (subscriberList) {
                for (AlertContextSubscriberInterface failedSubscriber : failedSubscriberList) {
                    subscriberList.remove(failedSubscriber);
                }
            }
        }
    }

    /**
     * Deletes all rows of one owner on one system. The rows are snapshotted first, and only when
     * some subscriber applies, because they are gone once the DELETE has run.
     */
    public static void deleteAllAlertContextsOfUserOshiSystemId(QAHTTPdContext httpdContext, long userId, long oshiSystemId) throws SQLException {
        ArrayList<AlertContextSubscriberInterface> appliedSubscriberList = AlertContext.getAppliedSubscribers(httpdContext, userId);
        List<AlertContextData> alertContextDeleteList = null;
        if (appliedSubscriberList.size() > 0) {
            alertContextDeleteList = AlertContext.getAllAlertContextsOfUserOshiSystemId(httpdContext, userId, oshiSystemId);
        }

        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("DELETE FROM AlertContextTable WHERE ownerUserId = ? AND oshiSystemId = ?");
                pstmt.setLong(1, userId);
                pstmt.setLong(2, oshiSystemId);
                pstmt.executeUpdate();
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
        if (appliedSubscriberList.size() > 0) {
            // A set is used because one subscriber may fail on several rows, and it only needs to
            // be removed once.
            HashSet<AlertContextSubscriberInterface> failedSubscriberSet = new HashSet<AlertContextSubscriberInterface>();
            for (AlertContextSubscriberInterface subscriber : appliedSubscriberList) {
                // Each subscriber gets one delete callback per removed row. For example, 2
                // subscribers and 3 rows give 6 calls, and a subscriber that fails on the first
                // row is still called for the other two.
                for (AlertContextData alertContextData : alertContextDeleteList) {
                    try {
                        subscriber.onAlertContextDelete(alertContextData);
                    }
                    catch (Exception ex) {
                        failedSubscriberSet.add(subscriber);
                        httpdContext.getLogAdapter().message(9, "Implementation error in AlertContextSubscriberInterface", ex);
                    }
                }
            }
            synchronized (subscriberList) {
                for (AlertContextSubscriberInterface failedSubscriber : failedSubscriberSet) {
                    subscriberList.remove(failedSubscriber);
                }
            }
        }
    }

    /**
     * Deletes one owner's rows last updated before the cutoff, after snapshotting the same rows
     * for the subscribers.
     */
    public static void deleteAllAlertContextsOfUserWithOutdatedUpdateTimestamp(QAHTTPdContext httpdContext, long userId, long olderThanUpdateTimestamp) throws SQLException {
        ArrayList<AlertContextSubscriberInterface> appliedSubscriberList = AlertContext.getAppliedSubscribers(httpdContext, userId);
        List<AlertContextData> alertContextDeleteList = null;
        if (appliedSubscriberList.size() > 0) {
            // The snapshot and the DELETE are separate statements on separate connections, so the
            // subscribers are told about the rows that matched when the snapshot was taken.
            alertContextDeleteList = AlertContext.getAllAlertContextsOfUserWithOutdatedUpdateTimestamp(httpdContext, userId, olderThanUpdateTimestamp);
        }

        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("DELETE FROM AlertContextTable WHERE ownerUserId = ? AND lastUpdatedTimestamp < ?");
                pstmt.setLong(1, userId);
                pstmt.setLong(2, olderThanUpdateTimestamp);
                pstmt.executeUpdate();
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
        if (appliedSubscriberList.size() > 0) {
            HashSet<AlertContextSubscriberInterface> failedSubscriberSet = new HashSet<AlertContextSubscriberInterface>();
            for (AlertContextSubscriberInterface subscriber : appliedSubscriberList) {
                for (AlertContextData alertContextData : alertContextDeleteList) {
                    try {
                        subscriber.onAlertContextDelete(alertContextData);
                    }
                    catch (Exception ex) {
                        failedSubscriberSet.add(subscriber);
                        httpdContext.getLogAdapter().message(9, "Implementation error in AlertContextSubscriberInterface", ex);
                    }
                }
            }
            synchronized (subscriberList) {
                for (AlertContextSubscriberInterface failedSubscriber : failedSubscriberSet) {
                    subscriberList.remove(failedSubscriber);
                }
            }
        }
    }

    /**
     * Deletes all rows of one owner and tells subscribers with one call for the user instead of
     * one per row; no rows are read, and the subscribers are looked up only after the delete.
     */
    public static void deleteAllAlertContextsOfUser(QAHTTPdContext httpdContext, long userId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("DELETE FROM AlertContextTable WHERE ownerUserId = ?");
                pstmt.setLong(1, userId);
                pstmt.executeUpdate();
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }

        ArrayList<AlertContextSubscriberInterface> appliedSubscriberList = AlertContext.getAppliedSubscribers(httpdContext, userId);
        if (appliedSubscriberList.size() > 0) {
            ArrayList<AlertContextSubscriberInterface> failedSubscriberList = new ArrayList<AlertContextSubscriberInterface>();
            for (AlertContextSubscriberInterface subscriber : appliedSubscriberList) {
                try {
                    subscriber.onAllAlertContextDeleteOfUserId(userId);
                }
                catch (Exception ex) {
                    failedSubscriberList.add(subscriber);
                    httpdContext.getLogAdapter().message(9, "Implementation error in AlertContextSubscriberInterface", ex);
                }
            }
            synchronized (subscriberList) {
                for (AlertContextSubscriberInterface failedSubscriber : failedSubscriberList) {
                    subscriberList.remove(failedSubscriber);
                }
            }
        }
    }

    /**
     * Empties the whole table; this method makes no subscriber callbacks.
     */
    public static void deleteAllAlertContextsOfAllUsers(QAHTTPdContext httpdContext) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("DELETE FROM AlertContextTable");
                pstmt.executeUpdate();
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
    }

    //
    // subscriber management methods:
    //

    private static final ArrayList<AlertContextSubscriberInterface> subscriberList = new ArrayList<AlertContextSubscriberInterface>();

    /**
     * Add a subscriber in order to receive subsequent messages about the
     * subscribed-to alert context changes, optionally preceded by the current data.
     */
    public static boolean addSubscriber(QAHTTPdContext httpdContext, AlertContextSubscriberInterface subscriber, boolean receiveInitialData) throws Exception {
        // This is read before taking the lock; -1 means the subscriber wants the alert contexts of
        // every user.
        long subscribeToUserId = subscriber.getAlertContextSubscribeToUserId();
        synchronized (subscriberList) { // ensure no events while we process the initial callback.
            // contains uses equals, so adding the same subscriber again returns false and delivers
            // no initial data.
            if (subscriberList.contains(subscriber)) {
                return false;
            }
            if (receiveInitialData) {
                if (subscribeToUserId == -1) {
                    // The query and the callback run while holding the lock. Write methods call
                    // getAppliedSubscribers, which needs the same lock, so they wait at that step
                    // until the initial data has been delivered. If the query or the callback
                    // throws, the exception propagates and the subscriber is not added.
                    subscriber.onAlertContextStartSubscription(getAllAlertContexts(httpdContext));
                }
                else {
                    subscriber.onAlertContextStartSubscription(getAllAlertContextsOfUser(httpdContext, subscribeToUserId));
                }
            }
            // The subscriber is added only after its initial data has been delivered, so it is not
            // among those that getAppliedSubscribers returns before that point.
            subscriberList.add(subscriber);
            return true;
        }
    }

    /**
     * Remove the subscriber that was previously added.
     */
    public static boolean removeSubscriber(AlertContextSubscriberInterface subscriber) {
        // Returns false if the subscriber was not registered.
        synchronized (subscriberList) {
            return subscriberList.remove(subscriber);
        }
    }

    /**
     * Get the list of subscribers that apply to alert contexts of the given user.
     */
    private static ArrayList<AlertContextSubscriberInterface> getAppliedSubscribers(QAHTTPdContext httpdContext, long alertContextUserId) {
        // A new list is returned, so callers can loop over it and call subscribers without holding
        // the lock or being affected by later changes to subscriberList.
        ArrayList<AlertContextSubscriberInterface> appliedSubscriberList = new ArrayList<AlertContextSubscriberInterface>();
        synchronized (subscriberList) {
            ArrayList<AlertContextSubscriberInterface> failedSubscriberList = new ArrayList<AlertContextSubscriberInterface>();
            for (AlertContextSubscriberInterface subscriber : subscriberList) {
                long subscribeToUserId = -1;
                try {
                    // The subscriber is asked for its user id on every lookup, so a subscriber may
                    // change the user it follows between events.
                    subscribeToUserId = subscriber.getAlertContextSubscribeToUserId();
                }
                catch (Exception ex) {
                    // A subscriber that throws here is dropped just like one that throws in an
                    // event callback, and it is left out of the returned list.
                    failedSubscriberList.add(subscriber);
                    httpdContext.getLogAdapter().message(9, "Implementation error in AlertContextSubscriberInterface", ex);
                    continue;
                }
                // -1 matches every owner. For example, subscribers bound to -1, 5 and 7 give two
                // subscribers for an owner of 5: the one bound to -1 and the one bound to 5.
                if (subscribeToUserId == -1) {
                    appliedSubscriberList.add(subscriber); // apply to all users.
                }
                else if (subscribeToUserId == alertContextUserId) {
                  appliedSubscriberList.add(subscriber);
                }
            }
            // Removal happens after the loop, because removing from subscriberList while iterating
            // over it would throw ConcurrentModificationException.
            for (AlertContextSubscriberInterface failedSubscriber : failedSubscriberList) {
                subscriberList.remove(failedSubscriber);
            }
        }
        return appliedSubscriberList;
    }

}
