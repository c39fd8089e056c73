/*
 * Resolves a path to its latest version through VersionAndLabelUtils, opening a service-user
 * session for each select call. selectBaselineRefForPath can also be called directly with an
 * existing session. It wraps any failure in ApplicationException, which select, like a login
 * failure, logs and turns into a null result.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.VersionAndLabelUtils;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Session;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LatestOrWorkingCopyVersionSelector extends DefaultVersionSelector {
	private ResourceResolverFactory resourceResolverFactory;
	private VersionAndLabelUtils versionAndLabelUtils;

	protected final Logger log = LoggerFactory.getLogger(getClass());

	public LatestOrWorkingCopyVersionSelector(ResourceResolverFactory resourceResolverFactory,
			VersionAndLabelUtils versionAndLabelUtils) {
		this.resourceResolverFactory = resourceResolverFactory;
		this.versionAndLabelUtils = versionAndLabelUtils;

	}

	@Override
	public BaselineRef select(String pathToNode) throws ApplicationException {
		// The resolver is closed when the call returns, so the session adapted from it is only
		// used inside this block.
		try (ClosableResolver loggedInResolver = new ClosableResolver(resourceResolverFactory,
				"fmdita-serviceuser");) {
			ResourceResolver resolver = loggedInResolver.getResolver();
			Session session = resolver.adaptTo(Session.class);
			return selectBaselineRefForPath(session, pathToNode);
		} catch (ApplicationException | LoginException e) {
			log.warn("failed to select ref: {}", e.getMessage());
			log.debug("failed to select ref:", e);
			log.warn("failed to select ref");
			return null;
		} catch (Exception e) {
			// Any other exception is rethrown wrapped rather than swallowed.
			throw new ApplicationException("failed to select ref:", e);
		}
	}

	public BaselineRef selectBaselineRefForPath(Session session, String pathToNode) throws ApplicationException {

		try {
			// The result of getLatestVersion is returned as is, with no fallback to a next
			// selector here.
			return versionAndLabelUtils.getLatestVersion(session, pathToNode, true);
		} catch (Exception e) {
			throw new ApplicationException("Failed to select baseline ref for path", e);
		}
	}

}
