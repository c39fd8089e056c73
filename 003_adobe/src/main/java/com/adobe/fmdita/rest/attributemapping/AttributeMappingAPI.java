/*
 * Static handlers for a REST endpoint that lists, creates or extends, and removes attribute
 * mappings stored as JCR nodes under the location held by AttributeMappingUtils. Each mapping node
 * has a name property, which serves as its lookup key, and a multi-valued cq:tags property. Each
 * handler adapts the request's resource resolver to a JCR Session, reads or changes nodes, sets
 * 200 and saves. On any exception it logs a warning and answers 400 with a technical-error JSON
 * body. Every finally block logs the session out.
 */
package com.adobe.fmdita.rest.attributemapping;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.AttributeMappingUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeMappingAPI {
	/**
	 * One shared Gson instance that serializes the mapping list returned by the GET handler.
	 */
	private static final Gson gson = new Gson();

	protected final static Logger log = LoggerFactory.getLogger(AttributeMappingAPI.class);
	/**
	 * Request parameter names: name carries a single value, while names and tags may repeat to
	 * pass several values.
	 */
	private static final String nameParam = "name";
	private static final String namesParam = "names";
	private static final String tagsParam = "tags";

	/**
	 * Node property names; cq:tags holds the mapping's tags as a string array.
	 */
	private static final String nameProp = "name";
	private static final String tagsProp = "cq:tags";

	/**
	 * Writes each mapping under the attribute map location as one entry of a JSON array, built by
	 * extractAttributeMapInfo with the request locale. Nodes for which that call returns null are
	 * skipped. If the location node does not exist, the body is the empty array [].
	 */
	public static void handleGetMapping(SlingHttpServletRequest request, SlingHttpServletResponse response) {
		ResourceResolver resolver = request.getResourceResolver();
		Session session = resolver.adaptTo(Session.class);
		Locale locale = request.getLocale();
		try {
			List<Map<String, Object>> mappings = new ArrayList<>();
			AttributeMappingUtils attrMapUtil = new AttributeMappingUtils();
			if (session.nodeExists(attrMapUtil.attributemapLocation)) {
				Node parent = session.getNode(attrMapUtil.attributemapLocation);
				NodeIterator nodes = parent.getNodes();
				while (nodes.hasNext()) {
					Node curNode = nodes.nextNode();
					Map<String, Object> map = AttributeMappingUtils.extractAttributeMapInfo(curNode, resolver, locale);
					if (map != null) {
						mappings.add(map);
					}
				}
			}
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print(gson.toJson(mappings));
			session.save();
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					"Error in getting attributte mapping");
			log.warn("Error: in getting attribute mapping", e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"application/json;charset=utf-8");
		} finally {
			// This handler also closes the request's resolver after logging the session out.
			logOutSession(session);
			resolver.close();
		}

	}

	/**
	 * Creates the mapping named by the trimmed name parameter if no node carries that name, then
	 * merges the tags parameters into its current tags, so repeated calls only add tags. For
	 * example, a node tagged a,b posted with tags b,c ends with a,b,c, because the set collapses
	 * the duplicate b.
	 */
	public static void handleAddMapping(SlingHttpServletRequest request, SlingHttpServletResponse response) {
		Session session = request.getResourceResolver().adaptTo(Session.class);
		try {
			String name = request.getParameter(nameParam);
			// A missing name parameter makes trim throw, and a blank one raises
			// ApplicationException; both end in the 400 response from the catch block.
			name = name.trim();
			if (name.length() == 0) {
				throw new ApplicationException("name is empty");
			}
			String[] tags = request.getParameterValues(tagsParam);
			// With no tags parameter the node is still created or kept, and its current tags are
			// written back unchanged.
			if (tags == null)
				tags = new String[0];

			AttributeMappingUtils attrMapUtil = new AttributeMappingUtils();
			Node node = attrMapUtil.getNodeByNameProperty(name, session);
			if (node == null) {
				// The name property is set only on a newly created node; an existing node is found
				// by that same value.
				node = attrMapUtil.createAttributeMapNode(session);
				node.setProperty(nameProp, name);
			}
			Set<String> tagsSet = AttributeMappingUtils.getTagsOfNode(node);
			for (String tag : tags) {
				tagsSet.add(tag);
			}
			// The merged set replaces the whole cq:tags value as a string array.
			String[] tagsArray = new String[tagsSet.size()];
			tagsArray = tagsSet.toArray(tagsArray);
			node.setProperty(tagsProp, tagsArray);
			response.setStatus(HttpServletResponse.SC_OK);
			// Changes persist only here; an exception before this point leaves them unsaved when
			// the session is logged out.
			session.save();
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					"Error in saving attribute mapping");
			log.warn("Error: in saving attribute mapping", e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"application/json;charset=utf-8");
		} finally {
			logOutSession(session);
		}
	}

	/**
	 * Removes each mapping node whose name matches one of the trimmed names parameters. Names with
	 * no node are ignored, so deleting the same name twice still returns 200.
	 */
	public static void handleDeleteMapping(SlingHttpServletRequest request, SlingHttpServletResponse response) {
		Session session = request.getResourceResolver().adaptTo(Session.class);
		try {
			String[] names = request.getParameterValues(namesParam);
			// Without any names parameter nothing is removed, and the catch block answers 400.
			if (names == null) {
				throw new ApplicationException("Invalid params");
			}

			AttributeMappingUtils attrMapUtil = new AttributeMappingUtils();
			for (String name : names) {
				name = name.trim();
				Node node = attrMapUtil.getNodeByNameProperty(name, session);
				if (node != null) {
					node.remove();
				}
			}
			response.setStatus(HttpServletResponse.SC_OK);
			session.save();
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					"Error in delete attribute mapping");
			log.warn("Error: in delete attribute mapping", e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"application/json;charset=utf-8");
		} finally {
			logOutSession(session);
		}
	}

	/**
	 * Removes the given tags from each named mapping but keeps the node, even when its tag list
	 * becomes empty. Names are trimmed but tags are compared exactly as sent. For example,
	 * names=m1 with tags=a on a node tagged a,b leaves b.
	 */
	public static void handleDeleteTags(SlingHttpServletRequest request, SlingHttpServletResponse response) {
		Session session = request.getResourceResolver().adaptTo(Session.class);
		try {
			String[] names = request.getParameterValues(namesParam);
			String[] tags = request.getParameterValues(tagsParam);
			// Both parameters are required; if either is missing, the response is 400.
			if (names == null || tags == null) {
				throw new ApplicationException("Invalid params");
			}

			AttributeMappingUtils attrMapUtil = new AttributeMappingUtils();
			for (String name : names) {
				name = name.trim();
				Node node = attrMapUtil.getNodeByNameProperty(name, session);
				if (node != null) {
					Set<String> tagsSet = AttributeMappingUtils.getTagsOfNode(node);
					tagsSet.removeAll(Arrays.asList(tags));
					String[] tagsArray = new String[tagsSet.size()];
					tagsArray = tagsSet.toArray(tagsArray);
					node.setProperty(tagsProp, tagsArray);
				}
			}
			response.setStatus(HttpServletResponse.SC_OK);
			session.save();
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					"Error in saving attribute mapping");
			log.warn("Error: in saving attribute mapping", e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"application/json;charset=utf-8");
		} finally {
			logOutSession(session);
		}
	}

	/**
	 * The null check covers a resolver that could not be adapted to a Session.
	 */
	private static void logOutSession(Session session) {
		if (session != null)
			session.logout();
	}

}
