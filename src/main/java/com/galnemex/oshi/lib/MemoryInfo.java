/*
 * Takes one memory snapshot from an OSHI GlobalMemory at construction, converting byte counts to
 * GiB floats and, when given the preceding snapshot, deriving elapsed time and counter deltas
 * against it. Callers chain snapshots by passing each new instance the one before it. The first
 * instance in a chain keeps -1 in every delta field. The per-second getters divide those deltas by
 * the elapsed milliseconds. toJsonObject writes the common header, the stored values and the
 * derived rates into one JSON object.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import oshi.hardware.GlobalMemory;
import oshi.hardware.VirtualMemory;

public class MemoryInfo extends AbstractInfo {
	/**
	 * Milliseconds since the previous snapshot, taken as the difference of the two
	 * getInfoTimestamp values; it stays -1 when no previous snapshot was passed, which the rate
	 * getters treat as meaning no rate is available.
	 */
	private long infoDeltaMillis = -1;

	// physical memory
	private final float totalPhysicalMemoryGib;
	private final float usedPhysicalMemoryGib;
	private final float availablePhysicalMemoryGib;

	// virtual memory
	private final float maxVirtualMemoryGib;

	private final float totalVirtualMemoryGib;
	private final float usedVirtualMemoryGib;
	private final float availableVirtualMemoryGib;

	private final long totalHardPageFaults;
	private long deltaHardPageFaults = -1L;

	private final long totalPagesWrittenToSwap;
	private long deltaPagesWrittenToSwap = -1L;


	public MemoryInfo(GlobalMemory globalMemory, MemoryInfo previousMemoryInfo) {
		super(AbstractInfo.OSHISubject.MEMORY, System.currentTimeMillis());

		if (previousMemoryInfo != null) {
			infoDeltaMillis = getInfoTimestamp() - previousMemoryInfo.getInfoTimestamp();
		}

		// physical memory
		long totalPhysicalMemoryBytes = globalMemory.getTotal();
		long availablePhysicalMemoryBytes = globalMemory.getAvailable();

		// bytes to GiB (1024^3)
		totalPhysicalMemoryGib = totalPhysicalMemoryBytes / 1073741824F;
		availablePhysicalMemoryGib = availablePhysicalMemoryBytes / 1073741824F;
		// Used memory is derived rather than read: with 8.0 GiB total and 2.5 GiB available this
		// stores 5.5.
		usedPhysicalMemoryGib = totalPhysicalMemoryGib - availablePhysicalMemoryGib;


		// virtual memory
		VirtualMemory virtualMemory = globalMemory.getVirtualMemory();

		// max, total and used virtual memory
		long maxVirtualMemoryBytes = virtualMemory.getVirtualMax();
		long totalVirtualMemoryBytes = virtualMemory.getSwapTotal();
		long usedVirtualMemoryBytes = virtualMemory.getSwapUsed();

		maxVirtualMemoryGib = maxVirtualMemoryBytes / 1073741824F;

		totalVirtualMemoryGib = totalVirtualMemoryBytes / 1073741824F;
		usedVirtualMemoryGib = usedVirtualMemoryBytes / 1073741824F;
		// Available swap is derived the same way, as total minus used.
		availableVirtualMemoryGib = totalVirtualMemoryGib - usedVirtualMemoryGib;

		// hard page faults
		totalHardPageFaults = virtualMemory.getSwapPagesIn();
		// Swap pages read in are stored as the hard page fault count; the delta is computed only
		// when a previous snapshot exists, otherwise -1 remains.
		if (previousMemoryInfo != null) {
			deltaHardPageFaults = totalHardPageFaults - previousMemoryInfo.totalHardPageFaults;
		}


		// pages written to swap
		totalPagesWrittenToSwap = virtualMemory.getSwapPagesOut();
		if (previousMemoryInfo != null) {
			deltaPagesWrittenToSwap = totalPagesWrittenToSwap - previousMemoryInfo.totalPagesWrittenToSwap;
		}
	}

	public long getInfoDeltaMillis() {
		return infoDeltaMillis;
	}

	public float getTotalPhysicalMemoryGib() {
		return totalPhysicalMemoryGib;
	}

	public float getUsedPhysicalMemoryGib() {
		return usedPhysicalMemoryGib;
	}

	public float getAvailablePhysicalMemoryGib() {
		return availablePhysicalMemoryGib;
	}

	public float getAvailablePhysicalMemoryPercent() {
		// Gives the percentage of physical memory still available: 2.0 of 8.0 GiB gives 25.0. A
		// total of 0 makes the float division yield NaN or Infinity rather than throw.
		return (float) (availablePhysicalMemoryGib * 100F / totalPhysicalMemoryGib);
	}

	public float getMaxVirtualMemoryGib() {
		return maxVirtualMemoryGib;
	}

	public float getTotalVirtualMemoryGib() {
		return totalVirtualMemoryGib;
	}

	public float getUsedVirtualMemoryGib() {
		return usedVirtualMemoryGib;
	}

	public float getAvailableVirtualMemoryGib() {
		return availableVirtualMemoryGib;
	}

	public long getTotalHardPageFaults() {
		return totalHardPageFaults;
	}
	
	public long getDeltaHardPageFaults() {
		return deltaHardPageFaults;
	}

	public long getHardPageFaultsPerSecond() {
		// A rate needs both a positive interval and a computed delta, otherwise -1 is returned.
		// For example, 500 faults over 2000 ms is 0.25 per ms, rounded to 250 per second.
		if ( (infoDeltaMillis > 0) && (deltaHardPageFaults != -1) ) {
			double hardPageFaultsPerMilli = (double) deltaHardPageFaults / (double) infoDeltaMillis;
			return Math.round(hardPageFaultsPerMilli * 1000D);
		} else {
			return -1;
		}
	}

	public long getTotalPagesWrittenToSwap() {
		return totalPagesWrittenToSwap;
	}

	public long getDeltaPagesWrittenToSwap() {
		return deltaPagesWrittenToSwap;
	}

	public long getPagesWrittenToSwapPerSecond() {
		// Applies the same rule as the hard page fault rate, here to the swap-out delta.
		if ( (infoDeltaMillis > 0) && (deltaPagesWrittenToSwap != -1) ) {
			double pagesWrittenToSwapPerMilli = (double) deltaPagesWrittenToSwap / (double) infoDeltaMillis;
			return Math.round(pagesWrittenToSwapPerMilli * 1000D);
		} else {
			return -1;
		}
	}

	@Override
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();

		// The shared header fields from the base class go in first, then this snapshot's values.
		// Rates are computed at serialization time, so -1 appears wherever there was no previous
		// snapshot.
		appendAbstractToJsonObject(o);

		// info deltas
		o.add("infoDeltaMillis", infoDeltaMillis);

		// physical memory
		o.add("totalPhysicalMemoryGib", totalPhysicalMemoryGib);
		o.add("usedPhysicalMemoryGib", usedPhysicalMemoryGib);
		o.add("availablePhysicalMemoryGib", availablePhysicalMemoryGib);
		o.add("availablePhysicalMemoryPercent", getAvailablePhysicalMemoryPercent());

		// virtual memory
		o.add("maxVirtualMemoryGib", maxVirtualMemoryGib);

		o.add("totalVirtualMemoryGib", totalVirtualMemoryGib);
		o.add("usedVirtualMemoryGib", usedVirtualMemoryGib);
		o.add("availableVirtualMemoryGib", availableVirtualMemoryGib);

		// hard page faults
		o.add("totalHardPageFaults", totalHardPageFaults);
		o.add("deltaHardPageFaults", deltaHardPageFaults);
		o.add("hardPageFaultsPerSecond", getHardPageFaultsPerSecond());
		
		// pages written to swap
		o.add("totalPagesWrittenToSwap", totalPagesWrittenToSwap);
		o.add("deltaPagesWrittenToSwap", deltaPagesWrittenToSwap);
		o.add("pagesWrittenToSwapPerSecond", getPagesWrittenToSwapPerSecond());

		return o;
	}
}
