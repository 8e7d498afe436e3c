package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.autogen.PortalServerSettingsTable;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Class for method related to the server settings.
 */
public class PortalServerSettings
{
   /** Key for portal server unique ID value in DB table */
   public static final String KEY_PORTAL_SERVER_UNIQUE_ID = "textPortalServerUniqueId";

   /** Key for mobile companion API enable flag in DB table */
   public static final String KEY_MOBILE_COMPANION_API_ENABLED = "flagMobileCompanionApiEnabled";

   /** Key for mobile companion API authentication token value in DB table */
   public static final String KEY_MOBILE_COMPANION_API_AUTHENTICATION_TOKEN = "textMobileCompanionApiAuthenticationToken";

   /** Key for mobile companion API sendpushnotification URL value in DB table */
   public static final String KEY_MOBILE_COMPANION_API_SEND_PUSH_NOTIFICATION_URL = "textMobileCompanionApiSendPushNotificationUrl";

   /**
    * Comparator for PortalServerSettingsTable.Data by key 
    */
   public static class PortalServerSettingsKeyComparator implements Comparator<PortalServerSettingsTable.Data>
   {
      /**
       * Case-insensitive order on the key name, so "flagX" and "textY" sort by letters regardless
       * of case.
       */
      public int compare(PortalServerSettingsTable.Data d1, PortalServerSettingsTable.Data d2)
      {
         return d1.key.compareToIgnoreCase(d2.key);
      } // compare(PortalServerSettingsTable.Data d1, PortalServerSettingsTable.Data d2)
   } // public static class PortalServerSettingsKeyComparator implements Comparator<PortalServerSettingsTable.Data>

   
   /**
    * Only static members; no instances are made.
    */
   private PortalServerSettings()
   {
   } // private PortalServerSettings()

   /** Key names that are allowed for setting or getting a text parameter */
   public static final HashSet<String> VALID_TEXT_VALUE_KEYS_SET = new HashSet<String>
         (Arrays.asList(KEY_PORTAL_SERVER_UNIQUE_ID
                        , KEY_MOBILE_COMPANION_API_AUTHENTICATION_TOKEN
                        , KEY_MOBILE_COMPANION_API_SEND_PUSH_NOTIFICATION_URL
                        ));

   /** Key names that are allowed for setting or getting a boolean parameter */
   public static final HashSet<String> VALID_BOOLEAN_VALUE_KEYS_SET = new HashSet<String>
         (Arrays.asList(KEY_MOBILE_COMPANION_API_ENABLED
                        ));

   /** Key names that are allowed for setting or getting a long parameter */
   public static final HashSet<String> VALID_LONG_VALUE_KEYS_SET = new HashSet<String>
         (Arrays.asList(
                        ));

   /** 
    * Set a text value for a key.
    * 
    * @param httpdContext HTTPd context
    * @param key Key for value
    * @param value Text value
    * @throws SQLException SQLException
    */
   public static void setTextValue(QAHTTPdContext httpdContext, String key, String value) throws SQLException
   {
      // The key must be one of the allowed text keys; the check runs before a connection is
      // borrowed, so a rejected key costs no pool access.
      if (VALID_TEXT_VALUE_KEYS_SET.contains(key) == false) throw new SQLException("Invalid key for text value");

      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         PortalServerSettingsTable portalServerSettingsTable = new PortalServerSettingsTable(sqlConnection);

         portalServerSettingsTable.updateValue(key, value);
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static void setTextValue(QAHTTPdContext httpdContext, String key, String value) throws SQLException


   /**
    * Get a text value from the database for a key
    * 
    * @param httpdContext HTTPd context
    * @param key Key for value
    * @return Text for key
    * @throws SQLException SQLException
    */
   public static String getTextValue(QAHTTPdContext httpdContext, String key) throws SQLException
   {
      // Reads only keys from the text set, so a boolean key cannot be read here as raw text.
      if (VALID_TEXT_VALUE_KEYS_SET.contains(key) == false) throw new SQLException("Invalid key for text value");

      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         PortalServerSettingsTable portalServerSettingsTable = new PortalServerSettingsTable(sqlConnection);

         return portalServerSettingsTable.selectValue(key);
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static String getTextValue(QAHTTPdContext httpdContext, String key) throws SQLException


   /** 
    * Set a boolean value for a key.
    * 
    * @param httpdContext HTTPd context
    * @param key Key for value
    * @param value Boolean 
    * @throws SQLException SQLException
    */
   public static void setBooleanValue(QAHTTPdContext httpdContext, String key, boolean value) throws SQLException
   {
      // Only keys in VALID_BOOLEAN_VALUE_KEYS_SET are accepted; text keys are rejected even though
      // both are stored as text.
      if (VALID_BOOLEAN_VALUE_KEYS_SET.contains(key) == false) throw new SQLException("Invalid key for boolean value");

      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         PortalServerSettingsTable portalServerSettingsTable = new PortalServerSettingsTable(sqlConnection);

         // Booleans are stored as the text "true" or "false" in the same value column as text
         // settings.
         if (value == true)
         {
            portalServerSettingsTable.updateValue(key, "true");
         } // if (value == true)
         else
         {
            portalServerSettingsTable.updateValue(key, "false");
         } // else of if (value == true)
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static void setBooleanValue(QAHTTPdContext httpdContext, String key, boolean value) throws SQLException


   /**
    * Get a boolean value from the database for a key
    * 
    * @param httpdContext HTTPd context
    * @param key Key for value
    * @return true if DB entry was "true", otherwise false
    * @throws SQLException SQLException
    */
   public static boolean getBooleanValue(QAHTTPdContext httpdContext, String key) throws SQLException
   {
      if (VALID_BOOLEAN_VALUE_KEYS_SET.contains(key) == false) throw new SQLException("Invalid key for boolean value");

      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         PortalServerSettingsTable portalServerSettingsTable = new PortalServerSettingsTable(sqlConnection);

         String value = portalServerSettingsTable.selectValue(key);
         // Matching ignores case, so "TRUE" or "True" read as true; any other text, including an
         // empty string, reads as false.
         if (value.equalsIgnoreCase("true")) return true;
         return false;
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static boolean getBooleanValue(QAHTTPdContext httpdContext, String key) throws SQLException


   /**
    * Set a long value for a key.
    * 
    * @param httpdContext HTTPd context
    * @param key Key for value
    * @param value long 
    * @throws SQLException SQLException
    */
   public static void setLongValue(QAHTTPdContext httpdContext, String key, long value) throws SQLException
   {
      // With the set empty as declared, every key is rejected here before any database access.
      if (VALID_LONG_VALUE_KEYS_SET.contains(key) == false) throw new SQLException("Invalid key for long value");

      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         PortalServerSettingsTable portalServerSettingsTable = new PortalServerSettingsTable(sqlConnection);

         // Stored as decimal text, e.g. -42 becomes "-42".
         portalServerSettingsTable.updateValue(key, ""+value);
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static void setLongValue(QAHTTPdContext httpdContext, String key, long value) throws SQLException


   /**
    * Get a long value from the database for a key
    * 
    * @param httpdContext HTTPd context
    * @param key Key for value
    * @return long value from DB entry
    * @throws SQLException SQLException
    */
   public static long getLongValue(QAHTTPdContext httpdContext, String key) throws SQLException
   {
      // Same key rule as setLongValue; with the set empty as declared, every call ends in the
      // SQLException.
      if (VALID_LONG_VALUE_KEYS_SET.contains(key) == false) throw new SQLException("Invalid key for long value");

      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         PortalServerSettingsTable portalServerSettingsTable = new PortalServerSettingsTable(sqlConnection);

         String value = portalServerSettingsTable.selectValue(key);
         // Text that is not a valid decimal long makes parseLong throw NumberFormatException
         // rather than SQLException.
         return Long.parseLong(value);
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static long getLongValue(QAHTTPdContext httpdContext, String key) throws SQLException


   /**
    * Get all keys with their values of the PortalServerSettingsTable
    *
    * @param httpdContext HTTPd context
    * @return ArrayList with all keys with their values
    * @throws SQLException SQLException 
    */
   public static ArrayList<PortalServerSettingsTable.Data> getAllKeysWithValues(QAHTTPdContext httpdContext) throws SQLException
   {
      Connection sqlConnection = null;
      try
      {
         sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
         PortalServerSettingsTable portalServerSettingsTable = new PortalServerSettingsTable(sqlConnection);

         ArrayList<PortalServerSettingsTable.Data> resultList = portalServerSettingsTable.selectAll();
         // Sorted in place by key name ignoring case, so the order does not depend on how the
         // table returns the rows.
         resultList.sort(new PortalServerSettingsKeyComparator());

         return resultList;
      } // try
      finally
      {
         httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
      } // finally
   } // public static ArrayList<PortalServerSettingsTable.Data> getAllKeysWithValues(QAHTTPdContext httpdContext) throws SQLException

   
   /**
    * Get PortalServerSettingsTable data object as JSON object.
    * 
    * @param data PortalServerSettingsTable data object to convert to JSON object
    * @return JSON object representing the PortalServerSettingsTable item
    */
   public static JsonObject toJsonObject(PortalServerSettingsTable.Data data)
   {
      JsonObject o = new JsonObject();
      // Key and value are written as stored, so boolean and long settings appear as JSON strings,
      // not as JSON booleans or numbers.
      o.add("key", data.key);
      o.add("value", data.value);

      return o;
   } // public static JsonObject toJsonObject(PortalServerSettingsTable.Data data)
} // public class PortalServerSettings
