/*
 * Pairs a base version uuid with a map of VersionReference entries keyed by string; getRefMap
 * returns the map itself, not a copy.
 */
package com.adobe.fmdita.postprocess.version;

import java.util.HashMap;
import java.util.Map;

public class VersionReferences
{
	String baseversionuuid;
	
	Map<String, VersionReference> refMap= new HashMap<String, VersionReference>();
	public VersionReferences(String baseversionuuid) 
	{
		this.baseversionuuid= baseversionuuid; 
	}
	public Map<String, VersionReference> getRefMap() 
	{
		return refMap;
	}
}
