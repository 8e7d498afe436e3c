/*
 * Computes two availability percentages over a caller-chosen time range: one for the alert
 * processor, from gaps in its alive-timestamp file, and one for a single OSHI daemon, from its
 * connect/disconnect history read from the database. executeCalculation turns gaps and connect
 * records into typed CalculateOshiDaemonAvailabilityElement entries in one shared list and sorts
 * that list by timestamp. It then walks the list three times: once summing gap time, once flagging
 * short disconnect/reconnect pairs, and once summing connected time. Results are kept in fields
 * and read back through the getters, so executeCalculation must run first; until then they hold -1
 * or 0.
 */
package com.galnemex.oshialertprocessor.product;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.internal.AliveTimestampGap;
import com.galnemex.oshialertprocessor.internal.ServerContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CalculateOshiDaemonAvailability {

	/**
	 * Given in seconds and multiplied by 1000 wherever it is compared, so 30 means a reconnect
	 * less than 30,000 ms after a disconnect.
	 */
	public static final long IGNORE_TRANSIENT_OSHI_CONNECT_DISCONNECT_SECONDS = 30;  // any OSHI disconnect that is reconnected within this value will be ignored in the calculation


	private final ServerContext serverContext;
	private final QAHTTPdContext httpdContext;
	private final List<AliveTimestampGap> aliveTimestampGapList;
	private final String oshiDaemonUniqueId;


	/**
	 * -1 marks a value not yet computed; getAlertProcessorAvailability also returns -1 while
	 * either adjusted timestamp is still -1.
	 */
	private float  alertProcessorAvailability = -1;
	private long   alertProcessorAvailabilityStartTimestamp = -1;
	private long   alertProcessorAvailabilityEndTimestamp = -1;
	private float  oshiDaemonAvailability = -1;
	private long   numIgnoredTransientDisconnectsReconnects = 0;
	private long   ignoredTransientDisconnectsReconnectsTotalMillis = 0;

	/**
	 * Holds gap and OSHI elements mixed together; each loop over it picks out only the types it
	 * needs.
	 */
	private final ArrayList<CalculateOshiDaemonAvailabilityElement>  statisticElementsList = new ArrayList<CalculateOshiDaemonAvailabilityElement>();


	public CalculateOshiDaemonAvailability(ServerContext  serverContext, List<AliveTimestampGap>  aliveTimestampGapList, String oshiDaemonUniqueId)
		{
		this.serverContext = serverContext;
		this.httpdContext = serverContext.getHttpdContext();
		this.aliveTimestampGapList = aliveTimestampGapList;
		this.oshiDaemonUniqueId = oshiDaemonUniqueId;
		}


	/**
	 * With no gap list, no gap elements are created and the alert processor fields stay -1, so
	 * only the OSHI daemon availability is computed.
	 */
	public CalculateOshiDaemonAvailability(ServerContext  serverContext, String oshiDaemonUniqueId)
		{
		this.serverContext = serverContext;
		this.httpdContext = serverContext.getHttpdContext();
		this.aliveTimestampGapList = null;
		this.oshiDaemonUniqueId = oshiDaemonUniqueId;
		}


	/**
	 * Argument checks throw IllegalArgumentException before any field is touched, so earlier
	 * results survive. A duplicate disconnect throws RuntimeException midway, leaving the fields
	 * reset and the list only partly filled.
	 */
	public void executeCalculation(long calcStartTimestamp, long calcEndTimestamp)
			throws IllegalArgumentException, SQLException, RuntimeException
		{
		if(calcStartTimestamp >= calcEndTimestamp)
			throw new IllegalArgumentException("calcStartTimestamp >= calcEndTimestamp");
		if(calcStartTimestamp > System.currentTimeMillis())
			throw new IllegalArgumentException("calcStartTimestamp is in future");
		if(calcEndTimestamp > System.currentTimeMillis())
			throw new IllegalArgumentException("calcEndTimestamp is in future");
		long  calcTotalDurationMillis = calcEndTimestamp-calcStartTimestamp;
		// Example: 172,800,000 ms divided by 86,400,000 gives 2.0 days, which is then compared
		// with the configured history limit.
		float calcTotalDurationDays = ((float)calcTotalDurationMillis) / (1000F * 60F * 60F * 24F);  // milliseconds -> days
		if(calcTotalDurationDays > serverContext.getOshiDaemonsConnectHistoryDays())
			throw new IllegalArgumentException("Time range too large - see property OshiDaemonsConnectHistoryDays");


		// Reset so the same instance can be reused for another range without leftovers from a
		// previous run.
		alertProcessorAvailability = -1;
		alertProcessorAvailabilityStartTimestamp = -1;
		alertProcessorAvailabilityEndTimestamp = -1;
		oshiDaemonAvailability = -1;
		numIgnoredTransientDisconnectsReconnects = 0;
		ignoredTransientDisconnectsReconnectsTotalMillis = 0;
		statisticElementsList.clear();


		// CALCULATE ALERT PROCESSOR AVAILABILITY - START

			// create CalculateOshiDaemonAvailabilityElements for START/END of AliveTimestampGap occurences in time range
			int  numStartTimestampGaps = 0;
			int  numEndTimestampGaps = 0;
			AliveTimestampGap  nearestOutOfTimeRangeGap = null;
			if(aliveTimestampGapList != null)
				{
				for(AliveTimestampGap  aliveTimestampGap : aliveTimestampGapList)
					{
					// A gap whose start falls inside the range, bounds included, contributes a
					// START at its own start.
					if(aliveTimestampGap.getStartTimestamp() >= calcStartTimestamp  &&  aliveTimestampGap.getStartTimestamp() <= calcEndTimestamp)
						{
						CalculateOshiDaemonAvailabilityElement  statisticElement = new CalculateOshiDaemonAvailabilityElement(aliveTimestampGap.getStartTimestamp(), CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_START_GAP, "");
						statisticElementsList.add(statisticElement);
						numStartTimestampGaps++;
						}
					// A gap that begins before the range and ends after it makes the whole range
					// count as gap time.
					if(aliveTimestampGap.getStartTimestamp() < calcStartTimestamp  &&  aliveTimestampGap.getEndTimestamp() > calcEndTimestamp)
						{
						// the gap covers the whole selected time range
						CalculateOshiDaemonAvailabilityElement  startElement = new CalculateOshiDaemonAvailabilityElement(calcStartTimestamp, CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_START_GAP, "Start of selected time range");
						statisticElementsList.add(startElement);
						numStartTimestampGaps++;
						CalculateOshiDaemonAvailabilityElement  endElement = new CalculateOshiDaemonAvailabilityElement(calcEndTimestamp, CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_END_GAP, "End of selected time range");
						statisticElementsList.add(endElement);
						numEndTimestampGaps++;
						}
					if(aliveTimestampGap.getEndTimestamp() >= calcStartTimestamp  &&  aliveTimestampGap.getEndTimestamp() <= calcEndTimestamp)
						{
						// The counter spans the whole list, so only the first END seen before any
						// START gets a START at the range start; this opens a gap that began
						// before the range.
						if(numStartTimestampGaps == 0)
							{
							CalculateOshiDaemonAvailabilityElement  statisticElement = new CalculateOshiDaemonAvailabilityElement(calcStartTimestamp, CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_START_GAP, "Start of selected time range");
							statisticElementsList.add(statisticElement);
							numStartTimestampGaps++;
							}
						CalculateOshiDaemonAvailabilityElement  statisticElement = new CalculateOshiDaemonAvailabilityElement(aliveTimestampGap.getEndTimestamp(), CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_END_GAP, "");
						statisticElementsList.add(statisticElement);
						numEndTimestampGaps++;
						}
					}

				// A gap still open at the range end is closed there.
				if(numStartTimestampGaps > numEndTimestampGaps)  // for safety in case of missing END GAP
					{
					CalculateOshiDaemonAvailabilityElement  statisticElement = new CalculateOshiDaemonAvailabilityElement(calcEndTimestamp, CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_END_GAP, "End of selected time range");
					statisticElementsList.add(statisticElement);
					numEndTimestampGaps++;
					}
				}

		// CALCULATE ALERT PROCESSOR AVAILABILITY - END


		// CALCULATE OSHI DAEMON AVAILABILITY - START

			// create CalculateOshiDaemonAvailabilityElements for all daemon connect/disconnect records
			java.util.List<com.galnemex.oshialertprocessor.db.OshiDaemonConnectHistoryRecord>  connectRecordList = com.galnemex.oshialertprocessor.db.OshiDaemonConnectHistory.getDaemonConnectHistoryListInTimeRange(httpdContext, oshiDaemonUniqueId, calcStartTimestamp, calcEndTimestamp);
			int  numConnects = 0;
			int  numDisconnects = 0;
			com.galnemex.oshialertprocessor.db.OshiDaemonConnectHistoryRecord  previousConnectRecord = null;
			boolean  startOfSelectedTimeRangeAdded = false;

			// get latest operation record before start of selected time range
			// and create time range START element if necessary
			com.galnemex.oshialertprocessor.db.OshiDaemonConnectHistoryRecord  latestOshiDaemonConnectHistoryRecordBeforeTimestamp = com.galnemex.oshialertprocessor.db.OshiDaemonConnectHistory.getLatestDaemonConnectHistoryRecordBeforeTimestamp(httpdContext, oshiDaemonUniqueId, calcStartTimestamp);
			// If the last record before the range is a connect, a CONNECT at the range start opens
			// the first span, and that record becomes the previous record for the duplicate
			// checks.
			if( latestOshiDaemonConnectHistoryRecordBeforeTimestamp != null  &&  latestOshiDaemonConnectHistoryRecordBeforeTimestamp.isConnect() == true)
				{
				CalculateOshiDaemonAvailabilityElement  statisticElement = new CalculateOshiDaemonAvailabilityElement(calcStartTimestamp, CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_OSHI_CONNECT, "Start of selected time range");
				statisticElementsList.add(statisticElement);
				previousConnectRecord = latestOshiDaemonConnectHistoryRecordBeforeTimestamp;
				startOfSelectedTimeRangeAdded = true;
				}

			for(com.galnemex.oshialertprocessor.db.OshiDaemonConnectHistoryRecord  connectRecord : connectRecordList)
				{
				if(connectRecord.isConnect() == true)
					{
					// Of consecutive connects only the first is kept; continue skips the
					// assignment at the end of the loop, so the earlier connect stays the previous
					// record.
					if( previousConnectRecord != null  &&  previousConnectRecord.isConnect() == true)
						{
						// duplicate connect - skip the record
						continue;
						}
					else
						{
						CalculateOshiDaemonAvailabilityElement  statisticElement = new CalculateOshiDaemonAvailabilityElement(connectRecord.getTimestamp(), CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_OSHI_CONNECT, "");
						statisticElementsList.add(statisticElement);
						numConnects++;
						}
					}
				else
					{
					// A disconnect directly following another disconnect aborts the run. A
					// disconnect before the range is never stored as previous, so it cannot
					// trigger this.
					if( previousConnectRecord != null )
						{
						if( previousConnectRecord.isDisconnect() == true)
							{
							// duplicate disconnect records are treated as an error
							throw new RuntimeException("Duplicated disconnect detected for OSHI daemon " + oshiDaemonUniqueId);
							}
						}
					// A disconnect with no CONNECT before it is treated as ending a span that
					// began at the range start, so a CONNECT is inserted there.
					if( numConnects == 0  &&  startOfSelectedTimeRangeAdded != true )
						{
						CalculateOshiDaemonAvailabilityElement  statisticElement = new CalculateOshiDaemonAvailabilityElement(calcStartTimestamp, CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_OSHI_CONNECT, "Start of selected time range");
						statisticElementsList.add(statisticElement);
						numConnects++;
						startOfSelectedTimeRangeAdded = true;
						}
					CalculateOshiDaemonAvailabilityElement  statisticElement = new CalculateOshiDaemonAvailabilityElement(connectRecord.getTimestamp(), CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_OSHI_DISCONNECT, "");
					statisticElementsList.add(statisticElement);
					numDisconnects++;
					}
				previousConnectRecord = connectRecord;
				}

			// sort them by timestamp
			statisticElementsList.sort(new CalculateOshiDaemonAvailabilityElement.CalculateOshiDaemonAvailabilityElementTimestampComparator());

		// CALCULATE OSHI DAEMON AVAILABILITY - END


		// CALCULATE ALIVE-TIMESTAMP FILE AVAILABILITY - START

			if(aliveTimestampGapList != null)
				{
				// Runs on the sorted list, so each END pairs with the most recent START before it.
				// Example: gaps totalling 500,000 ms in a 10,000,000 ms range give 5 %
				// unavailability and 95 % availability.
				long  lastGapStartTimestamp = -1;
				long  totalGapDurationMillis = 0;

				// loop through element list and calculate total gap duration
				for(CalculateOshiDaemonAvailabilityElement  statisticElement : statisticElementsList)
					{
					long  timestamp = statisticElement.getTimestamp();
					int   elementType = statisticElement.getElementType();

					if(elementType == CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_START_GAP)
						{
						lastGapStartTimestamp = timestamp;
						}

					else if(elementType == CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_END_GAP)
						{
						long  gapDurationMillis = timestamp - lastGapStartTimestamp;
						totalGapDurationMillis += gapDurationMillis;
						}
					}

				// calculate percentages
				float  alertProcessorUnavailabilityPercent = ( 100F * ((float)totalGapDurationMillis) / (float)calcTotalDurationMillis);
				alertProcessorAvailability = 100F - alertProcessorUnavailabilityPercent;

				// calculate adjusted start and end timestamp
				long  alertProcessorOldestTimestamp = serverContext.getAliveTimestampFile().getOldestTimestamp();
				// Oldest alive timestamp, clamped up to the range start; set only when it exists
				// and lies before the range end.
				if(alertProcessorOldestTimestamp != -1  &&  alertProcessorOldestTimestamp < calcEndTimestamp)
					{
					alertProcessorAvailabilityStartTimestamp = alertProcessorOldestTimestamp;
					if(alertProcessorAvailabilityStartTimestamp < calcStartTimestamp)  // clamp to the selected time range
						alertProcessorAvailabilityStartTimestamp = calcStartTimestamp;
					}
				// Newest alive timestamp, clamped down to the range end; set only when it exists
				// and lies after the range start.
				long  alertProcessorNewestTimestamp = serverContext.getAliveTimestampFile().getNewestTimestamp();
				if(alertProcessorNewestTimestamp != -1  &&  alertProcessorNewestTimestamp > calcStartTimestamp)
					{
					alertProcessorAvailabilityEndTimestamp = alertProcessorNewestTimestamp;
					if(alertProcessorAvailabilityEndTimestamp > calcEndTimestamp)
						alertProcessorAvailabilityEndTimestamp = calcEndTimestamp;
					}
				}

		// CALCULATE ALIVE-TIMESTAMP FILE AVAILABILITY - END


		// look for TRANSIENT DISCONNECTs and ignore them in calculcation
			long  lastDisconnectTimestamp = -1;
			// Pairs each CONNECT with the latest DISCONNECT before it in sorted order. Example:
			// disconnect at 100,000 ms and connect at 112,000 ms gives 12,000 ms, below 30,000, so
			// it is counted. Elements are only relabelled, never removed.
			CalculateOshiDaemonAvailabilityElement lastDisconnectElement = null;
			for(CalculateOshiDaemonAvailabilityElement  statisticElement : statisticElementsList)
				{
				long  timestamp = statisticElement.getTimestamp();
				int   elementType = statisticElement.getElementType();

				if(elementType == CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_OSHI_DISCONNECT)
					{
					lastDisconnectTimestamp = timestamp;
					lastDisconnectElement = statisticElement;
					}

				else if(elementType == CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_OSHI_CONNECT)
					{
					if(lastDisconnectTimestamp != -1)
						{
						long  disconnectReconnectTimeMillis = timestamp - lastDisconnectTimestamp;
						if(disconnectReconnectTimeMillis < (1000L*IGNORE_TRANSIENT_OSHI_CONNECT_DISCONNECT_SECONDS))
							{
							ignoredTransientDisconnectsReconnectsTotalMillis += disconnectReconnectTimeMillis;
							numIgnoredTransientDisconnectsReconnects++;
							lastDisconnectElement.setComment("Transient disconnect (less than " + IGNORE_TRANSIENT_OSHI_CONNECT_DISCONNECT_SECONDS + " seconds) - ignored in availability calculation");
							statisticElement.setComment("Transient reconnect - ignored in availability calculation");
							}
						}
					}
				}


		// calculate OshiDaemonAvailability
			numConnects = 0;
			// Sums time from each CONNECT to the next DISCONNECT, then adds the ignored transient
			// millis before dividing. Example: 6,000,000 ms connected plus 20,000 ms ignored in a
			// 10,000,000 ms range gives 60.2 %.
			numDisconnects = 0;
			long  lastConnectTimestamp = -1;
			long  totalConnectMillis = 0;

			// loop through element list and calculate total CONNECT duration
			for(CalculateOshiDaemonAvailabilityElement  statisticElement : statisticElementsList)
				{
				long  timestamp = statisticElement.getTimestamp();
				int   elementType = statisticElement.getElementType();

				if(elementType == CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_OSHI_CONNECT)
					{
					lastConnectTimestamp = timestamp;
					numConnects++;
					}

				else if(elementType == CalculateOshiDaemonAvailabilityElement.ELEMENT_TYPE_OSHI_DISCONNECT)
					{
					// Relies on a CONNECT coming first; the CONNECT inserted at the range start
					// supplies one when the range begins with a disconnect.
					long  connectTimeMillis = timestamp - lastConnectTimestamp;
					totalConnectMillis += connectTimeMillis;
					numDisconnects++;
					}
				}

			// if the last connect/disconnect record is a connect then add connect millis for the duration until the end of the time range
			if(numConnects > numDisconnects)
				{
				// More connects than disconnects means the last span is still open, so it runs to
				// calcEndTimestamp.
				long  connectTimeMillis = calcEndTimestamp - lastConnectTimestamp;
				totalConnectMillis += connectTimeMillis;
				}

			// calculate percentages
			oshiDaemonAvailability = 100F * ((float)(totalConnectMillis + ignoredTransientDisconnectsReconnectsTotalMillis)) / (float)calcTotalDurationMillis;  // include ignoredTransientDisconnectsReconnectsTotalMillis in availability calculation
		}


	/**
	 * Returns the stored percentage only when both adjusted timestamps were found. After the
	 * constructor without a gap list they are never set, so the result is -1.
	 */
	public float  getAlertProcessorAvailability()
		{
		if( alertProcessorAvailabilityStartTimestamp == -1  ||  alertProcessorAvailabilityEndTimestamp == -1 )
			return(-1);  // not calculatable if the alive timestamp file does not contain any alive timestamps in time range
		else
			return(alertProcessorAvailability);
		}


	public long  getAlertProcessorAvailabilityStartTimestamp()
		{
		return(alertProcessorAvailabilityStartTimestamp);
		}


	public long  getAlertProcessorAvailabilityEndTimestamp()
		{
		return(alertProcessorAvailabilityEndTimestamp);
		}


	public float  getOshiDaemonAvailability()
		{
		return(oshiDaemonAvailability);
		}


	public long  getIgnoreTransientOshiConnectDisconnectSecondsConfig()
		{
		return(IGNORE_TRANSIENT_OSHI_CONNECT_DISCONNECT_SECONDS);
		}


	public long  getNumIgnoredTransientDisconnectsReconnects()
		{
		return(numIgnoredTransientDisconnectsReconnects);
		}


	public long  getIgnoredTransientDisconnectsReconnectsTotalMillis()
		{
		return(ignoredTransientDisconnectsReconnectsTotalMillis);
		}


	/**
	 * Returns the live list, not a copy; the next executeCalculation clears and refills it.
	 */
	public ArrayList<CalculateOshiDaemonAvailabilityElement>  getStatisticElementsList()
		{
		return(statisticElementsList);
		}

}
