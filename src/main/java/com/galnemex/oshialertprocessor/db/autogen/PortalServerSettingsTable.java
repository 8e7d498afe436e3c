/*
 * Maps a two-column key/value settings table onto JDBC calls over one connection supplied by the
 * caller, with inserts, deletes, updates and lookups by key or value. Every method prepares its
 * own statement from the SQL constants, binds the parameters, runs it and closes the statement in
 * a finally block, so the connection is shared but never closed here. Query methods pass their
 * ResultSet to getResultSetData, which turns each row into a Data record and replaces nulls with
 * empty strings. selectValue does not use Data and reads the single value column directly.
 */
package com.galnemex.oshialertprocessor.db.autogen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

//------------------------------------------------------------------------
// Database access (SQL) objects.
//------------------------------------------------------------------------
                                                        
public class PortalServerSettingsTable
{

   // SQL statements:
    
   public static final String SQL_INSERT = "INSERT INTO PortalServerSettingsTable (key,value) VALUES (?,?)";
   public static final String SQL_DELETE = "DELETE FROM PortalServerSettingsTable WHERE key = ?";
   public static final String SQL_SELECT = "SELECT key,value FROM PortalServerSettingsTable";
   public static final String SQL_SELECT_BY_KEY = "SELECT key,value FROM PortalServerSettingsTable WHERE key = ?";
   public static final String SQL_SELECT_BY_VALUE = "SELECT key,value FROM PortalServerSettingsTable WHERE value = ?";
   public static final String SQL_SELECT_VALUE = "SELECT value FROM PortalServerSettingsTable WHERE key=?";
   /**
    * Both update statements take the new value as parameter 1 and the key as parameter 2, the
    * reverse of the insert order, and updateData and updateValue bind them that way.
    */
   public static final String SQL_UPDATE = "UPDATE PortalServerSettingsTable SET value=? WHERE key=?";
   public static final String SQL_UPDATE_VALUE = "UPDATE PortalServerSettingsTable SET value=? WHERE key=?";
   
   // Connection
   private Connection sqlConnection;
   
   /**
    * The caller owns the connection: no method here closes it, and every statement runs in
    * whatever transaction mode the caller has set on it.
    */
   public PortalServerSettingsTable(final Connection sqlConnection)
   {
      this.sqlConnection = sqlConnection;
   }
   
   public Connection getSQLConnection()
   {
      return(sqlConnection);
   }
   
   /**
    * Row record. As a non-static inner class it needs an enclosing table instance, which
    * getNewDataInstance supplies to outside callers, and its fields start as empty strings rather
    * than null.
    */
   public class Data
   {
      public String key = "";
      public String value = "";
      
      public String toString()
      {
         // Joins key and value with a pipe, so key "timeout" and value "30" give "timeout|30".
         return(key + '|' + value);
      }
      
      public void nullToDefaultValues()
      {
               
         if (key == null) key = "";
         if (value == null) value = "";
         
      }
      
   }
   
   
   public Data getNewDataInstance()
   {
      return(new Data());
   }
   
   
   // INSERT -----------------------------------------------------------------------------------------------
   
   public void insertData(final Data data) throws java.sql.SQLException
   {
      PreparedStatement pstmt = null;
      
      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_INSERT);

         // Parameter order follows SQL_INSERT: key first, then value.
         pstmt.setString(1,data.key);
         pstmt.setString(2,data.value);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null) pstmt.close();
      }
   }
   
   
   // DELETE -----------------------------------------------------------------------------------------------
   
   public void deleteData(final String key) throws java.sql.SQLException
   {
      PreparedStatement pstmt = null;
      
      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_DELETE);

         pstmt.setString(1,key);

         // Deleting a key that has no row affects zero rows and raises no error, because the
         // update count is ignored.
         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null) pstmt.close();
      }
   }
   
   
   // SELECT ALL -------------------------------------------------------------------------------------------
   
   public ArrayList<Data> selectAll() throws java.sql.SQLException
   {
      PreparedStatement pstmt = null;
      ResultSet rs;
      
      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT);
         rs = pstmt.executeQuery();
         
         return(getResultSetData(rs));
      }
      finally
      {
         // Under JDBC, closing the statement also closes the ResultSet it produced. The rows are
         // therefore read fully into the list before this finally block runs.
         if (pstmt != null) pstmt.close();
      }
   }
   
   
   // SELECT BY KEY ----------------------------------------------------------------------------------------
   
   public Data selectByKey(final String key) throws java.sql.SQLException
   {
      PreparedStatement pstmt = null;
      ResultSet rs;
      
      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_KEY);
         pstmt.setString(1,key);
         rs = pstmt.executeQuery();
         
         ArrayList<Data> aList = getResultSetData(rs);
         
         // Only the first row returned is used, and null signals that no row has this key.
         if (aList.size() == 0)
         {
            return(null);
         }
         else
         {
            return(aList.get(0));
         }
      }
      finally
      {
         if (pstmt != null) pstmt.close();
      }
   }
   
   
   // SELECT BY VALUE --------------------------------------------------------------------------------------
   
   public ArrayList<Data> selectByValue(final String value) throws java.sql.SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();
      PreparedStatement pstmt = null;
      ResultSet rs;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_VALUE);
         pstmt.setString(1,value);
         rs = pstmt.executeQuery();
         
         return(getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null) pstmt.close();
      }
   }
   
   
   // SELECT VALUE -----------------------------------------------------------------------------------------

   public String selectValue(final String key) throws java.sql.SQLException
   {
      PreparedStatement pstmt = null;
      ResultSet rs;
      
      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_VALUE);
         pstmt.setString(1,key);
         rs = pstmt.executeQuery();
      
         // Returns "" both when no row matches and when the stored value is null, so callers
         // cannot tell a missing key from an empty value.
         return(rs.next() ? nullToDefaultValue(rs.getString("value")) : "");
      }
      finally
      {
         if (pstmt != null) pstmt.close();
      }
   }
   
   
   // UPDATE/ENTITY ----------------------------------------------------------------------------------------
   
   public void updateData(final Data data) throws java.sql.SQLException
   {
      PreparedStatement pstmt = null;
      
      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE);

         pstmt.setString(1,data.value);
         pstmt.setString(2,data.key);

         // If no row has this key, nothing is updated, no row is inserted and no error is raised.
         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null) pstmt.close();
      }
   }
   
   // UPDATE/VALUE -----------------------------------------------------------------------------------------
   
   public void updateValue(final String key, final String value) throws java.sql.SQLException
   {
      PreparedStatement pstmt = null;
      
      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_VALUE);

         pstmt.setString(1,value);
         pstmt.setString(2,key);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null) pstmt.close();
      }
   }
   
   
   // ------------------------------------------------------------------------------------------------------
   
   public ArrayList<Data> getResultSetData(final ResultSet rs) throws java.sql.SQLException
   {
      Data data;
      ArrayList<Data> resultList = new ArrayList<Data>();
      
      // Columns are matched by their metadata name, so this serves any query that returns key,
      // value or both, and any other column is skipped.
      ResultSetMetaData rsmd = rs.getMetaData();
      int numCols = rsmd.getColumnCount();
     
      // Collect the result of all records in a array list.
      
      while (rs.next())
      {
         data = new Data();
         
         for (int i=1; i <= numCols; i++)
         {
            // A string switch is case-sensitive, so the driver must report the names exactly as
            // "key" and "value" for their contents to be read.
            switch (rsmd.getColumnName(i))
            {
               case "key": data.key = rs.getString("key"); break;
               case "value": data.value = rs.getString("value"); break;
            }

         }
         
         // Replaces SQL NULL with "" so that records from this method never hold null fields.
         data.nullToDefaultValues();
         resultList.add(data);
      }
      
      return(resultList);
   }
   
   
   // null <=> default value -------------------------------------------------------------------------------
   
   public static String nullToDefaultValue(String s)
   {
      if (s == null)
         return("");
      else
         return(s);
   }
   
   /**
    * A null Long becomes -1 and a null Double below becomes -1.0, so -1 acts as the no-value
    * marker for numbers.
    */
   public static Long nullToDefaultValue(Long l)
   {
      if (l == null)
         return(-1L);
      else
         return(l);
   }
   
   public static Double nullToDefaultValue(Double d)
   {
      if (d == null)
         return(-1.0);
      else
         return(d);
   }

}
