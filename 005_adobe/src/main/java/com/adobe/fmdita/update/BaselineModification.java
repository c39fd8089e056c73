/*
 * Upgrades the baselines stored under each DITA map below a requested root, through a GET request
 * that answers with a JSON summary. doGet asks the map list service for the map paths and visits
 * each map's baselines node. It then either moves map dependents, using Baseline's read, move and
 * save calls, or rewrites baselines kept in the old child-node layout through getFromoldBaseline
 * and populateBaselineRef. Each baseline is saved on its own, and its path goes into a modified or
 * failed list that becomes the response.
 */
package com.adobe.fmdita.update;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.update.service.DitaMapsListService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/fmdita/baselineModification", methods = "POST,GET", metatype = false)
public class BaselineModification extends SlingAllMethodsServlet {

	@Reference
	private DitaMapsListService ditamapsList;
	protected final Logger log = LoggerFactory.getLogger(getClass());


	private static final Gson gson = new Gson();

	/**
	 * Appended to every map path from the list service to reach the node whose children are that
	 * map's baselines: /content/dam/a.ditamap becomes
	 * /content/dam/a.ditamap/jcr:content/metadata/baselines/.
	 */
	private static final String BASELINENODEPATH = "/jcr:content/metadata/baselines/";

	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) {

		try {
			String rootPath = request.getParameter("rootPath");
			Session session = request.getResourceResolver().adaptTo(Session.class);
			List<String> ditamaps = ditamapsList.listMaps(rootPath, session);
			List<String> modifiedBaselines = new ArrayList<String>();
			List<String> failedBaselines = new ArrayList<String>();
			// The match on "moveMapDependents" is exact and case-sensitive, so a missing or
			// different operation value runs the structure upgrade in the else branch.
			if (request.getParameterMap().containsKey("operation")
					&& "moveMapDependents".equals(request.getParameter("operation"))) {

				for (String ditamap : ditamaps) {
					try {
						String baselinesNodePath = ditamap + BASELINENODEPATH;
						if (!session.nodeExists(baselinesNodePath)) {
							continue;
						}
						Node baselinesNode = session.getNode(baselinesNodePath);
						// Seeded with the parent node so the catch below always has a node whose
						// path it can record, even if nextNode itself throws.
						Node baselineNode = baselinesNode;
						NodeIterator blIterator = baselinesNode.getNodes();
						while (blIterator.hasNext()) {
							try {
								baselineNode = blIterator.nextNode();
								Baseline baseline = Baseline.getFromNode(baselineNode, session);
								baseline = Baseline.moveMapDependents(baseline, ditamap, request.getResourceResolver());
								boolean saved = baseline.saveToNode(baselineNode, session);
								if (!saved) {
									failedBaselines.add(baselineNode.getPath());
									continue;
								}
								// Saving per baseline means a later failure does not undo
								// baselines already committed for this or earlier maps.
								session.save();
								modifiedBaselines.add(baselineNode.getPath());
							} catch (Exception ex) {
								failedBaselines.add(baselineNode.getPath());
								log.warn("Error: Failed to move map Dependents for '" + baselineNode.getPath() + "'", ex);
							}
						}
					} catch (Exception ex) {
						// Errors outside the inner loop, such as reading the baselines node, are
						// only logged; no path is added to the failed list for them.
						log.warn("Error: Failed to move map Dependents for '" + ditamap + "'", ex);
					}
				}

			} else {
				for (String ditamap : ditamaps) {
					try {
						String baselinesNodePath = ditamap + BASELINENODEPATH;
						if (!session.nodeExists(baselinesNodePath)) {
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
									bl = Baseline.adjustReferences(bl, session);
									Boolean saved = bl.saveToNode(baselineNode, session);
									if (!saved) {
										failedBaselines.add(baselineNode.getPath());
										continue;
									}
									// The old directRefs and indirectRefs children are removed
									// only after saveToNode reports success. The single
									// session.save that follows then persists the new data and the
									// removal together.
									baselineNode.getNode("directRefs").remove();
									baselineNode.getNode("indirectRefs").remove();
									session.save();
									modifiedBaselines.add(baselineNode.getPath());
								} catch (Exception e) {
									failedBaselines.add(baselineNode.getPath());
									log.warn("Error: Failed trying to modify baseline '" + baselineNode.getPath() + "'",e);
								}
							}
						}
					} catch (Exception e) {
						log.warn("Error: Failed trying to modify baselines for '" + ditamap + "'", e);
					}
				}
			}

			response.setContentType("application/json;charset=utf-8");
			// LinkedHashMap keeps the insertion order, so the JSON reads, for example,
			// {"ModifiedBaselinesCount":1,"ModifiedBaselines":[".../baselines/bl1"],"FailedBaselinesCount":0,"FailedBaselines":[]}.
			LinkedHashMap<String, Object> jsObj = new LinkedHashMap<String, Object>();
			jsObj.put("ModifiedBaselinesCount", modifiedBaselines.size());
			jsObj.put("ModifiedBaselines", modifiedBaselines);
			jsObj.put("FailedBaselinesCount", failedBaselines.size());
			jsObj.put("FailedBaselines", failedBaselines);
			response.getOutputStream().println(gson.toJson(jsObj, LinkedHashMap.class));
			response.getOutputStream().flush();
			response.setStatus(200);
		} catch (Exception e) {
			// Reached only by errors outside the per-map try blocks, such as failing to list maps
			// or write the body; the client then gets a 400 with a technical error.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to modify baseline");
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
		}
	}

	/**
	 * Builds a Baseline from the old layout: the node name and title, then one BaselineRef per
	 * child of directRefs and of indirectRefs, kept in iteration order. A missing directRefs or
	 * indirectRefs child throws from getNode. Any ref that cannot be read aborts the whole
	 * baseline.
	 */
	private Baseline getFromoldBaseline(Node baselineNode) throws RepositoryException {
		Baseline bl = new Baseline();
		bl.baselineName = baselineNode.getName();
		bl.baselineTitle = NodeUtils.getStringProperty(baselineNode, "fmdita-baselineTitle", "");
		Node directRefsNode = baselineNode.getNode("directRefs");
		Node indirectRefsNode = baselineNode.getNode("indirectRefs");

		NodeIterator directRefsIterator = directRefsNode.getNodes();
		while (directRefsIterator.hasNext()) {
			Node refNode = directRefsIterator.nextNode();
			BaselineRef blRef = populateBaselineRef(refNode);
			if (blRef == null) {
				throw new RepositoryException("Failed in reading " + refNode.getPath());
			}
			bl.directRefs.add(blRef);
		}

		NodeIterator indirectRefsIterator = indirectRefsNode.getNodes();
		while (indirectRefsIterator.hasNext()) {
			Node refNode = indirectRefsIterator.nextNode();
			BaselineRef blRef = populateBaselineRef(refNode);
			if (blRef == null) {
				throw new RepositoryException("Failed in reading " + refNode.getPath());
			}
			bl.indirectRefs.add(blRef);
		}

		return bl;
	}

	/**
	 * Converts a multi-valued property to strings in stored order; under JCR, getValues throws
	 * ValueFormatException when the property is single-valued.
	 */
	private List<String> getStringList(Property prop) throws RepositoryException {
		Value[] values = prop.getValues();
		List<String> stringList = new ArrayList<String>();
		for (Value v : values) {
			stringList.add(v.getString());
		}
		return stringList;
	}

	/**
	 * Returns null when any property cannot be read; the caller then treats the whole baseline
	 * as failed.
	 */
	private BaselineRef populateBaselineRef(Node refNode) {
		// Declared outside the try so the warning can name the node; it stays null if getPath
		// itself throws.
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
		} catch (Exception ex) {
			log.warn("Error: Failed in reading {}", refPath,ex);
			return null;
		}
	}

	/**
	 * Unbind clears the field only when the departing service is the bound one, so a late unbind
	 * of an old instance cannot drop a newer binding.
	 */
	protected void bindDitamapsList(DitaMapsListService ditamapsList) {
		this.ditamapsList = ditamapsList;
	}

	protected void unbindDitamapsList(DitaMapsListService ditamapsList) {
		if (this.ditamapsList == ditamapsList) {
			this.ditamapsList = null;
		}
	}
}
