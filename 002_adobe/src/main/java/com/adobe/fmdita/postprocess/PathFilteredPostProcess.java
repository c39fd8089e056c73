package com.adobe.fmdita.postprocess;

import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/** The paths that post-processing leaves alone, kept in the repository. */
public interface PathFilteredPostProcess {

	/**
	 * The ignored paths are kept in the repository, so each call takes the session to use.
	 */
	void removeIgnoredPath(Session session, String path) throws RepositoryException;

	void addIgnoredPath(Session session, String path) throws RepositoryException;

	Set<String> getIgnoredPaths(Session session) throws RepositoryException;
}
