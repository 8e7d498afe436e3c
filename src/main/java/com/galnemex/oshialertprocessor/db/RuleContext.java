/*
 * Stores and retrieves JSON rule contexts in RuleContextTable, where each row is identified by
 * four ids: owner user, monitoring group, rule assigner and oshi system. The JSON is written as
 * text from JsonObject.toString and parsed back on read. Each method borrows a connection from the
 * "SystemMonitoringDB" pool and runs one prepared statement. It closes the statement in an inner
 * finally and returns the connection in an outer finally. No transaction spans two calls, so a
 * read followed by an insert or update is two independent operations.
 */
package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RuleContext {

    /**
     * Private so the class is used only through its static methods.
     */
    private RuleContext() {
    }

    /**
     * Adds a new row for the four ids, with the JSON serialized by toString. Nothing here checks
     * for an existing row with the same ids, so whether a repeat call fails or adds a second row
     * depends on the table's constraints.
     */
    public static void insertRuleContext(QAHTTPdContext httpdContext,
                                         long ownerUserId, long monitoringGroupId, long ruleAssignerId, long oshiSystemId,
                                         JsonObject ruleContextObject)
            throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("INSERT INTO RuleContextTable " +
                        "(ownerUserId, monitoringGroupId, ruleAssignerId, oshiSystemId, ruleContextObject) " +
                        "VALUES (?,?,?,?,?)");
                pstmt.setLong(1, ownerUserId);
                pstmt.setLong(2, monitoringGroupId);
                pstmt.setLong(3, ruleAssignerId);
                pstmt.setLong(4, oshiSystemId);
                pstmt.setString(5, ruleContextObject.toString());
                pstmt.executeUpdate();
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } finally {
            // Runs whether the statement succeeded or threw, so the pooled connection goes back
            // even on an SQLException. By then the inner finally has already closed the statement.
            httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
    }

    /**
     * Returns the stored JSON for the exact four-id key, parsed back into a JsonObject. It returns
     * null when no row matches, so callers must check for null before using the result.
     */
    public static JsonObject getRuleContext(QAHTTPdContext httpdContext, long ownerUserId, long monitoringGroupId, long ruleAssignerId, long oshiSystemId)
            throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                // LIMIT 1 has no ORDER BY, so if several rows share the key, this query does not
                // fix which one is read.
                pstmt = sqlConnection.prepareStatement("SELECT ruleContextObject FROM RuleContextTable " +
                        "WHERE ownerUserId = ? AND monitoringGroupId = ? AND ruleAssignerId = ? AND oshiSystemId = ? " +
                        "LIMIT 1");
                pstmt.setLong(1, ownerUserId);
                pstmt.setLong(2, monitoringGroupId);
                pstmt.setLong(3, ruleAssignerId);
                pstmt.setLong(4, oshiSystemId);
                // The ResultSet is not closed on its own; under JDBC, closing the statement in the
                // finally block also closes its current result set.
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    String ruleContextObject = rs.getString("ruleContextObject");
                    // The stored text is parsed as a JSON object, matching what insertRuleContext
                    // and updateRuleContext write.
                    return Json.parse(ruleContextObject).asObject();
                } else {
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
     * Overwrites the JSON of every row matching all four ids. When none match, zero rows change
     * and no row is created, so a key for which getRuleContext returns null needs
     * insertRuleContext instead.
     */
    public static void updateRuleContext(QAHTTPdContext httpdContext,
                                         long ownerUserId, long monitoringGroupId, long ruleAssignerId, long oshiSystemId,
                                         JsonObject ruleContextObject)
            throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("UPDATE RuleContextTable " +
                        "SET ruleContextObject=? " +
                        "WHERE ownerUserId = ? AND monitoringGroupId = ? AND ruleAssignerId = ? AND oshiSystemId = ?");
                pstmt.setString(1, ruleContextObject.toString());
                pstmt.setLong(2, ownerUserId);
                pstmt.setLong(3, monitoringGroupId);
                pstmt.setLong(4, ruleAssignerId);
                pstmt.setLong(5, oshiSystemId);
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

    /**
     * Collects each owner id that has at least one rule context, in ascending order. An empty
     * table gives an empty list rather than null.
     */
    public static List<Long> getDistinctOwnerUserIdList(QAHTTPdContext httpdContext) throws SQLException {
        Connection sqlConnection = null;
        try {
            ArrayList<Long> resultList = new ArrayList<>();
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("SELECT DISTINCT ownerUserId FROM RuleContextTable ORDER BY ownerUserId");
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    resultList.add(rs.getLong(1));
                }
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
     * COUNT(*) always yields exactly one row, so the result of rs.next() is not checked; an owner
     * with no rows gives 0.
     */
    public static long getCountOfRuleContextsOfOwnerUserId(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("SELECT COUNT(*) FROM RuleContextTable WHERE ownerUserId=?");
                pstmt.setLong(1, ownerUserId);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                return rs.getLong(1);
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
     * Removes every rule context of the owner across all groups, assigners and systems. For an
     * owner with no rows it changes nothing.
     */
    public static void deleteAllRuleContextsOfUser(QAHTTPdContext httpdContext, long ownerUserId)
            throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("DELETE from RuleContextTable WHERE ownerUserId = ?");
                pstmt.setLong(1, ownerUserId);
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

}
