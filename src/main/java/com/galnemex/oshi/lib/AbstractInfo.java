/*
 * Base class for system snapshots that carry a timestamp, each tagged with one OSHISubject.
 * Subclasses pass the subject and their creation time to the constructor. Their toJsonObject calls
 * appendAbstractToJsonObject and then adds their own fields. compareTo orders snapshots by
 * timestamp, which CircularInfoList uses when it sorts.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonObject;

public abstract class AbstractInfo implements Comparable<AbstractInfo> {

    // ===== OSHISubject enum =========================================================================================
    public enum OSHISubject {OPERATING_SYSTEM, CPU, MEMORY, PROCESS_LIST, DISK, FILE_SYSTEM, NETWORK, NETWORK_CONNECTIONS_LIST}

    /**
     * Matches the enum constant name ignoring case, so "cpu" and "Cpu" both give CPU. Returns null
     * when nothing matches, and also for null input, because equalsIgnoreCase(null) is false.
     */
    public static OSHISubject stringToOSHISubject(String oshiSubjectAsString) {
        for (OSHISubject oshiSubject : OSHISubject.values()) {
            if (oshiSubject.toString().equalsIgnoreCase(oshiSubjectAsString)) {
                return oshiSubject;
            }
        }

        return null;
    }


	// ===== fields ===================================================================================================
    private final OSHISubject oshiSubject;
    private final long infoTimestamp;


    // ===== constructor ==============================================================================================
    public AbstractInfo(OSHISubject oshiSubject, long infoTimestamp) {
        this.oshiSubject = oshiSubject;
        this.infoTimestamp = infoTimestamp;
    }


	// ===== methods ==================================================================================================
    public OSHISubject getOshiSubject() {
        return(this.oshiSubject);
    }

    public long getInfoTimestamp() {
        return(this.infoTimestamp);
    }

    @Override
    public int compareTo(AbstractInfo otherAbstractInfo) {
        // Orders oldest first. Long.compare avoids the overflow that subtracting two longs could
        // cause.
        return(Long.compare(this.infoTimestamp, otherAbstractInfo.infoTimestamp));
    }

    public void appendAbstractToJsonObject(JsonObject o) {
        o.add("oshiSubject", this.oshiSubject.toString());
        o.add("infoTimestamp", this.infoTimestamp);
    }

    public abstract JsonObject toJsonObject();

}
