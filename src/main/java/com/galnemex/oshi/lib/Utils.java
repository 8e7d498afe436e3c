package com.galnemex.oshi.lib;

/**
 * String helpers of the collector library.
 */
public class Utils
{
   /**
    * Converts null to an empty string. Any other value is returned unchanged.
    */
   public static String nullToBlank(String value)
   {
      return value == null ? "" : value;
   }

   /**
    * Joins the addresses with ";", so {"a","b"} becomes "a;b". An empty array yields "".
    */
   public static String getIPAddressesString(String[] ipAddressArr)
   {
      return String.join(";", ipAddressArr);
   }
}
