/*
 * Holds a mutable string-to-string reference map, exposed directly by getRefs.
 */
package com.adobe.fmdita.postprocess.version;

import java.util.HashMap;
import java.util.Map;

public class VersionReference
{
	Map<String,String> refs = new HashMap<String, String>();
	public Map<String, String> getRefs() 
	{
		return refs;
	}		
}
