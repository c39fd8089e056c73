/*
 * Runs the same two baseline upgrades as a workflow step: the workflow payload gives the root path
 * and the step's PROCESS_ARGS picks the operation. execute opens a service-user resolver for the
 * whole run and lists the maps under the root. It then visits each map's baselines node, moving
 * map dependents or converting baselines from the old child-node layout through getFromoldBaseline
 * and populateBaselineRef. Each baseline is saved on its own, and a JSON summary of modified and
 * failed paths is logged instead of returned. The bind and unbind methods manage the three
 * referenced services.
 */
package com.adobe.fmdita.update;

import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.update.service.DitaMapsListService;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import lombok.SneakyThrows;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({
	@Property(name = "service.description", value = "Baseline Upgrade Workflow"),
	@Property(name = "service.vendor", value = "Adobe"),
	@Property(name = "process.label", value = "Baseline Upgrade Workflow") })
public class BaselineUpgradeWorkflow implements WorkflowProcess {
	
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	@Reference
	private ResourceResolverFactory resolverFactory;
	
	@Reference
	ConfigManagerUtil configManager;
	
	@Reference
	private DitaMapsListService ditamapsList;

	private static final Gson gson = new Gson();

	// Suffix joined to each map path to reach the node whose children are that map's baselines.
	private static final String BASELINENODEPATH = "/jcr:content/metadata/baselines/";

	@SuppressWarnings("deprecation")
	@Override
	@SneakyThrows
	public void execute(WorkItem item, WorkflowSession s, MetaDataMap args) {
		String rootPath = item.getWorkflowData().getPayload().toString();
		String operation = "";

		// The try-with-resources closes the service-user resolver, and with it the session used
		// for every read and save, when the run ends or throws.
		try (ClosableResolver closableResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {

			if (args.containsKey("PROCESS_ARGS")) {
				// PROCESS_ARGS is read as a string. Without it the operation stays empty, neither
				// branch below runs, and the logged summary shows zero modified and zero failed.
				operation = args.get("PROCESS_ARGS", "string").toString();
			}

			ResourceResolver resolver = closableResolver.getResolver();
			Session session = resolver.adaptTo(Session.class);
			List<String> ditamaps = ditamapsList.listMaps(rootPath, session);
			List<String> modifiedBaselines = new ArrayList<String>();
			List<String> failedBaselines = new ArrayList<String>();
			// Matching ignores case here, so "MoveMapDependents" and "movemapdependents" both
			// select this pass.
			if (operation.equalsIgnoreCase("movemapdependents")) {
				log.info("Starting operation movemapdependents");

				for (String ditamap : ditamaps) {
					try {
						log.info("Processing map {} ", ditamap);
						String baselinesNodePath = ditamap + BASELINENODEPATH;
						if (!session.nodeExists(baselinesNodePath)) {
							log.info("Ignoring map {} due to missing baseline node", ditamap);
							continue;
						}
						Node baselinesNode = session.getNode(baselinesNodePath);
						// Starts as the parent so the catch always has a node path to record, even
						// when nextNode throws before assigning a child.
						Node baselineNode = baselinesNode;
						NodeIterator blIterator = baselinesNode.getNodes();
						while (blIterator.hasNext()) {
							try {
								baselineNode = blIterator.nextNode();
								Baseline baseline = Baseline.getFromNode(baselineNode, session);
								log.info("Processing baseline {}", baseline.baselineName);
								baseline = Baseline.moveMapDependents(baseline, ditamap, resolver);
								log.info("Saving baseline {}", baseline.baselineName);
								boolean saved = baseline.saveToNode(baselineNode, session);
								if (!saved) {
									log.warn("Unable to save baseline {}", baseline.baselineName);
									failedBaselines.add(baselineNode.getPath());
									continue;
								}
								// One session.save per baseline: baselines committed before a
								// later failure stay saved.
								session.save();
								log.info("Processed baseline {}", baseline.baselineName);
								modifiedBaselines.add(baselineNode.getPath());
							} catch (Exception ex) {
								failedBaselines.add(baselineNode.getPath());
								log.warn("Failed trying to move map dependents baseline {}", baselineNode.getPath(), ex);
							}
						}
					} catch (Exception ex) {
						// A map-level error is logged without adding any path to the failed list,
						// and the loop moves on to the next map.
						log.error("Failed to move map Dependents for {}", ditamap, ex);
					}
					log.info("Processed map {}", ditamap);
				}

			} else if (operation.equalsIgnoreCase("baselinestructure")) {
				log.info("Starting operation baselinestructure");
				for (String ditamap : ditamaps) {
					try {
						log.info("Processing map {}", ditamap);
						String baselinesNodePath = ditamap + BASELINENODEPATH;
						if (!session.nodeExists(baselinesNodePath)) {
							log.info("Ignoring map {} due to missing baseline node", ditamap);
							continue;
						}
						Node baselinesNode = session.getNode(baselinesNodePath);

						NodeIterator blIterator = baselinesNode.getNodes();
						while (blIterator.hasNext()) {
							Node baselineNode = blIterator.nextNode();
							// skip baselines already stored in the new structure
							if (baselineNode.hasNode("directRefs") || !baselineNode.hasProperty("baselineObj")) {
								try {
									Baseline bl = getFromoldBaseline(baselineNode);
									log.info("Processing baseline {}", bl.baselineName);
									bl = Baseline.adjustReferences(bl, session);
									log.info("Saving baseline {}", bl.baselineName);
									Boolean saved = bl.saveToNode(baselineNode, session);
									if (!saved) {
										log.warn("Unable to save baseline {}", bl.baselineName);
										failedBaselines.add(baselineNode.getPath());
										continue;
									}
									// The old child nodes are dropped only after a successful
									// saveToNode, and the following save persists the new form and
									// the removal together.
									baselineNode.getNode("directRefs").remove();
									baselineNode.getNode("indirectRefs").remove();
									session.save();
									log.info("Processed baseline {}", bl.baselineName);
									modifiedBaselines.add(baselineNode.getPath());
								} catch (Exception e) {
									failedBaselines.add(baselineNode.getPath());
									log.warn("Failed trying to modify baseline {}", baselineNode.getPath(), e);
								}
							}
						}
					} catch (Exception e) {
						log.warn("Failed trying to modify baselines for {}", ditamap, e);
					}
					log.info("Processed map {}", ditamap);
				}
			}

			// Insertion order of the LinkedHashMap fixes the key order in the logged JSON: counts
			// and lists of modified, then failed, paths.
			LinkedHashMap<String, Object> jsObj = new LinkedHashMap<String, Object>();
			jsObj.put("ModifiedBaselinesCount", modifiedBaselines.size());
			jsObj.put("ModifiedBaselines", modifiedBaselines);
			jsObj.put("FailedBaselinesCount", failedBaselines.size());
			jsObj.put("FailedBaselines", failedBaselines);
			log.info(gson.toJson(jsObj, LinkedHashMap.class));
			log.info("DONE");
		} catch (LoginException ex) {
			log.error("loging exception", ex);
		}

	}

	// Rebuilds a Baseline from the old layout: name, title, then one BaselineRef per child of
	// directRefs and of indirectRefs in iteration order. A missing child node throws from getNode.
	private Baseline getFromoldBaseline(Node baselineNode) throws RepositoryException {
		Baseline bl = new Baseline();
		bl.baselineName = baselineNode.getName();
		bl.baselineTitle = NodeUtils.getStringProperty(baselineNode, "fmdita-baselineTitle", "");
		Node directRefsNode = baselineNode.getNode("directRefs");
		Node indirectRefsNode = baselineNode.getNode("indirectRefs");

		NodeIterator directRefsIterator = directRefsNode.getNodes();
		while (directRefsIterator.hasNext()) {
			Node refNode = directRefsIterator.nextNode();
			// populateBaselineRef throws rather than returning null, so any unreadable ref ends
			// the conversion of the whole baseline.
			bl.directRefs.add(populateBaselineRef(refNode));
		}

		NodeIterator indirectRefsIterator = indirectRefsNode.getNodes();
		while (indirectRefsIterator.hasNext()) {
			Node refNode = indirectRefsIterator.nextNode();
			bl.indirectRefs.add(populateBaselineRef(refNode));
		}

		return bl;
	}
	
	// Reads a multi-valued property as strings in stored order; under JCR, getValues throws
	// ValueFormatException when the property is single-valued.
	private List<String> getStringList(javax.jcr.Property prop) throws RepositoryException{
		Value[] values = prop.getValues();
		List<String> stringList = new ArrayList<String>();
		for (Value v : values) {
			stringList.add(v.getString());
		}
		return stringList;
	}

	// On any read error this throws, so the caller counts the baseline as failed.
	private BaselineRef populateBaselineRef(Node refNode) {
		// Kept outside the try so the log and the exception message can name the node; it stays
		// null if getPath fails.
		String refPath = null;
		try {
			refPath = refNode.getPath();
			BaselineRef blRef = new BaselineRef();
			blRef.title = NodeUtils.getStringProperty(refNode, "title", "");
			blRef.kind = NodeUtils.getStringProperty(refNode, "kind", "");
			blRef.activeVersion = NodeUtils.getStringProperty(refNode, "activeVersion", "");
			blRef.selectedVersion = NodeUtils.getStringProperty(refNode, "selectedVersion", "");
			blRef.path = NodeUtils.getStringProperty(refNode, "versionPath", "");
			blRef.coPath = NodeUtils.getStringProperty(refNode, "checkedOutPath", "");
			blRef.date = NodeUtils.getStringProperty(refNode, "versionDate", "");
			blRef.refs = getStringList(NodeUtils.getNodeProperty(refNode, "refs"));
			blRef.whereUsed = getStringList(NodeUtils.getNodeProperty(refNode, "whereUsed"));
			blRef.coPathUUID = NodeUtils.getStringProperty(refNode, "ref_GUID", "");

			return blRef;
		} catch (Exception e) {
			log.error("Failed in reading {}", refPath, e);
			// The cause is wrapped unchecked, so getFromoldBaseline needs no extra throws clause
			// and the per-baseline catch in execute still sees it.
			throw new IllegalStateException("Failed in reading " + refPath, e);
		}
	}

	// Bind and unbind pairs are used by the component runtime.
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}
	
	// Clears the reference only if the departing instance is the one bound, leaving a newer
	// binding intact.
	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	protected void bindConfigManager(ConfigManagerUtil configManager) {
		this.configManager = configManager;
	}
	
	protected void unbindConfigManager(ConfigManagerUtil configManager) {
		if (this.configManager == configManager) {
			this.configManager = null;
		}
	}
	
	protected void bindDitamapsList(DitaMapsListService ditamapsList) {
		this.ditamapsList = ditamapsList;
	}

	protected void unbindDitamapsList(DitaMapsListService ditamapsList) {
		if (this.ditamapsList == ditamapsList) {
			this.ditamapsList = null;
		}
	}

}
