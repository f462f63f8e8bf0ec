/*
 * Converts the OS release string into an integer built from its dot-separated parts.
 */
package jp.jalvedor.android.util;

import android.os.Build;
import android.util.Log;

public class PPSDKPackageUtil {
	
	/**
	 * Parts are joined as text and padded with zeros to three digits: "4.4.2" gives 442, "8.1"
	 * gives 810, "9" gives 900, and four or more parts give 0. A two-digit part adds a digit, so
	 * "10" gives 1000.
	 */
	public static int getOsVersionInteger() {
		String osVersionStr = Build.VERSION.RELEASE;
		int osVersionInt = 0;
		
		String[] osVersionInts = osVersionStr.split("\\.");
		if (osVersionInts == null || osVersionInts.length == 0)
		{
			Log.d("PPSDKPackageUtil", "Build Version not founds");
			return osVersionInt;
		}
		
		
		String versionStr = "0";
		if (1 == osVersionInts.length)
		{
			versionStr = osVersionInts[0] + "00";
		}
		else if (2 == osVersionInts.length)
		{
			versionStr = osVersionInts[0] + osVersionInts[1] + "0";
		}
		else if (3 == osVersionInts.length)
		{
			versionStr = osVersionInts[0] + osVersionInts[1] + osVersionInts[2];
		}
		osVersionInt = Integer.valueOf(versionStr);
		
		return osVersionInt;
	}
	
	
}
