/*
 * Holds one memory snapshot read from a JSON object: physical and virtual memory sizes in GiB,
 * hard page fault and swap page-out counters, and the interval the deltas cover. The constructor
 * reads each value by key with -1 as the fallback, the getters return them unchanged, and
 * toJsonObject writes them under the same keys the constructor reads. Nothing is computed here:
 * totals, deltas, rates and the percentage arrive already derived in the input.
 */
package com.galnemex.oshialertprocessor.oshi;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public class MemoryInfo extends AbstractInfo
{
  /**
   * Length in milliseconds of the interval that the delta fields below cover; -1 when the key is
   * absent.
   */
  private final long infoDeltaMillis;

  /**
   * Sizes in GiB held as floats; a -1 marks a missing key rather than a size, so code comparing
   * these against a limit has to rule out -1 first.
   */
  private final float totalPhysicalMemoryGib;
  private final float usedPhysicalMemoryGib;
  private final float availablePhysicalMemoryGib;
  /**
   * Taken as given from the input, not worked out from the available and total GiB values above.
   */
  private final float availablePhysicalMemoryPercent;

  private final float maxVirtualMemoryGib;
  private final float totalVirtualMemoryGib;
  private final float usedVirtualMemoryGib;
  private final float availableVirtualMemoryGib;

  /**
   * Each counter comes as a running total, the change over infoDeltaMillis and a per-second rate,
   * read separately; for example a delta of 300 over 60000 ms matches a rate of 5 only if the
   * input says so.
   */
  private final long totalHardPageFaults;
  private final long deltaHardPageFaults;
  private final long hardPageFaultsPerSecond;

  /**
   * Same total, delta and per-second triple, here for pages written to swap.
   */
  private final long totalPagesWrittenToSwap;
  private final long deltaPagesWrittenToSwap;
  private final long pagesWrittenToSwapPerSecond;

  public MemoryInfo(JsonObject o)
  {
    super(o);

    // Every field falls back to -1 on a missing key, so a missing value can't be told apart from a
    // reported -1.
    infoDeltaMillis = o.getLong("infoDeltaMillis", -1);

    totalPhysicalMemoryGib = o.getFloat("totalPhysicalMemoryGib", -1);
    usedPhysicalMemoryGib = o.getFloat("usedPhysicalMemoryGib", -1);
    availablePhysicalMemoryGib = o.getFloat("availablePhysicalMemoryGib", -1);
    availablePhysicalMemoryPercent = o.getFloat("availablePhysicalMemoryPercent", -1);

    maxVirtualMemoryGib = o.getFloat("maxVirtualMemoryGib", -1);
    totalVirtualMemoryGib = o.getFloat("totalVirtualMemoryGib", -1);
    usedVirtualMemoryGib = o.getFloat("usedVirtualMemoryGib", -1);
    availableVirtualMemoryGib = o.getFloat("availableVirtualMemoryGib", -1);

    totalHardPageFaults = o.getLong("totalHardPageFaults", -1);
    deltaHardPageFaults = o.getLong("deltaHardPageFaults", -1);
    hardPageFaultsPerSecond = o.getLong("hardPageFaultsPerSecond", -1);

    totalPagesWrittenToSwap = o.getLong("totalPagesWrittenToSwap", -1);
    deltaPagesWrittenToSwap = o.getLong("deltaPagesWrittenToSwap", -1);
    pagesWrittenToSwapPerSecond = o.getLong("pagesWrittenToSwapPerSecond", -1);
  }

  public long getInfoDeltaMillis()
  {
    return infoDeltaMillis;
  }

  public float getTotalPhysicalMemoryGib()
  {
    return totalPhysicalMemoryGib;
  }

  public float getUsedPhysicalMemoryGib()
  {
    return usedPhysicalMemoryGib;
  }

  public float getAvailablePhysicalMemoryGib()
  {
    return availablePhysicalMemoryGib;
  }

  public float getAvailablePhysicalMemoryPercent()
  {
    return availablePhysicalMemoryPercent;
  }

  public float getMaxVirtualMemoryGib()
  {
    return maxVirtualMemoryGib;
  }

  public float getTotalVirtualMemoryGib()
  {
    return totalVirtualMemoryGib;
  }

  public float getUsedVirtualMemoryGib()
  {
    return usedVirtualMemoryGib;
  }

  public float getAvailableVirtualMemoryGib()
  {
    return availableVirtualMemoryGib;
  }

  public long getTotalHardPageFaults()
  {
    return totalHardPageFaults;
  }

  public long getDeltaHardPageFaults()
  {
    return deltaHardPageFaults;
  }

  public long getHardPageFaultsPerSecond()
  {
    return hardPageFaultsPerSecond;
  }

  public long getTotalPagesWrittenToSwap()
  {
    return totalPagesWrittenToSwap;
  }

  public long getDeltaPagesWrittenToSwap()
  {
    return deltaPagesWrittenToSwap;
  }

  public long getPagesWrittenToSwapPerSecond()
  {
    return pagesWrittenToSwapPerSecond;
  }

  @Override
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();
    // Base class members go in first, then each field below under the key the constructor reads it
    // from.
    appendAbstractToJsonObject(o);

    o.add("infoDeltaMillis", infoDeltaMillis);

    o.add("totalPhysicalMemoryGib", totalPhysicalMemoryGib);
    o.add("usedPhysicalMemoryGib", usedPhysicalMemoryGib);
    o.add("availablePhysicalMemoryGib", availablePhysicalMemoryGib);
    o.add("availablePhysicalMemoryPercent", availablePhysicalMemoryPercent);

    o.add("maxVirtualMemoryGib", maxVirtualMemoryGib);
    o.add("totalVirtualMemoryGib", totalVirtualMemoryGib);
    o.add("usedVirtualMemoryGib", usedVirtualMemoryGib);
    o.add("availableVirtualMemoryGib", availableVirtualMemoryGib);

    o.add("totalHardPageFaults", totalHardPageFaults);
    o.add("deltaHardPageFaults", deltaHardPageFaults);
    o.add("hardPageFaultsPerSecond", hardPageFaultsPerSecond);

    o.add("totalPagesWrittenToSwap", totalPagesWrittenToSwap);
    o.add("deltaPagesWrittenToSwap", deltaPagesWrittenToSwap);
    o.add("pagesWrittenToSwapPerSecond", pagesWrittenToSwapPerSecond);

    return o;
  }
}
