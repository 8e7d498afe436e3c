/*
 * Captures a one-time snapshot of operating-system identity and counters from an OSHI
 * OperatingSystem, tagged with the OPERATING_SYSTEM subject and the current time, and turns it
 * into JSON. Every value is read once in the constructor into a final field. The getters and
 * toJsonObject therefore repeat that snapshot and never query the system again.
 */
package com.galnemex.oshi.lib;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import oshi.software.os.OperatingSystem;

public class OperatingSystemInfo extends AbstractInfo
{
	private final String osManufacturer;
	private final String osFamily;
   private final String osVersion; 
   private final String osBuildNumber; 
	private final long systemBootTimestamp;
	private final long systemUpTimeSeconds;
	private final int processCount;
	private final int threadCount;

	/**
	 * @param operatingSystem
	 */
	public OperatingSystemInfo (OperatingSystem operatingSystem)
	{
	   // The timestamp handed to AbstractInfo is taken before any operating-system value is read.
	   super(OSHISubject.OPERATING_SYSTEM, System.currentTimeMillis());
	   this.osManufacturer = operatingSystem.getManufacturer();
	   this.osFamily = operatingSystem.getFamily();
	   // Version and build number pass through Utils.nullToBlank, while manufacturer and family
	   // are stored exactly as OSHI returns them.
	   this.osVersion = Utils.nullToBlank(operatingSystem.getVersionInfo().getVersion());
	   this.osBuildNumber = Utils.nullToBlank(operatingSystem.getVersionInfo().getBuildNumber());
		this.systemBootTimestamp = operatingSystem.getSystemBootTime();
		this.systemUpTimeSeconds = operatingSystem.getSystemUptime();
		this.processCount = operatingSystem.getProcessCount();
		this.threadCount = operatingSystem.getThreadCount();
	}
	
	public String getOsManufacturer()
	{
	   return this.osManufacturer;
	}
	
	public String getOsFamily ()
	{
	   return this.osFamily;
	}
	
	public String getOsVersion ()
	{
	   return this.osVersion;
	}
	
	public String getOsBuildNumber ()
	{
	   return this.osBuildNumber;
	}
	
	public long getSystemBootTimestamp()
	{
		return this.systemBootTimestamp;
	}
	
	public long getSystemUpTimeSeconds()
	{
		return this.systemUpTimeSeconds;
	}
	
	public int getProcessCount()
	{
		return this.processCount;
	}
	
	public int getThreadCount()
	{
		return this.threadCount;
	}

   @Override
   public JsonObject toJsonObject()
   {
      JsonObject o = new JsonObject();
      // Shared AbstractInfo fields are written first, then each OS field under a key equal to its
      // field name.
      appendAbstractToJsonObject(o);
      o.add("osManufacturer", this.osManufacturer);
      o.add("osFamily", this.osFamily);
      o.add("osVersion", this.osVersion);
      o.add("osBuildNumber", this.osBuildNumber);
      o.add("systemBootTimestamp", this.systemBootTimestamp);
      o.add("systemUpTimeSeconds", this.systemUpTimeSeconds);
      o.add("processCount", this.processCount);
      o.add("threadCount", this.threadCount);
      return o;
   }
	
}
