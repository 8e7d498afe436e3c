/*
 * Samples processor counts, frequencies, load, context switches and interrupts from an OSHI
 * CentralProcessor. Deltas and per-second rates come from the previous sample passed in. Callers
 * chain samples: each new CpuInfo is built from the one before it, whose load ticks and counter
 * totals give the baseline. The first sample has no predecessor, so it blocks for
 * collectDataMillis to measure load instead. Values that cannot be derived stay at -1, and the
 * rate getters and toJsonObject pass that -1 through.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import oshi.hardware.CentralProcessor;

public class CpuInfo extends AbstractInfo {

    // ===== fields ===================================================================================================
    private long infoDeltaMillis = -1;                             // milliseconds between this and the previous call of CpuInfo constructor
    private final int physicalProcessorCount;                      // number of physical processors
    private final int logicalProcessorCount;                       // number of logical processors
    private final long logicalProcessorsCurrentFrequencyHz;        // current frequency of logical processors (mean), -1 if not available
    private final long logicalProcessorsMaxFrequencyHz;            // max frequency of processor, -1 if not available
    /**
     * Kept so the next CpuInfo can compute load since this sample through
     * getSystemCpuLoadBetweenTicks.
     */
    private final long[] systemCpuLoadTicks;                       // system cpu current ticks
    private final float systemCpuLoadPercent;                      // system cpu current load
    private final long totalContextSwitches;                       // total amount of context switches
    private long deltaContextSwitches = -1;                        // context switches between this and the previous call of CpuInfo constructor
    private final long totalInterrupts;                            // total amount of interrupts
    private long deltaInterrupts = -1;                             // interrupts between this and the previous call of CpuInfo constructor


    // ===== constructor ==============================================================================================
    public CpuInfo(CentralProcessor centralProcessor, CpuInfo previousCpuInfo, long collectDataMillis) {
        // The timestamp is taken before any sampling, so on a first sample it comes before the
        // blocking load measurement. infoDeltaMillis is therefore the gap between constructor
        // starts.
        super(OSHISubject.CPU, System.currentTimeMillis());

        // exceptions
        if ((previousCpuInfo == null) && (collectDataMillis < 1)) {
            throw new IllegalArgumentException("Invalid value for collectDataMillis");
        }

        // calculate delta time to previousCpuInfo
        if (previousCpuInfo != null) {
            // The rate getters treat zero or a negative gap as unknown.
            this.infoDeltaMillis = this.getInfoTimestamp() - previousCpuInfo.getInfoTimestamp();
        }

        // physical processor count
        this.physicalProcessorCount = centralProcessor.getPhysicalProcessorCount();


        // logical processor count
        this.logicalProcessorCount = centralProcessor.getLogicalProcessorCount();


        // current frequency
        long[] logicalProcessorsCurrentFrequencies = centralProcessor.getCurrentFreq();
        if ((logicalProcessorsCurrentFrequencies == null) || (logicalProcessorsCurrentFrequencies.length == 0)) {
            this.logicalProcessorsCurrentFrequencyHz = -1;
        }
        else {
            // Mean of the per-core readings, rounded. For example {2000000000, 3000000000} sums to
            // 5000000000 and gives 2500000000 Hz. The sum is cast to double before dividing so the
            // fraction survives until Math.round.
            long sum = 0;
            for (long f : logicalProcessorsCurrentFrequencies) {
                sum += f;
            }

            if (sum <= 0) {
                this.logicalProcessorsCurrentFrequencyHz = -1;
            }
            else {
                this.logicalProcessorsCurrentFrequencyHz = Math.round((double) sum / logicalProcessorsCurrentFrequencies.length);
            }
        }

        // max frequency of processor
        long processorMaxFrequency = centralProcessor.getMaxFreq();
        // A zero or negative max frequency is treated as unknown and stored as -1.
        if (processorMaxFrequency <= 0) {
            this.logicalProcessorsMaxFrequencyHz = -1;
        }
        else {
            this.logicalProcessorsMaxFrequencyHz = processorMaxFrequency;
        }


        // system cpu load
        this.systemCpuLoadTicks = centralProcessor.getSystemCpuLoadTicks();

        if (previousCpuInfo == null) {
            // this is the first call of this constructor --> we sleep for collectDataMillis and evaluate the cpu usage during this time
            this.systemCpuLoadPercent = (float) (centralProcessor.getSystemCpuLoad(collectDataMillis) * 100);
        }
        else {
            // there was a previous call of this constructor --> we evaluate the usage based on that
            this.systemCpuLoadPercent = (float) (centralProcessor.getSystemCpuLoadBetweenTicks(previousCpuInfo.systemCpuLoadTicks) * 100);
        }


        // context switches
        this.totalContextSwitches = centralProcessor.getContextSwitches();
        if (previousCpuInfo != null) {
            // Difference between the cumulative counters of this sample and the previous one. It
            // stays -1 for a first sample.
            this.deltaContextSwitches = this.totalContextSwitches - previousCpuInfo.totalContextSwitches;
        }


        // interrupts
        this.totalInterrupts = centralProcessor.getInterrupts();
        if (previousCpuInfo != null) {
            this.deltaInterrupts = this.totalInterrupts - previousCpuInfo.totalInterrupts;
        }
    }


    // ===== methods ==================================================================================================
    public long getInfoDeltaMillis() {
        return(this.infoDeltaMillis);
    }

    public int getPhysicalProcessorCount() {
        return(this.physicalProcessorCount);
    }

    public int getLogicalProcessorCount() {
        return(this.logicalProcessorCount);
    }

    public long getLogicalProcessorsCurrentFrequencyHz() {
        return(this.logicalProcessorsCurrentFrequencyHz);
    }

    public long getLogicalProcessorsMaxFrequencyHz() {
        return(this.logicalProcessorsMaxFrequencyHz);
    }

    /**
     * OSHI's load fraction multiplied by 100 in the constructor, so a load of 0.37 reads as 37.0.
     */
    public float getSystemCpuLoadPercent() {
        return(this.systemCpuLoadPercent);
    }

    public long getTotalContextSwitches() {
        return(this.totalContextSwitches);
    }

    public long getDeltaContextSwitches() {
        return(this.deltaContextSwitches);
    }

    public long getContextSwitchesPerSecond() {
        // Needs a positive time gap and a known delta. For example, 500 switches over 250 ms is 2
        // per ms, rounded to 2000 per second; otherwise the result is -1.
        if ((this.infoDeltaMillis > 0) && (this.deltaContextSwitches != -1)) {
            double contextSwitchesPerMilli = (double) this.deltaContextSwitches / this.infoDeltaMillis;
            return(Math.round(contextSwitchesPerMilli * 1000.0));
        }
        else {
            return(-1);
        }
    }

    public long getTotalInterrupts() {
        return(this.totalInterrupts);
    }

    public long getDeltaInterrupts() {
        return(this.deltaInterrupts);
    }

    public long getInterruptsPerSecond() {
        // Same scheme as for context switches: 30 interrupts over 1500 ms is 0.02 per ms, which
        // gives 20 per second.
        if ((this.infoDeltaMillis > 0) && (this.deltaInterrupts != -1)) {
            double interruptsPerMilli = (double) this.deltaInterrupts / this.infoDeltaMillis;
            return(Math.round(interruptsPerMilli * 1000.0));
        }
        else {
            return(-1);
        }
    }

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
        // Rates are computed at serialisation time, so they are -1 in the JSON of a first sample.
        o.add("contextSwitchesPerSecond", this.getContextSwitchesPerSecond());
        o.add("totalInterrupts", this.totalInterrupts);
        o.add("deltaInterrupts", this.deltaInterrupts);
        o.add("interruptsPerSecond", this.getInterruptsPerSecond());

        return(o);
    }

}
