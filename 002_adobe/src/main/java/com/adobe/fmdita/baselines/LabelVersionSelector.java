/*
 * Picks, for a repository path, the version whose history carries one fixed label, and otherwise
 * hands the path to the next selector in the chain. Label, fail flag and session are fixed at
 * construction. With fail set, a missing label on a file with a DITA extension ends selection with
 * an error instead of falling through.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DitaException;

import javax.jcr.Session;
import javax.jcr.version.Version;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelVersionSelector extends DefaultVersionSelector {

	private String appliedLabel;

	private Session session;

	private boolean fail;

	private static final Logger log = LoggerFactory.getLogger(LabelVersionSelector.class);

	public LabelVersionSelector(String label, boolean fail, Session session) {
		super();
		this.appliedLabel = label;
		this.session = session;
		this.fail = fail;
	}

	@Override
	public BaselineRef select(String path) throws ApplicationException {
		try {
			BaselineRef bref = new BaselineRef();
			Version ver = NodeUtils.getNodeForWhichlabelExistsInNodeHistory(session, path, appliedLabel);
			if (ver == null) {
				// The extension is read from the path text alone. With fail off, or with any other
				// extension, a missing label falls through to the next selector.
				if (fail && XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path))) {
					log.warn("no version with label {} found for {}  ", appliedLabel, path);
					throw new DitaException("No version with label " + appliedLabel + " found for " + path);
				}
				log.debug("moving to next selector as label {} not found for path {}  ", appliedLabel, path);
				return next.select(path);
			}
			// Active and selected version are both set to the labelled version's name.
			bref.activeVersion = ver.getName();
			bref.selectedVersion = ver.getName();
			log.debug("version selected for path {} is {} ", path, bref.activeVersion);
			return bref;
		} catch (Exception e) {
			// Every failure, including the DitaException above and errors from the next selector,
			// reaches callers as an ApplicationException.
			throw new ApplicationException("Failed to select version with baeline version selector", e);
		}
	}

	public String getAppliedLabel() {
		return appliedLabel;
	}

	public boolean isFail() {
		return fail;
	}


}
