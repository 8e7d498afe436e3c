/*
 * Immutable interval during which no alive timestamps were recorded, as produced by
 * AliveTimestampFile's gap detection. It also offers the interval's length and a JSON form.
 */
package com.galnemex.oshialertprocessor.internal;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class AliveTimestampGap
	{
	private final long startTimestamp;
	private final long endTimestamp;
	
	
	public AliveTimestampGap(long startTimestamp, long endTimestamp)
		{
		// Equal or reversed timestamps are rejected, so getGapDurationMillis is always positive.
		if(startTimestamp >= endTimestamp) { throw new IllegalArgumentException("startTimestamp >= endTimestamp"); }
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		}
	
	
	public long getStartTimestamp()
		{
		return startTimestamp;
		}
	
	
	public long getEndTimestamp()
		{
		return endTimestamp;
		}
	
	
	public long getGapDurationMillis()
		{
		return endTimestamp - startTimestamp;
		}
	
	
	public JsonObject toJsonObject()
		{
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("startTimestamp", startTimestamp);
		jsonObject.add("endTimestamp", endTimestamp);
		// The duration is derived at serialization time; for example, start 1000 and end 121000
		// give 120000.
		jsonObject.add("gapDurationMillis", getGapDurationMillis());
		return jsonObject;
		}
	}
