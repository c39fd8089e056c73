/*
 * Builds, for a DITA file, the attribute values and labels the XML editor can offer, by merging
 * two sources. doPost first finds a subject scheme map, either the given sourcePath or the root
 * map resolved from filePath. It turns each of the map's enumeration definitions into value–label
 * pairs keyed by attribute and element. It then adds the conditional attributes from the folder
 * profiles for filePath under an empty element name. mergeProfileInMap folds both sources into one
 * nested map of sets, which is then flattened into a JSON array of {attributeName, elementName,
 * values} objects.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.ditacore.EnumerationDef;
import com.adobe.fmdita.ditacore.SubjectDef;
import com.adobe.fmdita.ditacore.SubjectSchemeDocument;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.keyspaceutils.KeySpaceUtils;
import com.adobe.fmdita.profiles.conditionalattributes.Attribute;
import com.adobe.fmdita.profiles.conditionalattributes.ValueLabel;
import com.adobe.fmdita.xmleditor.jsonadapters.EnumerationDefAdapter;
import com.adobe.guides.core.exception.DitaException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@SlingServlet(paths = { "/bin/fmdita/xmleditor/enumdefs" }, methods = { "POST" }, metatype = false)
public class EnumerationDefinitionServlet extends SlingAllMethodsServlet {

	private static final Logger LOG = LoggerFactory.getLogger(GlossarySpaceServlet.class);
	private static final GsonBuilder BUILDER = new GsonBuilder()
			.registerTypeAdapter(EnumerationDef.class, new EnumerationDefAdapter());

	private static final Gson GSON = BUILDER.excludeFieldsWithoutExposeAnnotation().create();

	@Override
	protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
		try {
			
			/* Starting with handling and decoding input parameters */ 
			String encoding = (req.getCharacterEncoding() == null) ? "UTF-8" : req.getCharacterEncoding();
			// The request charset, or UTF-8 when the request names none, is passed through
			// encodeValueForXPath and then used as the charset for decoding sourcePath below.
			String encodingSanitized = XUtils.encodeValueForXPath(encoding);

			String userSourcePath = req.getParameter("sourcePath");
			String sourcePath = XUtils.encodeValueForXPath(userSourcePath);
			String filePath = req.getParameter("filePath");

			/* Result map should consist of combined attributes that span:- 
			 * 1. Enumeration definitions
			 * 2. Conditional attributes
			 * 
			 * Construction of this map:
			 * {
			 * 	"<attributeName>": {
			 * 		"<elementName>": [ <containing list of value label mapping>]
			 * 	},
			 * 	"<attributeName>": {
			 * 		"<elementName>": [ <containing list of value label mapping>]
			 * 	},
			 * 
			 * The Set type avoids duplicate values when both sources are merged.
			 */
			
			Map<String, Map<String, Set<ValueLabel>>> resultMap = new HashMap<>();

			req.getResourceResolver();
			Session session = (javax.jcr.Session) req.getResourceResolver().adaptTo(javax.jcr.Session.class);
			if (session != null) {
				List<EnumerationDef> enumDefs = new ArrayList<>();

				// When the encoded source path comes back null, the project root map is looked up
				// from filePath; a failed lookup is only logged, leaving sourcePath null so the
				// enumeration step is skipped.
				if (sourcePath == null) {
					try {
						sourcePath = KeySpaceUtils.getRootmap(filePath, session);
					}catch(Exception e) {
						LOG.warn("Error: EnumerationDefinition Operation: Failed to fetch rootmap of Project", e);
					}
				}
				if(sourcePath != null) {
					// Percent-encoded paths are decoded before the node lookup, e.g.
					// "/content/dam/my%20map.ditamap" becomes "/content/dam/my map.ditamap".
					sourcePath = URLDecoder.decode(sourcePath, encodingSanitized);
					
					//	File location to particular key space
					try {
						Node mapNode = session.getNode(sourcePath);
						SubjectSchemeDocument document = new SubjectSchemeDocument(mapNode);
						enumDefs = document.getEnumerationDefinitions();
					}catch (RepositoryException | SAXException | ParserConfigurationException 
								| IOException | XPathExpressionException | DitaException ex) {
						// Lookup or parse errors leave enumDefs as the empty list, so the response
						// can still carry the folder profile attributes.
						LOG.warn("EnumerationDefinition Operation: Failed to parse the map file. Make sure the file is a valid ditamap document. Error: {}", ex.getMessage());
					}
				}
				for(EnumerationDef enumDef: enumDefs) {
					String attrName = enumDef.getAttributeName();
					String elemName = enumDef.getElementName();
					List<ValueLabel> valueLabelList = new ArrayList<>();
					List<SubjectDef> values = enumDef.getApplicableValues();
				
					// Each subject yields one ValueLabel per key, all sharing the subject's title;
					// a subject titled "Alpha" with keys "a" and "b" gives (a, Alpha) and (b,
					// Alpha).
					for(SubjectDef value : values) {
						String label = value.getTitle();
						for(String key: value.getValues()) {
							valueLabelList.add(new ValueLabel(key, label));
						}
					}
					mergeProfileInMap(resultMap, attrName, elemName, valueLabelList);

					
				}

				List<Attribute> profiles = new ArrayList<Attribute>();

				// A missing filePath becomes the empty string before the folder profile lookup.
				if(filePath == null)
					filePath = "";
				try {
					profiles = FolderProfileService.getMergedProfileFromPath(filePath, session);
				}catch(Exception e) {
					LOG.warn("EnumerationDefinition Operation: Failed to fetch conditional profiles from Folder Path. {}", e.getMessage());
				}
				
				
				for(Attribute prof: profiles) {
					String attrName = prof.getName();
					// Profile attributes go under the empty element name, so they share a set with
					// an enumeration definition only when that definition's element name is also
					// empty.
					String elemName = "";
					List<ValueLabel> valueLabelList = Arrays.asList(prof.getValues());
					mergeProfileInMap(resultMap, attrName, elemName, valueLabelList);
				}
				
				
				List<Map<String, Object>> result = new ArrayList<>();
				
				// Each attribute/element pair becomes one output entry; HashMap iteration gives no
				// fixed order.
				for(String attrName : resultMap.keySet()) {
					Map<String, Set<ValueLabel>> attrMap = resultMap.get(attrName);
					for(String elemName: attrMap.keySet()) {
						Map<String, Object> entry = new HashMap<>();
						entry.put("attributeName", attrName);
						entry.put("elementName",elemName);
						entry.put("values", attrMap.get(elemName));
						result.add(entry);
					}
				}

				resp.setContentType("application/json;charset=utf-8");
				resp.getWriter().println(new Gson().toJson(result));
				resp.setStatus(HttpServletResponse.SC_OK);
			} else {
				// Without a session the reply is a plain 400 from sendError, not the JSON error
				// body built in the catch block.
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				LOG.warn("Error: EnumerationDefinition Operation, could not obtain Session object.");
			}
		} catch (Exception e) {
			// Any exception reaching here, including write failures, becomes a 400 carrying
			// TECHNICAL_ERROR and the exception message.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			LOG.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(resp, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"application/json;charset=utf-8");
		}
	}

	// Creates the inner map and set on demand and then adds every value, so duplicates collapse
	// only as far as ValueLabel's equals and hashCode allow.
	private void mergeProfileInMap(Map<String, Map<String, Set<ValueLabel>>> map,
								String attrName, String elemName, List<ValueLabel> valuesList) {
		if(map.get(attrName) == null)
			map.put(attrName, new HashMap<>());
		
		Map<String, Set<ValueLabel>> attrMap = map.get(attrName);
		if(attrMap.get(elemName) == null)
			attrMap.put(elemName, new HashSet<>());
		
		Set<ValueLabel> valuesSet = attrMap.get(elemName);
		
		valuesSet.addAll(valuesList);
	}
}
