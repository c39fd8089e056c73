/*
 * Answers every path with the same fixed version as both active and selected version, ignoring the
 * path and never consulting the next selector; each call returns a new reference.
 */
package com.adobe.fmdita.baselines;

import com.adobe.guides.core.exception.ApplicationException;

public class DirectVersionSelector extends DefaultVersionSelector {
	
	public String version;
	
	public DirectVersionSelector(String version) {
		this.version = version;
	}

	@Override
	public BaselineRef select(String path) throws ApplicationException {
		try
        {
        	BaselineRef baselineRef = new BaselineRef();
            baselineRef.activeVersion = version;
            baselineRef.selectedVersion = version;
        	
        	return baselineRef;
        }
        catch(Exception e)
        {
        	throw new ApplicationException("Failed to select version using direct version selector", e);
        }
	}
}
