/*
 * Records and queries a per-daemon history of connect and disconnect events in
 * OshiDaemonConnectHistoryTable of the "SystemMonitoringDB" pool. Each register method first
 * prunes expired rows. It then inserts one row stamped with the current time in milliseconds, with
 * connectFlag 1 for a connect and 0 for a disconnect. The three read methods turn rows back into
 * OshiDaemonConnectHistoryRecord objects in ascending timestamp order, mapping a stored flag of
 * exactly 1 to connect and any other value to disconnect. Every method borrows a pooled connection
 * and hands it back in a finally block, so a failing statement does not keep it out of the pool.
 */
package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.internal.ServerContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

// this class generates and reads history data containing connect and disconnect events when Oshi-Daemons connect to oshi-alert-processor
public class OshiDaemonConnectHistory
{
	@SuppressWarnings("unused")
	private OshiDaemonConnectHistory()
	{
		// not needed, a class only holding static methods
	}

	
	
	/**
	 * Removes every row of every daemon whose timestamp lies more than olderThanDays days before
	 * now; for example 7 days gives a cutoff of now minus 7 * 86,400,000 = 604,800,000 ms. The
	 * product is computed in long because olderThanDays is a long, so day counts above about 24,
	 * where int arithmetic would pass 2^31, still give the right cutoff.
	 */
	public static void deleteOldHistoryEntries(QAHTTPdContext httpdContext, long olderThanDays) throws SQLException
	{
		// A negative value switches pruning off, while zero is still accepted and deletes
		// everything older than the current millisecond.
		if(olderThanDays < 0)
			return;					// nothing to be deleted

		// all history entries older than olderThanDaysTimestamp will be deleted
		long olderThanDaysTimestamp = System.currentTimeMillis() - (olderThanDays * 24 * 3600 * 1000);

		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");

			PreparedStatement pstmt = null;
			try
			{
				pstmt = sqlConnection.prepareStatement("DELETE FROM OshiDaemonConnectHistoryTable WHERE timestamp < ?");
				pstmt.setLong(1, olderThanDaysTimestamp);
				pstmt.executeUpdate();
			}
			finally
			{
				// The statement is closed in its own finally inside the outer try, so the
				// connection still goes back to the pool when the delete or the close throws.
				if(pstmt != null)
					pstmt.close();
			}
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);			 
		}		
	}
	
	/**
	 * Called for a connect, storing the remote address as given. Pruning runs first on a
	 * separately borrowed connection, so an SQLException there stops the method before the connect
	 * row is written.
	 */
	public static void registerConnectedOshiDaemon(ServerContext serverContext, String oshiDaemonUniqueId, String remoteIpAddress) throws SQLException
	{
		QAHTTPdContext httpdContext = serverContext.getHttpdContext();
		
		deleteOldHistoryEntries(httpdContext, serverContext.getOshiDaemonsConnectHistoryDays());
		
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");

			PreparedStatement pstmt = null;
			try
			{
				pstmt = sqlConnection.prepareStatement("INSERT INTO OshiDaemonConnectHistoryTable (oshiDaemonUniqueId, timestamp, connectFlag, remoteIpAddress) VALUES (?,?,?,?)");
				pstmt.setString(1, oshiDaemonUniqueId);
				pstmt.setLong(2, System.currentTimeMillis());
				// 1 marks a connect; the readers map exactly 1 back to isConnect() being true.
				pstmt.setLong(3, 1);
				pstmt.setString(4, remoteIpAddress);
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
			httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);			 
		}
	}

	/**
	 * Counterpart for disconnects: prunes the same way, then writes a row with connectFlag 0 and
	 * an empty remoteIpAddress, since no address is passed in.
	 */
	public static void registerDisconnectedOshiDaemon(ServerContext serverContext, String oshiDaemonUniqueId) throws SQLException
	{
		QAHTTPdContext httpdContext = serverContext.getHttpdContext();
		
		deleteOldHistoryEntries(httpdContext, serverContext.getOshiDaemonsConnectHistoryDays());

		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");

			PreparedStatement pstmt = null;
			try
			{
				pstmt = sqlConnection.prepareStatement("INSERT INTO OshiDaemonConnectHistoryTable (oshiDaemonUniqueId, timestamp, connectFlag, remoteIpAddress) VALUES (?,?,?,?)");
				pstmt.setString(1, oshiDaemonUniqueId);
				pstmt.setLong(2, System.currentTimeMillis());
				pstmt.setLong(3, 0);
				pstmt.setString(4, "");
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
			httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);			 
		}
	}


	/**
	 * Returns every retained event of one daemon, oldest first, in a new list; an unknown id
	 * yields an empty list rather than null.
	 */
	public static List<OshiDaemonConnectHistoryRecord> getDaemonConnectHistoryList(QAHTTPdContext httpdContext, String oshiDaemonUniqueId) throws SQLException
	{
		ArrayList<OshiDaemonConnectHistoryRecord> resultList = new ArrayList<OshiDaemonConnectHistoryRecord>();
		
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");

			PreparedStatement pstmt = null;
			try
			{
				pstmt = sqlConnection.prepareStatement("SELECT timestamp, connectFlag, remoteIpAddress FROM OshiDaemonConnectHistoryTable WHERE oshiDaemonUniqueId=? ORDER BY timestamp ASC");
				pstmt.setString(1, oshiDaemonUniqueId);
				
				// The ResultSet has no close of its own; closing the statement in the finally
				// block closes it as well, as JDBC specifies.
				ResultSet rs = pstmt.executeQuery();	
				
				while(rs.next())
				{
					long timestamp = rs.getLong("timestamp");
					int connectFlag = rs.getInt("connectFlag");
					String remoteIpAddress = rs.getString("remoteIpAddress");
					
					// Each record takes the id passed in rather than reading it from the row, and
					// connectFlag == 1 turns the stored integer into the boolean.
					OshiDaemonConnectHistoryRecord connectHistoryRecord = new OshiDaemonConnectHistoryRecord(oshiDaemonUniqueId,
																											 timestamp,
																											 connectFlag == 1,
																											 remoteIpAddress);
					resultList.add(connectHistoryRecord);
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
			httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);			 
		}		
	}
	
	/**
	 * Finds the newest event strictly earlier than beforeTimestamp, or null if there is none. With
	 * a connect at 100 and a disconnect at 200, a beforeTimestamp of 200 returns the connect at
	 * 100, because the comparison is strict. All matching rows are read and only the last one is
	 * kept.
	 */
	public static OshiDaemonConnectHistoryRecord getLatestDaemonConnectHistoryRecordBeforeTimestamp(QAHTTPdContext httpdContext,
																									String oshiDaemonUniqueId,
																									long beforeTimestamp) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");
			
			PreparedStatement pstmt = null;
			try
			{
				ArrayList<OshiDaemonConnectHistoryRecord> resultList = new ArrayList<OshiDaemonConnectHistoryRecord>();
				pstmt = sqlConnection.prepareStatement("SELECT timestamp, connectFlag, remoteIpAddress FROM OshiDaemonConnectHistoryTable WHERE oshiDaemonUniqueId=? AND timestamp < ? ORDER BY timestamp ASC");
				pstmt.setString(1, oshiDaemonUniqueId);
				pstmt.setLong(2, beforeTimestamp);
				
				ResultSet rs = pstmt.executeQuery();	
				
				while(rs.next())
				{
					long timestamp = rs.getLong("timestamp");
					int connectFlag = rs.getInt("connectFlag");
					String remoteIpAddress = rs.getString("remoteIpAddress");
					
					OshiDaemonConnectHistoryRecord connectHistoryRecord = new OshiDaemonConnectHistoryRecord(oshiDaemonUniqueId,
							timestamp,
							connectFlag == 1,
							remoteIpAddress);
					resultList.add(connectHistoryRecord);
				}
				// No retained event before the timestamp, including when pruning has removed them,
				// reaches the caller as null.
				if(resultList.size() == 0)
					return null;
				else
					return resultList.get(resultList.size()-1);			// remark: resultList is ascending ordered (ORDER BY timestamp ASC), so return the last resultList entry
			}
			finally
			{
				if(pstmt != null)
					pstmt.close();
			}
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);			 
		}		
	}
	
	/**
	 * Returns the events of one daemon with startTimestamp <= timestamp <= endTimestamp, both ends
	 * included, oldest first; a start greater than the end matches nothing and gives an empty
	 * list.
	 */
	public static List<OshiDaemonConnectHistoryRecord> getDaemonConnectHistoryListInTimeRange(QAHTTPdContext httpdContext,
																							  String oshiDaemonUniqueId,
																							  long startTimestamp,
																							  long endTimestamp) throws SQLException
	{
		ArrayList<OshiDaemonConnectHistoryRecord> resultList = new ArrayList<OshiDaemonConnectHistoryRecord>();
		
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool("SystemMonitoringDB");

			PreparedStatement pstmt = null;
			try
			{
				pstmt = sqlConnection.prepareStatement("SELECT timestamp, connectFlag, remoteIpAddress FROM OshiDaemonConnectHistoryTable WHERE oshiDaemonUniqueId=? AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp ASC");
				pstmt.setString(1, oshiDaemonUniqueId);
				pstmt.setLong(2, startTimestamp);
				pstmt.setLong(3, endTimestamp);
				
				ResultSet rs = pstmt.executeQuery();	
				
				while(rs.next())
				{
					long timestamp = rs.getLong("timestamp");
					int connectFlag = rs.getInt("connectFlag");
					String remoteIpAddress = rs.getString("remoteIpAddress");
					
					OshiDaemonConnectHistoryRecord connectHistoryRecord = new OshiDaemonConnectHistoryRecord(oshiDaemonUniqueId,
																											 timestamp,
																											 connectFlag == 1,
																											 remoteIpAddress);
					resultList.add(connectHistoryRecord);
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
			httpdContext.returnSQLConnectionToPool("SystemMonitoringDB", sqlConnection);			 
		}		
	}
}
