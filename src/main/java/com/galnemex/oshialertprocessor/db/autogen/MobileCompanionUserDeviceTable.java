/*
 * Maps rows of the MobileCompanionUserDeviceTable SQL table to and from the inner Data record,
 * using one JDBC Connection that the caller supplies. Each public operation prepares one of the
 * fixed SQL strings, binds its arguments by position, runs it, and closes the statement in a
 * finally block. No method here commits, rolls back or closes the connection. Multi-row reads all
 * pass through getResultSetData, which builds Data objects by column name and then turns null
 * fields into markers; the static nullToDefaultValue overloads do the same for single-column
 * reads. deviceId acts as the key: the delete, every update and every single-column select filter
 * on it.
 */
package com.galnemex.oshialertprocessor.db.autogen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class MobileCompanionUserDeviceTable {
    /**
     * A non-static inner class, so each instance belongs to an enclosing table object. Outside
     * code gets one through getNewDataInstance or an expression such as table.new Data(). Fields
     * are public and mutable; "" stands for no string and -1 for no number.
     */
    public class Data {
        public String deviceId;
        public Long userId;
        public Long subUserId;
        public String deviceDescription;
        public String devicePhoneNumber;
        public Long lastSignInTimestamp;
        public String lastSignInRemoteIpAddress;

        /**
         * Sets every field to its no-value marker, so a fresh record holds no nulls.
         * getResultSetData relies on this for any column missing from a query's select list.
         */
        public Data() {
            deviceId = "";
            userId = -1L;
            subUserId = -1L;
            deviceDescription = "";
            devicePhoneNumber = "";
            lastSignInTimestamp = -1L;
            lastSignInRemoteIpAddress = "";
        }

        @Override
        public String toString() {
            // Joins the fields with pipes in column order and does no escaping. A fresh record
            // prints as |-1|-1|||-1|.
            return deviceId + "|" + userId + "|" + subUserId + "|" + deviceDescription + "|" + devicePhoneNumber + "|" + lastSignInTimestamp + "|" + lastSignInRemoteIpAddress;
        }

        /**
         * Puts back the constructor's marker for any field left null. Calling it before insertData
         * or updateData matters because those methods unbox the three Long fields for setLong, and
         * unboxing a null throws NullPointerException.
         */
        public void nullToDefaultValues() {
            if (deviceId == null) deviceId = "";
            if (userId == null) userId = -1L;
            if (subUserId == null) subUserId = -1L;
            if (deviceDescription == null) deviceDescription = "";
            if (devicePhoneNumber == null) devicePhoneNumber = "";
            if (lastSignInTimestamp == null) lastSignInTimestamp = -1L;
            if (lastSignInRemoteIpAddress == null) lastSignInRemoteIpAddress = "";
        }
    }

    /**
     * This column order fixes parameter indexes 1 to 7 in insertData.
     */
    public static final String SQL_INSERT = "INSERT INTO MobileCompanionUserDeviceTable (deviceId,userId,subUserId,deviceDescription,devicePhoneNumber,lastSignInTimestamp,lastSignInRemoteIpAddress) VALUES (?,?,?,?,?,?,?)";
    public static final String SQL_DELETE = "DELETE FROM MobileCompanionUserDeviceTable WHERE deviceId = ?";
    /**
     * Every full-row select names the seven columns explicitly, so getResultSetData can fill each
     * field by name.
     */
    public static final String SQL_SELECT = "SELECT deviceId,userId,subUserId,deviceDescription,devicePhoneNumber,lastSignInTimestamp,lastSignInRemoteIpAddress FROM MobileCompanionUserDeviceTable";
    public static final String SQL_SELECT_BY_DEVICEID = "SELECT deviceId,userId,subUserId,deviceDescription,devicePhoneNumber,lastSignInTimestamp,lastSignInRemoteIpAddress FROM MobileCompanionUserDeviceTable WHERE deviceId = ?";
    public static final String SQL_SELECT_BY_USERID = "SELECT deviceId,userId,subUserId,deviceDescription,devicePhoneNumber,lastSignInTimestamp,lastSignInRemoteIpAddress FROM MobileCompanionUserDeviceTable WHERE userId = ?";
    public static final String SQL_SELECT_BY_SUBUSERID = "SELECT deviceId,userId,subUserId,deviceDescription,devicePhoneNumber,lastSignInTimestamp,lastSignInRemoteIpAddress FROM MobileCompanionUserDeviceTable WHERE subUserId = ?";
    public static final String SQL_SELECT_BY_DEVICEDESCRIPTION = "SELECT deviceId,userId,subUserId,deviceDescription,devicePhoneNumber,lastSignInTimestamp,lastSignInRemoteIpAddress FROM MobileCompanionUserDeviceTable WHERE deviceDescription = ?";
    public static final String SQL_SELECT_BY_DEVICEPHONENUMBER = "SELECT deviceId,userId,subUserId,deviceDescription,devicePhoneNumber,lastSignInTimestamp,lastSignInRemoteIpAddress FROM MobileCompanionUserDeviceTable WHERE devicePhoneNumber = ?";
    public static final String SQL_SELECT_BY_LASTSIGNINTIMESTAMP = "SELECT deviceId,userId,subUserId,deviceDescription,devicePhoneNumber,lastSignInTimestamp,lastSignInRemoteIpAddress FROM MobileCompanionUserDeviceTable WHERE lastSignInTimestamp = ?";
    public static final String SQL_SELECT_BY_LASTSIGNINREMOTEIPADDRESS = "SELECT deviceId,userId,subUserId,deviceDescription,devicePhoneNumber,lastSignInTimestamp,lastSignInRemoteIpAddress FROM MobileCompanionUserDeviceTable WHERE lastSignInRemoteIpAddress = ?";
    /**
     * Single-column reads keyed by deviceId. Each one backs a selectX method that reads only the
     * first row.
     */
    public static final String SQL_SELECT_USERID = "SELECT userId FROM MobileCompanionUserDeviceTable WHERE deviceId=?";
    public static final String SQL_SELECT_SUBUSERID = "SELECT subUserId FROM MobileCompanionUserDeviceTable WHERE deviceId=?";
    public static final String SQL_SELECT_DEVICEDESCRIPTION = "SELECT deviceDescription FROM MobileCompanionUserDeviceTable WHERE deviceId=?";
    public static final String SQL_SELECT_DEVICEPHONENUMBER = "SELECT devicePhoneNumber FROM MobileCompanionUserDeviceTable WHERE deviceId=?";
    public static final String SQL_SELECT_LASTSIGNINTIMESTAMP = "SELECT lastSignInTimestamp FROM MobileCompanionUserDeviceTable WHERE deviceId=?";
    public static final String SQL_SELECT_LASTSIGNINREMOTEIPADDRESS = "SELECT lastSignInRemoteIpAddress FROM MobileCompanionUserDeviceTable WHERE deviceId=?";
    /**
     * deviceId appears only in the WHERE clause, so it binds as parameter 7 and updateData cannot
     * change it.
     */
    public static final String SQL_UPDATE = "UPDATE MobileCompanionUserDeviceTable SET userId=?,subUserId=?,deviceDescription=?,devicePhoneNumber=?,lastSignInTimestamp=?,lastSignInRemoteIpAddress=? WHERE deviceId=?";
    /**
     * In every single-field update the new value binds first and deviceId second.
     */
    public static final String SQL_UPDATE_USERID = "UPDATE MobileCompanionUserDeviceTable SET userId=? WHERE deviceId=?";
    public static final String SQL_UPDATE_SUBUSERID = "UPDATE MobileCompanionUserDeviceTable SET subUserId=? WHERE deviceId=?";
    public static final String SQL_UPDATE_DEVICEDESCRIPTION = "UPDATE MobileCompanionUserDeviceTable SET deviceDescription=? WHERE deviceId=?";
    public static final String SQL_UPDATE_DEVICEPHONENUMBER = "UPDATE MobileCompanionUserDeviceTable SET devicePhoneNumber=? WHERE deviceId=?";
    public static final String SQL_UPDATE_LASTSIGNINTIMESTAMP = "UPDATE MobileCompanionUserDeviceTable SET lastSignInTimestamp=? WHERE deviceId=?";
    public static final String SQL_UPDATE_LASTSIGNINREMOTEIPADDRESS = "UPDATE MobileCompanionUserDeviceTable SET lastSignInRemoteIpAddress=? WHERE deviceId=?";
    /**
     * Aggregates over the whole table. With no rows, or only NULLs, SQL still returns one row
     * holding NULL, which the getMin and getMax methods read back as 0.
     */
    public static final String SQL_MIN_USERID = "SELECT MIN(userId) FROM MobileCompanionUserDeviceTable";
    public static final String SQL_MAX_USERID = "SELECT MAX(userId) FROM MobileCompanionUserDeviceTable";
    public static final String SQL_MIN_SUBUSERID = "SELECT MIN(subUserId) FROM MobileCompanionUserDeviceTable";
    public static final String SQL_MAX_SUBUSERID = "SELECT MAX(subUserId) FROM MobileCompanionUserDeviceTable";
    public static final String SQL_MIN_LASTSIGNINTIMESTAMP = "SELECT MIN(lastSignInTimestamp) FROM MobileCompanionUserDeviceTable";
    public static final String SQL_MAX_LASTSIGNINTIMESTAMP = "SELECT MAX(lastSignInTimestamp) FROM MobileCompanionUserDeviceTable";

    /**
     * Borrowed from the caller and shared by every call. Nothing here closes it or ends a
     * transaction, so whether changes persist depends on the connection's own auto-commit setting.
     */
    private Connection sqlConnection;

    /**
     * Stores the reference without checking it. A null connection fails only at the first
     * prepareStatement call, with NullPointerException.
     */
    public MobileCompanionUserDeviceTable(Connection sqlConnection) {
        this.sqlConnection = sqlConnection;
    }

    public Connection getSQLConnection() {
        return sqlConnection;
    }

    /**
     * Needed because Data is an inner class and can only be built against an enclosing instance;
     * this method supplies this table object.
     */
    public Data getNewDataInstance() {
        return new Data();
    }

        /**
         * Binds the fields in SQL_INSERT's column order. A null userId, subUserId or
         * lastSignInTimestamp throws NullPointerException before the statement runs. Any
         * constraint error from the database reaches the caller as SQLException after the finally
         * block has closed the statement.
         */
        public void insertData(MobileCompanionUserDeviceTable.Data data) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_INSERT);
                pstmt.setString(1, data.deviceId);
                pstmt.setLong(2, data.userId);
                pstmt.setLong(3, data.subUserId);
                pstmt.setString(4, data.deviceDescription);
                pstmt.setString(5, data.devicePhoneNumber);
                pstmt.setLong(6, data.lastSignInTimestamp);
                pstmt.setString(7, data.lastSignInRemoteIpAddress);
                pstmt.executeUpdate();
            }
            finally {
                // pstmt is still null only if prepareStatement itself threw. The guard stops a
                // NullPointerException here from replacing that original exception; every method
                // below repeats this pattern.
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Deletes the rows whose deviceId matches. The affected-row count from executeUpdate is
         * discarded, so deleting an unknown id finishes without any signal.
         */
        public void deleteData(String deviceId) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_DELETE);
                pstmt.setString(1, deviceId);
                pstmt.executeUpdate();
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Returns every row, or an empty list for an empty table. The list is fully built inside
         * the try, before the finally block runs. That order matters because closing a JDBC
         * statement also closes its ResultSet.
         */
        public ArrayList<MobileCompanionUserDeviceTable.Data> selectAll() throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT);
                ResultSet rs = pstmt.executeQuery();
                return getResultSetData(rs);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Returns the first matching row, or null when nothing matches. If several rows share the
         * id, the rest are read and dropped. Unlike the list-returning selects, this result must
         * be checked for null.
         */
        public MobileCompanionUserDeviceTable.Data selectByDeviceId(String deviceId) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_DEVICEID);
                pstmt.setString(1, deviceId);
                ResultSet rs = pstmt.executeQuery();
    
                ArrayList<MobileCompanionUserDeviceTable.Data> aList = getResultSetData(rs);
                if (aList.size() == 0) {
                    return null;
                }
                else {
                    return aList.get(0);
                }
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Returns every row for the given user, or an empty list. A null argument throws
         * NullPointerException when it is unboxed for setLong. Passing -1 finds rows stored with
         * the no-value marker.
         */
        public ArrayList<MobileCompanionUserDeviceTable.Data> selectByUserId(Long userId) throws SQLException {
            ArrayList<MobileCompanionUserDeviceTable.Data> aList = new ArrayList<MobileCompanionUserDeviceTable.Data>();
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_USERID);
                pstmt.setLong(1, userId);
                ResultSet rs = pstmt.executeQuery();
                return getResultSetData(rs);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Same contract as selectByUserId, filtered on subUserId: an empty list when nothing
         * matches, and NullPointerException for a null argument.
         */
        public ArrayList<MobileCompanionUserDeviceTable.Data> selectBySubUserId(Long subUserId) throws SQLException {
            ArrayList<MobileCompanionUserDeviceTable.Data> aList = new ArrayList<MobileCompanionUserDeviceTable.Data>();
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_SUBUSERID);
                pstmt.setLong(1, subUserId);
                ResultSet rs = pstmt.executeQuery();
                return getResultSetData(rs);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Uses exact, whole-string equality. Passing "" matches rows stored as "" but not rows
         * holding SQL NULL, because = never matches NULL.
         */
        public ArrayList<MobileCompanionUserDeviceTable.Data> selectByDeviceDescription(String deviceDescription) throws SQLException {
            ArrayList<MobileCompanionUserDeviceTable.Data> aList = new ArrayList<MobileCompanionUserDeviceTable.Data>();
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_DEVICEDESCRIPTION);
                pstmt.setString(1, deviceDescription);
                ResultSet rs = pstmt.executeQuery();
                return getResultSetData(rs);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Matches the stored text exactly, so two phone numbers written with different spacing or
         * punctuation do not match each other.
         */
        public ArrayList<MobileCompanionUserDeviceTable.Data> selectByDevicePhoneNumber(String devicePhoneNumber) throws SQLException {
            ArrayList<MobileCompanionUserDeviceTable.Data> aList = new ArrayList<MobileCompanionUserDeviceTable.Data>();
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_DEVICEPHONENUMBER);
                pstmt.setString(1, devicePhoneNumber);
                ResultSet rs = pstmt.executeQuery();
                return getResultSetData(rs);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Matches one exact stored value, not a range. A null argument throws NullPointerException
         * on unboxing.
         */
        public ArrayList<MobileCompanionUserDeviceTable.Data> selectByLastSignInTimestamp(Long lastSignInTimestamp) throws SQLException {
            ArrayList<MobileCompanionUserDeviceTable.Data> aList = new ArrayList<MobileCompanionUserDeviceTable.Data>();
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_LASTSIGNINTIMESTAMP);
                pstmt.setLong(1, lastSignInTimestamp);
                ResultSet rs = pstmt.executeQuery();
                return getResultSetData(rs);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Matches the stored address text exactly, with the same empty-string and NULL rule as
         * selectByDeviceDescription.
         */
        public ArrayList<MobileCompanionUserDeviceTable.Data> selectByLastSignInRemoteIpAddress(String lastSignInRemoteIpAddress) throws SQLException {
            ArrayList<MobileCompanionUserDeviceTable.Data> aList = new ArrayList<MobileCompanionUserDeviceTable.Data>();
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_LASTSIGNINREMOTEIPADDRESS);
                pstmt.setString(1, lastSignInRemoteIpAddress);
                ResultSet rs = pstmt.executeQuery();
                return getResultSetData(rs);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Expects a row for deviceId to exist, because the boolean returned by rs.next() is not
         * checked.
         */
        public Long selectUserId(String deviceId) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_USERID);
                pstmt.setString(1, deviceId);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                // getLong returns a primitive long, which is autoboxed. The Long overload of
                // nullToDefaultValue is therefore chosen but never receives null, so a SQL NULL
                // comes back as 0, not -1.
                return nullToDefaultValue(rs.getLong("userId"));
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Same pattern as selectUserId: it expects the row to exist, and a NULL subUserId arrives
         * as 0.
         */
        public Long selectSubUserId(String deviceId) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_SUBUSERID);
                pstmt.setString(1, deviceId);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                return nullToDefaultValue(rs.getLong("subUserId"));
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Expects the row to exist, as the other single-column reads do.
         */
        public String selectDeviceDescription(String deviceId) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_DEVICEDESCRIPTION);
                pstmt.setString(1, deviceId);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                // getString returns null for SQL NULL, so the String overload turns it into "",
                // matching the Data default.
                return nullToDefaultValue(rs.getString("deviceDescription"));
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Reads the phone number for one device and returns "" in place of NULL, as
         * selectDeviceDescription does.
         */
        public String selectDevicePhoneNumber(String deviceId) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_DEVICEPHONENUMBER);
                pstmt.setString(1, deviceId);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                return nullToDefaultValue(rs.getString("devicePhoneNumber"));
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * As with the other Long reads, a NULL timestamp comes back as 0 rather than -1.
         */
        public Long selectLastSignInTimestamp(String deviceId) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_LASTSIGNINTIMESTAMP);
                pstmt.setString(1, deviceId);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                return nullToDefaultValue(rs.getLong("lastSignInTimestamp"));
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Reads the stored address for one device and returns "" in place of NULL.
         */
        public String selectLastSignInRemoteIpAddress(String deviceId) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_SELECT_LASTSIGNINREMOTEIPADDRESS);
                pstmt.setString(1, deviceId);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                return nullToDefaultValue(rs.getString("lastSignInRemoteIpAddress"));
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Overwrites all six non-key columns of the row whose deviceId equals data.deviceId. No
         * row is created when none matches, and the affected count is discarded. A null Long field
         * throws NullPointerException before the update runs.
         */
        public void updateData(MobileCompanionUserDeviceTable.Data data) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_UPDATE);
                // Parameters 1 to 6 follow the SET list, and the key binds last for the WHERE
                // clause.
                pstmt.setLong(1, data.userId);
                pstmt.setLong(2, data.subUserId);
                pstmt.setString(3, data.deviceDescription);
                pstmt.setString(4, data.devicePhoneNumber);
                pstmt.setLong(5, data.lastSignInTimestamp);
                pstmt.setString(6, data.lastSignInRemoteIpAddress);
                pstmt.setString(7, data.deviceId);
                pstmt.executeUpdate();
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Changes only userId for one device and leaves the other columns as they are. A null
         * userId throws NullPointerException on unboxing, and an unknown deviceId updates nothing
         * without any signal.
         */
        public void updateUserId(String deviceId, Long userId) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_UPDATE_USERID);
                pstmt.setLong(1, userId);
                pstmt.setString(2, deviceId);
                pstmt.executeUpdate();
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Changes only subUserId for one device. Null and unknown-id behave as in updateUserId.
         */
        public void updateSubUserId(String deviceId, Long subUserId) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_UPDATE_SUBUSERID);
                pstmt.setLong(1, subUserId);
                pstmt.setString(2, deviceId);
                pstmt.executeUpdate();
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Changes only the description. The String is bound directly, so no unboxing happens here.
         */
        public void updateDeviceDescription(String deviceId, String deviceDescription) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_UPDATE_DEVICEDESCRIPTION);
                pstmt.setString(1, deviceDescription);
                pstmt.setString(2, deviceId);
                pstmt.executeUpdate();
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Changes only the phone number for one device. An unknown deviceId goes unnoticed.
         */
        public void updateDevicePhoneNumber(String deviceId, String devicePhoneNumber) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_UPDATE_DEVICEPHONENUMBER);
                pstmt.setString(1, devicePhoneNumber);
                pstmt.setString(2, deviceId);
                pstmt.executeUpdate();
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Changes only the sign-in timestamp. A null value throws NullPointerException on
         * unboxing.
         */
        public void updateLastSignInTimestamp(String deviceId, Long lastSignInTimestamp) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_UPDATE_LASTSIGNINTIMESTAMP);
                pstmt.setLong(1, lastSignInTimestamp);
                pstmt.setString(2, deviceId);
                pstmt.executeUpdate();
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Changes only the stored remote address for one device.
         */
        public void updateLastSignInRemoteIpAddress(String deviceId, String lastSignInRemoteIpAddress) throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_UPDATE_LASTSIGNINREMOTEIPADDRESS);
                pstmt.setString(1, lastSignInRemoteIpAddress);
                pstmt.setString(2, deviceId);
                pstmt.executeUpdate();
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Returns the smallest userId in the table. The -1 marker counts as a real value, so any
         * row holding it makes the minimum -1 or lower.
         */
        public Long getMinUserId() throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_MIN_USERID);
                ResultSet rs = pstmt.executeQuery();
                // An aggregate without GROUP BY always yields exactly one row, so this next()
                // succeeds even on an empty table.
                rs.next();
                // On an empty table MIN is NULL and getLong turns it into 0. For example, a table
                // with no rows gives 0, and rows with userIds 5 and -1 give -1.
                return rs.getLong(1);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Returns the largest userId. An empty table gives 0, and a table whose only rows hold -1
         * gives -1.
         */
        public Long getMaxUserId() throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_MAX_USERID);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                return rs.getLong(1);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Smallest subUserId, with the same rules: 0 for an empty table, and -1 markers included.
         */
        public Long getMinSubUserId() throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_MIN_SUBUSERID);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                return rs.getLong(1);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Largest subUserId, with 0 for an empty table.
         */
        public Long getMaxSubUserId() throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_MAX_SUBUSERID);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                return rs.getLong(1);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Earliest stored timestamp. Rows still holding the -1 marker pull the result down to -1,
         * and an empty table gives 0.
         */
        public Long getMinLastSignInTimestamp() throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_MIN_LASTSIGNINTIMESTAMP);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                return rs.getLong(1);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Latest stored timestamp, or 0 when the table has no rows.
         */
        public Long getMaxLastSignInTimestamp() throws SQLException {
            PreparedStatement pstmt = null;
    
            try {
                pstmt = sqlConnection.prepareStatement(SQL_MAX_LASTSIGNINTIMESTAMP);
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                return rs.getLong(1);
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            } 
        }
    
        /**
         * Turns every remaining row of rs into a Data object, in result order. It matches columns
         * by name, not position, so it accepts any select list of these columns, and missing
         * columns keep the constructor defaults. It moves rs to its end and leaves closing to the
         * statement that owns it.
         */
        public ArrayList<MobileCompanionUserDeviceTable.Data> getResultSetData(ResultSet rs) throws SQLException {
            ArrayList<MobileCompanionUserDeviceTable.Data> resultList = new ArrayList<MobileCompanionUserDeviceTable.Data>();
    
            // The metadata is read once, because every row has the same column set.
            ResultSetMetaData rsmd = rs.getMetaData();
            int numCols = rsmd.getColumnCount();
    
            while (rs.next()) {
                MobileCompanionUserDeviceTable.Data data = new MobileCompanionUserDeviceTable.Data();
    
                for (int i = 1; i <= numCols; i++) {
                    // The String switch is case-sensitive. A column name reported in different
                    // letter case falls to the default branch, and its field keeps the default.
                    switch (rsmd.getColumnName(i)) {
                    case "deviceId":
                        data.deviceId = rs.getString("deviceId");
                        break;
                    case "userId":
                        // getLong maps SQL NULL to 0, so the Long fields never become null here.
                        // This holds for all three Long columns.
                        data.userId = rs.getLong("userId");
                        break;
                    case "subUserId":
                        data.subUserId = rs.getLong("subUserId");
                        break;
                    case "deviceDescription":
                        data.deviceDescription = rs.getString("deviceDescription");
                        break;
                    case "devicePhoneNumber":
                        data.devicePhoneNumber = rs.getString("devicePhoneNumber");
                        break;
                    case "lastSignInTimestamp":
                        data.lastSignInTimestamp = rs.getLong("lastSignInTimestamp");
                        break;
                    case "lastSignInRemoteIpAddress":
                        data.lastSignInRemoteIpAddress = rs.getString("lastSignInRemoteIpAddress");
                        break;
                    // Columns outside the seven known names are ignored.
                    default:
                        break;
                    }
                }
    
                // This only affects the String fields that getString left null, turning them into
                // "".
                data.nullToDefaultValues();
                resultList.add(data);
            }
    
            // Never null; the list is empty when rs has no rows.
            return resultList;
        }

        /**
         * The overload is chosen at compile time by argument type. Each one maps null to the same
         * marker the Data constructor uses and returns any other value unchanged.
         */
        public static String nullToDefaultValue(String s) {
            if (s == null) return "";
            else return s;
        }
    
        /**
         * Maps null to -1L, the same marker Data uses for its numeric fields.
         */
        public static Long nullToDefaultValue(Long l) {
            if (l == null) return -1L;
            else return l;
        }
    
        /**
         * Follows the same pattern, with -1.0 as the marker for Double values.
         */
        public static Double nullToDefaultValue(Double d) {
            if (d == null) return -1D;
            else return d;
        }
}
