/*
 * Value object for one point on an availability timeline: a timestamp, one of four type codes and
 * an editable comment. A nested comparator sorts elements by timestamp, and toJsonObject gives the
 * JSON form for output.
 */
package com.galnemex.oshialertprocessor.product;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public class CalculateOshiDaemonAvailabilityElement
{

	public static final int  ELEMENT_TYPE_START_GAP = 1;
	public static final int  ELEMENT_TYPE_END_GAP = 2;
	public static final int  ELEMENT_TYPE_OSHI_CONNECT = 3;
	public static final int  ELEMENT_TYPE_OSHI_DISCONNECT = 4;

	/**
	 * Holds the same four codes as the constants above; the constructor rejects any other value
	 * with IllegalArgumentException.
	 */
	public static final HashSet<Integer>  VALID_ELEMENT_TYPES_SET = new HashSet<Integer>(Arrays.asList(new Integer[] {1, 2, 3, 4}));

	private final long  timestamp;
	private final int   elementType;
	/**
	 * Mutable because the availability calculation rewrites it to mark transient disconnects and
	 * reconnects.
	 */
	private String      comment = "";


	/**
	 * Orders ascending by timestamp only; element type plays no part, so equal timestamps compare
	 * as equal.
	 */
	public static class CalculateOshiDaemonAvailabilityElementTimestampComparator implements Comparator<CalculateOshiDaemonAvailabilityElement>
		{
		public int compare(CalculateOshiDaemonAvailabilityElement e1, CalculateOshiDaemonAvailabilityElement e2)
			{
			return(Long.compare(e1.timestamp, e2.timestamp));
			}
		}


	public CalculateOshiDaemonAvailabilityElement(long timestamp, int elementType, String comment)
		{
		if(VALID_ELEMENT_TYPES_SET.contains(elementType) != true)
			{
			throw new IllegalArgumentException("Invalid element type = " + elementType);
			}
		this.timestamp = timestamp;
		this.elementType = elementType;
		this.comment = comment;
		}


	public long getTimestamp()
		{
		return(timestamp);
		}

		
	public int getElementType()
		{
		return(elementType);
		}

		
	public String getComment()
		{
		return(comment);
		}

		
	public void setComment(String comment)
		{
		this.comment = comment;
		}


	/**
	 * Codes outside 1 to 4 yield "???".
	 */
	public static String elementTypeToString(int elementType)
		{
		switch(elementType)
			{
			case ELEMENT_TYPE_START_GAP:        return("Alert Processor availability gap start");
			case ELEMENT_TYPE_END_GAP:          return("Alert Processor availability gap end");
			case ELEMENT_TYPE_OSHI_CONNECT:     return("OSHI Daemon connect");
			case ELEMENT_TYPE_OSHI_DISCONNECT:  return("OSHI Daemon disconnect");
			default:                            return("???");
			}
		}


	/**
	 * The JSON carries both the numeric type and its text label.
	 */
	public JsonObject toJsonObject()
		{
		JsonObject  o = new JsonObject();
		o.add("timestamp", timestamp);
		o.add("elementType", elementType);
		o.add("elementTypeAsString", elementTypeToString(elementType));
		o.add("comment", comment);
		return(o);
		}

}
