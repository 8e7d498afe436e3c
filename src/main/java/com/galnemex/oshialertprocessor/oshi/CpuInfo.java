/*
 * Holds one CPU snapshot read from JSON: processor counts, frequencies, load, and the
 * context-switch and interrupt counters. Every field falls back to -1 when its key is absent.
 * toJsonObject writes the base fields and then the same keys, so a record rebuilt from its own
 * output carries the same values.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class CpuInfo extends AbstractInfo{
	
	private final long infoDeltaMillis;			// time difference between the previous and current infoTimestamp
	private final int physicalProcessorCount;
	private final int logicalProcessorCount;
	private final long logicalProcessorsCurrentFrequencyHz;
	private final long logicalProcessorsMaxFrequencyHz;
	private final float systemCpuLoadPercent;
	
	/**
	 * Total, delta and per-second values are stored exactly as sent; nothing here derives the
	 * delta or the rate from the totals, so they need not agree.
	 */
	private final long totalContextSwitches;
	private final long deltaContextSwitches;
	private final long contextSwitchesPerSecond;

	private final long totalInterrupts;
	private final long deltaInterrupts;
	private final long interruptsPerSecond;
	
	
	/**
	 * super(o) reads the subject and timestamp from the same object; a -1 sent by the producer
	 * cannot be told apart from a missing key.
	 */
	public CpuInfo(JsonObject o) {
		super(o);
		
		// read in constructor:
		this.infoDeltaMillis = o.getLong("infoDeltaMillis", -1);
		this.physicalProcessorCount = o.getInt("physicalProcessorCount", -1);
		this.logicalProcessorCount = o.getInt("logicalProcessorCount", -1);
		this.logicalProcessorsCurrentFrequencyHz = o.getLong("logicalProcessorsCurrentFrequencyHz", -1);
		this.logicalProcessorsMaxFrequencyHz = o.getLong("logicalProcessorsMaxFrequencyHz", -1);
		// A missing load reads as -1.0, a value no real percentage takes.
		this.systemCpuLoadPercent = o.getFloat("systemCpuLoadPercent", -1);
		
		this.totalContextSwitches = o.getLong("totalContextSwitches", -1);
		this.deltaContextSwitches = o.getLong("deltaContextSwitches", -1);
		this.contextSwitchesPerSecond = o.getLong("contextSwitchesPerSecond", -1);

		this.totalInterrupts = o.getLong("totalInterrupts", -1);
		this.deltaInterrupts = o.getLong("deltaInterrupts", -1);
		this.interruptsPerSecond = o.getLong("interruptsPerSecond", -1);
		
	}
		

	public long getInfoDeltaMillis() {
		return infoDeltaMillis;
	}


	public int getPhysicalProcessorCount() {
		return physicalProcessorCount;
	}


	public int getLogicalProcessorCount() {
		return logicalProcessorCount;
	}


	public long getLogicalProcessorsCurrentFrequencyHz() {
		return logicalProcessorsCurrentFrequencyHz;
	}


	public long getLogicalProcessorsMaxFrequencyHz() {
		return logicalProcessorsMaxFrequencyHz;
	}


	public float getSystemCpuLoadPercent() {
		return systemCpuLoadPercent;
	}


	public long getTotalContextSwitches() {
		return totalContextSwitches;
	}


	public long getDeltaContextSwitches() {
		return deltaContextSwitches;
	}


	public long getContextSwitchesPerSecond() {
		return contextSwitchesPerSecond;
	}


	public long getTotalInterrupts() {
		return totalInterrupts;
	}


	public long getDeltaInterrupts() {
		return deltaInterrupts;
	}


	public long getInterruptsPerSecond() {
		return interruptsPerSecond;
	}


	/**
	 * Each key written here matches the one the constructor reads, so the output can be fed back
	 * into new CpuInfo(..).
	 */
	@Override
	public JsonObject toJsonObject() {
		
		JsonObject o = new JsonObject();
		
		appendAbstractToJsonObject(o);
		
		o.add("infoDeltaMillis", this.infoDeltaMillis);
		o.add("physicalProcessorCount", this.physicalProcessorCount);
		o.add("logicalProcessorCount", this.logicalProcessorCount);
		o.add("logicalProcessorsCurrentFrequencyHz", this.logicalProcessorsCurrentFrequencyHz);
		o.add("logicalProcessorsMaxFrequencyHz", this.logicalProcessorsMaxFrequencyHz);
		o.add("systemCpuLoadPercent", this.systemCpuLoadPercent);
		o.add("totalContextSwitches", this.totalContextSwitches);
		o.add("deltaContextSwitches", this.deltaContextSwitches);
		o.add("contextSwitchesPerSecond", this.contextSwitchesPerSecond);
		o.add("totalInterrupts", this.totalInterrupts);
		o.add("deltaInterrupts", this.deltaInterrupts);
		o.add("interruptsPerSecond", this.interruptsPerSecond);

		return o;
			
	}
	
	
}
