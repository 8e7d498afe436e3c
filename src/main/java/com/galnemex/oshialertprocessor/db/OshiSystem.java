package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for reading and writing rows of OshiSystemTable through the "UserReplicationDB"
 * pool; each call borrows one connection and returns it in a finally block.
 */
public class OshiSystem
{
   /**
    * Orders systems by description ignoring case, so "alpha" sorts before "Beta" although 'B'
    * precedes 'a' in a plain compareTo.
    */
   public static class SystemDescriptionComparator implements Comparator<OshiSystemTable.Data>
   {
      public int compare(OshiSystemTable.Data o1, OshiSystemTable.Data o2)
      {
         return o1.systemDescription.compareToIgnoreCase(o2.systemDescription);
      } // compare(OshiSystemTable.Data o1, OshiSystemTable.Data o2)
   } // public static class SystemDescriptionComparator implements Comparator<OshiSystemTable.Data>

   /**
    * Orders systems by owner first and system ID second, e.g. (owner 1, system 9) before (owner 2,
    * system 3) before (owner 2, system 7).
    */
   public static class OwnerUserIdAndSystemIdComparator implements Comparator<OshiSystemTable.Data>
   {
      public int compare(OshiSystemTable.Data o1, OshiSystemTable.Data o2)
      {
         // Long.compare is used instead of subtracting, which could overflow for IDs of opposite
         // sign and flip the order.
         int compareRC = Long.compare(o1.ownerUserId, o2.ownerUserId);
         if (compareRC != 0) return compareRC;
         return Long.compare(o1.oshiSystemId, o2.oshiSystemId);
      } // compare(OshiSystemTable.Data o1, OshiSystemTable.Data o2)
   } // public static class OwnerUserIdAndSystemIdComparator implements Comparator<OshiSystemTable.Data>

   /**
    * Only static members; no instances are made.
    */
   private OshiSystem()
   {
   } // private OshiSystem()

   /**
    * Check if any field of two data objects of the same OSHI system differs.
    * 
    * @param data1 First data object
    * @param data2 Second data object
    * @return true if the data was modified, otherwise false
    * @throws SQLException if the OSHI system ID or owner user ID do not match
    */
   public static boolean isDataModified(OshiSystemTable.Data data1, OshiSystemTable.Data data2) throws SQLException
   {
      // The IDs are boxed Long values; comparing through longValue() avoids == on references,
      // which is only reliable for values from -128 to 127.
      if (data1.oshiSystemId.longValue() != data2.oshiSystemId.longValue()) throw new SQLException("oshiSystemId mismatch");
      if (data1.ownerUserId.longValue() != data2.ownerUserId.longValue()) throw new SQLException("ownerUserId mismatch");
      // Text fields are compared case-sensitively here, unlike SystemDescriptionComparator, so a
      // change only in letter case counts as modified. The auth token takes no part in the
      // comparison, so two objects that differ only in it give false.
      if ((data1.systemActive.longValue() != data2.systemActive.longValue())
            || (data1.systemDescription.compareTo(data2.systemDescription) != 0)
            || (data1.oshiDaemonHost.compareTo(data2.oshiDaemonHost) != 0)
            || (data1.oshiDaemonPort.longValue() != data2.oshiDaemonPort.longValue())
            || (data1.oshiDaemonUniqueId.compareTo(data2.oshiDaemonUniqueId) != 0)
           )
      {
         return true;
      } // if (...)

      return false;
   } // public static boolean isDataModified(OshiSystemTable.Data data1, OshiSystemTable.Data data2) throws SQLException

   /**
    * Add an OSHI system for a user
    * 
    * @param httpdContext HTTPd context
    * @param userId ID of user for checking the correct data object
    * @param oshiSystem Data object of OSHI system to add
    * @throws SQLException SQLException
    */
   public static void addOshiSystemOfUser(QAHTTPdContext httpdContext, long userId, OshiSystemTable.Data oshiSystem) throws SQLException
   {
      // The owner of the data object must match the caller's user, so one user cannot insert a
      // system for another. The Long owner ID is unboxed for the comparison.
      if (userId != oshiSystem.ownerUserId) throw new SQLException("ownerUserId mismatch of OSHI system");

      // Kept outside the try so the finally block can see it; if the pool call throws, null is
      // handed back to the pool.
      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         OshiSystemTable oshiSystemTable = new OshiSystemTable(sqlConnection);

         oshiSystemTable.insertData(oshiSystem);
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static void addOshiSystemOfUser(QAHTTPdContext httpdContext, long userId, OshiSystemTable.Data oshiSystem) throws SQLException


   /**
    * Update an OSHI system of a user
    *
    * @param httpdContext HTTPd context
    * @param userId ID of user for checking the correct data object
    * @param oshiSystem Data object of OSHI system to update
    * @throws SQLException SQLException
    */
   public static void updateOshiSystemOfUser(QAHTTPdContext httpdContext, long userId, OshiSystemTable.Data oshiSystem) throws SQLException
   {
      // Same owner check as for adding: the object is rejected before any connection is taken.
      if (userId != oshiSystem.ownerUserId) throw new SQLException("ownerUserId mismatch of OSHI system");

      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         OshiSystemTable oshiSystemTable = new OshiSystemTable(sqlConnection);

         oshiSystemTable.updateData(oshiSystem);
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static void updateOshiSystemOfUser(QAHTTPdContext httpdContext, long userId, OshiSystemTable.Data oshiSystem) throws SQLException


   /**
    * Delete an OSHI system of a user
    *
    * @param httpdContext HTTPd context
    * @param oshiSystemId OSHI system ID of the OSHI system to delete
    * @throws SQLException SQLException
    */
   public static void deleteOshiSystemOfUser(QAHTTPdContext httpdContext, long oshiSystemId) throws SQLException
   {
      // No owner check is done here; the row is deleted by system ID alone.
      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         OshiSystemTable oshiSystemTable = new OshiSystemTable(sqlConnection);

         oshiSystemTable.deleteData(oshiSystemId);
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static void deleteOshiSystemOfUser(QAHTTPdContext httpdContext, long oshiSystemId) throws SQLException


   /**
    * Delete all OSHI systems of a user
    *
    * @param httpdContext HTTPd context
    * @param ownerUserId User ID of the user
    * @throws SQLException SQLException
    */
   public static void deleteAllOshiSystemsOfUser(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException
   {
      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

         // The statement is closed in its own inner finally before the connection is returned in
         // the outer one, so it never outlives its connection.
         PreparedStatement pstmt = null;
         try
         {
            // Removes every row of the owner in one statement; an owner without systems deletes
            // nothing and raises no error.
            pstmt = sqlConnection.prepareStatement("DELETE from OshiSystemTable WHERE ownerUserId = ?");

            pstmt.setLong(1, ownerUserId);
            pstmt.executeUpdate();
         } // try
         finally
         {
            if (pstmt != null) pstmt.close();
         } // finally
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static void deleteAllOshiSystemsOfUser(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException


   /**
    * Get OshiSystem by OSHI system ID
    * 
    * @param httpdContext HTTPd context
    * @param oshiSystemId OSHI system ID
    * @return OshiSystem object or null if non was found
    * @throws SQLException SQLException
    */
   public static OshiSystemTable.Data getOshiSystemById(QAHTTPdContext httpdContext, long oshiSystemId) throws SQLException
   {
      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         OshiSystemTable oshiSystemTable = new OshiSystemTable(sqlConnection);

         OshiSystemTable.Data oshiSystemData = oshiSystemTable.selectByOshiSystemId(oshiSystemId);
         // Either way the result of the lookup is passed on unchanged, so null still means no such
         // system.
         if (oshiSystemData != null) return oshiSystemData;
         return null;
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static OshiSystemTable.Data getOshiSystemById(QAHTTPdContext httpdContext, long oshiSystemId) throws SQLException


   /**
    * Get count of all OSHI systems of a user
    * 
    * @param httpdContext HTTPd context
    * @param ownerUserId User ID of owner of OSHI systems
    * @return Count of OshiSystem objects for the OSHI systems of the user
    * @throws SQLException SQLException
    */
   public static long getCountOfOshiSystemsOfOwnerUserId(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException
   {
      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         PreparedStatement pstmt = null;
         try
         {
            // COUNT(*) yields one row with 0 when the owner has no systems.
            pstmt = sqlConnection.prepareStatement("SELECT COUNT(*) FROM OshiSystemTable WHERE ownerUserId=?");
            pstmt.setLong(1, ownerUserId);

            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return rs.getLong(1);
         } // try
         finally
         {
            if (pstmt != null) pstmt.close();
         } // finally
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static long getCountOfOshiSystemsOfOwnerUserId(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException


   /**
    * Get count of OSHI systems with a specific OSHI daemon unique ID
    * 
    * @param httpdContext HTTPd context
    * @param oshiDaemonUniqueId OSHI daemon unique ID
    * @return number of OSHI systems with given OSHI daemon unique ID
    * @throws SQLException SQLException
    */
   public static long getCountOfOshiSystemsWithUniqueId(QAHTTPdContext httpdContext, String oshiDaemonUniqueId) throws SQLException
   {
      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         PreparedStatement pstmt = null;
         try
         {
            // Counts across all owners, so the result shows whether a daemon unique ID is already
            // in use by any system.
            pstmt = sqlConnection.prepareStatement("SELECT COUNT(*) FROM OshiSystemTable WHERE oshiDaemonUniqueId=?");
            pstmt.setString(1, oshiDaemonUniqueId);

            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return rs.getLong(1);
         } // try
         finally
         {
            if (pstmt != null) pstmt.close();
         } // finally
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static long getCountOfOshiSystemsWithUniqueId(QAHTTPdContext httpdContext, String oshiDaemonUniqueId) throws SQLException


   /**
    * Get list of all OSHI systems in the table.
    *
    * @param httpdContext HTTPd context
    * @return List of all OSHI systems
    * @throws SQLException SQLException
    */
   public static List<OshiSystemTable.Data> getAllOshiSystems(QAHTTPdContext httpdContext) throws SQLException
   {
      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         OshiSystemTable oshiSystemTable = new OshiSystemTable(sqlConnection);

         ArrayList<OshiSystemTable.Data> resultList = oshiSystemTable.selectAll();
         // Sorted so rows of the same owner are adjacent and in system ID order; the list from
         // selectAll is sorted in place.
         resultList.sort(new OwnerUserIdAndSystemIdComparator());

         return resultList;
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static List<OshiSystemTable.Data> getAllOshiSystems(QAHTTPdContext httpdContext) throws SQLException


   /**
    * Get list of all OSHI systems of a certain OSHI daemon uniqueId.
    *
    * @param httpdContext HTTPd context
    * @param oshiDaemonUniqueId Unique ID of the OSHI daemon of the systems to get
    * @param activeSystemsOnly Return only active systems if true
    * @return List of all OSHI systems with the given OSHI daemon unique ID
    * @throws SQLException SQLException
    */
   public static List<OshiSystemTable.Data> getAllOshiSystemsByUniqueId(QAHTTPdContext httpdContext, String oshiDaemonUniqueId, boolean activeSystemsOnly) throws SQLException
   {
      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         OshiSystemTable oshiSystemTable = new OshiSystemTable(sqlConnection);

         ArrayList<OshiSystemTable.Data> resultList;
         // Without filtering the rows are returned in the order selectByOshiDaemonUniqueId
         // delivers them; this method does not sort.
         if (activeSystemsOnly == false)
         {
            resultList = oshiSystemTable.selectByOshiDaemonUniqueId(oshiDaemonUniqueId);
         } // if (activeSystemsOnly == false)
         else
         {
            resultList = new ArrayList<>();
            for (OshiSystemTable.Data oshiSystem : oshiSystemTable.selectByOshiDaemonUniqueId(oshiDaemonUniqueId))
            {
               // Only a value of exactly 1 counts as active; any other value is left out.
               if (oshiSystem.systemActive == 1) resultList.add(oshiSystem);
            } // for (OshiSystemTable.Data oshiSystem : oshiSystemTable.selectByOshiDaemonUniqueId(oshiDaemonUniqueId))
         } // else of if (activeSystemsOnly == false)

         return resultList;
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static List<OshiSystemTable.Data> getAllOshiSystemsByUniqueId(QAHTTPdContext httpdContext, String oshiDaemonUniqueId, boolean activeSystemsOnly) throws SQLException


   /**
    * Get list of all OSHI systems of a user.
    * 
    * @param httpdContext HTTPd context
    * @param ownerUserId User ID of the user of the systems to get
    * @param activeSystemsOnly Return only active systems if true
    * @return List of all OSHI systems of user
    * @throws SQLException SQLException
    */
   public static List<OshiSystemTable.Data> getAllOshiSystemsOfUser(QAHTTPdContext httpdContext, long ownerUserId, boolean activeSystemsOnly) throws SQLException
   {
      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         OshiSystemTable oshiSystemTable = new OshiSystemTable(sqlConnection);

         ArrayList<OshiSystemTable.Data> resultList;
         // Same pattern as getAllOshiSystemsByUniqueId, but keyed on the owner; the result is not
         // sorted.
         if (activeSystemsOnly == false)
         {
            resultList = oshiSystemTable.selectByOwnerUserId(ownerUserId);
         } // if (activeSystemsOnly == false)
         else
         {
            resultList = new ArrayList<>();
            for (OshiSystemTable.Data oshiSystem : oshiSystemTable.selectByOwnerUserId(ownerUserId))
            {
               if (oshiSystem.systemActive == 1) resultList.add(oshiSystem);
            } // for (OshiSystemTable.Data oshiSystem : oshiSystemTable.selectByOwnerUserId(ownerUserId))
         } // else of if (activeSystemsOnly == false)

         return resultList;
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static List<OshiSystemTable.Data> getAllOshiSystemsOfUser(QAHTTPdContext httpdContext, long ownerUserId, boolean activeSystemsOnly) throws SQLException


   /**
    * Get map of all OSHI systems of a user.
    * 
    * @param httpdContext HTTPd context
    * @param ownerUserId User ID of the user of the systems to get
    * @return Map of all OSHI systems of user with oshiSystemId as key
    * @throws SQLException SQLException
    */
   public static Map<Long, OshiSystemTable.Data> getAllOshiSystemsOfUserMap(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException
   {
      Connection sqlConnection = null;
      try
      {
         // Created before the connection is taken; the map is keyed by oshiSystemId and has no
         // defined iteration order.
         HashMap<Long, OshiSystemTable.Data> resultMap = new HashMap<Long, OshiSystemTable.Data>();

         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         OshiSystemTable oshiSystemTable = new OshiSystemTable(sqlConnection);
         for (OshiSystemTable.Data oshiSystem : oshiSystemTable.selectByOwnerUserId(ownerUserId))
         {
            // If two rows had the same system ID, the later one would replace the earlier.
            resultMap.put(oshiSystem.oshiSystemId, oshiSystem);
         } // for (OshiSystemTable.Data oshiSystem : oshiSystemTable.selectByOwnerUserId(ownerUserId))

         return resultMap;
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static Map<Long, OshiSystemTable.Data> getAllOshiSystemsOfUserMap(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException


   /**
    * Get list with all distinct ownerUserId values in the OshiSystemTable
    *
    * @param httpdContext HTTPd context
    * @return ArrayList with all distinct ownerUserId values in the OshiSystemTable
    * @throws SQLException SQLException
    */
   public static List<Long> getDistinctOwnerUserIdList(QAHTTPdContext httpdContext) throws SQLException
   {
      Connection sqlConnection = null;
      try
      {
         ArrayList<Long> resultList = new ArrayList<Long>();
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

         PreparedStatement pstmt = null;
         try
         {
            // DISTINCT with ORDER BY gives each owner once, in ascending order, e.g. rows with
            // owners 5, 2, 5 give [2, 5].
            pstmt = sqlConnection.prepareStatement("SELECT DISTINCT ownerUserId FROM OshiSystemTable ORDER BY ownerUserId");

            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
            {
               // All rows are read before the statement is closed, since closing a JDBC statement
               // also closes its result set.
               resultList.add(rs.getLong(1));
            } // while (rs.next())
         } // try
         finally
         {
            if (pstmt != null) pstmt.close();
         } // finally

         return resultList;
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static List<Long> getDistinctOwnerUserIdList(QAHTTPdContext httpdContext) throws SQLException


   /**
    * Get OshiSystem data object as JSON object.
    * 
    * @param oshiSystem OshiSystem data object to convert to JSON object
    * @return JSON object representing the OshiSystem
    */
   public static JsonObject toJsonObject(OshiSystemTable.Data oshiSystem)
   {
      // The one-argument form includes the daemon auth token in the output.
      return toJsonObject(oshiSystem, true);
   } // public static JsonObject toJsonObject(OshiSystemTable.Data oshiSystem)


   /**
    * Get OshiSystem data object as JSON object.
    * 
    * @param oshiSystem OshiSystem data object to convert to JSON object
    * @param includeOshiDaemonAuthToken Includes the OSHI daemon's authentication token if true
    * @return JSON object representing the OshiSystem
    */
   public static JsonObject toJsonObject(OshiSystemTable.Data oshiSystem, boolean includeOshiDaemonAuthToken)
   {
      JsonObject o = new JsonObject();
      o.add("oshiSystemId", oshiSystem.oshiSystemId);
      o.add("ownerUserId", oshiSystem.ownerUserId);
      // Stored as a number but written as a JSON boolean: 1 becomes true, every other value false.
      o.add("systemActive", (oshiSystem.systemActive == 1));
      o.add("systemDescription", oshiSystem.systemDescription);
      o.add("oshiDaemonHost", oshiSystem.oshiDaemonHost);
      o.add("oshiDaemonPort", oshiSystem.oshiDaemonPort);
      o.add("oshiDaemonUniqueId", oshiSystem.oshiDaemonUniqueId);
      // The token is added last and only on request; leaving it out drops the key entirely rather
      // than writing null.
      if (includeOshiDaemonAuthToken == true) o.add("oshiDaemonAuthToken", oshiSystem.oshiDaemonAuthToken);

      return o;
   } // public static JsonObject toJsonObject(OshiSystemTable.Data oshiSystem, boolean includeOshiDaemonAuthToken)
} // public class OshiSystem
