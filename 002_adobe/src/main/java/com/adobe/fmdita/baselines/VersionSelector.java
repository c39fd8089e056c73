package com.adobe.fmdita.baselines;

import com.adobe.guides.core.exception.ApplicationException;

/**
 * Link in a selector chain: each one resolves a path or delegates to its successor.
 */
public interface VersionSelector {

	BaselineRef select(String path) throws ApplicationException;


	/**
	 * Sets the next version selector to use after use which ever returns
	 * the right version
	 * @return VersionSelector
	 */
	public VersionSelector setNext(VersionSelector next);
}
