/*
 * Hands out increasing numbers for a fixed set of named counters kept as rows of a database table,
 * one each for alert, e-mail, push notification, SMS and webhook ids. Each call increments one row
 * and reads the new value back within a single transaction on the given connection, then turns
 * auto-commit back on. A second overload borrows a connection from the "SystemMonitoringDB" pool
 * for the call and returns it afterwards.
 */
package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

public class EndlessIncCounters
{
    public static final String ALERT_ID_COUNTER_KEY = "alertIdCounter";
    public static final String EMAIL_ID_COUNTER_KEY = "emailIdCounter";
    public static final String MOBILE_COMPANION_PUSH_NOTIFICATION_ID_COUNTER_KEY = "mobileCompanionPushNotificationIdCounter";
    public static final String SMS_ID_COUNTER_KEY = "smsIdCounter";
    public static final String WEBHOOK_NOTIFICATION_ID_COUNTER_KEY = "webhookNotificationIdCounter";

    public static final HashSet<String> VALID_COUNTER_KEYS_SET = new HashSet<String>(Arrays.asList(new String[]{ALERT_ID_COUNTER_KEY,
        EMAIL_ID_COUNTER_KEY,
        MOBILE_COMPANION_PUSH_NOTIFICATION_ID_COUNTER_KEY,
        SMS_ID_COUNTER_KEY,
        WEBHOOK_NOTIFICATION_ID_COUNTER_KEY}));

    private static final String SQL_INCREASE_COUNTER = "UPDATE EndlessIncCountersTable SET counterValue = counterValue + 1 WHERE counterKey=?";
    private static final String SQL_GET_COUNTER = "SELECT counterValue FROM EndlessIncCountersTable WHERE counterKey=?";

    private EndlessIncCounters() {   // static methods only
    }

    public static Long atomicIncAndGetCounter(Connection sqlConnection, String counterKey) throws IllegalArgumentException, SQLException
    {
        Long counterValue;

        // The key is checked before the connection is touched, so an unknown key raises
        // IllegalArgumentException without any database work.
        checkValidCounterKey(counterKey);
        boolean rollbackDone = false;
        try
        {
            // With auto-commit off, the UPDATE and the SELECT form one transaction, so the value
            // read is the one this call's increment produced; for example, a stored 41 becomes 42
            // and 42 is returned.
            sqlConnection.setAutoCommit(false);

            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try
            {
                pstmt = sqlConnection.prepareStatement(SQL_INCREASE_COUNTER);
                pstmt.setString(1, counterKey);
                pstmt.executeUpdate();
            }
            finally
            {
                if (pstmt != null) pstmt.close();
            }

            pstmt = null;
            try
            {
                pstmt = sqlConnection.prepareStatement(SQL_GET_COUNTER);
                pstmt.setString(1, counterKey);
                rs = pstmt.executeQuery();
                // Finding no row means the key has no row in the table, so the UPDATE matched
                // nothing; the transaction is rolled back and a RuntimeException is thrown instead
                // of returning a value.
                if(rs.next())
                {
                    counterValue = rs.getLong(1);
                    sqlConnection.commit();
                }
                else
                {
                    // something completely unexpected happened (internal error)
                    sqlConnection.rollback();
                    rollbackDone = true;
                    throw new RuntimeException("Internal error in EndlessIncCounters.atomicIncAndGetCounter(..)");
                }
            }
            finally
            {
                if (pstmt != null) pstmt.close();
            }
        }
        catch (SQLException sex)
        {
            if(!rollbackDone)
            {
                // A failed statement rolls back the increment before the SQLException is rethrown,
                // so a call that returns no value leaves the counter where it was.
                sqlConnection.rollback();
            }
            throw sex;
        }
        finally
        {
            // This runs on every exit path, so the connection always leaves in auto-commit mode
            // whatever the outcome.
            sqlConnection.setAutoCommit(true);
        }
        return counterValue;
    }

    /**
     * Unboxes the result of the connection overload; the pooled connection is returned in finally
     * even when the call throws.
     */
    public static long atomicIncAndGetCounter(QAHTTPdContext qahttpdContext, String counterKey) throws IllegalArgumentException, SQLException
    {
        Connection sqlConnection = null;
        try
        {
            sqlConnection = qahttpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
            return atomicIncAndGetCounter(sqlConnection, counterKey);
        }
        finally
        {
            if(sqlConnection != null) qahttpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);
        }
    }

    private static void checkValidCounterKey(String counterKey) throws IllegalArgumentException
    {
        if(VALID_COUNTER_KEYS_SET.contains(counterKey))
        {
            return;
        }
        throw new IllegalArgumentException("Invalid counter key : \"" + counterKey + "\"");
    }
}
