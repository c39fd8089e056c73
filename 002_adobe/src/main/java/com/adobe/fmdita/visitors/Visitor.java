package com.adobe.fmdita.visitors;

import javax.jcr.Session;

import com.google.gson.Gson;

/**
 * Collects data about each repository path a traverser walks over.
 */
public interface Visitor {

	/**
	 * Interface fields are implicitly public static final, so all visitors share this one Gson
	 * instance.
	 */
	Gson gson = new Gson();

	void visit(String path, Session session);

	/** @return the collected data as JSON */
	String getJSON();

	/** @return the key under which the collected data is reported */
	String getName();

	/** @return the collected data */
	Object getObj();
}
