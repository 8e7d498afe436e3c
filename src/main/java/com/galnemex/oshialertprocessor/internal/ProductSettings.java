/*
 * Holds product-wide constants: the name and version, the minimum versions required of companion
 * products, database nicknames and file names, and the default collect interval. It also provides
 * a numeric ordering of major.minor.patch version strings.
 */
package com.galnemex.oshialertprocessor.internal;

public class ProductSettings
	{
	//Toplevel product settings
	public static final String PRODUCT_NAME = "GALNEMEX-OSHI-AlertProcessor";
	/**
	 * This must stay in major.minor.patch form, because compareProductVersion parses exactly three
	 * numeric parts.
	 */
	public static final String PRODUCT_VERSION = "1.0.7";//e.g. as 1.0.0
	public static final String PRODUCT_RELEASE_DATE = "8 May 2026";
	/**
	 * The minimum versions use the same three-part form so they can be checked with
	 * isEqualOrNewerProductVersion.
	 */
	public static final String MIN_REQUIRED_OSHI_DAEMON_PRODUCT_VERSION = "1.0.9";
	public static final String MIN_REQUIRED_JAVASCRIPT_PROCESSOR_PRODUCT_VERSION = "1.0.9";
	
	//Database settings
	public static final String USER_REPLICATION_DB_NICKNAME = "UserReplicationDB";
	public static final String USER_REPLICATION_DB_FILENAME = "UserReplication.db";
	public static final String SYSTEM_MONITORING_DB_NICKNAME = "SystemMonitoringDB";
	public static final String SYSTEM_MONITORING_DB_FILENAME = "SystemMonitoring.db";
	
	//Main processing settings
	public static final long DEFAULT_COLLECT_INTERVAL_SECONDS = 60L;
	
	
	/**
	 * The private constructor prevents instances; all members are static.
	 */
	private ProductSettings()
		{
		}
	
	
	/**
	 * @return negative, zero or positive if versionA is older than, equal to or newer than versionB
	 */
	public static int compareProductVersion(String versionA, String versionB)
		{
		// Fewer than three parts throw ArrayIndexOutOfBoundsException, non-numeric parts throw
		// NumberFormatException, and any parts after the third are ignored.
		final String[] partsA = versionA.split("\\.");
		final int majorNumberA = Integer.parseInt(partsA[0]);
		final int minorNumberA = Integer.parseInt(partsA[1]);
		final int patchNumberA = Integer.parseInt(partsA[2]);
		// Each version is packed into one integer, for example "1.0.7" becomes 1000007. Minor and
		// patch numbers must stay below 1000 for the order to hold, since "1.1000.0" packs to the
		// same 2000000 as "2.0.0".
		final Integer intA = majorNumberA * 1000000 + minorNumberA * 1000 + patchNumberA;
		
		final String[] partsB = versionB.split("\\.");
		final int majorNumberB = Integer.parseInt(partsB[0]);
		final int minorNumberB = Integer.parseInt(partsB[1]);
		final int patchNumberB = Integer.parseInt(partsB[2]);
		final Integer intB = majorNumberB * 1000000 + minorNumberB * 1000 + patchNumberB;
		
		return intA.compareTo(intB);
		}
	
	
	/**
	 * @return true if loadedProductVersion is equal or newer than specificProductVersion
	 */
	public static boolean isEqualOrNewerProductVersion(String loadedProductVersion, String specificProductVersion)
		{
		// For example, "1.0.7" against "1.0.9" compares 1000007 with 1000009, which is negative,
		// so the result is false; equal versions give true.
		final int comparison = compareProductVersion(loadedProductVersion, specificProductVersion);
		return(comparison >= 0);
		}
	}
