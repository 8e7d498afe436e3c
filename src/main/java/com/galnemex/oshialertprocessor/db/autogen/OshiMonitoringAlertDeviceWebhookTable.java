/*
 * Maps one database table of alert-device webhook rows to Java objects over plain JDBC. Each
 * method prepares one of the fixed SQL strings declared below, binds its arguments, runs it and
 * closes the statement in a finally block. Whole rows travel as instances of the inner Data class.
 * Multi-row reads go through getResultSetData, which fills each Data by column name and then swaps
 * nulls for the -1 and empty-string defaults; single-column reads apply the same defaults through
 * the static nullToDefaultValue helpers. The only shared state is the Connection given to the
 * constructor, which the class uses for every call but never commits, rolls back or closes.
 */
package com.galnemex.oshialertprocessor.db.autogen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Holds no state apart from the connection, so one instance can serve many calls in a row. The
 * class adds no locking, so whether an instance may be shared across threads depends entirely on
 * the Connection passed in.
 */
public class OshiMonitoringAlertDeviceWebhookTable {
   //
   // SQL commands
   //

   public static final String SQL_INSERT                          = "INSERT INTO OshiMonitoringAlertDeviceWebhookTable (alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
   /**
    * Delete, single-column select and single-column update statements all filter on alertDeviceId,
    * so each touches every row carrying that id; the table schema, not this class, decides whether
    * there is at most one.
    */
   public static final String SQL_DELETE                          = "DELETE FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId = ?";
   /**
    * The column order in the select lists matches the Data fields and SQL_INSERT, but
    * getResultSetData reads columns by name, so the order itself does not affect mapping.
    */
   public static final String SQL_SELECT                          = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable";
   /**
    * Each SQL_SELECT_BY_* string repeats the full column list with one equality filter, so adding
    * or renaming a column means editing every one of them together with SQL_INSERT, SQL_UPDATE,
    * the Data fields and getResultSetData.
    */
   public static final String SQL_SELECT_BY_ALERTDEVICEID         = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId = ?";
   public static final String SQL_SELECT_BY_OWNERUSERID           = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE ownerUserId = ?";
   public static final String SQL_SELECT_BY_DEVICEDESCRIPTION     = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE deviceDescription = ?";
   public static final String SQL_SELECT_BY_DEVICEACTIVE          = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE deviceActive = ?";
   public static final String SQL_SELECT_BY_JAVASCRIPTFUNCTIONNAME = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE javaScriptFunctionName = ?";
   public static final String SQL_SELECT_BY_JAVASCRIPTCODEB64     = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE javaScriptCodeB64 = ?";
   public static final String SQL_SELECT_BY_JAVASCRIPTLIBRARIESJSONARRAY = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE javaScriptLibrariesJsonArray = ?";
   public static final String SQL_SELECT_BY_FLAGAUTHWITHCLIENTCERTIFICATE = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE flagAuthWithClientCertificate = ?";
   public static final String SQL_SELECT_BY_CLIENTCERTIFICATECONTENTB64 = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE clientCertificateContentB64 = ?";
   public static final String SQL_SELECT_BY_CLIENTCERTIFICATEPASSWORDB64 = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE clientCertificatePasswordB64 = ?";
   public static final String SQL_SELECT_BY_CLIENTCERTIFICATEFILENAME = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,javaScriptFunctionName,javaScriptCodeB64,javaScriptLibrariesJsonArray,flagAuthWithClientCertificate,clientCertificateContentB64,clientCertificatePasswordB64,clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE clientCertificateFileName = ?";
   /**
    * Single-column reads keyed by id; the bare column name selected here is the label the matching
    * select method passes to getString or getLong, so a rename here must be mirrored there.
    */
   public static final String SQL_SELECT_OWNERUSERID              = "SELECT ownerUserId FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId=?";
   public static final String SQL_SELECT_DEVICEDESCRIPTION        = "SELECT deviceDescription FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId=?";
   public static final String SQL_SELECT_DEVICEACTIVE             = "SELECT deviceActive FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId=?";
   public static final String SQL_SELECT_JAVASCRIPTFUNCTIONNAME   = "SELECT javaScriptFunctionName FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId=?";
   public static final String SQL_SELECT_JAVASCRIPTCODEB64        = "SELECT javaScriptCodeB64 FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId=?";
   public static final String SQL_SELECT_JAVASCRIPTLIBRARIESJSONARRAY = "SELECT javaScriptLibrariesJsonArray FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId=?";
   public static final String SQL_SELECT_FLAGAUTHWITHCLIENTCERTIFICATE = "SELECT flagAuthWithClientCertificate FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId=?";
   public static final String SQL_SELECT_CLIENTCERTIFICATECONTENTB64 = "SELECT clientCertificateContentB64 FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId=?";
   public static final String SQL_SELECT_CLIENTCERTIFICATEPASSWORDB64 = "SELECT clientCertificatePasswordB64 FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId=?";
   public static final String SQL_SELECT_CLIENTCERTIFICATEFILENAME = "SELECT clientCertificateFileName FROM OshiMonitoringAlertDeviceWebhookTable WHERE alertDeviceId=?";
   /**
    * Parameter positions: the ten SET columns take 1 to 10 and alertDeviceId in the WHERE clause
    * takes 11, which is exactly the order updateData binds them in.
    */
   public static final String SQL_UPDATE                          = "UPDATE OshiMonitoringAlertDeviceWebhookTable SET ownerUserId=?,deviceDescription=?,deviceActive=?,javaScriptFunctionName=?,javaScriptCodeB64=?,javaScriptLibrariesJsonArray=?,flagAuthWithClientCertificate=?,clientCertificateContentB64=?,clientCertificatePasswordB64=?,clientCertificateFileName=? WHERE alertDeviceId=?";
   /**
    * Each single-column update binds the new value as parameter 1 and the id as parameter 2, the
    * reverse of the argument order of the matching update method.
    */
   public static final String SQL_UPDATE_OWNERUSERID              = "UPDATE OshiMonitoringAlertDeviceWebhookTable SET ownerUserId=? WHERE alertDeviceId=?";
   public static final String SQL_UPDATE_DEVICEDESCRIPTION        = "UPDATE OshiMonitoringAlertDeviceWebhookTable SET deviceDescription=? WHERE alertDeviceId=?";
   public static final String SQL_UPDATE_DEVICEACTIVE             = "UPDATE OshiMonitoringAlertDeviceWebhookTable SET deviceActive=? WHERE alertDeviceId=?";
   public static final String SQL_UPDATE_JAVASCRIPTFUNCTIONNAME   = "UPDATE OshiMonitoringAlertDeviceWebhookTable SET javaScriptFunctionName=? WHERE alertDeviceId=?";
   public static final String SQL_UPDATE_JAVASCRIPTCODEB64        = "UPDATE OshiMonitoringAlertDeviceWebhookTable SET javaScriptCodeB64=? WHERE alertDeviceId=?";
   public static final String SQL_UPDATE_JAVASCRIPTLIBRARIESJSONARRAY = "UPDATE OshiMonitoringAlertDeviceWebhookTable SET javaScriptLibrariesJsonArray=? WHERE alertDeviceId=?";
   public static final String SQL_UPDATE_FLAGAUTHWITHCLIENTCERTIFICATE = "UPDATE OshiMonitoringAlertDeviceWebhookTable SET flagAuthWithClientCertificate=? WHERE alertDeviceId=?";
   public static final String SQL_UPDATE_CLIENTCERTIFICATECONTENTB64 = "UPDATE OshiMonitoringAlertDeviceWebhookTable SET clientCertificateContentB64=? WHERE alertDeviceId=?";
   public static final String SQL_UPDATE_CLIENTCERTIFICATEPASSWORDB64 = "UPDATE OshiMonitoringAlertDeviceWebhookTable SET clientCertificatePasswordB64=? WHERE alertDeviceId=?";
   public static final String SQL_UPDATE_CLIENTCERTIFICATEFILENAME = "UPDATE OshiMonitoringAlertDeviceWebhookTable SET clientCertificateFileName=? WHERE alertDeviceId=?";
   /**
    * Aggregates exist only for the four numeric columns; each query returns one row even on an
    * empty table, where the aggregate value is SQL NULL.
    */
   public static final String SQL_MIN_ALERTDEVICEID               = "SELECT MIN(alertDeviceId) FROM OshiMonitoringAlertDeviceWebhookTable";
   public static final String SQL_MAX_ALERTDEVICEID               = "SELECT MAX(alertDeviceId) FROM OshiMonitoringAlertDeviceWebhookTable";
   public static final String SQL_MIN_OWNERUSERID                 = "SELECT MIN(ownerUserId) FROM OshiMonitoringAlertDeviceWebhookTable";
   public static final String SQL_MAX_OWNERUSERID                 = "SELECT MAX(ownerUserId) FROM OshiMonitoringAlertDeviceWebhookTable";
   public static final String SQL_MIN_DEVICEACTIVE                = "SELECT MIN(deviceActive) FROM OshiMonitoringAlertDeviceWebhookTable";
   public static final String SQL_MAX_DEVICEACTIVE                = "SELECT MAX(deviceActive) FROM OshiMonitoringAlertDeviceWebhookTable";
   public static final String SQL_MIN_FLAGAUTHWITHCLIENTCERTIFICATE = "SELECT MIN(flagAuthWithClientCertificate) FROM OshiMonitoringAlertDeviceWebhookTable";
   public static final String SQL_MAX_FLAGAUTHWITHCLIENTCERTIFICATE = "SELECT MAX(flagAuthWithClientCertificate) FROM OshiMonitoringAlertDeviceWebhookTable";

   //
   // SQL connection
   //

   private Connection sqlConnection = null;

   /**
    * Stores the connection without checking it; a null here surfaces later as a
    * NullPointerException at the first prepareStatement call.
    */
   public OshiMonitoringAlertDeviceWebhookTable(Connection sqlConn) {
      sqlConnection = sqlConn;
   }

   /**
    * Returns the same Connection object, so a caller can commit, roll back or close it around
    * calls made on this table.
    */
   public Connection getSQLConnection() {
      return sqlConnection;
   }


   //
   // Data inner class
   //

   public class Data {
      /**
       * Each field mirrors one column. Long columns start at -1 and String columns at an empty
       * string, the same sentinels nullToDefaultValues and the static helpers use, so a fresh
       * instance and a row full of nulls look alike. Data is a non-static inner class, so it can
       * only be created through an instance of the table class, which is what getNewDataInstance
       * provides.
       */
      public Long   alertDeviceId                  = -1L;
      public Long   ownerUserId                    = -1L;
      public String deviceDescription              = "";
      /**
       * deviceActive and flagAuthWithClientCertificate are numbers rather than booleans; -1 marks
       * the unset default, and nothing in this class limits which other values they may hold.
       */
      public Long   deviceActive                   = -1L;
      public String javaScriptFunctionName         = "";
      /**
       * The B64 fields and the JSON array field are written to and read from the database as plain
       * strings exactly as given; no encoding, decoding or parsing happens in this class.
       */
      public String javaScriptCodeB64              = "";
      public String javaScriptLibrariesJsonArray   = "";
      public Long   flagAuthWithClientCertificate  = -1L;
      public String clientCertificateContentB64    = "";
      public String clientCertificatePasswordB64   = "";
      public String clientCertificateFileName      = "";

      @Override
      public String toString() {
         // Joins all eleven fields with '|' in column order, including the certificate content and
         // password fields. Example: alertDeviceId 5, ownerUserId 2, description "Ops" and
         // everything else at its default gives "5|2|Ops|-1||||-1|||", with ten separators. A null
         // String field prints as "null".
         return this.alertDeviceId + "|" +  this.ownerUserId + "|" +  this.deviceDescription + "|" +  this.deviceActive + "|" +  this.javaScriptFunctionName + "|" +  this.javaScriptCodeB64 + "|" +  this.javaScriptLibrariesJsonArray + "|" +  this.flagAuthWithClientCertificate + "|" +  this.clientCertificateContentB64 + "|" +  this.clientCertificatePasswordB64 + "|" +  this.clientCertificateFileName;
      }

      /**
       * Replaces each null field with its sentinel so callers can use the values without null
       * checks, and so insertData and updateData can unbox the Long fields without a
       * NullPointerException. Fields that already hold a value, including a sentinel, are left
       * alone. getResultSetData calls this on every row it builds.
       */
      public void nullToDefaultValues() {
         if (this.alertDeviceId == null) {
            this.alertDeviceId = -1L;
         }
         if (this.ownerUserId == null) {
            this.ownerUserId = -1L;
         }
         if (this.deviceDescription == null) {
            this.deviceDescription = "";
         }
         if (this.deviceActive == null) {
            this.deviceActive = -1L;
         }
         if (this.javaScriptFunctionName == null) {
            this.javaScriptFunctionName = "";
         }
         if (this.javaScriptCodeB64 == null) {
            this.javaScriptCodeB64 = "";
         }
         if (this.javaScriptLibrariesJsonArray == null) {
            this.javaScriptLibrariesJsonArray = "";
         }
         if (this.flagAuthWithClientCertificate == null) {
            this.flagAuthWithClientCertificate = -1L;
         }
         if (this.clientCertificateContentB64 == null) {
            this.clientCertificateContentB64 = "";
         }
         if (this.clientCertificatePasswordB64 == null) {
            this.clientCertificatePasswordB64 = "";
         }
         if (this.clientCertificateFileName == null) {
            this.clientCertificateFileName = "";
         }
      }
   }

   /**
    * Lets callers outside the class obtain a Data bound to this table instance, already holding
    * the default sentinels and ready to fill and pass to insertData.
    */
   public Data getNewDataInstance() {
      return new Data();
   }


   //
   // Insert / delete methods
   //

   public void insertData(Data data) throws SQLException {
      // Binds all eleven fields in the column order of SQL_INSERT, including alertDeviceId, so the
      // caller supplies the id; a fresh Data left untouched would insert -1 as its id. setLong
      // unboxes each Long field, so a null Long throws NullPointerException before anything is
      // sent to the database.
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_INSERT);
         pstmt.setLong(1,data.alertDeviceId);
         pstmt.setLong(2,data.ownerUserId);
         pstmt.setString(3,data.deviceDescription);
         pstmt.setLong(4,data.deviceActive);
         pstmt.setString(5,data.javaScriptFunctionName);
         pstmt.setString(6,data.javaScriptCodeB64);
         pstmt.setString(7,data.javaScriptLibrariesJsonArray);
         pstmt.setLong(8,data.flagAuthWithClientCertificate);
         pstmt.setString(9,data.clientCertificateContentB64);
         pstmt.setString(10,data.clientCertificatePasswordB64);
         pstmt.setString(11,data.clientCertificateFileName);
         // The affected-row count is discarded; any failure the database reports, such as a
         // violated constraint, reaches the caller as SQLException.
         pstmt.executeUpdate();
      }
      finally {
         // Closing in finally releases the statement whether the insert succeeded or threw; the
         // null check covers the case where prepareStatement itself failed.
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Removes every row whose alertDeviceId matches. A missing id deletes nothing and returns
    * normally because the row count is not checked. A null argument throws NullPointerException
    * when it is unboxed for setLong.
    */
   public void deleteData(Long alertDeviceId) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_DELETE);
         pstmt.setLong(1,alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }


   //
   // Select methods
   //

   public ArrayList<Data> selectAll() throws SQLException {
      // Reads the whole table with no ORDER BY, so list order is whatever the database returns; an
      // empty table gives an empty list, not null.
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT);
         ResultSet rs = pstmt.executeQuery();
         // The return expression runs before the finally block, so getResultSetData has read every
         // row before the statement is closed; closing a statement also closes its ResultSet, so
         // this order is required.
         return getResultSetData(rs);
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Returns null when no row matches, unlike the single-column select methods, so callers must
    * check for null before using the result.
    */
   public Data selectByAlertDeviceId(Long alertDeviceId) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_ALERTDEVICEID);
         pstmt.setLong(1, alertDeviceId);
         ResultSet rs = pstmt.executeQuery();
         ArrayList<Data> aList = getResultSetData(rs);
         // Example: an id with no row yields an empty list here and null for the caller; if two
         // rows matched, only the first one the database returned would be kept.
         if (aList.size() == 0) {
            return null;
         }
         else {
            return aList.get(0);   // There should be only one data set.
         }
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Returns every row owned by the given user, or an empty list. The argument is unboxed, so null
    * throws NullPointerException instead of matching rows with a NULL owner.
    */
   public ArrayList<Data> selectByOwnerUserId(Long ownerUserId) throws SQLException {
      ArrayList<Data> aList = new ArrayList<Data>();
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_OWNERUSERID);
         pstmt.setLong(1, ownerUserId);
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
    * Matches the whole description using the database's equality and collation rules; there is no
    * wildcard or partial matching. A null argument cannot find NULL descriptions, since SQL
    * equality with NULL is never true.
    */
   public ArrayList<Data> selectByDeviceDescription(String deviceDescription) throws SQLException {
      ArrayList<Data> aList = new ArrayList<Data>();
      PreparedStatement pstmt= null;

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
    * Example: passing 1 returns every row whose deviceActive column equals 1; rows still holding
    * the -1 default are found only by passing -1.
    */
   public ArrayList<Data> selectByDeviceActive(Long deviceActive) throws SQLException {
      ArrayList<Data> aList = new ArrayList<Data>();
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_DEVICEACTIVE);
         pstmt.setLong(1, deviceActive);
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
    * Returns every row that shares the function name, since nothing in this class requires names
    * to be unique.
    */
   public ArrayList<Data> selectByJavaScriptFunctionName(String javaScriptFunctionName) throws SQLException {
      ArrayList<Data> aList = new ArrayList<Data>();
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_JAVASCRIPTFUNCTIONNAME);
         pstmt.setString(1, javaScriptFunctionName);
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
    * Compares the stored encoded text as one whole string, so the argument must be encoded exactly
    * as it was stored, not the decoded script.
    */
   public ArrayList<Data> selectByJavaScriptCodeB64(String javaScriptCodeB64) throws SQLException {
      ArrayList<Data> aList = new ArrayList<Data>();
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_JAVASCRIPTCODEB64);
         pstmt.setString(1, javaScriptCodeB64);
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
    * Compares the JSON text character for character; two arrays with the same entries but
    * different spacing or order do not match.
    */
   public ArrayList<Data> selectByJavaScriptLibrariesJsonArray(String javaScriptLibrariesJsonArray) throws SQLException {
      ArrayList<Data> aList = new ArrayList<Data>();
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_JAVASCRIPTLIBRARIESJSONARRAY);
         pstmt.setString(1, javaScriptLibrariesJsonArray);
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
    * Filters on the numeric flag only; which values mean on or off is decided by the code that
    * writes them, not here.
    */
   public ArrayList<Data> selectByFlagAuthWithClientCertificate(Long flagAuthWithClientCertificate) throws SQLException {
      ArrayList<Data> aList = new ArrayList<Data>();
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_FLAGAUTHWITHCLIENTCERTIFICATE);
         pstmt.setLong(1, flagAuthWithClientCertificate);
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
    * Looks for rows storing exactly this encoded certificate text and returns an empty list when
    * there are none.
    */
   public ArrayList<Data> selectByClientCertificateContentB64(String clientCertificateContentB64) throws SQLException {
      ArrayList<Data> aList = new ArrayList<Data>();
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_CLIENTCERTIFICATECONTENTB64);
         pstmt.setString(1, clientCertificateContentB64);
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
    * The same exact-text lookup, run against the stored encoded password column.
    */
   public ArrayList<Data> selectByClientCertificatePasswordB64(String clientCertificatePasswordB64) throws SQLException {
      ArrayList<Data> aList = new ArrayList<Data>();
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_CLIENTCERTIFICATEPASSWORDB64);
         pstmt.setString(1, clientCertificatePasswordB64);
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
    * Looks up rows by stored file name; every device row with an equal name comes back.
    */
   public ArrayList<Data> selectByClientCertificateFileName(String clientCertificateFileName) throws SQLException {
      ArrayList<Data> aList = new ArrayList<Data>();
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_CLIENTCERTIFICATEFILENAME);
         pstmt.setString(1, clientCertificateFileName);
         ResultSet rs = pstmt.executeQuery();
         return getResultSetData(rs);
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }


   //
   // Specific selects
   //

   public Long selectOwnerUserId(Long alertDeviceId) throws SQLException {
      // Advances once with rs.next() and reads only the first row, so if several rows share the id
      // the rest are ignored. The value is read by column label, which must match the name in
      // SQL_SELECT_OWNERUSERID.
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_OWNERUSERID);
         pstmt.setLong(1, alertDeviceId);
         ResultSet rs = pstmt.executeQuery();
         rs.next();
         return nullToDefaultValue(Long.valueOf(rs.getLong("ownerUserId")));
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * A SQL NULL description comes back from getString as null and nullToDefaultValue turns it into
    * an empty string, so a caller cannot tell NULL apart from a stored empty string.
    */
   public String selectDeviceDescription(Long alertDeviceId) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_DEVICEDESCRIPTION);
         pstmt.setLong(1, alertDeviceId);
         ResultSet rs = pstmt.executeQuery();
         rs.next();
         return nullToDefaultValue(rs.getString("deviceDescription"));
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Reads deviceActive for the first row found with this id and returns it as a boxed Long.
    */
   public Long selectDeviceActive(Long alertDeviceId) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_DEVICEACTIVE);
         pstmt.setLong(1, alertDeviceId);
         ResultSet rs = pstmt.executeQuery();
         rs.next();
         return nullToDefaultValue(Long.valueOf(rs.getLong("deviceActive")));
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * A NULL function name is returned as an empty string by the same nullToDefaultValue step used
    * for the other text columns.
    */
   public String selectJavaScriptFunctionName(Long alertDeviceId) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_JAVASCRIPTFUNCTIONNAME);
         pstmt.setLong(1, alertDeviceId);
         ResultSet rs = pstmt.executeQuery();
         rs.next();
         return nullToDefaultValue(rs.getString("javaScriptFunctionName"));
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Returns the stored encoded script text unchanged, with NULL mapped to an empty string;
    * decoding is left to the caller.
    */
   public String selectJavaScriptCodeB64(Long alertDeviceId) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_JAVASCRIPTCODEB64);
         pstmt.setLong(1, alertDeviceId);
         ResultSet rs = pstmt.executeQuery();
         rs.next();
         return nullToDefaultValue(rs.getString("javaScriptCodeB64"));
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Returns the JSON text as stored, with NULL mapped to an empty string; the caller parses it.
    */
   public String selectJavaScriptLibrariesJsonArray(Long alertDeviceId) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_JAVASCRIPTLIBRARIESJSONARRAY);
         pstmt.setLong(1, alertDeviceId);
         ResultSet rs = pstmt.executeQuery();
         rs.next();
         return nullToDefaultValue(rs.getString("javaScriptLibrariesJsonArray"));
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Reads the numeric certificate flag for the first row found with this id.
    */
   public Long selectFlagAuthWithClientCertificate(Long alertDeviceId) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_FLAGAUTHWITHCLIENTCERTIFICATE);
         pstmt.setLong(1, alertDeviceId);
         ResultSet rs = pstmt.executeQuery();
         rs.next();
         return nullToDefaultValue(Long.valueOf(rs.getLong("flagAuthWithClientCertificate")));
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Returns the encoded certificate text as stored, with NULL mapped to an empty string.
    */
   public String selectClientCertificateContentB64(Long alertDeviceId) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_CLIENTCERTIFICATECONTENTB64);
         pstmt.setLong(1, alertDeviceId);
         ResultSet rs = pstmt.executeQuery();
         rs.next();
         return nullToDefaultValue(rs.getString("clientCertificateContentB64"));
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Returns the encoded password text as stored, with NULL mapped to an empty string; no decoding
    * happens here.
    */
   public String selectClientCertificatePasswordB64(Long alertDeviceId) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_CLIENTCERTIFICATEPASSWORDB64);
         pstmt.setLong(1, alertDeviceId);
         ResultSet rs = pstmt.executeQuery();
         rs.next();
         return nullToDefaultValue(rs.getString("clientCertificatePasswordB64"));
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Returns the stored file name, with NULL mapped to an empty string.
    */
   public String selectClientCertificateFileName(Long alertDeviceId) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_CLIENTCERTIFICATEFILENAME);
         pstmt.setLong(1, alertDeviceId);
         ResultSet rs = pstmt.executeQuery();
         rs.next();
         return nullToDefaultValue(rs.getString("clientCertificateFileName"));
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }


   //
   // Update methods
   //

   public void updateData(Data data) throws SQLException {
      // Overwrites all ten non-key columns of every row with data.alertDeviceId. A Data that was
      // not freshly read would therefore replace other columns with stale values; to change one
      // column, use the matching single-column update. An id with no row updates nothing and
      // returns normally.
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE);
         pstmt.setLong(1,data.ownerUserId);
         pstmt.setString(2,data.deviceDescription);
         pstmt.setLong(3,data.deviceActive);
         pstmt.setString(4,data.javaScriptFunctionName);
         pstmt.setString(5,data.javaScriptCodeB64);
         pstmt.setString(6,data.javaScriptLibrariesJsonArray);
         pstmt.setLong(7,data.flagAuthWithClientCertificate);
         pstmt.setString(8,data.clientCertificateContentB64);
         pstmt.setString(9,data.clientCertificatePasswordB64);
         pstmt.setString(10,data.clientCertificateFileName);
         // The id is bound last because its placeholder sits in the WHERE clause, after the ten
         // SET placeholders.
         pstmt.setLong(11,data.alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }


   //
   // Specific updates
   //

   public void updateOwnerUserId(Long alertDeviceId, Long ownerUserId) throws SQLException {
      // Arguments arrive as (id, value) but are bound value first and id second to match
      // SQL_UPDATE_OWNERUSERID; swapping the two would update the wrong row or none at all,
      // without any error.
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_OWNERUSERID);
         pstmt.setLong(1, ownerUserId);
         pstmt.setLong(2, alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Binds the text first and the id second. With no matching row nothing changes and no error is
    * raised, because the row count is discarded.
    */
   public void updateDeviceDescription(Long alertDeviceId, String deviceDescription) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_DEVICEDESCRIPTION);
         pstmt.setString(1, deviceDescription);
         pstmt.setLong(2, alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Example: updateDeviceActive(42L, 1L) binds 1 to the SET placeholder and 42 to the WHERE
    * placeholder, setting deviceActive to 1 on row 42. Both arguments are unboxed, so neither may
    * be null.
    */
   public void updateDeviceActive(Long alertDeviceId, Long deviceActive) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_DEVICEACTIVE);
         pstmt.setLong(1, deviceActive);
         pstmt.setLong(2, alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Only the function name changes and javaScriptCodeB64 keeps its value, so a caller changing
    * both must call both methods or use updateData.
    */
   public void updateJavaScriptFunctionName(Long alertDeviceId, String javaScriptFunctionName) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_JAVASCRIPTFUNCTIONNAME);
         pstmt.setString(1, javaScriptFunctionName);
         pstmt.setLong(2, alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Replaces the stored encoded script text as given; nothing here checks that it is valid Base64
    * or that it defines the function named in javaScriptFunctionName.
    */
   public void updateJavaScriptCodeB64(Long alertDeviceId, String javaScriptCodeB64) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_JAVASCRIPTCODEB64);
         pstmt.setString(1, javaScriptCodeB64);
         pstmt.setLong(2, alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Stores the JSON text as given; nothing here parses or validates it.
    */
   public void updateJavaScriptLibrariesJsonArray(Long alertDeviceId, String javaScriptLibrariesJsonArray) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_JAVASCRIPTLIBRARIESJSONARRAY);
         pstmt.setString(1, javaScriptLibrariesJsonArray);
         pstmt.setLong(2, alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * A numeric flag write keyed by id, with the value bound first and the id second.
    */
   public void updateFlagAuthWithClientCertificate(Long alertDeviceId, Long flagAuthWithClientCertificate) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_FLAGAUTHWITHCLIENTCERTIFICATE);
         pstmt.setLong(1, flagAuthWithClientCertificate);
         pstmt.setLong(2, alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Changes only the certificate content; the password and file name columns keep their values.
    * Replacing a certificate together with its password and file name takes three separate
    * statements or updateData, and separate statements are atomic together only if the caller runs
    * them in a transaction on the connection.
    */
   public void updateClientCertificateContentB64(Long alertDeviceId, String clientCertificateContentB64) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_CLIENTCERTIFICATECONTENTB64);
         pstmt.setString(1, clientCertificateContentB64);
         pstmt.setLong(2, alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Writes the encoded password text unchanged; no decoding or checking happens here.
    */
   public void updateClientCertificatePasswordB64(Long alertDeviceId, String clientCertificatePasswordB64) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_CLIENTCERTIFICATEPASSWORDB64);
         pstmt.setString(1, clientCertificatePasswordB64);
         pstmt.setLong(2, alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }

   /**
    * Writes the file name string as given to the row with this id.
    */
   public void updateClientCertificateFileName(Long alertDeviceId, String clientCertificateFileName) throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_CLIENTCERTIFICATEFILENAME);
         pstmt.setString(1, clientCertificateFileName);
         pstmt.setLong(2, alertDeviceId);
         pstmt.executeUpdate();
      }
      finally {
         if (pstmt != null) {
            pstmt.close();
         }
      }
   }


   //
   // Utility methods
   //

   public Long getMinAlertDeviceId() throws SQLException {
      // On an empty table MIN yields SQL NULL, which getLong reports as 0, so this returns 0
      // rather than -1 or null.
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_MIN_ALERTDEVICEID);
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
    * Example: with ids 3, 7 and 12 stored, this returns 12. It only reads the current maximum and
    * reserves nothing in the table.
    */
   public Long getMaxAlertDeviceId() throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_MAX_ALERTDEVICEID);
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
    * Smallest owner id across all rows; an empty table gives 0 through getLong's handling of SQL
    * NULL.
    */
   public Long getMinOwnerUserId() throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_MIN_OWNERUSERID);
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
    * Largest owner id across all rows; rows still holding the -1 default take part in the
    * comparison like any other value.
    */
   public Long getMaxOwnerUserId() throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_MAX_OWNERUSERID);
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
    * Smallest deviceActive value; -1 defaults count, so a table with any unset row returns -1 or
    * lower.
    */
   public Long getMinDeviceActive() throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_MIN_DEVICEACTIVE);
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
    * Largest deviceActive value; with only 0 and 1 stored this returns 1.
    */
   public Long getMaxDeviceActive() throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_MAX_DEVICEACTIVE);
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
    * Smallest flag value across all rows; an empty table gives 0.
    */
   public Long getMinFlagAuthWithClientCertificate() throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_MIN_FLAGAUTHWITHCLIENTCERTIFICATE);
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
    * Largest flag value across all rows; an empty table gives 0 as well, so 0 alone does not show
    * that the table has rows.
    */
   public Long getMaxFlagAuthWithClientCertificate() throws SQLException {
      PreparedStatement pstmt= null;

      try {
         pstmt = sqlConnection.prepareStatement(SQL_MAX_FLAGAUTHWITHCLIENTCERTIFICATE);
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


   //
   // Result set mapping
   //

   public ArrayList<Data> getResultSetData(ResultSet rs) throws SQLException {
      // Builds one Data per row by looking up each result column's name in the metadata and
      // copying that column into the field of the same name. This lets it serve the full-row
      // selects and any query that returns only some of these columns; fields with no matching
      // column keep their defaults.
      ArrayList<Data> aList = new ArrayList<Data>();
      ResultSetMetaData rsmd = rs.getMetaData();
      int numCols = rsmd.getColumnCount();

      // Loops until rs.next() returns false, which consumes the ResultSet; a second call on the
      // same ResultSet finds no rows and returns an empty list.
      while (rs.next() != false) {
         Data data = new Data();
         for (int i=1; i<=numCols; i++) {
            // Column names are compared with String equality, which is case-sensitive: a driver
            // reporting a name in another case, such as ALERTDEVICEID, matches no case and leaves
            // that field at its default. Names not listed are skipped.
            switch (rsmd.getColumnName(i)) {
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
               case "javaScriptFunctionName":
                  data.javaScriptFunctionName = rs.getString("javaScriptFunctionName");
                  break;
               case "javaScriptCodeB64":
                  data.javaScriptCodeB64 = rs.getString("javaScriptCodeB64");
                  break;
               case "javaScriptLibrariesJsonArray":
                  data.javaScriptLibrariesJsonArray = rs.getString("javaScriptLibrariesJsonArray");
                  break;
               case "flagAuthWithClientCertificate":
                  data.flagAuthWithClientCertificate = rs.getLong("flagAuthWithClientCertificate");
                  break;
               case "clientCertificateContentB64":
                  data.clientCertificateContentB64 = rs.getString("clientCertificateContentB64");
                  break;
               case "clientCertificatePasswordB64":
                  data.clientCertificatePasswordB64 = rs.getString("clientCertificatePasswordB64");
                  break;
               case "clientCertificateFileName":
                  data.clientCertificateFileName = rs.getString("clientCertificateFileName");
                  break;
            }
         }
         // Runs per row only after all columns are copied, so any null string from the driver
         // becomes the empty-string default before the row is stored.
         data.nullToDefaultValues();
         aList.add(data);
      }
      // Returns an empty list, not null, when the result has no rows.
      return aList;
   }

   //
   // Helper methods
   //

   public static String nullToDefaultValue(String s) {
      // The String default is the empty string, matching Data's initial String values.
      if (s == null) {
         return "";
      }
      else {
         return s;
      }
   }

   /**
    * The Long default is -1, matching Data's initial Long values.
    */
   public static Long nullToDefaultValue(Long l) {
      if (l == null) {
         return -1L;
      }
      else {
         return l;
      }
   }

   /**
    * The Double default is -1.0, following the same sentinel convention as the other two
    * overloads.
    */
   public static Double nullToDefaultValue(Double d) {
      if (d == null) {
         return -1.0;
      }
      else {
         return d;
      }
   }

}
