/*
 * Answers version requests from a table keyed by repository path, built either from a baseline's
 * direct and indirect references or from a plain path-to-version map. A path found in the table
 * returns its stored reference; any other path is passed to the next selector in the chain.
 */
package com.adobe.fmdita.baselines;

import com.adobe.guides.core.exception.ApplicationException;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

public class BaselineVersionSelector extends DefaultVersionSelector{
	
	private HashMap<String, BaselineRef> pathMap;
	private Session session;
	private Baseline baseline;
	
	public HashMap<String, BaselineRef> getPathMapForBaselineSelector() {
		return pathMap;
	}

	public Baseline getBaseline() {
		return baseline;
	}
	
	public BaselineVersionSelector(Baseline bl,Session session) {
		baseline = bl;
		pathMap = new HashMap<>();
		constructPathMapFromBaseline(bl);
		this.session = session;
	}

	/**
	 * Each reference built here carries only activeVersion and selectedVersion; its other fields
	 * keep their defaults.
	 */
	public BaselineVersionSelector(HashMap<String, String> _pathMap,Session session) {
		pathMap = new HashMap<>();
		baseline = null;
		constructPathMapFromMap(_pathMap);
		this.session = session;
	}
	
	@Override
	public BaselineRef select(String path) throws ApplicationException {
		try
		{
			if(pathMap.containsKey(path))
			{
				return pathMap.get(path);
			}
			
			// Calls next directly rather than goNext, so with no next selector set the
			// NullPointerException is wrapped in the ApplicationException below.
			return next.select(path);
		}
		catch(Exception e)
		{
			throw new ApplicationException("Failed to select version with baeline version selector", e);
		}
	}

	/**
	 * Indirect references are added after direct ones, so an indirect reference with the same
	 * coPath replaces the direct one.
	 */
	public void constructPathMapFromBaseline(Baseline bl)
	{
		for(int i = 0 ; i < bl.directRefs.size() ; i++)
		{
			BaselineRef bref = bl.directRefs.get(i);
			pathMap.put(bref.coPath, bref);
		}
		for(int i = 0 ; i < bl.indirectRefs.size() ; i++)
		{
			BaselineRef bref = bl.indirectRefs.get(i);
			pathMap.put(bref.coPath, bref);
		}
	}
	
	private void constructPathMapFromMap(HashMap<String,String> pm)
	{
		for (Map.Entry<String,String> entry : pm.entrySet())
		{
			BaselineRef bref = new BaselineRef();
			bref.activeVersion = entry.getValue();
			bref.selectedVersion = entry.getValue();
			pathMap.put(entry.getKey(), bref);
		}
	}

}
