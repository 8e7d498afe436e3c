package com.galnemex.oshialertprocessor.internal;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.tools.lib.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.queue.CircularFifoQueue;

/**
 * Alive-timestamp-file used to detect gaps (out-of-commission intervals).
 */
public class AliveTimestampFile
	{
	private static final String ALIVE_TIMESTAMP_FILE_NAME = "AliveTimestampFile.dat";
	/**
	 * 1440 * 100 = 144000 entries. Older ones are evicted first.
	 */
	private static final int MAX_TIMESTAMP_ENTRIES = 1440 * 100;//Keep a record of at most this many timestamps
	/**
	 * Also used as the shrink interval: the file is rewritten on the 121st addition after the
	 * queue is full.
	 */
	private static final int ALIVE_TIMESTAMP_GAP_SECONDS = 120;//Allow for this much gap in heartbeat file
	
	private final HTTPdLogAdapterInterface log;
	private final File aliveTimestampFile;
	private final CircularFifoQueue<Long> circularFifoQueue;
	private volatile int shrinkIntervalCounter = 0;
	private volatile List<AliveTimestampGap> aliveTimestampGapList = null;
	
	
	/**
	 * Constructor is synchronized on aliveTimestampFile object
	 */
	public AliveTimestampFile(ServerContext serverContext) throws IOException
		{
		log = serverContext.getLogAdapter();
		
		final File internalDataDirectory = InternalDataLib.getInternalDataDirectory(serverContext.getAlertProcessorProperties());
		// All state is guarded by this per-instance File object. Other instances pointing at the
		// same file are not serialized with this one.
		aliveTimestampFile = new File(internalDataDirectory.getCanonicalPath() + File.separator + ALIVE_TIMESTAMP_FILE_NAME);
		
		circularFifoQueue = new CircularFifoQueue<>(MAX_TIMESTAMP_ENTRIES);
		
		//Read existing file
		synchronized(aliveTimestampFile)
			{
			if(aliveTimestampFile.exists())
				{
				//Read the timestamps into the CircularFifoQueue
				try(final BufferedReader br = new BufferedReader(new FileReader(aliveTimestampFile)))
					{
					for(String line = br.readLine(); line != null; line = br.readLine())
						{
						// Lines must be oldest first so that only the newest 144000 are kept. An
						// empty or non-numeric line throws NumberFormatException out of the
						// constructor.
						circularFifoQueue.add(Long.parseLong(line));
						}
					}
				}
			}
		}
	
	
	/**
	 * Add one timestamp line to the file.
	 */
	public void addTimestamp() throws IOException
		{
		final long timestamp = System.currentTimeMillis();
		
		synchronized(aliveTimestampFile)
			{
			circularFifoQueue.add(timestamp);
			
			try(final BufferedWriter bw = new BufferedWriter(new FileWriter(aliveTimestampFile, true)))//Append
				{
				bw.write("" + timestamp);
				bw.newLine();
				}
			
			// Runs after the new timestamp is added, so the downtime since the last recorded run
			// is reported as a gap.
			if(aliveTimestampGapList == null)//Detect gaps only once, on the first call
				{
				//Detect & log any gaps in CircularFifoQueue
				aliveTimestampGapList = calculateAliveTimestampGapList();
				for(AliveTimestampGap aliveTimestampGap : aliveTimestampGapList)
					{
					final long startTimestamp = aliveTimestampGap.getStartTimestamp();
					final long endTimestamp = aliveTimestampGap.getEndTimestamp();
					final long gapSeconds = (endTimestamp - startTimestamp) / 1000L;
					log.message(7, this.getClass().getSimpleName() + " | gap from " + Utils.formatTimestamp(startTimestamp) + " to " + Utils.formatTimestamp(endTimestamp) + " | duration = " + gapSeconds  + " seconds");
					}
				}
			
			//If the CircularFifoQueue is not full then only append timestamps.
			//Once it is full, rewrite the whole CircularFifoQueue as the file after every 120 further additions.
			
			if(circularFifoQueue.size() == circularFifoQueue.maxSize())
				{
				// Between rewrites the file holds up to 121 more lines than the queue.
				shrinkIntervalCounter++;
				if(shrinkIntervalCounter > ALIVE_TIMESTAMP_GAP_SECONDS)
					{
					//Write the whole CircularFifoQueue back to the file (shrink the file)
					shrinkFile();
					shrinkIntervalCounter = 0;
					}
				}
			}
		}
	
	
	/**
	 * @return the oldest timestamp still kept.
	 * Returns -1 if there are no timestamps.
	 */
	public long getOldestTimestamp()
		{
		synchronized(aliveTimestampFile)
			{
			if(circularFifoQueue.isEmpty()) { return -1L;}//no timestamps
			// Index 0 is the head, which holds the oldest kept timestamp.
			return circularFifoQueue.get(0);
			}
		}
	
	
	/**
	 * @return the newest timestamp still kept.
	 * Returns -1 if there are no timestamps.
	 */
	public long getNewestTimestamp()
		{
		synchronized(aliveTimestampFile)
			{
			if(circularFifoQueue.isEmpty()) { return -1L;}//no timestamps
			return circularFifoQueue.get(circularFifoQueue.size() -1);
			}
		}
	
	
	/**
	 * @return list of alive-timestamp-gaps.
	 *            Contains zero elements if no gaps were detected or detection has not run yet.
	 */
	public List<AliveTimestampGap> getAliveTimestampGapList()
		{
		final ArrayList<AliveTimestampGap> resultList;
		synchronized(aliveTimestampFile)
			{
			resultList = new ArrayList<>();
			
			// A copy is returned, so callers cannot change the stored list.
			if(aliveTimestampGapList != null) { resultList.addAll(aliveTimestampGapList); }
			}
		return resultList;
		}
	
	
	/**
	 * Keep the whole CircularFifoQueue and write it to the file
	 */
	private void shrinkFile() throws IOException
		{
		synchronized(aliveTimestampFile)
			{
			try(final BufferedWriter bw = new BufferedWriter(new FileWriter(aliveTimestampFile)))//Erase and write
				{
				for(long timestamp : circularFifoQueue)
					{
					bw.write("" + timestamp);
					bw.newLine();
					}
				}
			}
		}
	
	
	/**
	 * Detect gaps in CircularFifoQueue ... could be MANY
	 */
	private List<AliveTimestampGap> calculateAliveTimestampGapList()
		{
		// 120 * 1000 = 120000 ms. For example, neighbours 1000 and 121000 form a gap, but 1000 and
		// 120999 do not.
		final long aliveTimestampGapMillis = ALIVE_TIMESTAMP_GAP_SECONDS * 1000L;
		final ArrayList<AliveTimestampGap> resultList = new ArrayList<>();
		
		synchronized(aliveTimestampFile)
			{
			long startTimestamp = -1L;
			for(long timestamp : circularFifoQueue)
				{
				if(startTimestamp != -1L)
					{
					if(timestamp - startTimestamp >= aliveTimestampGapMillis)
						{
						//This is a gap of at least ALIVE_TIMESTAMP_GAP_SECONDS
						final AliveTimestampGap aliveTimestampGap = new AliveTimestampGap(startTimestamp, timestamp);
						resultList.add(aliveTimestampGap);
						}
					}
				// Only adjacent entries are compared. A backwards clock step gives a negative
				// difference and is never a gap, so the constructor's start < end check always
				// holds here.
				startTimestamp = timestamp;
				}
			}
		
		return resultList;
		}
	}
