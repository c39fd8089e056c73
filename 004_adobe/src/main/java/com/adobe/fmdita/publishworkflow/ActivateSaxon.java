package com.adobe.fmdita.publishworkflow;

import com.saxonica.config.EnterpriseConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activates the commercial XSLT edition on a configuration before a conversion builds its
 * transformers. No licence key is held here: the configuration's own licence check decides, and
 * without a licence the transformation runs with the open edition's features.
 */
final class ActivateSaxon {

	private static final Logger log = LoggerFactory.getLogger(ActivateSaxon.class);

	private ActivateSaxon() {
	}

	/**
	 * Only logs a warning when no licence is found. This method sets nothing on config, and each
	 * call can warn again.
	 */
	static void activate(EnterpriseConfiguration config) {
		if (!config.isLicenseFound()) {
			log.warn("No XSLT processor licence found; transforming without licensed features");
		}
	}
}
