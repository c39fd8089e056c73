package com.adobe.fmdita.traversers;

import javax.jcr.Session;

/**
 * The map walk of the reports (com.adobe.fmdita.reports.traversers.Level1MapTraverser) as the
 * report factory builds it; the two flags are kept as given.
 */
public class Level1MapTraverser extends com.adobe.fmdita.reports.traversers.Level1MapTraverser {
	final boolean noPeerLink;
	final boolean removeKeydefs;

	public Level1MapTraverser(String rootPath, Session session, boolean noPeerLink, boolean removeKeydefs) {
		// rootPath and session go to the report walk unchanged; the two flags are only stored.
		super(rootPath, session);
		this.noPeerLink = noPeerLink;
		this.removeKeydefs = removeKeydefs;
	}
}
