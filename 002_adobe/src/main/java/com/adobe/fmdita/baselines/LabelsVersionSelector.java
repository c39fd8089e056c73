/*
 * Picks a version for a path by trying a comma-separated list of labels, in order, against the
 * node's version history. It returns the first labelled version found and otherwise delegates to
 * the next selector. The label list is parsed once in the constructor. Each select call opens a
 * service-user session and passes it to selectBaselineRefForPath, which does the lookup itself and
 * reports every failure as ApplicationException; select turns that into a null result.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelsVersionSelector extends DefaultVersionSelector {

	private String listOfLabels;
	/**
	 * Stays null when the label string is blank, which sends every lookup straight to the next
	 * selector.
	 */
	private List<String> appliedLabels = null;
	private ResourceResolverFactory resourceResolverFactory;
	private final Logger log = LoggerFactory.getLogger(LabelsVersionSelector.class);

	public LabelsVersionSelector(String listOfLabels, ResourceResolverFactory resourceResolverFactory) {
		super();
		this.listOfLabels = listOfLabels;
		this.resourceResolverFactory = resourceResolverFactory;
		getListOfLabels();

	}

	private void getListOfLabels() {
		if (!StringUtils.isBlank(listOfLabels)) {
			appliedLabels = new ArrayList<String>();
			// Entries are trimmed but not filtered: " v1, v2 " gives v1 and v2, while "v1,,v2"
			// also keeps an empty label between them.
			for (String s : listOfLabels.split(",")) {
				getAppliedLabels().add(s.trim());
				log.debug("Adding label {} to the list of labels for validation ", s);
			}
		} else {
			log.info("list of labels is empty will default to latest or working copy selector");
		}
	}

	@Override
	public BaselineRef select(String path) throws ApplicationException {
		// Each call logs in as the service user, and try-with-resources closes the resolver when
		// the call ends, so the session never outlives the call.
		try(ClosableResolver loggedInResolver = new ClosableResolver(resourceResolverFactory,
					"fmdita-serviceuser");) {
				ResourceResolver resolver = loggedInResolver.getResolver();
				Session session = resolver.adaptTo(Session.class);
				return selectBaselineRefForPath(session, path);
			} catch(ApplicationException e){
			log.warn("failed to select ref: {}", e.getMessage());
			log.debug("failed to select ref:", e);
			log.warn("failed to select ref");
			return null;
		} catch(Exception e) {
			throw new ApplicationException(e.getMessage(), e);
		}
	}

	public BaselineRef selectBaselineRefForPath(Session session, String pathToNode) throws ApplicationException {

		try {
			BaselineRef bref = new BaselineRef();
			if (getAppliedLabels() != null && getAppliedLabels().size() > 0) {
				Node node = session.getNode(pathToNode);
				// Nodes that were never made versionable have no history to search.
				if (!node.hasProperty("jcr:versionHistory")) {
					log.info("node {} does not have a version history not checking labels move to next selector ",
							pathToNode);
					return goNext(pathToNode);
				}
				VersionHistory history = null;
				try {
					history = session.getWorkspace().getVersionManager().getVersionHistory(pathToNode);
				} catch (RepositoryException e) {
					log.debug(" error while trying to get version history for path {} ", new Object[] { pathToNode, e });
					return goNext(pathToNode);
				}
				// List order is priority: with labels v2,v1 and both present, the version labelled
				// v2 is returned.
				for (String label : getAppliedLabels()) {
					log.debug(" currently searching label {} in the version history for path {} ", label, pathToNode);
					Version ver = NodeUtils.getNodeForWhichlabelExistsInNodeHistory(history, label);
					if (ver != null) {
						bref.activeVersion = ver.getName();
						bref.selectedVersion = ver.getName();
						log.debug("version selected for path {} is {} ", pathToNode, bref.activeVersion);
						return bref;
					}
				}
				log.info("could not find any of the labels in the version history path for {} moving to next selector ",
						pathToNode);
				return goNext(pathToNode);
			} else {
				log.info("No labels provided move to next selector ");
				return goNext(pathToNode);
			}

		} catch (Exception e) {

			throw new ApplicationException("Failed to select baselinee reference for path", e);
		}
	}

	public List<String> getAppliedLabels() {
		return appliedLabels;
	}

}
