/*
 * Static helper that resolves the internal data directory from the "InternalDataDirectory"
 * property and creates that directory if it is missing.
 */
package com.galnemex.oshialertprocessor.internal;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class InternalDataLib
	{
	private InternalDataLib()
		{
		}
	
	
	/**
	 * @return the directory "InternalDataDirectory" and create if it does not exist.
	 */
	public static File getInternalDataDirectory(Properties alertProcessorProperties) throws IOException
		{
		// If the property is absent, getProperty returns null and the File constructor throws
		// NullPointerException.
		final File internalDataDirectory = new File(alertProcessorProperties.getProperty("InternalDataDirectory", null));
		
		//Create if nonexistent
		if(internalDataDirectory.exists() == false)
			{
			// mkdir creates only the last path element, so a missing parent directory leads to the
			// IOException below.
			final boolean dirCreated = internalDataDirectory.mkdir();
			if(dirCreated == false)
				{
				throw new IOException("Failed to create directory " + internalDataDirectory.getPath());
				}
			}
		
		return internalDataDirectory;
		}
	}
