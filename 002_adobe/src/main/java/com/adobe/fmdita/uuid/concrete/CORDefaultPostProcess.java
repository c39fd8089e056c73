/*
 * Base of the post-processing steps. Each subclass does its work and then calls super.execute,
 * which counts the step in stage and passes the pojo to next.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/** A post-processing step; the base does nothing but hand on to the next step. */
public class CORDefaultPostProcess implements COR<CORPostProcessPOJO> {
	protected final Logger log = LoggerFactory.getLogger(getClass());
	protected COR<CORPostProcessPOJO> next;

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		// stage counts the steps reached; a step that ends the chain by returning early skips this
		// increment.
		t.stage++;
		if (next != null) {
			next.execute(t);
		}
	}

	@Override
	public COR<CORPostProcessPOJO> setNextCOR(COR<CORPostProcessPOJO> next) {
		this.next = next;
		// Returns the step just added, not this, so a.setNextCOR(b).setNextCOR(c) builds a -> b ->
		// c.
		return next;
	}
}
