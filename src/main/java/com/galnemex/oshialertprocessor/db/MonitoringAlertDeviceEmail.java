package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceEmailTable;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers for email alert devices. Every database method borrows a connection from the
 * "UserReplicationDB" pool and hands it back in a finally block, so it is returned even when the
 * SQL call throws.
 */
public class MonitoringAlertDeviceEmail {

	/**
	 * Not instantiable, since all members are static.
	 */
	private MonitoringAlertDeviceEmail() {
	}
	
	
    /**
     * Orders by email address ignoring case, so "alice@x" sorts before "Bob@x".
     */
    public static class MonitoringAlertDeviceEmailAddressComparator implements Comparator<MonitoringAlertDeviceEmailTable.Data> {
        @Override
        public int compare(MonitoringAlertDeviceEmailTable.Data d1, MonitoringAlertDeviceEmailTable.Data d2) {
        	return d1.emailAddress.compareToIgnoreCase(d2.emailAddress);
        }
    }
	
	/**
	 * Builds a record from JSON without a database connection. Missing fields default to -1 for
	 * the IDs, "" for strings and false for flags. Booleans are stored as 1 or 0.
	 */
	public static MonitoringAlertDeviceEmailTable.Data newInstance(JsonObject o) {
		MonitoringAlertDeviceEmailTable monitoringAlertDeviceEmailTable = new MonitoringAlertDeviceEmailTable(null); // (null means don't need DB access by this table instance)
		MonitoringAlertDeviceEmailTable.Data data = monitoringAlertDeviceEmailTable.getNewDataInstance();
		
		data.alertDeviceId = o.getLong("alertDeviceId", -1);
		data.ownerUserId = o.getLong("ownerUserId", -1);
		data.deviceDescription = o.getString("deviceDescription", "");
		data.deviceActive = convertBooleanToLongValue(o.getBoolean("deviceActive", false));
		
		data.emailAddress = o.getString("emailAddress", "");
		data.flagEmailContentHtml = convertBooleanToLongValue(o.getBoolean("flagEmailContentHtml", false));

		return data;
	}
	
	
	public static void addEmailAlertDevice(QAHTTPdContext httpdContext, MonitoringAlertDeviceEmailTable.Data data) throws SQLException {
		java.sql.Connection sqlConnection = null;
		try {
			// Get a database connection from the pool:
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
			// Setup a table instance for access to that table:
			MonitoringAlertDeviceEmailTable monitoringAlertDeviceEmailTable = new MonitoringAlertDeviceEmailTable(sqlConnection);
			monitoringAlertDeviceEmailTable.insertData(data);
		}
		finally {
			// Give back the sql connection to the pool:
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
		}
	}


	public static void updateEmailAlertDevice(QAHTTPdContext httpdContext, MonitoringAlertDeviceEmailTable.Data data) throws SQLException {
		java.sql.Connection sqlConnection = null;
		try {
			// Get a database connection from the pool:
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
			// Setup a table instance for access to that table:
			MonitoringAlertDeviceEmailTable monitoringAlertDeviceEmailTable = new MonitoringAlertDeviceEmailTable(sqlConnection);
			monitoringAlertDeviceEmailTable.updateData(data);
		}
		finally {
			// Give back the sql connection to the pool:
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
		}
	}


	/**
	 * Returns null if no device has this ID. A device owned by another user throws instead, so
	 * callers can tell "missing" from "not yours". The owner check compares by value because the
	 * stored Long is unboxed against the primitive parameter.
	 */
	public static MonitoringAlertDeviceEmailTable.Data getEmailAlertDevice(QAHTTPdContext httpdContext, long ownerUserId, long alertDeviceId) throws SQLException {
		java.sql.Connection sqlConnection = null;
		try {
			// Get a database connection from the pool:
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
			// Setup a table instance for access to that table:
			MonitoringAlertDeviceEmailTable monitoringAlertDeviceEmailTable = new MonitoringAlertDeviceEmailTable(sqlConnection);
			MonitoringAlertDeviceEmailTable.Data data = monitoringAlertDeviceEmailTable.selectByAlertDeviceId(alertDeviceId);
			if (data == null) {
				return null; // Not found...
			}
			
			// Found, but check that the ownerUserId matches, otherwise throw error:
			if (data.ownerUserId != ownerUserId) {
				throw new SQLException("Access to email alert device denied - not owner");
			}
			return data;
		}
		finally {
			// Give back the sql connection to the pool:
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
		}
	}


	/**
	 * Returns each owner that has at least one email device exactly once, in ascending order. The
	 * list is empty if the table has no rows.
	 */
	public static List<Long> getDistinctOwnerUserIdList(QAHTTPdContext httpdContext) throws SQLException {
		java.sql.Connection sqlConnection = null;
		try {
			ArrayList<Long> resultList = new ArrayList<Long>();
			// Get a database connection from the pool:
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
			// Setup a pstmt and use that (it is used when performing this search):
			PreparedStatement pstmt = null;
			try {
				pstmt = sqlConnection.prepareStatement("SELECT DISTINCT ownerUserId FROM MonitoringAlertDeviceEmailTable ORDER BY ownerUserId");
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					resultList.add(Long.valueOf(rs.getLong(1)));
				}
				return resultList;
			}
			finally {
				// Closing the statement also closes its ResultSet.
				if (pstmt != null) { pstmt.close(); }
			}
		}
		finally {
			// Give back the sql connection to the pool:
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
		}
	}
	
	
	/**
	 * Returns 0 for an owner with no email devices.
	 */
	public static long getCountOfEmailAlertDevicesOfOwnerUserId(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException {
		java.sql.Connection sqlConnection = null;
		try {
			// Get a database connection from the pool:
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
			// Setup a pstmt and use that (it is used when performing this search):
			PreparedStatement pstmt = null;
			try {
				pstmt = sqlConnection.prepareStatement("SELECT COUNT(*) FROM MonitoringAlertDeviceEmailTable WHERE ownerUserId=?");
				pstmt.setLong(1,  ownerUserId);
				ResultSet rs = pstmt.executeQuery();
				// Move to the single result row:
				rs.next();
				// COUNT(*) always yields exactly one row, so the result of rs.next() needs no
				// check.
				return rs.getLong(1);
			}
			finally {
				if (pstmt != null) { pstmt.close(); }
			}
		}
		finally {
			// Give back the sql connection to the pool:
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
		}
	}
	
	
	/**
	 * The result is sorted by email address ignoring case. List.sort is stable, so addresses that
	 * differ only in case keep their database order.
	 */
	public static List<MonitoringAlertDeviceEmailTable.Data> getAllEmailAlertDevicesOfUser(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException {
		java.sql.Connection sqlConnection = null;
		try {
			// Get a database connection from the pool:
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
			// Setup a table instance for access to that table:
			MonitoringAlertDeviceEmailTable monitoringAlertDeviceEmailTable = new MonitoringAlertDeviceEmailTable(sqlConnection);
			// Read in all email alert devices for this user:
			ArrayList<MonitoringAlertDeviceEmailTable.Data> resultList = monitoringAlertDeviceEmailTable.selectByOwnerUserId(ownerUserId);
			
			// Sort this list:
			resultList.sort(new MonitoringAlertDeviceEmailAddressComparator());
			
			return resultList;
		}
		finally {
			// Give back the sql connection to the pool:
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
		}
	}


	/**
	 * Deletes by ID alone with no owner check, unlike getEmailAlertDevice, so callers must confirm
	 * ownership first.
	 */
	public static void deleteEmailAlertDevice(QAHTTPdContext httpdContext, long alertDeviceId) throws SQLException {
		java.sql.Connection sqlConnection = null;
		try {
			// Get a database connection from the pool:
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
			// Setup a table instance for access to that table:
			MonitoringAlertDeviceEmailTable monitoringAlertDeviceEmailTable = new MonitoringAlertDeviceEmailTable(sqlConnection);
			monitoringAlertDeviceEmailTable.deleteData(alertDeviceId);
		}
		finally {
			// Give back the sql connection to the pool:
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
		}
	}


	/**
	 * Removes all of the owner's email devices in one statement. An owner with none is not an
	 * error.
	 */
	public static void deleteAllEmailAlertDevicesOfUser(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException {
		java.sql.Connection sqlConnection = null;
		try {
			// Get a database connection from the pool:
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

			// No MonitoringAlertDeviceEmailTable instance needed as no processing of individual entries is needed...
			
			PreparedStatement pstmt = null;
			try {
				pstmt = sqlConnection.prepareStatement("DELETE FROM MonitoringAlertDeviceEmailTable WHERE ownerUserId = ?");
				pstmt.setLong(1, ownerUserId);
				pstmt.executeUpdate();
			}
			finally {
				if (pstmt != null) { pstmt.close(); }
			}

		}
		finally {
			// Give back the sql connection to the pool:
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
		}
	}


	/**
	 * Stores flags as 1 or 0, the encoding that toJsonObject and
	 * MonitoringAlertDevice.isDeviceActive read back.
	 */
	private static long convertBooleanToLongValue(boolean b) {
		if (b){
			return 1;
		}
		return 0;
	}
	
	
	public static JsonObject toJsonObject(MonitoringAlertDeviceEmailTable.Data data) {
		JsonObject o = new JsonObject();
		o.add("alertDeviceId", data.alertDeviceId.longValue());
		o.add("ownerUserId", data.ownerUserId.longValue());
		o.add("deviceDescription", data.deviceDescription);
		// Only exactly 1 maps to true. Any other stored value gives false.
		o.add("deviceActive", (data.deviceActive == 1L));
		o.add("emailAddress", data.emailAddress);
		o.add("flagEmailContentHtml", (data.flagEmailContentHtml == 1L));
		
		return o;
	}
}
