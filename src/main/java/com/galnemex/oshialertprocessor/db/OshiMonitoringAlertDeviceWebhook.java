/*
 * Maps webhook alert devices between JSON, OshiMonitoringAlertDeviceWebhookTable.Data rows and the
 * "UserReplicationDB" pool. newInstance and toJsonObject convert in each direction, turning the
 * table's 1/0 long flags into JSON booleans and back, with the JavaScript library list kept in the
 * row as JSON array text. Add, update, select by id and single delete go through
 * OshiMonitoringAlertDeviceWebhookTable on a pooled connection. The distinct-owner, count and
 * per-user delete methods run their own SQL against the same table, and every method returns its
 * connection in a finally block.
 */
package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.autogen.OshiMonitoringAlertDeviceWebhookTable;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OshiMonitoringAlertDeviceWebhook
{
	@SuppressWarnings("unused")
	private OshiMonitoringAlertDeviceWebhook()
	{
		// not needed, a class only holding static methods
	}

	
	/**
	 * Orders by deviceDescription ignoring case, so "alpha" sorts before "Beta"; descriptions must
	 * not be null, which newInstance ensures by defaulting to "".
	 */
	public static class OshiMonitoringAlertDeviceWebhookDeviceDescriptionComparator implements Comparator<OshiMonitoringAlertDeviceWebhookTable.Data>
	{
		@Override
		public int compare(OshiMonitoringAlertDeviceWebhookTable.Data d1, OshiMonitoringAlertDeviceWebhookTable.Data d2)
		{
			return d1.deviceDescription.compareToIgnoreCase(d2.deviceDescription);
		}
	}

			
	/**
	 * Builds a row from a JSON object without touching the database; missing keys fall back to -1
	 * for the ids, "" for strings and false for flags. The row is stored only when passed to the
	 * add or update method.
	 */
	public static OshiMonitoringAlertDeviceWebhookTable.Data newInstance(JsonObject jsonObject)
	{
        // The table is created with a null connection only to obtain an empty Data instance, so no
        // pooled connection is borrowed here.
        OshiMonitoringAlertDeviceWebhookTable monitoringAlertDeviceWebhookTable = new OshiMonitoringAlertDeviceWebhookTable(null);
        OshiMonitoringAlertDeviceWebhookTable.Data data = monitoringAlertDeviceWebhookTable.getNewDataInstance();

        data.alertDeviceId = jsonObject.getLong("alertDeviceId", -1);
        data.ownerUserId = jsonObject.getLong("ownerUserId", -1);
        
        data.deviceDescription = jsonObject.getString("deviceDescription", "");
        // Booleans become 1 or 0, matching the == 1 tests in toJsonObject, so true round-trips as
        // 1.
        data.deviceActive = convertBooleanToLongValue(jsonObject.getBoolean("deviceActive", false));
        
        // javaScript
        data.javaScriptFunctionName = jsonObject.getString("javaScriptFunctionName", "");
        data.javaScriptCodeB64 = jsonObject.getString("javaScriptCodeB64", "");

        // Unlike the other keys this one has no default: it must be present and hold a JSON array,
        // which is kept as its JSON text, for example ["a.js"] for a one-entry array.
        JsonArray javaScriptLibrariesJsonArray = jsonObject.get("javaScriptLibrariesJsonArray").asArray();
        data.javaScriptLibrariesJsonArray = javaScriptLibrariesJsonArray.toString();
        
        // client certificate
        data.flagAuthWithClientCertificate  = convertBooleanToLongValue(jsonObject.getBoolean("flagAuthWithClientCertificate", false));
        data.clientCertificateContentB64 = jsonObject.getString("clientCertificateContentB64", "");
        data.clientCertificatePasswordB64 = jsonObject.getString("clientCertificatePasswordB64", "");
        data.clientCertificateFileName = jsonObject.getString("clientCertificateFileName", "");
       
        return data;
	}

	
	
	/**
	 * Inserts data as a new row through the table class.
	 */
	public static void addOshiMonitoringWebhookAlertDevice(QAHTTPdContext httpdContext, OshiMonitoringAlertDeviceWebhookTable.Data data) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
						
			OshiMonitoringAlertDeviceWebhookTable monitoringAlertDeviceWebhookTable = new OshiMonitoringAlertDeviceWebhookTable(sqlConnection);
			monitoringAlertDeviceWebhookTable.insertData(data);
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);			 
		}
	}

	public static void updateOshiMonitoringWebhookAlertDevice(QAHTTPdContext httpdContext, OshiMonitoringAlertDeviceWebhookTable.Data data) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
						
			OshiMonitoringAlertDeviceWebhookTable monitoringAlertDeviceWebhookTable = new OshiMonitoringAlertDeviceWebhookTable(sqlConnection);
			monitoringAlertDeviceWebhookTable.updateData(data);
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);			 
		}
	}
	
	/**
	 * Returns the device only if it belongs to ownerUserId: null when no row has that id, and an
	 * SQLException when another user owns it, so callers can tell the two cases apart.
	 */
	public static OshiMonitoringAlertDeviceWebhookTable.Data getOshiMonitoringWebhookAlertDevice(QAHTTPdContext httpdContext, long ownerUserId, long alertDeviceId) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
						
			OshiMonitoringAlertDeviceWebhookTable oshiMonitoringAlertDeviceWebhookTable = new OshiMonitoringAlertDeviceWebhookTable(sqlConnection);
			OshiMonitoringAlertDeviceWebhookTable.Data data = oshiMonitoringAlertDeviceWebhookTable.selectByAlertDeviceId(alertDeviceId);
			if(data == null)
				return null;
			// The owner is compared after the select, so a row of another owner is read but never
			// returned.
			if(data.ownerUserId != ownerUserId)
				throw new SQLException("Access to system monitoring webhook alert device denied - not owner");
			return data;
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);			 
		}		
	}
	
	// select a distinct list of all ownerUserId in database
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
				// DISTINCT with ORDER BY yields each owner once in ascending order; an empty table
				// gives an empty list.
				pstmt = sqlConnection.prepareStatement("SELECT DISTINCT ownerUserId FROM OshiMonitoringAlertDeviceWebhookTable ORDER BY ownerUserId");
				ResultSet rs = pstmt.executeQuery();
				while(rs.next())
				{
					resultList.add(rs.getLong(1));
				}
				return resultList;
			}
			finally
			{
				if(pstmt != null)
					pstmt.close();
			}
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);			 
		}	
	}
	
	public static long getCountOfOshiMonitoringWebhookAlertDevicesOfOwnerUserId(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

			PreparedStatement pstmt = null;
			try
			{
				pstmt = sqlConnection.prepareStatement("SELECT COUNT(*) FROM OshiMonitoringAlertDeviceWebhookTable WHERE ownerUserId=?");
				pstmt.setLong(1, ownerUserId);
				ResultSet rs = pstmt.executeQuery();
				// COUNT(*) always returns exactly one row, holding 0 for an owner without devices,
				// so the result of next() needs no check.
				rs.next();
				return rs.getLong(1);
			}
			finally
			{
				if(pstmt != null)
					pstmt.close();
			}
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);			 
		}		
	}
	
	public static List<OshiMonitoringAlertDeviceWebhookTable.Data> getAllOshiMonitoringWebhookAlertDevicesOfUser(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
						
			// !!!!!!!!!! perhaps not every parameter should be submittet !!!!!!!!!!
			OshiMonitoringAlertDeviceWebhookTable oshiMonitoringAlertDeviceWebhookTable = new OshiMonitoringAlertDeviceWebhookTable(sqlConnection);
			ArrayList<OshiMonitoringAlertDeviceWebhookTable.Data> resultList = oshiMonitoringAlertDeviceWebhookTable.selectByOwnerUserId(ownerUserId);
			// The sort runs in memory after the select, so the order returned does not depend on
			// how the table class orders its rows.
			resultList.sort(new OshiMonitoringAlertDeviceWebhookDeviceDescriptionComparator());
			return resultList;
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);			 
		}
	}
	
	public static void deleteOshiMonitoringWebhookAlertDevice(QAHTTPdContext httpdContext, long alertDeviceId) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
						
			OshiMonitoringAlertDeviceWebhookTable oshiMonitoringAlertDeviceWebhookTable = new OshiMonitoringAlertDeviceWebhookTable(sqlConnection);
			oshiMonitoringAlertDeviceWebhookTable.deleteData(alertDeviceId);
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);			 
		}
	}

	// deletes all OshiMonitoringAlertDeviceWebhooks of a user
	public static void deleteAllOshiMonitoringWebhookAlertDevicesOfUser(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
						
			PreparedStatement pstmt = null;
			try
			{
				// One statement removes all of the owner's rows; an owner without devices simply
				// affects zero rows.
				pstmt = sqlConnection.prepareStatement("DELETE FROM OshiMonitoringAlertDeviceWebhookTable WHERE ownerUserId = ?");
				pstmt.setLong(1, ownerUserId);
				pstmt.executeUpdate();
			}
			finally
			{
				if(pstmt != null)
					pstmt.close();
			}
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);			 
		}
	}
	
	
	
	/**
	 * True maps to 1 and false to 0, the encoding that toJsonObject reads back with == 1.
	 */
	private static long convertBooleanToLongValue(boolean b)
	{
		if(b)
			return 1;
		return 0;		
	}
	
	/**
	 * Full form, with the parsed JavaScript library array included.
	 */
	public static JsonObject toJsonObject(OshiMonitoringAlertDeviceWebhookTable.Data data)
	{
		return toJsonObject(data, true);
	}
	
	// a JSON object containing all data of this table
	public static JsonObject toJsonObject(OshiMonitoringAlertDeviceWebhookTable.Data data, boolean includeJavaScriptLibraries)
	{
		// Builds the JSON form of a row, where a flag is true only when its stored value is
		// exactly 1. With includeJavaScriptLibraries false the library key is left out, and
		// newInstance reads that key without a default.
		JsonObject jsonObject = new JsonObject();

		jsonObject.add("alertDeviceId", data.alertDeviceId);
		jsonObject.add("ownerUserId", data.ownerUserId);
		jsonObject.add("deviceDescription", data.deviceDescription);
		jsonObject.add("deviceActive", data.deviceActive == 1);
		jsonObject.add("javaScriptFunctionName", data.javaScriptFunctionName);
		jsonObject.add("javaScriptCodeB64", data.javaScriptCodeB64);
			
		if(includeJavaScriptLibraries)
		{
			// The stored text is parsed back so the JSON carries a nested array rather than a
			// quoted string; it must be valid array text, such as newInstance writes.
			JsonArray javaScriptLibrariesJsonArray = Json.parse(data.javaScriptLibrariesJsonArray).asArray();
			jsonObject.add("javaScriptLibrariesJsonArray", javaScriptLibrariesJsonArray);
		}
        
		// client certificate
		jsonObject.add("flagAuthWithClientCertificate", data.flagAuthWithClientCertificate  == 1);
		// The certificate fields are copied as stored, still base64 strings.
		jsonObject.add("clientCertificateContentB64", data.clientCertificateContentB64);
		jsonObject.add("clientCertificatePasswordB64", data.clientCertificatePasswordB64);
		jsonObject.add("clientCertificateFileName", data.clientCertificateFileName);
	       
        return jsonObject;
	}
}
