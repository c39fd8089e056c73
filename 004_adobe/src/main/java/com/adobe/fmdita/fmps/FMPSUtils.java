/*
 * Tests whether a version string, read as an integer, is 2020 or higher.
 */
package com.adobe.fmdita.fmps;

public class FMPSUtils {
	
	public boolean isFMPS2020OrGreater(String fmpsVersion)
	{
		String loyestvesion="2020";
		
		// Integer.parseInt does not trim, so "2020 " or "v2020" throws NumberFormatException.
		int fmpsVersion2020num = Integer.parseInt(fmpsVersion);
		int loyestvesionrnum = Integer.parseInt(loyestvesion);
		
		if(fmpsVersion2020num >= loyestvesionrnum)
		{
			return true;
		}
		return false;
		
		
	}

}
