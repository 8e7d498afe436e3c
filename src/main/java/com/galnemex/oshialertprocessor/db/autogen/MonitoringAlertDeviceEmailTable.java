/*
 * Maps rows of the MonitoringAlertDeviceEmailTable SQL table to and from the inner Data record
 * over one JDBC Connection supplied by the caller. Each operation prepares one of the static SQL
 * strings, binds its parameters in placeholder order, runs it and closes the statement in a
 * finally block. The connection itself is never closed or committed here, so transaction behaviour
 * is whatever the caller set on it. Row-returning queries all pass through getResultSetData, which
 * builds one Data per row and applies the -1 or empty-string defaults. Single-column lookups and
 * the MIN/MAX helpers read one value from the first row instead.
 */
package com.galnemex.oshialertprocessor.db.autogen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class MonitoringAlertDeviceEmailTable
{
	/**
	 * The insert lists alertDeviceId among its columns, so the caller must supply the id in Data
	 * rather than have it assigned by this statement.
	 */
	public static final String SQL_INSERT = "INSERT INTO MonitoringAlertDeviceEmailTable (alertDeviceId,ownerUserId,deviceDescription,deviceActive,emailAddress,flagEmailContentHtml) VALUES (?,?,?,?,?,?)";
	/**
	 * The delete matches on alertDeviceId alone; if no row has that id, nothing is removed and no
	 * error is raised.
	 */
	public static final String SQL_DELETE = "DELETE FROM MonitoringAlertDeviceEmailTable WHERE alertDeviceId = ?";

	/**
	 * These SELECT strings name all six columns explicitly, which is what lets getResultSetData
	 * fill every field of Data by column name.
	 */
	public static final String SQL_SELECT  = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,emailAddress,flagEmailContentHtml FROM MonitoringAlertDeviceEmailTable";
	public static final String SQL_SELECT_BY_ALERTDEVICEID  = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,emailAddress,flagEmailContentHtml FROM MonitoringAlertDeviceEmailTable WHERE alertDeviceId = ?";
	public static final String SQL_SELECT_BY_OWNERUSERID  = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,emailAddress,flagEmailContentHtml FROM MonitoringAlertDeviceEmailTable WHERE ownerUserId = ?";
	public static final String SQL_SELECT_BY_DEVICEDESCRIPTION  = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,emailAddress,flagEmailContentHtml FROM MonitoringAlertDeviceEmailTable WHERE deviceDescription = ?";
	public static final String SQL_SELECT_BY_DEVICEACTIVE  = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,emailAddress,flagEmailContentHtml FROM MonitoringAlertDeviceEmailTable WHERE deviceActive = ?";
	public static final String SQL_SELECT_BY_EMAILADDRESS  = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,emailAddress,flagEmailContentHtml FROM MonitoringAlertDeviceEmailTable WHERE emailAddress = ?";
	public static final String SQL_SELECT_BY_FLAGEMAILCONTENTHTML  = "SELECT alertDeviceId,ownerUserId,deviceDescription,deviceActive,emailAddress,flagEmailContentHtml FROM MonitoringAlertDeviceEmailTable WHERE flagEmailContentHtml = ?";
	/**
	 * These single-column queries are keyed by alertDeviceId and feed the selectX methods, which
	 * read only the first returned row.
	 */
	public static final String SQL_SELECT_OWNERUSERID  = "SELECT ownerUserId FROM MonitoringAlertDeviceEmailTable WHERE alertDeviceId=?";
	public static final String SQL_SELECT_DEVICEDESCRIPTION  = "SELECT deviceDescription FROM MonitoringAlertDeviceEmailTable WHERE alertDeviceId=?";
	public static final String SQL_SELECT_DEVICEACTIVE  = "SELECT deviceActive FROM MonitoringAlertDeviceEmailTable WHERE alertDeviceId=?";
	public static final String SQL_SELECT_EMAILADDRESS  = "SELECT emailAddress FROM MonitoringAlertDeviceEmailTable WHERE alertDeviceId=?";
	public static final String SQL_SELECT_FLAGEMAILCONTENTHTML  = "SELECT flagEmailContentHtml FROM MonitoringAlertDeviceEmailTable WHERE alertDeviceId=?";

	/**
	 * alertDeviceId is the last placeholder because it sits in the WHERE clause, so updateData
	 * binds it as parameter 6 after the five SET values.
	 */
	public static final String SQL_UPDATE = "UPDATE MonitoringAlertDeviceEmailTable SET ownerUserId=?,deviceDescription=?,deviceActive=?,emailAddress=?,flagEmailContentHtml=? WHERE alertDeviceId=?";
	public static final String SQL_UPDATE_OWNERUSERID = "UPDATE MonitoringAlertDeviceEmailTable SET ownerUserId=? WHERE alertDeviceId=?";
	public static final String SQL_UPDATE_DEVICEDESCRIPTION = "UPDATE MonitoringAlertDeviceEmailTable SET deviceDescription=? WHERE alertDeviceId=?";
	public static final String SQL_UPDATE_DEVICEACTIVE = "UPDATE MonitoringAlertDeviceEmailTable SET deviceActive=? WHERE alertDeviceId=?";
	public static final String SQL_UPDATE_EMAILADDRESS = "UPDATE MonitoringAlertDeviceEmailTable SET emailAddress=? WHERE alertDeviceId=?";
	public static final String SQL_UPDATE_FLAGEMAILCONTENTHTML = "UPDATE MonitoringAlertDeviceEmailTable SET flagEmailContentHtml=? WHERE alertDeviceId=?";

	/**
	 * On an empty table each aggregate still returns one row whose value is SQL NULL, which the
	 * getMin and getMax methods read as 0.
	 */
	public static final String SQL_MIN_ALERTDEVICEID = "SELECT MIN(alertDeviceId) FROM MonitoringAlertDeviceEmailTable";
 	public static final String SQL_MAX_ALERTDEVICEID = "SELECT MAX(alertDeviceId) FROM MonitoringAlertDeviceEmailTable";
 	public static final String SQL_MIN_OWNERUSERID = "SELECT MIN(ownerUserId) FROM MonitoringAlertDeviceEmailTable";
 	public static final String SQL_MAX_OWNERUSERID = "SELECT MAX(ownerUserId) FROM MonitoringAlertDeviceEmailTable";
 	public static final String SQL_MIN_DEVICEACTIVE = "SELECT MIN(deviceActive) FROM MonitoringAlertDeviceEmailTable";
 	public static final String SQL_MAX_DEVICEACTIVE = "SELECT MAX(deviceActive) FROM MonitoringAlertDeviceEmailTable";
 	public static final String SQL_MIN_FLAGEMAILCONTENTHTML = "SELECT MIN(flagEmailContentHtml) FROM MonitoringAlertDeviceEmailTable";
 	public static final String SQL_MAX_FLAGEMAILCONTENTHTML = "SELECT MAX(flagEmailContentHtml) FROM MonitoringAlertDeviceEmailTable";

	/**
	 * Owned by the caller; every statement in this class is prepared on it and it is never closed
	 * here.
	 */
	private Connection sqlConnection;
	
	public MonitoringAlertDeviceEmailTable(Connection aSqlConnection)
	{
		sqlConnection = aSqlConnection;
	}
	
	public Connection getSQLConnection()
	{
		return sqlConnection;
	}

	/**
	 * Data is a non-static inner class, so creating one needs an instance of the enclosing table
	 * class; getNewDataInstance exists for callers outside it.
	 */
	public class Data
	{
		public Long alertDeviceId;
		public Long ownerUserId;
		public String deviceDescription;
		public Long deviceActive;
		public String emailAddress;
		public Long flagEmailContentHtml;
		
		/**
		 * The defaults of -1 for numbers and "" for strings are the same ones nullToDefaultValues
		 * restores, so a fresh Data can be bound without unboxing a null.
		 */
		public Data()
		{
			alertDeviceId = -1L;
			ownerUserId = -1L;
			deviceDescription = "";
			deviceActive = -1L;
			emailAddress = "";
			flagEmailContentHtml = -1L;
		}
		
		@Override
		public String toString()
		{
			// Pipe-joins the fields in column order; a freshly built Data prints as -1|-1||-1||-1.
			return alertDeviceId+"|"+ownerUserId+"|"+deviceDescription+"|"+deviceActive+"|"+emailAddress+"|"+flagEmailContentHtml;
		}
		
		/**
		 * Replaces any null field with the constructor default. The write methods unbox the Long
		 * fields in setLong, so this keeps them from failing after fields were set to null.
		 */
		public void nullToDefaultValues()
		{
			if(alertDeviceId==null) alertDeviceId=-1L;
			if(ownerUserId==null) ownerUserId=-1L;
			if(deviceDescription==null) deviceDescription="";
			if(deviceActive==null) deviceActive=-1L;
			if(emailAddress==null) emailAddress="";
			if(flagEmailContentHtml==null) flagEmailContentHtml=-1L;
		}
	}
	
	/**
	 * Gives outside code a way to create the inner Data without writing an outer-instance
	 * qualified new expression.
	 */
	public Data getNewDataInstance()
	{
		return new Data();
	}
	
	/**
	 * Every Long field of data must be non-null, because setLong unboxes it and a null would throw
	 * NullPointerException before the statement runs.
	 */
	public void insertData(Data data) throws SQLException
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_INSERT);
			pstmt.setLong(1, data.alertDeviceId);
				pstmt.setLong(2, data.ownerUserId);
				pstmt.setString(3, data.deviceDescription);
				pstmt.setLong(4, data.deviceActive);
				pstmt.setString(5, data.emailAddress);
				pstmt.setLong(6, data.flagEmailContentHtml);
			
			pstmt.executeUpdate();
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * alertDeviceId must be non-null for the same unboxing reason.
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
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Returns an empty list when the table has no rows. Closing the statement in finally also
	 * closes the ResultSet after getResultSetData has consumed it.
	 */
	public ArrayList<Data> selectAll() throws SQLException
	{
		PreparedStatement pstmt = null;
				
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_SELECT);
			ResultSet rs = pstmt.executeQuery();
			return getResultSetData(rs);
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Returns null when no row matches. If several rows share the id, the first one the database
	 * returns is used.
	 */
	public Data selectByAlertDeviceId(Long alertDeviceId) throws SQLException
	{
		PreparedStatement pstmt = null;
				
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_ALERTDEVICEID);
			pstmt.setLong(1, alertDeviceId);
			ResultSet rs = pstmt.executeQuery();
				
			ArrayList<Data> aList = getResultSetData(rs);
			if(aList.size() == 0) return null;
			
			return aList.get(0);
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Returns every matching row, or an empty list when there is none; the same holds for the
	 * other selectBy list methods.
	 */
	public ArrayList<Data> selectByOwnerUserId(Long ownerUserId) throws SQLException
	{
		ArrayList<Data> aList = new ArrayList<Data>();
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
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * The match is an SQL equality, so how case and trailing blanks compare depends on the
	 * database collation.
	 */
	public ArrayList<Data> selectByDeviceDescription(String deviceDescription) throws SQLException
	{
		ArrayList<Data> aList = new ArrayList<Data>();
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
			if(pstmt!=null) pstmt.close();
		}
	}
	
	public ArrayList<Data> selectByDeviceActive(Long deviceActive) throws SQLException
	{
		ArrayList<Data> aList = new ArrayList<Data>();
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
			if(pstmt!=null) pstmt.close();
		}
	}
	
	public ArrayList<Data> selectByEmailAddress(String emailAddress) throws SQLException
	{
		ArrayList<Data> aList = new ArrayList<Data>();
		PreparedStatement pstmt = null;
				
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_EMAILADDRESS);
			pstmt.setString(1, emailAddress);
			ResultSet rs = pstmt.executeQuery();
			
			return getResultSetData(rs);
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	public ArrayList<Data> selectByFlagEmailContentHtml(Long flagEmailContentHtml) throws SQLException
	{
		ArrayList<Data> aList = new ArrayList<Data>();
		PreparedStatement pstmt = null;
				
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_FLAGEMAILCONTENTHTML);
			pstmt.setLong(1, flagEmailContentHtml);
			ResultSet rs = pstmt.executeQuery();
			
			return getResultSetData(rs);
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Expects a row with this alertDeviceId to exist, since the result of rs.next() is not checked
	 * before the column is read.
	 */
	public Long selectOwnerUserId(Long alertDeviceId) throws SQLException
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_SELECT_OWNERUSERID);
			pstmt.setLong(1, alertDeviceId);
	
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			// getLong returns the primitive 0 for SQL NULL, and that value is autoboxed before
			// nullToDefaultValue sees it, so a NULL ownerUserId comes back as 0 rather than -1.
			return nullToDefaultValue(rs.getLong("ownerUserId"));
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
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
			// getString does return null for SQL NULL, so for string columns nullToDefaultValue
			// really maps a NULL to "".
			return nullToDefaultValue(rs.getString("deviceDescription"));
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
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
			return nullToDefaultValue(rs.getLong("deviceActive"));
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	public String selectEmailAddress(Long alertDeviceId) throws SQLException
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_SELECT_EMAILADDRESS);
			pstmt.setLong(1, alertDeviceId);
	
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			return nullToDefaultValue(rs.getString("emailAddress"));
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	public Long selectFlagEmailContentHtml(Long alertDeviceId) throws SQLException
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_SELECT_FLAGEMAILCONTENTHTML);
			pstmt.setLong(1, alertDeviceId);
	
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			return nullToDefaultValue(rs.getLong("flagEmailContentHtml"));
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Writes all five non-key columns at once, so any field left at its default overwrites the
	 * stored value. The Long fields must be non-null.
	 */
	public void updateData(Data data) throws SQLException
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_UPDATE);
				pstmt.setLong(1, data.ownerUserId);
				pstmt.setString(2, data.deviceDescription);
				pstmt.setLong(3, data.deviceActive);
				pstmt.setString(4, data.emailAddress);
				pstmt.setLong(5, data.flagEmailContentHtml);
				pstmt.setLong(6, data.alertDeviceId);
			
			pstmt.executeUpdate();
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * The single-column updates bind the new value first and the id second, matching the SET ...
	 * WHERE order of their SQL.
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
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * A null deviceDescription is passed straight to setString; there is no conversion to "" here.
	 */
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
			if(pstmt!=null) pstmt.close();
		}
	}
	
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
			if(pstmt!=null) pstmt.close();
		}
	}
	
	public void updateEmailAddress(Long alertDeviceId, String emailAddress) throws SQLException
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_UPDATE_EMAILADDRESS);
			pstmt.setString(1, emailAddress);
			pstmt.setLong(2, alertDeviceId);
	
			pstmt.executeUpdate();
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	public void updateFlagEmailContentHtml(Long alertDeviceId, Long flagEmailContentHtml) throws SQLException
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_UPDATE_FLAGEMAILCONTENTHTML);
			pstmt.setLong(1, flagEmailContentHtml);
			pstmt.setLong(2, alertDeviceId);
	
			pstmt.executeUpdate();
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Reads column 1 of the single aggregate row. For example, with ids 3, 7 and 9 it returns 3,
	 * and on an empty table the NULL aggregate comes back as 0 from getLong.
	 */
	public Long getMinAlertDeviceId() throws SQLException
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_MIN_ALERTDEVICEID);
	
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			return rs.getLong(1);
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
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
			if(pstmt!=null) pstmt.close();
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
			if(pstmt!=null) pstmt.close();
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
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Like the other aggregate getters, this cannot tell an empty table from a stored minimum of
	 * 0.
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
			if(pstmt!=null) pstmt.close();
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
			if(pstmt!=null) pstmt.close();
		}
	}
	
	public Long getMinFlagEmailContentHtml() throws SQLException
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_MIN_FLAGEMAILCONTENTHTML);
	
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			return rs.getLong(1);
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	public Long getMaxFlagEmailContentHtml() throws SQLException
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = sqlConnection.prepareStatement(SQL_MAX_FLAGEMAILCONTENTHTML);
	
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			return rs.getLong(1);
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Shared by every row-returning select. The caller must pass a ResultSet that is positioned
	 * before its first row, and the caller stays responsible for closing it.
	 */
	public ArrayList<Data> getResultSetData(ResultSet rs) throws SQLException
	{
		ArrayList<Data> resultList = new ArrayList<Data>();
				
		// Reading the metadata once outside the loop lets each row be mapped by column name, so a
		// query that selects only some columns still works; the fields it omits keep their
		// constructor defaults.
		ResultSetMetaData rsmd = rs.getMetaData();
		int numCols = rsmd.getColumnCount();

		// Each call to next() advances one row, and the loop ends after the last row; an empty
		// result yields an empty list, never null.
		while(rs.next())
		{
			Data data = new Data();
			
			for(int i=1; i<=numCols; i++)
			{
				// The switch matches these names exactly and is case-sensitive, so a column label
				// that differs in case from the field name is silently skipped.
				String columnName = rsmd.getColumnName(i);
		
				switch(columnName)
				{
					case "alertDeviceId": data.alertDeviceId = rs.getLong("alertDeviceId"); break;
					case "ownerUserId": data.ownerUserId = rs.getLong("ownerUserId"); break;
					case "deviceDescription": data.deviceDescription = rs.getString("deviceDescription"); break;
					case "deviceActive": data.deviceActive = rs.getLong("deviceActive"); break;
					case "emailAddress": data.emailAddress = rs.getString("emailAddress"); break;
					case "flagEmailContentHtml": data.flagEmailContentHtml = rs.getLong("flagEmailContentHtml"); break;
				}
			}
			
			// Only the two string fields can be null at this point, because getLong already turned
			// NULL into 0.
			data.nullToDefaultValues();
			resultList.add(data);
		}
		
		return resultList;
	}
	
	/**
	 * Maps a null string to "", the same default that Data uses.
	 */
	public static String nullToDefaultValue(String s)
	{
		if(s==null) s="";
		return s;
	}
	
	/**
	 * Maps a null Long to -1. Values that come from rs.getLong are never null, so for them this
	 * returns the input unchanged.
	 */
	public static Long nullToDefaultValue(Long l)
	{
		if(l==null) l=(long)-1;
		return l;
	}
	
	/**
	 * Maps a null Double to -1.0, following the same pattern as the Long overload.
	 */
	public static Double nullToDefaultValue(Double d)
	{
		if(d==null) d=(double)-1;
		return d;
	}
}
