/*
 * Static helpers for mobile companion device records held in MobileCompanionUserDeviceTable: they
 * turn records into JSON and back and look up, insert, update and delete records. Each database
 * helper borrows a connection from the "UserReplicationDB" pool, uses it with a table object or a
 * prepared statement for one operation, and returns it in a finally block. A user's device list
 * comes back sorted by device id, ignoring case.
 */
package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.autogen.MobileCompanionUserDeviceTable;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MobileCompanionUserDevice
{
    private MobileCompanionUserDevice() {}  // static methods only

    /**
     * Compares device ids without regard to case, so "AbC" and "abc" sort as equal; both device
     * ids must be non-null.
     */
    public static class DeviceIdComparator implements Comparator<MobileCompanionUserDeviceTable.Data>
    {
        @Override
        public int compare(MobileCompanionUserDeviceTable.Data d1, MobileCompanionUserDeviceTable.Data d2)
        {
            return d1.deviceId.compareToIgnoreCase(d2.deviceId);
        }
    }

    /**
     * Missing JSON members fall back to "" for strings and -1 for numbers, so every field of the
     * result is non-null; for example {"deviceId":"x"} yields userId -1 and an empty phone number.
     */
    public static MobileCompanionUserDeviceTable.Data newInstance(JsonObject o)
    {
        MobileCompanionUserDeviceTable mobileCompanionUserDeviceTable = new MobileCompanionUserDeviceTable(null); //  just used for creating an "empty" Data instance
        MobileCompanionUserDeviceTable.Data data = mobileCompanionUserDeviceTable.getNewDataInstance();
        data.deviceId = o.getString("deviceId", "");
        data.userId = o.getLong("userId", -1L);
        data.subUserId = o.getLong("subUserId", -1L);
        data.deviceDescription = o.getString("deviceDescription", "");
        data.devicePhoneNumber = o.getString("devicePhoneNumber", "");
        data.lastSignInTimestamp = o.getLong("lastSignInTimestamp", -1L);
        data.lastSignInRemoteIpAddress = o.getString("lastSignInRemoteIpAddress", "");
        return data;
    }

    /**
     * Returns whatever selectByDeviceId yields for the id; the connection goes back to the pool
     * even if the query throws.
     */
    public static MobileCompanionUserDeviceTable.Data getDeviceById(QAHTTPdContext httpdContext, String deviceId) throws SQLException
    {
        Connection sqlConnection = null;
        try
        {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            MobileCompanionUserDeviceTable mobileCompanionUserDeviceTable = new MobileCompanionUserDeviceTable(sqlConnection);
            return mobileCompanionUserDeviceTable.selectByDeviceId(deviceId);
        }
        finally
        {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }

    public static List<MobileCompanionUserDeviceTable.Data> getAllDevicesOfUser(QAHTTPdContext httpdContext, long userId) throws SQLException
    {
        Connection sqlConnection = null;
        try
        {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            MobileCompanionUserDeviceTable mobileCompanionUserDeviceTable = new MobileCompanionUserDeviceTable(sqlConnection);
            ArrayList<MobileCompanionUserDeviceTable.Data> resultList = mobileCompanionUserDeviceTable.selectByUserId(userId);
            // Sorting here gives callers a fixed order by device id, whatever order the query
            // returns rows in; the list is sorted in place and returned as is.
            resultList.sort(new MobileCompanionUserDevice.DeviceIdComparator());
            return resultList;
        }
        finally
        {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }

    /**
     * Inserts one Data record through the table class, with the same borrow-and-return pattern as
     * the other helpers.
     */
    public static void addDevice(QAHTTPdContext httpdContext, MobileCompanionUserDeviceTable.Data data) throws SQLException
    {
        Connection sqlConnection = null;
        try
        {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            MobileCompanionUserDeviceTable mobileCompanionUserDeviceTable = new MobileCompanionUserDeviceTable(sqlConnection);
            mobileCompanionUserDeviceTable.insertData(data);
        }
        finally
        {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }

    public static void updateDevice(QAHTTPdContext httpdContext, MobileCompanionUserDeviceTable.Data data) throws SQLException
    {
        Connection sqlConnection = null;
        try
        {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            MobileCompanionUserDeviceTable mobileCompanionUserDeviceTable = new MobileCompanionUserDeviceTable(sqlConnection);
            mobileCompanionUserDeviceTable.updateData(data);
        }
        finally
        {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }

    public static void deleteDevice(QAHTTPdContext httpdContext, String deviceId) throws SQLException
    {
        Connection sqlConnection = null;
        try
        {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            MobileCompanionUserDeviceTable mobileCompanionUserDeviceTable = new MobileCompanionUserDeviceTable(sqlConnection);
            mobileCompanionUserDeviceTable.deleteData(deviceId);
        }
        finally
        {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }

    public static void deleteAllDevicesOfUser(QAHTTPdContext httpdContext, long userId) throws SQLException
    {
        Connection sqlConnection = null;
        try
        {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            PreparedStatement pstmt = null;
            try
            {
                // Removes all rows of the user in one statement instead of one device at a time; a
                // user with no devices deletes nothing and raises no error.
                pstmt = sqlConnection.prepareStatement("DELETE FROM MobileCompanionUserDeviceTable WHERE userId = ?");
                pstmt.setLong(1, userId);
                pstmt.executeUpdate();
            }
            finally
            {
                if (pstmt != null) pstmt.close();
            }
        }
        finally
        {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }

    /**
     * Writes the same keys that newInstance reads, so a record survives a round trip through JSON;
     * the numeric fields are unboxed, so userId, subUserId and lastSignInTimestamp must be
     * non-null.
     */
    public static JsonObject toJsonObject(MobileCompanionUserDeviceTable.Data userDeviceData)
    {
        JsonObject o = new JsonObject();
        o.add("deviceId", userDeviceData.deviceId);
        o.add("userId", userDeviceData.userId.longValue());
        o.add("subUserId", userDeviceData.subUserId.longValue());
        o.add("deviceDescription", userDeviceData.deviceDescription);
        o.add("devicePhoneNumber", userDeviceData.devicePhoneNumber);
        o.add("lastSignInTimestamp", userDeviceData.lastSignInTimestamp.longValue());
        o.add("lastSignInRemoteIpAddress", userDeviceData.lastSignInRemoteIpAddress);
        return o;
    }
}
