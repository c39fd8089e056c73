/*
 * Picks the most recently created version of a path from its version history, using a session
 * fixed at construction. Paths without a version history, or whose history holds only the root
 * version, go to the next selector. Any repository error is wrapped in ApplicationException.
 */
package com.adobe.fmdita.baselines;

import com.adobe.guides.core.exception.ApplicationException;

import java.util.Date;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LatestVersionSelector extends DefaultVersionSelector {

	private Session session;

	private static final Logger log = LoggerFactory.getLogger(LatestVersionSelector.class);
	public LatestVersionSelector(Session session) {
		super();
		this.session = session;
	}



	@Override
	public BaselineRef select(String path) throws ApplicationException {
		try {
			BaselineRef bref = new BaselineRef();
			Node node = session.getNode(path);

			if(!node.hasProperty("jcr:versionHistory")) {
				log.debug("failed to get version hisotry for path  {} going to next selector", path);
				return goNext(path);
			}
			VersionIterator vi = null;
			VersionHistory vh = null;
			try {
				log.debug("trying to get version history for path {} ", path);
				vh = session.getWorkspace().getVersionManager().getVersionHistory(path);
				vi = vh.getAllVersions();

			} catch (RepositoryException e) {
				log.debug("failed to get version hisotry for path  {} ", path);
				// Rethrown so the outer catch wraps it; a failed history lookup does not fall back
				// to the next selector.
				throw e;
			}

			Version latest = null;
			while (vi.hasNext()) {
				Version ver = vi.nextVersion();
				// ignore root version which we don't care about
				if (ver.getName().equals("jcr:rootVersion")) {
					continue;
				}
				// The first non-root version seeds the search, and later ones replace it only when
				// strictly newer. With creation times 1, 3, 2 the version at 3 wins, and ties keep
				// the earlier one seen.
				if (latest == null) {
					latest = ver;
				}

				Date date_latest = latest.getCreated().getTime();
				Date date_current = ver.getCreated().getTime();
				if(date_latest.compareTo(date_current)<0) {
					latest = ver;
				}
			}
			// Reached when the history holds nothing but the root version.
			if(latest==null) {
				return goNext(path);
			}
			bref.activeVersion = latest.getName();
			bref.selectedVersion = latest.getName();
			log.debug("version selected for path {} is {} ", path, bref.activeVersion);
			return bref;
		} catch (Exception e) {
			throw new ApplicationException("Failed to select version using latest version selector ", e);
		}
	}
}
