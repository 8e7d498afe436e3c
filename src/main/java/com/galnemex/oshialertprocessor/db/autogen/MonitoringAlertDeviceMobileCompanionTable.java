/*
 * Maps rows of the MonitoringAlertDeviceMobileCompanionTable table, keyed by alertDeviceId, to and
 * from Data objects over one JDBC Connection given to the constructor. Each public operation
 * prepares one of the SQL constants, binds its parameters by position, runs it and closes the
 * statement in a finally block, so no statement outlives a call. Multi-column reads all pass
 * through getResultSetData, which copies each row into a fresh Data by column name and then
 * replaces nulls with the class defaults: -1 for numbers and the empty string for text.
 * Single-column reads apply the same defaults through the static nullToDefaultValue overloads.
 */
package com.galnemex.oshialertprocessor.db.autogen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class MonitoringAlertDeviceMobileCompanionTable
    {
    /**
     * Parameter positions 1 to 5 follow this column list, and insertData binds its fields in
     * exactly this order.
     */
    public static final String SQL_INSERT = "INSERT INTO MonitoringAlertDeviceMobileCompanionTable (alertDeviceId,ownerUserId,deviceDescription,deviceActive,mobileCompanionDeviceId) VALUES (?,?,?,?,?)";
    /**
     * Deletes by key only, so deleteData binds the id as its single parameter.
     */
    public static final String SQL_DELETE = "DELETE FROM MonitoringAlertDeviceMobileCompanionTable WHERE alertDeviceId = ?";

    /**
     * Selects every column in a fixed order, but getResultSetData fills Data by column name rather
     * than by this order.
     */
    public static final String SQL_SELECT = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,mobileCompanionDeviceId FROM MonitoringAlertDeviceMobileCompanionTable";
    public static final String SQL_SELECT_BY_ALERTDEVICEID = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,mobileCompanionDeviceId FROM MonitoringAlertDeviceMobileCompanionTable WHERE alertDeviceId = ?";
    public static final String SQL_SELECT_BY_OWNERUSERID = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,mobileCompanionDeviceId FROM MonitoringAlertDeviceMobileCompanionTable WHERE ownerUserId = ?";
    public static final String SQL_SELECT_BY_DEVICEDESCRIPTION = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,mobileCompanionDeviceId FROM MonitoringAlertDeviceMobileCompanionTable WHERE deviceDescription = ?";
    public static final String SQL_SELECT_BY_DEVICEACTIVE = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,mobileCompanionDeviceId FROM MonitoringAlertDeviceMobileCompanionTable WHERE deviceActive = ?";
    public static final String SQL_SELECT_BY_MOBILECOMPANIONDEVICEID = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,mobileCompanionDeviceId FROM MonitoringAlertDeviceMobileCompanionTable WHERE mobileCompanionDeviceId = ?";

    /**
     * Single-column reads keyed by alertDeviceId, read back by column name in the matching select
     * methods.
     */
    public static final String SQL_SELECT_OWNERUSERID = "SELECT ownerUserId FROM MonitoringAlertDeviceMobileCompanionTable WHERE alertDeviceId=?";
    public static final String SQL_SELECT_DEVICEDESCRIPTION = "SELECT deviceDescription FROM MonitoringAlertDeviceMobileCompanionTable WHERE alertDeviceId=?";
    public static final String SQL_SELECT_DEVICEACTIVE = "SELECT deviceActive FROM MonitoringAlertDeviceMobileCompanionTable WHERE alertDeviceId=?";
    public static final String SQL_SELECT_MOBILECOMPANIONDEVICEID = "SELECT mobileCompanionDeviceId FROM MonitoringAlertDeviceMobileCompanionTable WHERE alertDeviceId=?";

    /**
     * The key comes last as parameter 5, after the four columns being set, so updateData binds
     * alertDeviceId at index 5 rather than 1.
     */
    public static final String SQL_UPDATE = "UPDATE MonitoringAlertDeviceMobileCompanionTable SET ownerUserId=?,deviceDescription=?,deviceActive=?,mobileCompanionDeviceId=? WHERE alertDeviceId=?";
    public static final String SQL_UPDATE_OWNERUSERID = "UPDATE MonitoringAlertDeviceMobileCompanionTable SET ownerUserId=? WHERE alertDeviceId=?";
    public static final String SQL_UPDATE_DEVICEDESCRIPTION = "UPDATE MonitoringAlertDeviceMobileCompanionTable SET deviceDescription=? WHERE alertDeviceId=?";
    public static final String SQL_UPDATE_DEVICEACTIVE = "UPDATE MonitoringAlertDeviceMobileCompanionTable SET deviceActive=? WHERE alertDeviceId=?";
    public static final String SQL_UPDATE_MOBILECOMPANIONDEVICEID = "UPDATE MonitoringAlertDeviceMobileCompanionTable SET mobileCompanionDeviceId=? WHERE alertDeviceId=?";

    /**
     * Aggregate queries that return one row with one column, read by position 1 in the getMin and
     * getMax methods.
     */
    public static final String SQL_MIN_ALERTDEVICEID = "SELECT MIN(alertDeviceId) FROM MonitoringAlertDeviceMobileCompanionTable";
    public static final String SQL_MAX_ALERTDEVICEID = "SELECT MAX(alertDeviceId) FROM MonitoringAlertDeviceMobileCompanionTable";
    public static final String SQL_MIN_OWNERUSERID = "SELECT MIN(ownerUserId) FROM MonitoringAlertDeviceMobileCompanionTable";
    public static final String SQL_MAX_OWNERUSERID = "SELECT MAX(ownerUserId) FROM MonitoringAlertDeviceMobileCompanionTable";
    public static final String SQL_MIN_DEVICEACTIVE = "SELECT MIN(deviceActive) FROM MonitoringAlertDeviceMobileCompanionTable";
    public static final String SQL_MAX_DEVICEACTIVE = "SELECT MAX(deviceActive) FROM MonitoringAlertDeviceMobileCompanionTable";

    /* ---------------------------------------------------------------------- */
    /* Data Members --------------------------------------------------------- */
    /* ---------------------------------------------------------------------- */

    private Connection sqlConnection;

    /* ---------------------------------------------------------------------- */
    /* Constructors --------------------------------------------------------- */
    /* ---------------------------------------------------------------------- */

    public MonitoringAlertDeviceMobileCompanionTable(Connection sqlConnection)
        {
        // Keeps the caller's connection; this class only prepares statements on it and never opens
        // or closes it, so its lifetime and transactions stay with the caller.
        this.sqlConnection = sqlConnection;
        }

    /* ---------------------------------------------------------------------- */
    /* Member Functions ----------------------------------------------------- */
    /* ---------------------------------------------------------------------- */

    public Connection getSQLConnection()
        {
        return sqlConnection;
        }

    /* ---- Data Access Class --------------------------------------------- */

    public class Data
         {
         /**
          * Data is an inner, non-static class, so each instance needs an enclosing table object;
          * getNewDataInstance supplies one for outside callers. Each field starts at the same
          * default that nullToDefaultValues restores.
          */
         public Long alertDeviceId = -1L;
         public Long ownerUserId = -1L;
         public String deviceDescription = "";
         public Long deviceActive = -1L;
         public String mobileCompanionDeviceId = "";

         @Override
         public String toString()
             {
             // Joins the fields with pipes in column order, e.g. 7, 42, "Hall", 1, "abc" prints as
             // 7|42|Hall|1|abc; a null field prints as the word null.
             return alertDeviceId + "|" + ownerUserId + "|" + deviceDescription + "|" + deviceActive + "|" + mobileCompanionDeviceId;
             }

         /**
          * Replaces each null field with its default and leaves non-null fields alone, e.g. a null
          * deviceDescription becomes "" while "Hall" stays "Hall"; getResultSetData calls it on
          * every row before adding it to the list.
          */
         public void nullToDefaultValues()
             {
             if (alertDeviceId == null)
                 alertDeviceId = -1L;
             if (ownerUserId == null)
                 ownerUserId = -1L;
             if (deviceDescription == null)
                 deviceDescription = "";
             if (deviceActive == null)
                 deviceActive = -1L;
             if (mobileCompanionDeviceId == null)
                 mobileCompanionDeviceId = "";
             }
          }

     /* ---- Data Access Functions ------------------------------------------ */

    public MonitoringAlertDeviceMobileCompanionTable.Data getNewDataInstance()
         {
         // The qualified new compiles here because it runs inside an instance method, whose this
         // becomes the enclosing instance of the new Data.
         return new MonitoringAlertDeviceMobileCompanionTable.Data();
         }

    /**
     * setLong unboxes each Long field, so a null alertDeviceId, ownerUserId or deviceActive throws
     * NullPointerException before anything is sent; call nullToDefaultValues first when fields may
     * be null.
     */
    public void insertData(MonitoringAlertDeviceMobileCompanionTable.Data data) throws SQLException
         {
         PreparedStatement pstmt = null;

         try
             {
             // A new statement is prepared for each call and closed in finally, so nothing is
             // cached between inserts.
             pstmt = sqlConnection.prepareStatement(SQL_INSERT);
             pstmt.setLong(1, data.alertDeviceId);
             pstmt.setLong(2, data.ownerUserId);
             pstmt.setString(3, data.deviceDescription);
             pstmt.setLong(4, data.deviceActive);
             pstmt.setString(5, data.mobileCompanionDeviceId);

             // The returned row count is discarded; errors reach the caller only as SQLException.
             pstmt.executeUpdate();
             }

         finally
             {
             // The null check covers the case where prepareStatement itself threw, leaving no
             // statement to close.
             if (pstmt != null)
                 pstmt.close();
             }
         }

    /**
     * Removes the rows whose alertDeviceId matches; an id with no row changes nothing and is not
     * reported, and a null argument fails when setLong unboxes it.
     */
    public void deleteData(Long alertDeviceId) throws SQLException
         {
         PreparedStatement pstmt = null;

         try
             {
             pstmt = sqlConnection.prepareStatement(SQL_DELETE);
             pstmt.setLong(1, alertDeviceId);
             pstmt.executeUpdate();
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    public ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> selectAll() throws SQLException
         {
         PreparedStatement pstmt = null;

         try
             {
             pstmt = sqlConnection.prepareStatement(SQL_SELECT);
             // The ResultSet is not closed directly; closing the statement in finally also closes
             // its current ResultSet, which is safe because the return value is fully built before
             // finally runs.
             ResultSet rs = pstmt.executeQuery();

             ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> dataList = getResultSetData(rs);
             return dataList;
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    /**
     * Returns the first matching row, or null when none matches, unlike the list-returning
     * selects, which return an empty list.
     */
    public MonitoringAlertDeviceMobileCompanionTable.Data selectByAlertDeviceId(Long alertDeviceId) throws SQLException
        {
        PreparedStatement pstmt = null;

        try
             {
             pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_ALERTDEVICEID);
             pstmt.setLong(1, alertDeviceId);
             ResultSet rs = pstmt.executeQuery();

             ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> dataList = getResultSetData(rs);
             // An empty list means no row has this id, so callers must handle a null result.
             if (dataList.size() == 0)
                 return null;
             return dataList.get(0);
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
        }

    /**
     * Returns every row for this owner; the list is empty, not null, when the owner has none.
     */
    public ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> selectByOwnerUserId(Long ownerUserId) throws SQLException
         {
         ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> dataList = new ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data>();

         PreparedStatement pstmt = null;

         try
             {
             pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_OWNERUSERID);
             pstmt.setLong(1, ownerUserId);
             ResultSet rs = pstmt.executeQuery();

             return getResultSetData(rs);
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
        }

/**
 * Matches the description with =, so the whole stored text must equal the argument under the
 * database's comparison rules.
 */
public ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> selectByDeviceDescription(String deviceDescription) throws SQLException
         {
         ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> dataList = new ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data>();

         PreparedStatement pstmt = null;

         try
             {
             pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_DEVICEDESCRIPTION);
             pstmt.setString(1, deviceDescription);
             ResultSet rs = pstmt.executeQuery();

             return getResultSetData(rs);
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
        }

    /**
     * Filters on the stored deviceActive number exactly as given.
     */
    public ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> selectByDeviceActive(Long deviceActive) throws SQLException
         {
         ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> dataList = new ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data>();

         PreparedStatement pstmt = null;

         try
             {
             pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_DEVICEACTIVE);
             pstmt.setLong(1, deviceActive);
             ResultSet rs = pstmt.executeQuery();

             return getResultSetData(rs);
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
        }

/**
 * Text match on the companion id; several rows may share one, so a list comes back.
 */
public ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> selectByMobileCompanionDeviceId(String mobileCompanionDeviceId) throws SQLException
         {
         ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> dataList = new ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data>();

         PreparedStatement pstmt = null;

         try
             {
             pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_MOBILECOMPANIONDEVICEID);
             pstmt.setString(1, mobileCompanionDeviceId);
             ResultSet rs = pstmt.executeQuery();

             return getResultSetData(rs);
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
        }

/**
 * Advances to the first row for this id and reads one column from it, so the id must exist in the
 * table.
 */
public Long selectOwnerUserId(Long alertDeviceId) throws SQLException
        {
        PreparedStatement pstmt = null;

        try
             {
             pstmt = sqlConnection.prepareStatement(SQL_SELECT_OWNERUSERID);
             pstmt.setLong(1, alertDeviceId);
             ResultSet rs = pstmt.executeQuery();
             // Moves the cursor onto the expected row so the column getter below reads from it.
             rs.next();

             return nullToDefaultValue(Long.valueOf(rs.getLong("ownerUserId")));
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
        }

public String selectDeviceDescription(Long alertDeviceId) throws SQLException
        {
        PreparedStatement pstmt = null;

        try
             {
             pstmt = sqlConnection.prepareStatement(SQL_SELECT_DEVICEDESCRIPTION);
             pstmt.setLong(1, alertDeviceId);
             ResultSet rs = pstmt.executeQuery();
             rs.next();

             // getString returns null for a SQL NULL column, and nullToDefaultValue turns that
             // into the empty string, so the caller always gets a String.
             return nullToDefaultValue(rs.getString("deviceDescription"));
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
        }

public Long selectDeviceActive(Long alertDeviceId) throws SQLException
        {
        PreparedStatement pstmt = null;

        try
             {
             pstmt = sqlConnection.prepareStatement(SQL_SELECT_DEVICEACTIVE);
             pstmt.setLong(1, alertDeviceId);
             ResultSet rs = pstmt.executeQuery();
             rs.next();

             return nullToDefaultValue(Long.valueOf(rs.getLong("deviceActive")));
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
        }

public String selectMobileCompanionDeviceId(Long alertDeviceId) throws SQLException
        {
        PreparedStatement pstmt = null;

        try
             {
             pstmt = sqlConnection.prepareStatement(SQL_SELECT_MOBILECOMPANIONDEVICEID);
             pstmt.setLong(1, alertDeviceId);
             ResultSet rs = pstmt.executeQuery();
             rs.next();

             return nullToDefaultValue(rs.getString("mobileCompanionDeviceId"));
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
        }

     /**
      * Overwrites all four non-key columns of the row whose alertDeviceId equals
      * data.alertDeviceId; the key itself cannot change this way, and an id with no row means no
      * change.
      */
     public void updateData(MonitoringAlertDeviceMobileCompanionTable.Data data) throws SQLException
         {
         PreparedStatement pstmt = null;

         try
             {
             pstmt = sqlConnection.prepareStatement(SQL_UPDATE);
             pstmt.setLong(1, data.ownerUserId);
             pstmt.setString(2, data.deviceDescription);
             pstmt.setLong(3, data.deviceActive);
             pstmt.setString(4, data.mobileCompanionDeviceId);
             // Index 5 is the WHERE parameter because SQL_UPDATE lists the key after the SET
             // columns.
             pstmt.setLong(5, data.alertDeviceId);

             pstmt.executeUpdate();
             }

         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    /**
     * Takes the key first in the Java signature but binds it second, matching the SQL's
     * SET-then-WHERE order; the other single-column updates follow the same pattern.
     */
    public void updateOwnerUserId(Long alertDeviceId, Long ownerUserId) throws SQLException
         {
         PreparedStatement pstmt = null;

         try
             {
             pstmt = sqlConnection.prepareStatement(SQL_UPDATE_OWNERUSERID);
             pstmt.setLong(1, ownerUserId);
             pstmt.setLong(2, alertDeviceId);

             pstmt.executeUpdate();
             }

         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    public void updateDeviceDescription(Long alertDeviceId, String deviceDescription) throws SQLException
         {
         PreparedStatement pstmt = null;

         try
             {
             pstmt = sqlConnection.prepareStatement(SQL_UPDATE_DEVICEDESCRIPTION);
             pstmt.setString(1, deviceDescription);
             pstmt.setLong(2, alertDeviceId);

             pstmt.executeUpdate();
             }

         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    /**
     * Sets only deviceActive and leaves the other columns of the row unchanged.
     */
    public void updateDeviceActive(Long alertDeviceId, Long deviceActive) throws SQLException
         {
         PreparedStatement pstmt = null;

         try
             {
             pstmt = sqlConnection.prepareStatement(SQL_UPDATE_DEVICEACTIVE);
             pstmt.setLong(1, deviceActive);
             pstmt.setLong(2, alertDeviceId);

             pstmt.executeUpdate();
             }

         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    /**
     * Sets only the companion id; like the other updates, an id with no row changes nothing.
     */
    public void updateMobileCompanionDeviceId(Long alertDeviceId, String mobileCompanionDeviceId) throws SQLException
         {
         PreparedStatement pstmt = null;

         try
             {
             pstmt = sqlConnection.prepareStatement(SQL_UPDATE_MOBILECOMPANIONDEVICEID);
             pstmt.setString(1, mobileCompanionDeviceId);
             pstmt.setLong(2, alertDeviceId);

             pstmt.executeUpdate();
             }

         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    /**
     * An aggregate query returns exactly one row, so a single rs.next() lands on it; the value is
     * read by position because the column has no fixed name.
     */
    public Long getMinAlertDeviceId() throws SQLException
        {
        PreparedStatement pstmt = null;

        try
             {
             pstmt = sqlConnection.prepareStatement(SQL_MIN_ALERTDEVICEID);
             ResultSet rs = pstmt.executeQuery();
             rs.next();

             // getLong returns a primitive long, which is auto-boxed into the Long result.
             return rs.getLong(1);
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    public Long getMaxAlertDeviceId() throws SQLException
        {
        PreparedStatement pstmt = null;

        try
             {
             pstmt = sqlConnection.prepareStatement(SQL_MAX_ALERTDEVICEID);
             ResultSet rs = pstmt.executeQuery();
             rs.next();

             return rs.getLong(1);
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    public Long getMinOwnerUserId() throws SQLException
        {
        PreparedStatement pstmt = null;

        try
             {
             pstmt = sqlConnection.prepareStatement(SQL_MIN_OWNERUSERID);
             ResultSet rs = pstmt.executeQuery();
             rs.next();

             return rs.getLong(1);
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    public Long getMaxOwnerUserId() throws SQLException
        {
        PreparedStatement pstmt = null;

        try
             {
             pstmt = sqlConnection.prepareStatement(SQL_MAX_OWNERUSERID);
             ResultSet rs = pstmt.executeQuery();
             rs.next();

             return rs.getLong(1);
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    /**
     * MIN and MAX over deviceActive give the range of stored values, e.g. rows holding 0 and 1
     * yield 0 here and 1 from getMaxDeviceActive.
     */
    public Long getMinDeviceActive() throws SQLException
        {
        PreparedStatement pstmt = null;

        try
             {
             pstmt = sqlConnection.prepareStatement(SQL_MIN_DEVICEACTIVE);
             ResultSet rs = pstmt.executeQuery();
             rs.next();

             return rs.getLong(1);
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    public Long getMaxDeviceActive() throws SQLException
        {
        PreparedStatement pstmt = null;

        try
             {
             pstmt = sqlConnection.prepareStatement(SQL_MAX_DEVICEACTIVE);
             ResultSet rs = pstmt.executeQuery();
             rs.next();

             return rs.getLong(1);
             }
         finally
             {
             if (pstmt != null)
                 pstmt.close();
             }
         }

    /* ---- Utility Functions ---------------------------------------------- */

    public ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> getResultSetData(ResultSet rs) throws SQLException
        {
        // Builds one Data per row in cursor order; an empty result yields an empty list, never
        // null.
        ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> resultList = new ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data>();

        // Column metadata is read once because every row of a ResultSet has the same columns.
        ResultSetMetaData rsmd = rs.getMetaData();
        int numCols = rsmd.getColumnCount();

        while (rs.next())
            {
            MonitoringAlertDeviceMobileCompanionTable.Data data = new MonitoringAlertDeviceMobileCompanionTable.Data();

            for (int i = 1; i <= numCols; ++i)
                {
                // Matching by exact column name lets this method serve any select on this table's
                // columns; a field whose column is absent keeps its default, and unknown columns
                // are skipped.
                switch (rsmd.getColumnName(i))
                    {
                    case "alertDeviceId":
                        data.alertDeviceId = rs.getLong("alertDeviceId");
                        break;

                    case "ownerUserId":
                        data.ownerUserId = rs.getLong("ownerUserId");
                        break;

                    case "deviceDescription":
                        data.deviceDescription = rs.getString("deviceDescription");
                        break;

                    case "deviceActive":
                        data.deviceActive = rs.getLong("deviceActive");
                        break;

                    case "mobileCompanionDeviceId":
                        data.mobileCompanionDeviceId = rs.getString("mobileCompanionDeviceId");
                        break;

                    }
                }
            // Runs after all columns are copied, so a null from getString is replaced by the empty
            // string before the row joins the list.
            data.nullToDefaultValues();
            resultList.add(data);
            }
        return resultList;
        }

    /* ---------------------------------------------------------------------- */

    public static String nullToDefaultValue(String sValue)
        {
        // Each overload gives one default per type: "" for String, -1 for Long and -1.0 for
        // Double, the first two matching the Data field defaults.
        if (sValue == null)
            return "";
        return sValue;
        }

    public static Long nullToDefaultValue(Long lValue)
        {
        if (lValue == null)
            return -1L;
        return lValue;
        }

    /**
     * Returns -1.0 for null and the value itself otherwise, e.g. 2.5 stays 2.5.
     */
    public static Double nullToDefaultValue(Double dValue)
        {
        if (dValue == null)
            return -1.0;
        return dValue;
        }
    }
