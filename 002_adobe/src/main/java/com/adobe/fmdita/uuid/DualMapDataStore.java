package com.adobe.fmdita.uuid;

import javax.jcr.Property;
import javax.jcr.RepositoryException;

/**
 * Two maps in one store: path to UUID (forward) and UUID to path (backward).
 */
public interface DualMapDataStore {

	/** The value kept for the key in the forward (path to UUID) or backward map, or null. */
	Property getValue(String key, boolean forward) throws RepositoryException;

	/** Keeps the pair in both maps; forward tells which side key is on. */
	void setValue(String key, String value, boolean forward) throws RepositoryException;

	/** Removes the key and its counterpart. */
	void removeValue(String key, boolean forward) throws RepositoryException;
}
