/*
 * Binds one CORPostProcessPOJO to the first step of a COR chain. execute hands the pojo to that
 * step, and each step passes it on to the next; with a null start, execute does nothing.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import org.xml.sax.SAXException;

/** Runs a chain of post-processing steps on one document. */
public class CORChain {
	private final CORPostProcessPOJO pojo;
	private final COR<CORPostProcessPOJO> start;

	public CORChain(CORPostProcessPOJO pojo, COR<CORPostProcessPOJO> start) {
		this.pojo = pojo;
		this.start = start;
	}

	public void execute() throws ApplicationException, SAXException {
		if (start != null) {
			start.execute(pojo);
		}
	}

	/**
	 * Returns the same pojo that the steps changed, so a caller can read their results after
	 * execute.
	 */
	public CORPostProcessPOJO getPojo() {
		return pojo;
	}
}
