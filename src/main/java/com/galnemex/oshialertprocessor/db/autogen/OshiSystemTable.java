/*
 * Maps the OshiSystemTable database table, whose rows hold an owner id, an active flag, a
 * description and the host, port, unique id and auth token of an OSHI daemon, to Java objects over
 * one JDBC connection supplied by the caller. Each method prepares its own statement from the SQL
 * constants, binds parameters in placeholder order, runs it and closes it in a finally block, so
 * no statement state carries over between calls. Row queries all pass their ResultSet through
 * getResultSetData, which fills Data objects and swaps nulls for defaults. Single-column getters
 * and MIN/MAX helpers return one value read from the first row of their result.
 */
package com.galnemex.oshialertprocessor.db.autogen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class OshiSystemTable {
	/**
	 * Column order here fixes the bind positions in insertData: oshiSystemId is placeholder 1 and
	 * the auth token is placeholder 8, so adding or reordering a column means changing both this
	 * string and the setX calls together.
	 */
	public static final String SQL_INSERT = "INSERT INTO OshiSystemTable (oshiSystemId,ownerUserId,systemActive,systemDescription,oshiDaemonHost,oshiDaemonPort,oshiDaemonUniqueId,oshiDaemonAuthToken) VALUES (?,?,?,?,?,?,?,?)";
	public static final String SQL_DELETE = "DELETE FROM OshiSystemTable WHERE oshiSystemId = ?";
	public static final String SQL_SELECT = "SELECT oshiSystemId,ownerUserId,systemActive,systemDescription,oshiDaemonHost,oshiDaemonPort,oshiDaemonUniqueId,oshiDaemonAuthToken FROM OshiSystemTable";
	/**
	 * Each SELECT_BY query compares its column with plain equality, so string filters match exact
	 * text only, with no wildcard or partial matching.
	 */
	public static final String SQL_SELECT_BY_OSHISYSTEMID = "SELECT oshiSystemId,ownerUserId,systemActive,systemDescription,oshiDaemonHost,oshiDaemonPort,oshiDaemonUniqueId,oshiDaemonAuthToken FROM OshiSystemTable WHERE oshiSystemId = ?";
	public static final String SQL_SELECT_BY_OWNERUSERID = "SELECT oshiSystemId,ownerUserId,systemActive,systemDescription,oshiDaemonHost,oshiDaemonPort,oshiDaemonUniqueId,oshiDaemonAuthToken FROM OshiSystemTable WHERE ownerUserId = ?";
	public static final String SQL_SELECT_BY_SYSTEMACTIVE = "SELECT oshiSystemId,ownerUserId,systemActive,systemDescription,oshiDaemonHost,oshiDaemonPort,oshiDaemonUniqueId,oshiDaemonAuthToken FROM OshiSystemTable WHERE systemActive = ?";
	public static final String SQL_SELECT_BY_SYSTEMDESCRIPTION = "SELECT oshiSystemId,ownerUserId,systemActive,systemDescription,oshiDaemonHost,oshiDaemonPort,oshiDaemonUniqueId,oshiDaemonAuthToken FROM OshiSystemTable WHERE systemDescription = ?";
	public static final String SQL_SELECT_BY_OSHIDAEMONHOST = "SELECT oshiSystemId,ownerUserId,systemActive,systemDescription,oshiDaemonHost,oshiDaemonPort,oshiDaemonUniqueId,oshiDaemonAuthToken FROM OshiSystemTable WHERE oshiDaemonHost = ?";
	public static final String SQL_SELECT_BY_OSHIDAEMONPORT = "SELECT oshiSystemId,ownerUserId,systemActive,systemDescription,oshiDaemonHost,oshiDaemonPort,oshiDaemonUniqueId,oshiDaemonAuthToken FROM OshiSystemTable WHERE oshiDaemonPort = ?";
	public static final String SQL_SELECT_BY_OSHIDAEMONUNIQUEID = "SELECT oshiSystemId,ownerUserId,systemActive,systemDescription,oshiDaemonHost,oshiDaemonPort,oshiDaemonUniqueId,oshiDaemonAuthToken FROM OshiSystemTable WHERE oshiDaemonUniqueId = ?";
	public static final String SQL_SELECT_BY_OSHIDAEMONAUTHTOKEN = "SELECT oshiSystemId,ownerUserId,systemActive,systemDescription,oshiDaemonHost,oshiDaemonPort,oshiDaemonUniqueId,oshiDaemonAuthToken FROM OshiSystemTable WHERE oshiDaemonAuthToken = ?";
	/**
	 * These single-column queries are keyed on oshiSystemId and back the selectX(oshiSystemId)
	 * getters, which read the named column from the first returned row.
	 */
	public static final String SQL_SELECT_OWNERUSERID = "SELECT ownerUserId FROM OshiSystemTable WHERE oshiSystemId=?";
	public static final String SQL_SELECT_SYSTEMACTIVE = "SELECT systemActive FROM OshiSystemTable WHERE oshiSystemId=?";
	public static final String SQL_SELECT_SYSTEMDESCRIPTION = "SELECT systemDescription FROM OshiSystemTable WHERE oshiSystemId=?";
	public static final String SQL_SELECT_OSHIDAEMONHOST = "SELECT oshiDaemonHost FROM OshiSystemTable WHERE oshiSystemId=?";
	public static final String SQL_SELECT_OSHIDAEMONPORT = "SELECT oshiDaemonPort FROM OshiSystemTable WHERE oshiSystemId=?";
	public static final String SQL_SELECT_OSHIDAEMONUNIQUEID = "SELECT oshiDaemonUniqueId FROM OshiSystemTable WHERE oshiSystemId=?";
	public static final String SQL_SELECT_OSHIDAEMONAUTHTOKEN = "SELECT oshiDaemonAuthToken FROM OshiSystemTable WHERE oshiSystemId=?";
	/**
	 * The SET columns come first and oshiSystemId comes last, as placeholder 8 for the WHERE
	 * clause; updateData binds in that same order, so the id is matched, never changed.
	 */
	public static final String SQL_UPDATE = "UPDATE OshiSystemTable SET ownerUserId=?,systemActive=?,systemDescription=?,oshiDaemonHost=?,oshiDaemonPort=?,oshiDaemonUniqueId=?,oshiDaemonAuthToken=? WHERE oshiSystemId=?";
	public static final String SQL_UPDATE_OWNERUSERID = "UPDATE OshiSystemTable SET ownerUserId=? WHERE oshiSystemId=?";
	public static final String SQL_UPDATE_SYSTEMACTIVE = "UPDATE OshiSystemTable SET systemActive=? WHERE oshiSystemId=?";
	public static final String SQL_UPDATE_SYSTEMDESCRIPTION = "UPDATE OshiSystemTable SET systemDescription=? WHERE oshiSystemId=?";
	public static final String SQL_UPDATE_OSHIDAEMONHOST = "UPDATE OshiSystemTable SET oshiDaemonHost=? WHERE oshiSystemId=?";
	public static final String SQL_UPDATE_OSHIDAEMONPORT = "UPDATE OshiSystemTable SET oshiDaemonPort=? WHERE oshiSystemId=?";
	public static final String SQL_UPDATE_OSHIDAEMONUNIQUEID = "UPDATE OshiSystemTable SET oshiDaemonUniqueId=? WHERE oshiSystemId=?";
	public static final String SQL_UPDATE_OSHIDAEMONAUTHTOKEN = "UPDATE OshiSystemTable SET oshiDaemonAuthToken=? WHERE oshiSystemId=?";
	/**
	 * MIN and MAX queries exist only for the numeric columns; each returns a single row even when
	 * the table is empty.
	 */
	public static final String SQL_MIN_OSHISYSTEMID = "SELECT MIN(oshiSystemId) FROM OshiSystemTable";
	public static final String SQL_MAX_OSHISYSTEMID = "SELECT MAX(oshiSystemId) FROM OshiSystemTable";
	public static final String SQL_MIN_OWNERUSERID = "SELECT MIN(ownerUserId) FROM OshiSystemTable";
	public static final String SQL_MAX_OWNERUSERID = "SELECT MAX(ownerUserId) FROM OshiSystemTable";
	public static final String SQL_MIN_SYSTEMACTIVE = "SELECT MIN(systemActive) FROM OshiSystemTable";
	public static final String SQL_MAX_SYSTEMACTIVE = "SELECT MAX(systemActive) FROM OshiSystemTable";
	public static final String SQL_MIN_OSHIDAEMONPORT = "SELECT MIN(oshiDaemonPort) FROM OshiSystemTable";
	public static final String SQL_MAX_OSHIDAEMONPORT = "SELECT MAX(oshiDaemonPort) FROM OshiSystemTable";

	/**
	 * The connection is owned by the caller: this class never opens, commits or closes it, so
	 * transaction boundaries and the connection's lifetime are decided outside.
	 */
	private Connection sqlConnection;

	public OshiSystemTable(Connection sqlConnection) {
		this.sqlConnection = sqlConnection;
	}
	
	/**
	 * Returns the stored connection so callers can use it for other statements or for transaction
	 * control.
	 */
	public Connection getSQLConnection() {
		return this.sqlConnection;
	}
	
	/**
	 * Data is a non-static inner class, so each instance is tied to an OshiSystemTable object;
	 * code outside this class gets one through getNewDataInstance.
	 */
	public class Data {
	    /**
	     * Numeric fields start at -1 and text fields at the empty string, which mark a value that
	     * was never set or was null in the database.
	     */
	    public Long		oshiSystemId = -1L;
	    public Long		ownerUserId = -1L;
	    public Long		systemActive = -1L;
	    public String	systemDescription = "";
	    public String	oshiDaemonHost = "";
	    public Long		oshiDaemonPort = -1L;
	    public String	oshiDaemonUniqueId = "";
	    public String	oshiDaemonAuthToken = "";

	    /**
	     * Joins all eight fields with '|' in column order; a fresh instance prints as
	     * -1|-1|-1|||-1|| because the four text fields are empty.
	     */
	    public String toString() {
	    	return (oshiSystemId + "|" + ownerUserId + "|" + systemActive + "|" + systemDescription + "|" + oshiDaemonHost + "|" + oshiDaemonPort + "|" + oshiDaemonUniqueId + "|" + oshiDaemonAuthToken);
		}
		
		/**
		 * Restores the same defaults the field initialisers use. Calling it before insertData or
		 * updateData keeps their setLong calls from unboxing a null Long.
		 */
		public void nullToDefaultValues() {
			if (oshiSystemId == null) oshiSystemId = -1L;
			if (ownerUserId == null) ownerUserId = -1L;
			if (systemActive == null) systemActive = -1L;
			if (systemDescription == null) systemDescription = "";
			if (oshiDaemonHost == null) oshiDaemonHost = "";
			if (oshiDaemonPort == null) oshiDaemonPort = -1L;
			if (oshiDaemonUniqueId == null) oshiDaemonUniqueId = "";
			if (oshiDaemonAuthToken == null) oshiDaemonAuthToken = "";
		}
	}
	
	/**
	 * Exists because Data is an inner class and needs this outer instance to be created.
	 */
	public Data getNewDataInstance() {
		return new Data();
	}
	
	/**
	 * Writes one row using the caller's oshiSystemId; the id is not generated here. A Data that
	 * was never filled inserts -1 as its id.
	 */
	public void insertData(Data data) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_INSERT);
    		// setLong takes a primitive long, so a null Long field throws NullPointerException
    		// here, before anything runs against the database.
    		pstmt.setLong(1, data.oshiSystemId);
    		pstmt.setLong(2, data.ownerUserId);
    		pstmt.setLong(3, data.systemActive);
    		pstmt.setString(4, data.systemDescription);
    		pstmt.setString(5, data.oshiDaemonHost);
    		pstmt.setLong(6, data.oshiDaemonPort);
    		pstmt.setString(7, data.oshiDaemonUniqueId);
    		pstmt.setString(8, data.oshiDaemonAuthToken);
    		// The affected-row count is discarded, so the method gives no sign of how many rows
    		// were written.
    		pstmt.executeUpdate();
		} finally {
			// Closing in finally releases the statement even when binding or execution throws; the
			// SQLException still reaches the caller.
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * Deletes every row whose oshiSystemId equals the argument. If none match, nothing is deleted
	 * and no error is raised. A null argument fails while being unboxed for setLong.
	 */
	public void deleteData(Long oshiSystemId) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_DELETE);
    		pstmt.setLong(1, oshiSystemId);
   			pstmt.executeUpdate();
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * Returns every row as a Data list, in whatever order the database yields; an empty table
	 * gives an empty list, not null.
	 */
	public ArrayList<Data> selectAll() throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT);
    		ResultSet rs = pstmt.executeQuery();
    		// getResultSetData reads all rows into the list before the finally block closes the
    		// statement, which also closes this ResultSet, so the returned objects do not depend
    		// on the cursor.
    		return getResultSetData(rs);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * Looks up a single row by id and returns null when nothing matches. If several rows share the
	 * id, only the first one returned is kept.
	 */
	public Data selectByOshiSystemId(Long oshiSystemId) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_OSHISYSTEMID);
    		pstmt.setLong(1, oshiSystemId);
    		ResultSet rs = pstmt.executeQuery();
    		ArrayList<Data> aList = getResultSetData(rs);
    		if (aList.size() == 0) return null;
    		return aList.get(0);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * The selectBy methods for the other columns follow one pattern: bind a single equality value
	 * and return all matching rows as a list, which may be empty.
	 */
	public ArrayList<Data> selectByOwnerUserId(Long ownerUserId) throws SQLException {
		ArrayList<Data> aList = new ArrayList<Data>();
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_OWNERUSERID);
    		pstmt.setLong(1, ownerUserId);
    		ResultSet rs = pstmt.executeQuery();
    		return getResultSetData(rs);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public ArrayList<Data> selectBySystemActive(Long systemActive) throws SQLException {
		ArrayList<Data> aList = new ArrayList<Data>();
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_SYSTEMACTIVE);
    		pstmt.setLong(1, systemActive);
    		ResultSet rs = pstmt.executeQuery();
    		return getResultSetData(rs);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * setString binds the text as given, so a description differing only in case or trailing
	 * spaces may not match; that depends on the database's collation.
	 */
	public ArrayList<Data> selectBySystemDescription(String systemDescription) throws SQLException {
		ArrayList<Data> aList = new ArrayList<Data>();
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_SYSTEMDESCRIPTION);
    		pstmt.setString(1, systemDescription);
    		ResultSet rs = pstmt.executeQuery();
    		return getResultSetData(rs);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public ArrayList<Data> selectByOshiDaemonHost(String oshiDaemonHost) throws SQLException {
		ArrayList<Data> aList = new ArrayList<Data>();
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_OSHIDAEMONHOST);
    		pstmt.setString(1, oshiDaemonHost);
    		ResultSet rs = pstmt.executeQuery();
    		return getResultSetData(rs);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * Port is compared as a number, so the stored values must be whole numbers for this equality
	 * to find them.
	 */
	public ArrayList<Data> selectByOshiDaemonPort(Long oshiDaemonPort) throws SQLException {
		ArrayList<Data> aList = new ArrayList<Data>();
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_OSHIDAEMONPORT);
    		pstmt.setLong(1, oshiDaemonPort);
    		ResultSet rs = pstmt.executeQuery();
    		return getResultSetData(rs);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public ArrayList<Data> selectByOshiDaemonUniqueId(String oshiDaemonUniqueId) throws SQLException {
		ArrayList<Data> aList = new ArrayList<Data>();
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_OSHIDAEMONUNIQUEID);
    		pstmt.setString(1, oshiDaemonUniqueId);
    		ResultSet rs = pstmt.executeQuery();
    		return getResultSetData(rs);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public ArrayList<Data> selectByOshiDaemonAuthToken(String oshiDaemonAuthToken) throws SQLException {
		ArrayList<Data> aList = new ArrayList<Data>();
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_OSHIDAEMONAUTHTOKEN);
    		pstmt.setString(1, oshiDaemonAuthToken);
    		ResultSet rs = pstmt.executeQuery();
    		return getResultSetData(rs);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * Reads one column for one id. The result of rs.next() is not checked, so a row with that id
	 * is expected to exist before reading.
	 */
	public Long selectOwnerUserId(Long oshiSystemId) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_OWNERUSERID);
    		pstmt.setLong(1, oshiSystemId);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
   			// getLong returns a primitive, which is boxed before nullToDefaultValue sees it; that
   			// helper therefore receives a number here, not null.
   			return nullToDefaultValue(rs.getLong("ownerUserId"));
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public Long selectSystemActive(Long oshiSystemId) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_SYSTEMACTIVE);
    		pstmt.setLong(1, oshiSystemId);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
   			return nullToDefaultValue(rs.getLong("systemActive"));
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public String selectSystemDescription(Long oshiSystemId) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_SYSTEMDESCRIPTION);
    		pstmt.setLong(1, oshiSystemId);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
   			// getString can return null for a NULL column, and nullToDefaultValue turns that into
   			// an empty string, so callers receive "" instead of null.
   			return nullToDefaultValue(rs.getString("systemDescription"));
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public String selectOshiDaemonHost(Long oshiSystemId) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_OSHIDAEMONHOST);
    		pstmt.setLong(1, oshiSystemId);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
   			return nullToDefaultValue(rs.getString("oshiDaemonHost"));
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public Long selectOshiDaemonPort(Long oshiSystemId) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_OSHIDAEMONPORT);
    		pstmt.setLong(1, oshiSystemId);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
   			return nullToDefaultValue(rs.getLong("oshiDaemonPort"));
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public String selectOshiDaemonUniqueId(Long oshiSystemId) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_OSHIDAEMONUNIQUEID);
    		pstmt.setLong(1, oshiSystemId);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
   			return nullToDefaultValue(rs.getString("oshiDaemonUniqueId"));
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public String selectOshiDaemonAuthToken(Long oshiSystemId) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_SELECT_OSHIDAEMONAUTHTOKEN);
    		pstmt.setLong(1, oshiSystemId);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
   			return nullToDefaultValue(rs.getString("oshiDaemonAuthToken"));
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * Overwrites all seven non-key columns of the row identified by data.oshiSystemId, so fields
	 * left at their defaults write -1 or "" over the stored values. A missing row updates nothing,
	 * without error.
	 */
	public void updateData(Data data) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_UPDATE);
    		pstmt.setLong(1, data.ownerUserId);
    		pstmt.setLong(2, data.systemActive);
    		pstmt.setString(3, data.systemDescription);
    		pstmt.setString(4, data.oshiDaemonHost);
    		pstmt.setLong(5, data.oshiDaemonPort);
    		pstmt.setString(6, data.oshiDaemonUniqueId);
    		pstmt.setString(7, data.oshiDaemonAuthToken);
    		// The id is bound last to match the final placeholder in SQL_UPDATE; moving it would
    		// write the id into a data column.
    		pstmt.setLong(8, data.oshiSystemId);
    		pstmt.executeUpdate();
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * Each single-column update binds the new value as placeholder 1 and the id as placeholder 2,
	 * matching its SQL constant. Other columns of the row are left as they are.
	 */
	public void updateOwnerUserId(Long oshiSystemId, Long ownerUserId) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_UPDATE_OWNERUSERID);
    		pstmt.setLong(1, ownerUserId);
    		pstmt.setLong(2, oshiSystemId);
    		pstmt.executeUpdate();
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * Writes the active flag as a number, for example 1 or 0. No range is enforced here, so any
	 * long value is stored.
	 */
	public void updateSystemActive(Long oshiSystemId, Long systemActive) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_UPDATE_SYSTEMACTIVE);
    		pstmt.setLong(1, systemActive);
    		pstmt.setLong(2, oshiSystemId);
    		pstmt.executeUpdate();
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public void updateSystemDescription(Long oshiSystemId, String systemDescription) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_UPDATE_SYSTEMDESCRIPTION);
    		pstmt.setString(1, systemDescription);
    		pstmt.setLong(2, oshiSystemId);
    		pstmt.executeUpdate();
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public void updateOshiDaemonHost(Long oshiSystemId, String oshiDaemonHost) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_UPDATE_OSHIDAEMONHOST);
    		pstmt.setString(1, oshiDaemonHost);
    		pstmt.setLong(2, oshiSystemId);
    		pstmt.executeUpdate();
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public void updateOshiDaemonPort(Long oshiSystemId, Long oshiDaemonPort) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_UPDATE_OSHIDAEMONPORT);
    		pstmt.setLong(1, oshiDaemonPort);
    		pstmt.setLong(2, oshiSystemId);
    		pstmt.executeUpdate();
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public void updateOshiDaemonUniqueId(Long oshiSystemId, String oshiDaemonUniqueId) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_UPDATE_OSHIDAEMONUNIQUEID);
    		pstmt.setString(1, oshiDaemonUniqueId);
    		pstmt.setLong(2, oshiSystemId);
    		pstmt.executeUpdate();
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * Stores the token text exactly as passed; this method neither transforms nor checks it.
	 */
	public void updateOshiDaemonAuthToken(Long oshiSystemId, String oshiDaemonAuthToken) throws SQLException {
		PreparedStatement pstmt = null;
		
		try {
   			pstmt = sqlConnection.prepareStatement(SQL_UPDATE_OSHIDAEMONAUTHTOKEN);
    		pstmt.setString(1, oshiDaemonAuthToken);
    		pstmt.setLong(2, oshiSystemId);
    		pstmt.executeUpdate();
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * An aggregate query always yields one row, so rs.next() succeeds even on an empty table. MIN
	 * is then SQL NULL, which getLong reports as 0.
	 */
	public Long getMinOshiSystemId() throws SQLException {
	    PreparedStatement pstmt = null;
	    
	   	try {
   			pstmt = sqlConnection.prepareStatement(SQL_MIN_OSHISYSTEMID);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
    		// The primitive long from getLong is boxed into the returned Long, so this method
    		// never returns null.
    		return rs.getLong(1);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * Returns the largest id currently stored. With rows holding ids 3, 7 and 12 it returns 12;
	 * with no rows it returns 0, not -1.
	 */
	public Long getMaxOshiSystemId() throws SQLException {
	    PreparedStatement pstmt = null;
	    
	   	try {
   			pstmt = sqlConnection.prepareStatement(SQL_MAX_OSHISYSTEMID);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
    		return rs.getLong(1);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public Long getMinOwnerUserId() throws SQLException {
	    PreparedStatement pstmt = null;
	    
	   	try {
   			pstmt = sqlConnection.prepareStatement(SQL_MIN_OWNERUSERID);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
    		return rs.getLong(1);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public Long getMaxOwnerUserId() throws SQLException {
	    PreparedStatement pstmt = null;
	    
	   	try {
   			pstmt = sqlConnection.prepareStatement(SQL_MAX_OWNERUSERID);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
    		return rs.getLong(1);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * With flag values 0 and 1 in use, MIN returns 0 and MAX returns 1, which shows whether both
	 * states are present.
	 */
	public Long getMinSystemActive() throws SQLException {
	    PreparedStatement pstmt = null;
	    
	   	try {
   			pstmt = sqlConnection.prepareStatement(SQL_MIN_SYSTEMACTIVE);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
    		return rs.getLong(1);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public Long getMaxSystemActive() throws SQLException {
	    PreparedStatement pstmt = null;
	    
	   	try {
   			pstmt = sqlConnection.prepareStatement(SQL_MAX_SYSTEMACTIVE);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
    		return rs.getLong(1);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * The smallest stored port, including any -1 defaults written by inserts whose port was never
	 * set.
	 */
	public Long getMinOshiDaemonPort() throws SQLException {
	    PreparedStatement pstmt = null;
	    
	   	try {
   			pstmt = sqlConnection.prepareStatement(SQL_MIN_OSHIDAEMONPORT);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
    		return rs.getLong(1);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	public Long getMaxOshiDaemonPort() throws SQLException {
	    PreparedStatement pstmt = null;
	    
	   	try {
   			pstmt = sqlConnection.prepareStatement(SQL_MAX_OSHIDAEMONPORT);
    		ResultSet rs = pstmt.executeQuery();
    		rs.next();
    		return rs.getLong(1);
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}
	
	/**
	 * Converts every remaining row of rs into a Data object. It reads from the cursor's current
	 * position to the end and does not close rs; the caller's statement close handles that.
	 */
	public ArrayList<Data> getResultSetData(ResultSet rs) throws SQLException {
		ArrayList<Data> resultList = new ArrayList<Data>();
		ResultSetMetaData rsmd = rs.getMetaData();
		// Columns are taken from the result's metadata rather than assumed, so the same mapper
		// works for any query that selects a subset of the table's columns.
		int numCols = rsmd.getColumnCount();
		
		while (rs.next()) {
			Data data = new Data();
			for (int i=1 ; i<=numCols ; i++) {
				// Matching is on the exact column name string, case included. A column reported
				// under a different name or case, or one not listed here, is skipped, and its
				// field keeps its initial default.
				switch(rsmd.getColumnName(i)) {
				case "oshiSystemId":
					// getLong returns a primitive, so numeric fields are always set to a number
					// here, never to null.
					data.oshiSystemId = rs.getLong("oshiSystemId");
					break;
					
				case "ownerUserId":
					data.ownerUserId = rs.getLong("ownerUserId");
					break;
					
				case "systemActive":
					data.systemActive = rs.getLong("systemActive");
					break;
					
				case "systemDescription":
					data.systemDescription = rs.getString("systemDescription");
					break;
					
				case "oshiDaemonHost":
					data.oshiDaemonHost = rs.getString("oshiDaemonHost");
					break;
					
				case "oshiDaemonPort":
					data.oshiDaemonPort = rs.getLong("oshiDaemonPort");
					break;
					
				case "oshiDaemonUniqueId":
					data.oshiDaemonUniqueId = rs.getString("oshiDaemonUniqueId");
					break;
					
				case "oshiDaemonAuthToken":
					data.oshiDaemonAuthToken = rs.getString("oshiDaemonAuthToken");
					break;
					
				}
			}
			// Runs after all columns are copied, so any text column read as NULL by getString
			// becomes an empty string before the object is added.
			data.nullToDefaultValues();
			resultList.add(data);
		}
		return resultList;
	}
	
	/**
	 * Used by the single-column string getters: returns "" for null and otherwise the same string.
	 */
	public static String nullToDefaultValue(String s) {
		if (s == null) return "";
		return s;
	}
	
	/**
	 * Numeric counterpart using -1, the same default the Data fields use for Long columns.
	 */
	public static Long nullToDefaultValue(Long l) {
		if (l == null) return -1L;
		return l;
	}
	
	/**
	 * Double version, defaulting to -1.0. No column in this table is read as a Double.
	 */
	public static Double nullToDefaultValue(Double d) {
		if (d == null) return -1.0;
		return d;
	}
	
}
