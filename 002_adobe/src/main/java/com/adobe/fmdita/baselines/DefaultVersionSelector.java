/*
 * Shared base for chained version selectors: holds the next selector, and goNext returns null at
 * the chain's end.
 */
package com.adobe.fmdita.baselines;

import com.adobe.guides.core.exception.ApplicationException;

public abstract class DefaultVersionSelector implements VersionSelector{
	
	protected VersionSelector next;

	@Override
	public abstract BaselineRef select(String path) throws ApplicationException;
	
	public BaselineRef goNext(String path) throws ApplicationException
	{
		try {
			if(next == null) return null;
			return next.select(path);
		}
		catch(Exception e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}

	@Override
	public VersionSelector setNext(VersionSelector ver) {
		next = ver;
		return this;
	}

}
