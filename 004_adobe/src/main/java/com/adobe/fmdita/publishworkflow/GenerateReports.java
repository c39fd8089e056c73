package com.adobe.fmdita.publishworkflow;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ResponseUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the end-points, to extract fmps converted output metadata
 *
 */
@SlingServlet(paths = { "/bin/generatereports" }, methods = { "GET" }, metatype = false)
public class GenerateReports extends SlingAllMethodsServlet {

	private static final long serialVersionUID = 8943061683611555796L;

	private static final Logger LOG = LoggerFactory.getLogger(GenerateReports.class);

	@Reference
	private ClosableResourceFactory closableResourceFactory;

	// Only operation=getConversionLogs writes a body. A missing or other operation leaves the
	// response empty with its default status.
	@Override
	protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
			throws IOException {

		try {
			// A missing operation becomes "", so the equals call below cannot throw.
			String operation = request.getParameter("operation") != null ? request.getParameter("operation") : "";
			String filterType = request.getParameter("filterType") != null ? request.getParameter("filterType") : null;
			String filterValue = request.getParameter("filterValue") != null ? request.getParameter("filterValue")
					: null;

			if (operation.equals("getConversionLogs")) {
				handleGetConversionLogs(response, filterType, filterValue);
			}

		} catch (Exception e) {
			// Any exception that reaches here becomes a 400 response with a technical-error JSON
			// body.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in generating reports");
			LOG.warn("Error: Unable to execute doGet in OutputHistoryPurge due to {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"application/json;charset=utf-8");
		}

	}

	/**
	 * Reads the converted output metadata under /var/dxml/metadata/conversionHistory
	 * and writes it to the response as JSON.
	 *
	 * @param response     , SlingHttpServletResponse
	 * @param filterType   , JCR property on which filter is applied
	 * @param filterValue  , value to be filtered
	 */
	private void handleGetConversionLogs(SlingHttpServletResponse response, String filterType, String filterValue) {
		// Read errors are swallowed inside readConvertedOutputMetadata, so this catch mostly
		// covers serializing and writing the response.
		try {
			Map<String, Object> metadata = new HashMap<>();
			// If reading fails, metadata stays empty and "{}" is written without an "outputs" key.
			readConvertedOutputMetadata(metadata, filterType, filterValue);
			response.setContentType("application/json;charset=utf-8");
			Gson gson = new Gson();
			String metadatajson = gson.toJson(metadata);
			response.getWriter().println(metadatajson);
		} catch (Exception e) {
			sendErrorInfo(response, e, null);
		}

	}

	/**
	 * This method read the metadata node and fetches the metadata json for each
	 * node in JCR /var/dxml/metadata/conversionHistory.
	 *
	 * @param metadata    , Map of metadata for each converted output
	 * @param filterType  , JCR property on which filter is applied
	 * @param filterValue , value to be filtered
	 */
	void readConvertedOutputMetadata(Map<String, Object> metadata, String filterType, String filterValue) {
		// The history is two levels deep: each child of conversionHistory is a group, and each
		// group's children are the individual entries.
		List<Map<String, Object>> outputs = new ArrayList<>();
		Session session = null;
		final String convHistoryPath = "/var/dxml/metadata/conversionHistory";
		try (ClosableState state = closableResourceFactory.getState("fmdita-serviceuser",
				null)) {

			session = state.getSession();
			Node convHistoryNode = session.getNode(convHistoryPath);
			NodeIterator iter = convHistoryNode.getNodes();
			while (iter.hasNext()) {
				Node histnode = iter.nextNode();
				NodeIterator children = histnode.getNodes();
				while (children.hasNext()) {
					Map<String, Object> nodeMap = new HashMap<>();
					Node child = children.nextNode();
					// With no filterType every entry matches. With a filterType, an entry matches
					// only when it has that property and its string value equals filterValue
					// exactly, so a null filterValue matches nothing.
					if ((filterType == null)
							|| ((filterType != null) && (filterValue != null) && child.hasProperty(filterType)
									&& child.getProperty(filterType).getValue().getString().equals(filterValue))) {
						getNodeMap(child, nodeMap);
						outputs.add(nodeMap);
					}

				}
			}
			// "outputs" is added only after a complete traversal. An exception part way through
			// discards every entry collected so far.
			metadata.put("outputs", outputs);
		} catch (Exception e) {
			LOG.warn("Error: Failed to read error converted output history", e);
		}
	}

	/**
	 * This method creates map of essential properties of converted output metadata
	 * JCR node.
	 *
	 * @param nodeMap , Map to store the metadata of converted output
	 * @param node    , Metadata JCR node of converted output.
	 */
	private void getNodeMap(Node node, Map<String, Object> nodeMap) {
		try {
			// Only these properties are copied. An absent property is left out of the map rather
			// than stored as null.
			List<String> NodeProperties = new ArrayList<String>(Arrays.asList("fileName", "filePath", "fileType",
					"initiator", "dateAdded", "status", "outputHistoryPath", "outputDir", "outputPath"));
			for (String nodeProperty : NodeProperties) {
				if (node.hasProperty(nodeProperty)) {
					// getValue() throws on a multi-valued property. The catch below then leaves
					// the map partly filled, and the caller still adds it to outputs.
					String value = node.getProperty(nodeProperty).getValue().getString();
					nodeMap.put(nodeProperty, value);
				}
			}
			Session session = node.getSession();
			if (nodeMap.containsKey("filePath")) {
				// The existence flags are present only when the matching path property was copied.
				// They reflect what the service-user session can see.
				nodeMap.put("fileExists", session.nodeExists(nodeMap.get("filePath").toString()));

			}
			if (nodeMap.containsKey("outputPath")) {
				nodeMap.put("outputExists", session.nodeExists(nodeMap.get("outputPath").toString()));

			}

		} catch (Exception ex) {
			LOG.warn("Error: Unable to store node in map", ex);
		}
	}

	/**
	 * Send error to responseWriter.
	 *
	 * @param response     , {@link SlingHttpServletResponse} instance
	 * @param e            , {@link Exception} instance.
	 * @param messageToSet , Message to set in response
	 */
	private void sendErrorInfo(SlingHttpServletResponse response, Exception e, String messageToSet) {
		// When messageToSet is null, the exception's message is used instead.
		DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
				(messageToSet != null) ? messageToSet : e.getMessage());
		LOG.warn("Error: Unable to execute method in GenerateReports due to {}", error, e);
		ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
				"application/json;charset=utf-8");

	}
	
	protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		this.closableResourceFactory = closableResourceFactory;
	}

	protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		// The field is cleared only when the departing factory is the one currently held.
		if (this.closableResourceFactory == closableResourceFactory) {
			this.closableResourceFactory = null;
		}
	}

}
