/*
 * Tracks SMS counts per user and calendar month in SystemMonitoringSMSBillingTable, one row per
 * user, year and month. An increment first seeds a zero row through the private insert-or-ignore,
 * then raises the count with an in-place UPDATE, each step on its own pooled connection. The read
 * methods return one month's count, the sum over all months, or record lists sorted with the
 * record's reverse date comparator. Each method borrows from "SystemMonitoringDB", closes its
 * statement, and returns the connection in finally blocks.
 */
package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.server.utils.Lib;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SystemMonitoringSMSBilling {

    private SystemMonitoringSMSBilling() {
    }

    // Called before increasing SMS-Count for the current year/month to make sure that that row exists.
    private static void insertOrIgnoreNewRow(QAHTTPdContext httpdContext, long userId, int year, int month)
            throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                // The positional VALUES list depends on the table's columns being in the order
                // userId, year, month, smsCount, and it starts the new row at smsCount 0. OR
                // IGNORE turns a constraint conflict into a silent no-op instead of an
                // SQLException.
                pstmt = sqlConnection.prepareStatement("INSERT OR IGNORE INTO SystemMonitoringSMSBillingTable "
                        + "VALUES (?, ?, ?, 0)");
                pstmt.setLong(1, userId);
                pstmt.setLong(2, year);
                pstmt.setLong(3, month);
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
     * Reads year and month once and passes them to both steps, so the seeding insert and the
     * increment address the same row even if the month changes between the two statements. For
     * example, the first SMS of a month inserts a row with 0 and the update raises it to 1. On the
     * next call the insert is ignored when the table rejects the duplicate, and the update raises
     * the count to 2.
     */
    public static void incrementSmsCountOfUser(QAHTTPdContext httpdContext, long userId)
            throws SQLException {
        int currentYear = Lib.getCurrentYear();
        int currentMonth = Lib.getCurrentMonth();

        // Must run before the UPDATE: an UPDATE that matches no row changes nothing, so without
        // this seed the first SMS of each month would not be counted.
        insertOrIgnoreNewRow(httpdContext, userId, currentYear, currentMonth);

        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("UPDATE SystemMonitoringSMSBillingTable "
                        + "SET smsCount = smsCount + 1 WHERE userId=? AND year=? AND month=?");
                pstmt.setLong(1, userId);
                pstmt.setLong(2, currentYear);
                pstmt.setLong(3, currentMonth);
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
     * Returns each user id that has at least one billing row, in ascending order; an empty table
     * gives an empty list.
     */
    public static List<Long> getDistinctUserIdList(QAHTTPdContext httpdContext) throws SQLException {
        Connection sqlConnection = null;
        try {
            ArrayList<Long> resultList = new ArrayList<>();
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("SELECT DISTINCT userId FROM SystemMonitoringSMSBillingTable ORDER BY userId");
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
     * Maps a missing row for the current month to 0, so callers cannot tell "no row" from a zero
     * count. getSmsCountOfUser keeps that distinction.
     */
    public static long getSmsCountOfUserCurrentYearAndMonth(QAHTTPdContext httpdContext, long userId)
            throws SQLException {
        Long smsCountLong = getSmsCountOfUser(httpdContext, userId, Lib.getCurrentYear(), Lib.getCurrentMonth());
        return Objects.requireNonNullElse(smsCountLong, 0L);
    }

    /**
     * Returns a boxed Long so that a month with no row comes back as null. An existing row gives
     * its count, which is 0 for a row that was seeded but never incremented.
     */
    public static Long getSmsCountOfUser(QAHTTPdContext httpdContext, long userId, int year, int month)
            throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("SELECT smsCount FROM " +
                        "SystemMonitoringSMSBillingTable WHERE userId=? AND year=? AND month=?");
                pstmt.setLong(1, userId);
                pstmt.setLong(2, year);
                pstmt.setLong(3, month);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    return rs.getLong("smsCount");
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

    public static List<SystemMonitoringSMSBillingRecord> getAllSmsBillingRecordsOfUser(QAHTTPdContext httpdContext, long userId)
            throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("SELECT year, month, smsCount FROM SystemMonitoringSMSBillingTable WHERE userId=?");
                pstmt.setLong(1, userId);
                ResultSet rs = pstmt.executeQuery();
                ArrayList<SystemMonitoringSMSBillingRecord> resultList = new ArrayList<>();
                while (rs.next()) {
                    // Year and month are read as long and narrowed to int for the record.
                    SystemMonitoringSMSBillingRecord smsBillingRecord =
                            new SystemMonitoringSMSBillingRecord(userId, (int) rs.getLong("year"), (int) rs.getLong("month"),
                                    rs.getLong("smsCount"));
                    resultList.add(smsBillingRecord);
                }
                // The query has no ORDER BY, so the order comes only from this sort. For one user
                // it puts the newest month first: month 3 of a year, then month 1 of that year,
                // then month 12 of the year before.
                resultList.sort(new SystemMonitoringSMSBillingRecord.SMSBillingRecordReverseDateComparator());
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
     * Returns every row of every user. After sorting, users are in ascending id order and each
     * user's months run newest first.
     */
    public static List<SystemMonitoringSMSBillingRecord> getAllSmsBillingRecords(QAHTTPdContext httpdContext)
            throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("SELECT userId, year, month, smsCount FROM SystemMonitoringSMSBillingTable");
                ResultSet rs = pstmt.executeQuery();
                ArrayList<SystemMonitoringSMSBillingRecord> resultList = new ArrayList<>();
                while (rs.next()) {
                    SystemMonitoringSMSBillingRecord smsBillingRecord =
                            new SystemMonitoringSMSBillingRecord(rs.getLong("userId"), (int) rs.getLong("year"), (int) rs.getLong("month"),
                                    rs.getLong("smsCount"));
                    resultList.add(smsBillingRecord);
                }
                resultList.sort(new SystemMonitoringSMSBillingRecord.SMSBillingRecordReverseDateComparator());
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
     * Sums smsCount over all of the user's months rather than counting rows; for example, months
     * with 4, 0 and 7 give 11. SUM over no rows is SQL NULL, which getLong reads as 0, so a user
     * with no rows gives 0.
     */
    public static long getTotalNumOfSmsBillingRecordsOfUser(QAHTTPdContext httpdContext, long userId)
            throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("SELECT SUM(smsCount) FROM SystemMonitoringSMSBillingTable WHERE userId=?");
                pstmt.setLong(1, userId);
                ResultSet rs = pstmt.executeQuery();
                // An aggregate without GROUP BY always returns exactly one row, so the result of
                // rs.next() is not checked.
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
     * Removes every month's row for the user; afterwards the total and per-month counts read as 0
     * or null until the next increment seeds a new row.
     */
    public static void deleteAllSmsBillingRecordsOfUser(QAHTTPdContext httpdContext, long userId)
            throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("DELETE FROM SystemMonitoringSMSBillingTable WHERE userId=?");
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
    }

}
