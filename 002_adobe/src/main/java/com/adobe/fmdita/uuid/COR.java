package com.adobe.fmdita.uuid;

import com.adobe.guides.core.exception.ApplicationException;

import org.xml.sax.SAXException;

/**
 * A link of a chain of responsibility: does its step, then hands the data to the next link.
 */
public interface COR<T> {

	/**
	 * The steps shown call super.execute last, so the next link runs after this step's work.
	 */
	void execute(T t) throws ApplicationException, SAXException;

	/** Sets the next link and returns it, so that links can be chained one after another. */
	COR<T> setNextCOR(COR<T> next);
}
