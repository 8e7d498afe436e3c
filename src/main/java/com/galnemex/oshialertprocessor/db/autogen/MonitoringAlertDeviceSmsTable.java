/*
 * Maps one SQL table of alert devices, each keyed by alertDeviceId, onto Java calls that run over
 * a single JDBC Connection supplied by the caller. Each method prepares one of the SQL constants,
 * binds its parameters by position, runs it and closes the statement in a finally block. Rows come
 * back as instances of the inner Data class, built by getResultSetData, which turns null strings
 * into "" and null Longs into -1. Single-column reads, MIN/MAX reads and per-column updates all
 * take alertDeviceId as their key. Writes return nothing and ignore how many rows they touched.
 */
package com.galnemex.oshialertprocessor.db.autogen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class MonitoringAlertDeviceSmsTable
  {
    /**
     * The column order here fixes parameter indexes 1 to 5 in insertData; reordering the columns
     * means renumbering the setters there.
     */
    public static final String SQL_INSERT = "INSERT INTO MonitoringAlertDeviceSmsTable (alertDeviceId,ownerUserId,deviceDescription,deviceActive,smsPhoneNumber) VALUES (?,?,?,?,?)";
    public static final String SQL_DELETE = "DELETE FROM MonitoringAlertDeviceSmsTable WHERE alertDeviceId = ?";
    /**
     * Has no WHERE or ORDER BY clause, so selectAll returns every row in whatever order the
     * database yields.
     */
    public static final String SQL_SELECT = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,smsPhoneNumber FROM MonitoringAlertDeviceSmsTable";
    public static final String SQL_SELECT_BY_ALERTDEVICEID = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,smsPhoneNumber FROM MonitoringAlertDeviceSmsTable WHERE alertDeviceId = ?";
    public static final String SQL_SELECT_BY_OWNERUSERID = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,smsPhoneNumber FROM MonitoringAlertDeviceSmsTable WHERE ownerUserId = ?";
    public static final String SQL_SELECT_BY_DEVICEDESCRIPTION = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,smsPhoneNumber FROM MonitoringAlertDeviceSmsTable WHERE deviceDescription = ?";
    public static final String SQL_SELECT_BY_DEVICEACTIVE = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,smsPhoneNumber FROM MonitoringAlertDeviceSmsTable WHERE deviceActive = ?";
    public static final String SQL_SELECT_BY_SMSPHONENUMBER = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,smsPhoneNumber FROM MonitoringAlertDeviceSmsTable WHERE smsPhoneNumber = ?";
    /**
     * These four single-column queries are read by column label in the matching selectX methods,
     * so each label must stay equal to the selected column name.
     */
    public static final String SQL_SELECT_OWNERUSERID = "SELECT ownerUserId FROM MonitoringAlertDeviceSmsTable WHERE alertDeviceId=?";
    public static final String SQL_SELECT_DEVICEDESCRIPTION = "SELECT deviceDescription FROM MonitoringAlertDeviceSmsTable WHERE alertDeviceId=?";
    public static final String SQL_SELECT_DEVICEACTIVE = "SELECT deviceActive FROM MonitoringAlertDeviceSmsTable WHERE alertDeviceId=?";
    public static final String SQL_SELECT_SMSPHONENUMBER = "SELECT smsPhoneNumber FROM MonitoringAlertDeviceSmsTable WHERE alertDeviceId=?";
    /**
     * alertDeviceId is the last placeholder because it sits in the WHERE clause, which is why
     * updateData binds it as parameter 5.
     */
    public static final String SQL_UPDATE = "UPDATE MonitoringAlertDeviceSmsTable SET ownerUserId=?,deviceDescription=?,deviceActive=?,smsPhoneNumber=? WHERE alertDeviceId=?";
    public static final String SQL_UPDATE_OWNERUSERID = "UPDATE MonitoringAlertDeviceSmsTable SET ownerUserId=? WHERE alertDeviceId=?";
    public static final String SQL_UPDATE_DEVICEDESCRIPTION = "UPDATE MonitoringAlertDeviceSmsTable SET deviceDescription=? WHERE alertDeviceId=?";
    public static final String SQL_UPDATE_DEVICEACTIVE = "UPDATE MonitoringAlertDeviceSmsTable SET deviceActive=? WHERE alertDeviceId=?";
    public static final String SQL_UPDATE_SMSPHONENUMBER = "UPDATE MonitoringAlertDeviceSmsTable SET smsPhoneNumber=? WHERE alertDeviceId=?";
    /**
     * Each aggregate query always yields exactly one row, even on an empty table, where the value
     * is SQL NULL.
     */
    public static final String SQL_MIN_ALERTDEVICEID = "SELECT MIN(alertDeviceId) FROM MonitoringAlertDeviceSmsTable";
    public static final String SQL_MAX_ALERTDEVICEID = "SELECT MAX(alertDeviceId) FROM MonitoringAlertDeviceSmsTable";
    public static final String SQL_MIN_OWNERUSERID = "SELECT MIN(ownerUserId) FROM MonitoringAlertDeviceSmsTable";
    public static final String SQL_MAX_OWNERUSERID = "SELECT MAX(ownerUserId) FROM MonitoringAlertDeviceSmsTable";
    public static final String SQL_MIN_DEVICEACTIVE = "SELECT MIN(deviceActive) FROM MonitoringAlertDeviceSmsTable";
    public static final String SQL_MAX_DEVICEACTIVE = "SELECT MAX(deviceActive) FROM MonitoringAlertDeviceSmsTable";

    /**
     * All statements run on this connection and none of the methods close it, so the caller owns
     * its lifetime; whether writes are committed depends on the connection's own auto-commit
     * setting.
     */
    private Connection sqlConnection = null;

    public MonitoringAlertDeviceSmsTable(Connection sqlConnection)
      {
        this.sqlConnection = sqlConnection;
      }

    public Connection getSQLConnection()
      {
        return(this.sqlConnection);
      }

    /**
     * A non-static inner class, so each instance is tied to an enclosing table object; callers
     * outside the class create one through getNewDataInstance.
     */
    public class Data
      {
        public Long alertDeviceId;
        public Long ownerUserId;
        public String deviceDescription;
        public Long deviceActive;
        public String smsPhoneNumber;

        /**
         * The starting values are the same ones that nullToDefaultValues and the static overloads
         * use for null, so a column missing from a query keeps them.
         */
        public Data()
          {
            this.alertDeviceId = (long) -1;
            this.ownerUserId = (long) -1;
            this.deviceDescription = "";
            this.deviceActive = (long) -1;
            this.smsPhoneNumber = "";
          }



        /**
         * Fields are joined with "|" in column order; for example, id 7, owner 3, description
         * "desk", active 1 and an empty phone give "7|3|desk|1|".
         */
        @Override
        public String toString()
          {
            return(alertDeviceId + "|" + ownerUserId + "|" + deviceDescription + "|" + deviceActive + "|" + smsPhoneNumber);
          }


        /**
         * Called by getResultSetData after each row is read, so every Data it returns has no null
         * fields; it also suits a Data filled by hand before it goes to insertData or updateData.
         */
        public void nullToDefaultValues()
          {
            if (this.alertDeviceId == null)
              this.alertDeviceId = (long) -1;
            if (this.ownerUserId == null)
              this.ownerUserId = (long) -1;
            if (this.deviceDescription == null)
              this.deviceDescription = "";
            if (this.deviceActive == null)
              this.deviceActive = (long) -1;
            if (this.smsPhoneNumber == null)
              this.smsPhoneNumber = "";
          }
      }


    /**
     * The only way this file creates a Data outside an instance context, since the inner class
     * needs an enclosing MonitoringAlertDeviceSmsTable.
     */
    public Data getNewDataInstance()
      {
        return(new Data());
      }


    /**
     * The caller supplies alertDeviceId, and no generated key is read back. The Long fields are
     * auto-unboxed by setLong, so a null Long field throws NullPointerException before the
     * statement runs. An untouched Data inserts -1 for each Long and "" for each string.
     */
    public void insertData(Data data) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_INSERT);
            pstmt.setLong(1, data.alertDeviceId);
            pstmt.setLong(2, data.ownerUserId);
            pstmt.setString(3, data.deviceDescription);
            pstmt.setLong(4, data.deviceActive);
            pstmt.setString(5, data.smsPhoneNumber);
            // The affected-row count is discarded.
            pstmt.executeUpdate();
          }
        finally
          {
            // The statement is closed even when binding or execution throws, and the SQLException
            // still reaches the caller.
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * Removes every row whose id matches; an id that matches no rows does nothing and raises no
     * error. A null argument throws NullPointerException when it is unboxed.
     */
    public void deleteData(Long alertDeviceId) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_DELETE);
            pstmt.setLong(1, alertDeviceId);
            pstmt.executeUpdate();
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    public ArrayList<Data> selectAll() throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_SELECT);
            ResultSet rs = pstmt.executeQuery();
            // getResultSetData reads the whole result into a list before the finally block closes
            // the statement, and closing the statement also closes this ResultSet under JDBC.
            return(getResultSetData(rs));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }


    /**
     * Returns null when no row matches and the first row when several do, so callers must check
     * for null.
     */
    public Data selectByAlertDeviceId(Long alertDeviceId) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_SELECT_BY_ALERTDEVICEID);
            pstmt.setLong(1, alertDeviceId);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<Data> aList = getResultSetData(rs);
            // The null result for a missing id differs from the single-column selectors below,
            // which need the row to exist.
            if (aList.size() == 0)
              return(null);
            else
              return(aList.get(0));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }


    /**
     * Returns an empty list, never null, when nothing matches. A null ownerUserId throws
     * NullPointerException when it is unboxed.
     */
    public ArrayList<Data> selectByOwnerUserId(Long ownerUserId) throws SQLException
      {
        ArrayList<Data> aList = new ArrayList<Data>();
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_SELECT_BY_OWNERUSERID);
            pstmt.setLong(1, ownerUserId);
            ResultSet rs = pstmt.executeQuery();
            return(getResultSetData(rs));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

   /**
    * Matches the description exactly with =, so the result follows the database's string
    * comparison rules; no rows gives an empty list.
    */
   public ArrayList<Data> selectByDeviceDescription(String deviceDescription) throws SQLException
      {
        ArrayList<Data> aList = new ArrayList<Data>();
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_SELECT_BY_DEVICEDESCRIPTION);
            pstmt.setString(1, deviceDescription);
            ResultSet rs = pstmt.executeQuery();
            return(getResultSetData(rs));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * Filters on the stored deviceActive number exactly; an empty list means no row has that
     * value.
     */
    public ArrayList<Data> selectByDeviceActive(Long deviceActive) throws SQLException
      {
        ArrayList<Data> aList = new ArrayList<Data>();
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_SELECT_BY_DEVICEACTIVE);
            pstmt.setLong(1, deviceActive);
            ResultSet rs = pstmt.executeQuery();
            return(getResultSetData(rs));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * Matches the stored phone string exactly, with no normalizing of the argument.
     */
    public ArrayList<Data> selectBySmsPhoneNumber(String smsPhoneNumber) throws SQLException
      {
        ArrayList<Data> aList = new ArrayList<Data>();
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_SELECT_BY_SMSPHONENUMBER);
            pstmt.setString(1, smsPhoneNumber);
            ResultSet rs = pstmt.executeQuery();
            return(getResultSetData(rs));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * The caller must pass an id that exists, because the boolean returned by next() is not
     * checked before the column is read.
     */
    public Long selectOwnerUserId(Long alertDeviceId) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_SELECT_OWNERUSERID);
            pstmt.setLong(1, alertDeviceId);
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            // getLong returns a primitive long, which is 0 for SQL NULL, so the boxed value is
            // never null and the -1 default here is never used; a stored NULL owner comes back as
            // 0.
            return(nullToDefaultValue(rs.getLong("ownerUserId")));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * getString returns null for SQL NULL, so here the overload does turn a missing description
     * into "".
     */
    public String selectDeviceDescription(Long alertDeviceId) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_SELECT_DEVICEDESCRIPTION);
            pstmt.setLong(1, alertDeviceId);
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return(nullToDefaultValue(rs.getString("deviceDescription")));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * As in selectOwnerUserId, a NULL deviceActive reads as 0, not -1, and the id must exist.
     */
    public Long selectDeviceActive(Long alertDeviceId) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_SELECT_DEVICEACTIVE);
            pstmt.setLong(1, alertDeviceId);
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return(nullToDefaultValue(rs.getLong("deviceActive")));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * A NULL phone number becomes "" through the String overload; the id must match a row.
     */
    public String selectSmsPhoneNumber(Long alertDeviceId) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_SELECT_SMSPHONENUMBER);
            pstmt.setLong(1, alertDeviceId);
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return(nullToDefaultValue(rs.getString("smsPhoneNumber")));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * Overwrites all four non-key columns of the row chosen by data.alertDeviceId; the key itself
     * cannot be changed this way. Null Long fields throw NullPointerException when unboxed.
     */
    public void updateData(Data data) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_UPDATE);
            pstmt.setLong(1, data.ownerUserId);
            pstmt.setString(2, data.deviceDescription);
            pstmt.setLong(3, data.deviceActive);
            pstmt.setString(4, data.smsPhoneNumber);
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
     * Argument order is (key, new value), but the bind order is reversed to follow the SQL, where
     * the new value comes first.
     */
    public void updateOwnerUserId(Long alertDeviceId, Long ownerUserId) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_UPDATE_OWNERUSERID);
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

    /**
     * Changes only the description, leaving the other columns alone; a missing id updates nothing
     * without error.
     */
    public void updateDeviceDescription(Long alertDeviceId, String deviceDescription) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_UPDATE_DEVICEDESCRIPTION);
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
     * The new value is bound as parameter 1 and the key as parameter 2, matching
     * SQL_UPDATE_DEVICEACTIVE.
     */
    public void updateDeviceActive(Long alertDeviceId, Long deviceActive) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_UPDATE_DEVICEACTIVE);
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
     * Same pattern as the other single-column updates: parameter 1 is the new phone string and
     * parameter 2 is the key.
     */
    public void updateSmsPhoneNumber(Long alertDeviceId, String smsPhoneNumber) throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_UPDATE_SMSPHONENUMBER);
            pstmt.setString(1, smsPhoneNumber);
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
     * On an empty table MIN yields NULL, which getLong reads as 0, so 0 cannot be told apart from
     * a real id of 0.
     */
    public Long getMinAlertDeviceId() throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_MIN_ALERTDEVICEID);
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return(rs.getLong(1));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * Returns 0 for an empty table, for the same reason as getMinAlertDeviceId.
     */
    public Long getMaxAlertDeviceId() throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_MAX_ALERTDEVICEID);
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return(rs.getLong(1));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * Rows with a NULL owner are left out by MIN; 0 comes back only when no owner values exist at
     * all.
     */
    public Long getMinOwnerUserId() throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_MIN_OWNERUSERID);
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return(rs.getLong(1));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * Same empty-table rule: no non-null owner values gives 0.
     */
    public Long getMaxOwnerUserId() throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_MAX_OWNERUSERID);
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return(rs.getLong(1));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * With deviceActive values 0 and 1 in the table this gives 0; an empty table also gives 0.
     */
    public Long getMinDeviceActive() throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_MIN_DEVICEACTIVE);
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return(rs.getLong(1));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * With deviceActive values 0 and 1 this gives 1; an empty table gives 0.
     */
    public Long getMaxDeviceActive() throws SQLException
      {
        PreparedStatement pstmt = null;
        try
          {
            pstmt = this.sqlConnection.prepareStatement(SQL_MAX_DEVICEACTIVE);
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return(rs.getLong(1));
          }
        finally
          {
            if (pstmt != null)
              pstmt.close();
          }
      }

    /**
     * Maps columns by name rather than by position, so it works for any query that selects a
     * subset of these columns in any order. Unknown columns are skipped, and columns that are
     * absent leave the Data constructor defaults.
     */
    public ArrayList<Data> getResultSetData(ResultSet rs) throws SQLException
      {
        ArrayList<Data> resultList = new ArrayList<Data>();
        ResultSetMetaData rsmd = rs.getMetaData();
        int numCols = rsmd.getColumnCount();
        // Each call to next() advances the shared cursor, so this consumes the ResultSet; a second
        // pass over the same rs finds no rows.
        while (rs.next())
          {
            Data data = new Data();
            for (int i=1; i<=numCols; i++)
              {
                // Switching on a String is case-sensitive, so a driver that reports names in
                // another case, such as ALERTDEVICEID, matches no case here and the row keeps
                // every default.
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
                    case "smsPhoneNumber":
                      data.smsPhoneNumber = rs.getString("smsPhoneNumber");
                      break;
                  }
              }
            // Only the String fields can still be null at this point, because getLong returns a
            // primitive and a NULL number has already become 0.
            data.nullToDefaultValues();
            resultList.add(data);
          }
        return resultList;
      }


    /**
     * A null String becomes "", the same default the Data constructor uses.
     */
    public static String nullToDefaultValue(String s)
      {
        if (s == null)
          return("");
        else
          return(s);
      }

    /**
     * A null Long becomes -1; a boxed primitive from getLong is never null, so it passes through
     * unchanged.
     */
    public static Long nullToDefaultValue(Long l)
      {
        if (l == null)
          return((long) -1);
        else
          return(l);
      }

    /**
     * A null Double becomes -1.0, matching the -1 convention of the Long overload.
     */
    public static Double nullToDefaultValue(Double d)
      {
        if (d == null)
          return((double) -1);
        else
          return(d);
      }

  }
