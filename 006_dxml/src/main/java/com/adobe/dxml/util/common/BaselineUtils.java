/*
 * Helpers for the baselines that a map keeps in the JCR repository, each one a child node under
 * the map's jcr:content/metadata/baselines node, offered as one OSGi service. The path builders
 * feed the existence checks, and those checks guard the methods that read a baseline's type, title
 * or references. Other methods build JSON version-selector strings, turn asset references into
 * repository paths, resolve topic titles, and rewrite the indirect references of dynamic
 * baselines. The two Gson fields are created in activate, so getBaselineFromString and
 * createSelectorForListOfLabelsWithFallbackToLatest need activation first. Many methods just pass
 * their arguments to static helpers.
 */
package com.adobe.dxml.util.common;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.Dao.BaselinePathVersionDao;
import com.adobe.dxml.dto.VersionSelectors.BaselineDynamicBaselineSelectorDto;
import com.adobe.dxml.dto.VersionSelectors.BaselineLabelSelectorDto;
import com.adobe.dxml.dto.VersionSelectors.BaselineLabelsSelectorDto;
import com.adobe.dxml.dto.VersionSelectors.BaselineLatestOrWorkingCopyDto;
import com.adobe.dxml.dto.VersionSelectors.BaselineSubopSelectable;
import com.adobe.dxml.enums.BaselineSelectorEnum;
import com.adobe.dxml.service.BaselineObjectService;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.BaselineVersionSelector;
import com.adobe.fmdita.baselines.DateVersionSelector;
import com.adobe.fmdita.baselines.LabelVersionSelector;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.baselines.enums.BaselineType;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.VersionAndLabelUtils;
import com.adobe.fmdita.ditamaputils.DynamicTitleResolver;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DitaException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.service.TitleService;
import com.adobe.guides.utils.TitleUtils;
import com.day.cq.commons.jcr.JcrUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.version.Version;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = BaselineUtils.class, property = {
        Constants.SERVICE_DESCRIPTION + "=DXML Baseline Utilities",
        Constants.SERVICE_VENDOR + "=Adobe", })
public class BaselineUtils {

	private static final long MILLIS_IN_A_DAY = 86400000;
	// The logger is named after BaselineObjectService, so messages from this class appear under
	// that logger's category.
	private final Logger log = LoggerFactory.getLogger(BaselineObjectService.class);
	// Plain Gson, null until activate runs, used to parse Baseline JSON.
	private Gson gson;
	// Suffix added after a node's own "/jcr:content" to reach its original rendition, giving for
	// example t.dita/jcr:content/renditions/original/jcr:content.
	private static final String ORIGINAL_RENDITION_PATH = "/renditions/original/jcr:content";
	// Writes only fields marked @Expose, so selector DTOs serialize to just their selector fields.
	private Gson gsonUseExpose;
	@Reference
	ConfigManagerUtil configManagerUtil;

	@Reference
	TitleService titleService;

	@Reference
	TitleUtils titleUtils;

	// Used only by modifyIndirectRefsForPickLatest to find each indirect reference's latest
	// version.
	@Reference
	VersionAndLabelUtils versionAndLabelUtils;



	// Builds both Gson instances, which every Gson-based method here needs.
	@Activate
	public void activate() {
		gson = new Gson();
		gsonUseExpose = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	}

	// The appended part ends in a slash, unlike the baseline path from getBaselineNodePath, and
	// titleExists passes this value straight to session.nodeExists.
	public String getBaselineRootNodeUnderMap(String mapPath) {
		return NodeUrlUtil.appendPath(mapPath, "jcr:content/metadata/baselines/");
	}

	// Joins the relative part from getBaselinePathUnderMap onto the map path, so both methods
	// share one layout.
	public String getBaselineNodePath(String mapPath, String baselineName) {
		String baselineNodePath = getBaselinePathUnderMap(baselineName);
		baselineNodePath = NodeUrlUtil.appendPath(mapPath, baselineNodePath);
		return baselineNodePath;
	}


	// Checks the map node first and then the baseline node; a missing node is logged at info
	// level. Repository errors also give false, so callers cannot tell an absent baseline from a
	// failed lookup.
	public Boolean doesBaselineExistUnderMap(String mapPath, String baselineName, Session session) {
		try {
			if (session.nodeExists(mapPath)) {
				String baselineNodePath = getBaselineNodePath(mapPath, baselineName);
				if (session.nodeExists(baselineNodePath)) {
					return true;
				} else {
					String error = String.format("path %s does not exist ", baselineNodePath);
					log.info("Error: {}", error);
				}

			} else {
				String error = String.format("path %s does not exist ", mapPath);
				log.info("Error: {}", error);
			}
			return false;
		} catch (RepositoryException e) {
			log.info("Error: unable to check the existence of baseline under node ", e);

		}
		return false;
	}
	public String getBaselinePathUnderMap(String baselineName){
		// substring(1) drops the leading slash so the result stays relative: "b1" becomes
		// "jcr:content/metadata/baselines/b1". The name is not checked, so a name containing "/"
		// points deeper.
		String baseBaselinePath = "/jcr:content/metadata/baselines/".substring(1);
		return new StringBuilder(baseBaselinePath).append(baselineName).toString();
	}

	public String getNewBaselineName(String sourcePath, String title, Session session)
			throws RepositoryException, DxmlInvalidResourceException {
		return com.adobe.fmdita.baselines.BaselineUtils.getNewBaselineName(sourcePath, title, session);
	}

	// Only the exact lowercase string "true" yields true; "TRUE", " true", null and blank all
	// yield false.
	public Boolean getBooleanRequestParameter(String requestParam) {
		if (!StringUtils.isBlank(requestParam) && requestParam.equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	// Uses the plain Gson instance, so it fails until activate has run.
	public Baseline getBaselineFromString(String baselineObj) {

		return gson.fromJson(baselineObj, Baseline.class);

	}

	// Cleanup runs only when createIfMissing is true; with false the call does nothing.
	public void deleteBaselineUnderMap(String mapPath, String baselineName, boolean createIfMissing, Session session) {
		if (createIfMissing) {
			com.adobe.fmdita.baselines.BaselineUtils.cleanup(session, baselineName, mapPath);
		}
	}

	// Runs an XPath query over every descendant of /content/dam that has a dxml-baseline-job-id
	// property equal to the id. It returns all matches, or an empty list when none match.
	public List<Node> lookUpByJobId(String jobId, QueryManager querymanager) throws RepositoryException {
		// single quotes are doubled so the id stays inside the XPath string literal
		String expression = new StringBuilder("/jcr:root/content/dam//*[@").append("dxml-baseline-job-id")
				.append("='").append(StringUtils.replace(jobId, "'", "''")).append("']").toString();
		List<Node> nodes = new ArrayList<>();
		Query query = querymanager.createQuery(expression, "xpath");
		QueryResult result = query.execute();
		NodeIterator nodeIter = result.getNodes();
		// Draining the iterator into a list lets callers walk the result more than once.
		while (nodeIter.hasNext()) {
			Node node = nodeIter.nextNode();
			nodes.add(node);
		}
		return nodes;
	}

	public void setPropertyforNode(Node node, String key, Object value) {
		NodeUtils.setPropertySafe(node, key, value);
	}

	public Property getPropertyforNode(Node node, String key) {
		return NodeUtils.getPropertyIfExists(node, key);
	}

	// adjustPaths is passed through unchanged; both modifyIndirectRefs methods pass true.
	public Baseline getBaselineAfterAdjusting(Node baselineNode, Session session, boolean adjustPaths)
			throws RepositoryException {
		return Baseline.getFromNode(baselineNode, session, adjustPaths);
	}

	public String getPathFromGUID(String uuid, Session session) {
		return UuidUtils.getPathFromUUID(uuid, session);
	}

	public String getUuidForPath(String path, Session session) {
		return UuidUtils.getUUID(path, session);
	}

	public String getGuidForPath(String path, Session session) throws ApplicationException {
		return com.adobe.fmdita.baselines.BaselineUtils.getGuidForPath(path, session);
	}

	public String getUuidForPathWithExtension(String path, Session session) {
		return UuidUtils.getUUIDWithExtension(path, session);
	}

	public String getUuidFromNode(Node node) throws RepositoryException {
		return UuidUtils.getUUIDFromNode(node);
	}

	// convertUUIDPathToPath uses this lookup for inputs that parse as paths but are really bare
	// identifiers.
	public String getPathForCopathUuid(String uuid, Session session) {
		return PostProcessVersion.getPathFromGUID(uuid, session);
	}

	public List<String> getAllLabelsForAVersionForAPath(BaselinePathVersionDao baselinePathVersionDao,
			Session session)
			throws RepositoryException {

		// The version and source path both come from the DAO, and the fixed false flag is passed
		// through to NodeUtils.
		return NodeUtils.getVersionLabels(baselinePathVersionDao.getSourcePath(),
				session, baselinePathVersionDao.getVersion(), false);
	}
	// Produces JSON of the form
	// {"operation":"COMBINED","subop":[{"operation":"BASELINE","name":"b1"}]}, with one
	// sub-operation that selects versions from the named baseline.
	public String getBaselineSelectorString(String baselineName) throws JSONException{
		JSONObject resultObject = new JSONObject();
		JSONObject subop = new JSONObject();
		subop.put("name", baselineName);
		subop.put("operation", "BASELINE");
		JSONArray subops = new JSONArray();
		subops.put(subop);
		resultObject.put("subop",  subops);
		resultObject.put("operation", "COMBINED");
		return resultObject.toString();
	}
	// Same COMBINED wrapper holding a single LATEST sub-operation; any exception is turned into a
	// null result.
	public String getBaselineLatestSelectorString() throws JSONException{
		try{
			JSONObject resultObject = new JSONObject();
			JSONObject subop = new JSONObject();
			subop.put("operation", "LATEST");
			JSONArray subops = new JSONArray();
			subops.put(subop);
			resultObject.put("subop",  subops);
			resultObject.put("operation", "COMBINED");
			return resultObject.toString();
		}
		catch (Exception e) {
			return null;
		}
	}
	public String getSelectorStringForVersion(String version) {
		// Two sub-operations in order, DIRECT then LATEST: version "1.2" is tried first, then the
		// latest version.
		String selectorQuery = "{\"operation\":\"COMBINED\",\"subop\":[{\"operation\":\"DIRECT\",\"version\":\"%s\"},{\"operation\":\"LATEST\"}]}";
		// The version is placed into the template as given, without JSON escaping.
		return String.format(selectorQuery, version);

	}
	// Keys follow the map's iteration order: {a=1, b=2} gives "(a=1, b=2)", an empty map "()", and
	// null "".
	public String mapToString(Map<String, Object> map) {
		if (map != null) {
			return map.keySet().stream()
					.map(key -> key + "=" + map.get(key))
					.collect(Collectors.joining(", ", "(", ")"));
		} else {
			return "";
		}
	}

	// Returns the existing child, or adds one with the default type. The added node is only a
	// pending change until the session is saved. A missing parent throws, which is logged and
	// returns null.
	public Node createBaseBaselineNode(Session session, String parentNodePath, String nodename) {
		try {
			Node parentNode = session.getNode(parentNodePath);
			if(!parentNode.hasNode(nodename)) {
				return JcrUtils.getOrAddNode(parentNode, nodename);
			}
			return JcrUtils.getNodeIfExists(parentNode, nodename);
		} catch (RepositoryException e) {
			log.error("Failed to create `{}` node at `{}` node", nodename, parentNodePath);
		}
		return null;
	}

	// Checks label, then date, then baseline selectors. Any other type, including null (instanceof
	// is false for null), maps to DXML_BASELINE_LATEST.
	public BaselineSelectorEnum getTypeOfSelector(VersionSelector versionSelector) {
		if (versionSelector instanceof LabelVersionSelector)
			return BaselineSelectorEnum.DXML_BASELINE_LABEL;
		if (versionSelector instanceof DateVersionSelector)
			return BaselineSelectorEnum.DXML_BASELINE_DATE;
		if (versionSelector instanceof BaselineVersionSelector)
			return BaselineSelectorEnum.DXML_BASELINE_BASELINE;
		return BaselineSelectorEnum.DXML_BASELINE_LATEST;
	}

	public String convertUUIDPathToPath(String assetPath, Session session) {
		try {
			// A blank input returns "" before any reference parsing.
			if (StringUtils.isBlank(assetPath))
				return "";

			com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, assetPath);
			// A value the factory treats as a path but that is not a valid content path is tried
			// as a bare identifier. If that lookup is blank, assetPath now holds the blank result,
			// and the later steps work on that result rather than on the input.
			if (reference instanceof PathReference && !PathUtils.isValidAemContentPath(assetPath)) {
				// This is a bit tricky case, path received could also be a uuid instead of path
				log.debug("Getting path for jcr:uuid {} ", assetPath);
				assetPath = getPathForCopathUuid(assetPath, session);
				if (!StringUtils.isBlank(assetPath)) {
					return assetPath;
				}
			}

			// Path references are URL-decoded, so "a%20b.dita" becomes "a b.dita". Identifier
			// references resolve through getPathFromGUID on the reference's resource path.
			if (reference != null && reference instanceof PathReference) {
				log.debug("Getting path for path reference {} ", assetPath);
				return URLDecoder.decode(assetPath, "UTF-8");
			} else if (reference != null && reference instanceof UuidReference) {
				log.debug("Getting path for uuid reference {} ", assetPath);
				assetPath = getPathFromGUID(reference.getResourcePath(), session);
				log.debug("received uuid for uuid ref is {}", assetPath);
				return assetPath;
			} else {
				// Reached when the factory returns null; the raw input is decoded like a path.
				return URLDecoder.decode(assetPath, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			log.debug(" could not decode the path correctly", e);
		} catch (Exception e) {
			// Any other failure, such as a failed lookup, returns "" so callers can skip the
			// asset.
			log.warn("Skipping {} as path could not be retrieved due to {} ", assetPath, e.getMessage());
			log.debug("Skipping {} as path could not be retrieved due to ", assetPath, e);
			return "";
		}
		return assetPath;
	}

	public String getLatestVersionOfAPath(String path, Session session) throws RepositoryException {
		Version v = NodeUtils.getBaseVersion(session, path);
		// Returns the base version's name, or "" when there is no base version.
		return v != null ? v.getName() : "";
	}

	public void writeStringToNode(Session session, String propertyKey, Node baseNode, String valueToWrite)
			throws RepositoryException {
		ValueFactory factory = session.getValueFactory();
		// The text is stored as UTF-8 bytes in a binary property. The session is not saved here,
		// so the caller must save it to persist the value.
		InputStream is = new ByteArrayInputStream(valueToWrite.getBytes(StandardCharsets.UTF_8));
		Binary binary = factory.createBinary(is);
		baseNode.setProperty(propertyKey, binary);
	}

	// Compares each baseline's fmdita-baselineTitle with the exact given title. With a blank
	// baselineName, any match counts. Otherwise the node named baselineName is skipped, so a
	// baseline does not clash with its own title. For example, with b1 titled "T", checking "T"
	// for b1 gives false and checking it for b2 gives true. A missing baselines root gives false.
	public Boolean titleExists(String mapPath, String baselineTitle, String baselineName, Session session) throws RepositoryException {
		String baselineRootNode = getBaselineRootNodeUnderMap(mapPath);
		if(session.nodeExists(baselineRootNode)) {
			Node baselineNode = session.getNode(baselineRootNode);
			NodeIterator nodeIterator =  baselineNode.getNodes();
			while(nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				if(node.hasProperty("fmdita-baselineTitle") &&
						node.getProperty("fmdita-baselineTitle").getValue().getString().equals(baselineTitle)) {
					if(StringUtils.isBlank(baselineName)) {
						return true;
					}
					String nodeName = node.getName();
					if(baselineName.equals(nodeName)) {
						continue;
					}
					return true;
				}

			}
		}
		return false;
		
	}

	public BaselineSubopSelectable getLabelSelectorSubOp(String label, boolean fail) 
	{
		// The DTO itself is returned after getSelectorObject is called on it; the call's return
		// value is not used.
		BaselineSubopSelectable baselineSubopDto= new BaselineLabelSelectorDto();
		baselineSubopDto.getSelectorObject(label, fail);
		return baselineSubopDto;
	}

	// Adds the LABELS sub-operation before the latest-or-working-copy one, so the labels come
	// first and latest is the fallback. Only @Expose fields are written, and activate must have
	// run.
	public String createSelectorForListOfLabelsWithFallbackToLatest(String listOfLabels) {
		BaselineDynamicBaselineSelectorDto baselineDynamicBaselineSelectorDto = new BaselineDynamicBaselineSelectorDto();
		baselineDynamicBaselineSelectorDto.addToListOfSubOps(getLabelsSelectorSubOp(listOfLabels));
		baselineDynamicBaselineSelectorDto.addToListOfSubOps(getLatestOrWorkingCopySelectorSubOp());
		String jsonObject = gsonUseExpose.toJson(baselineDynamicBaselineSelectorDto);
		log.debug("selector for baseline is {} ", jsonObject);
		return jsonObject;
	}

	public BaselineSubopSelectable getLabelsSelectorSubOp(String label) 
	{
		BaselineSubopSelectable baselineSubopDto= new BaselineLabelsSelectorDto();
		baselineSubopDto.getSelectorObject(label);
		return baselineSubopDto;
	}
	// Splits the labels value on commas and trims each part, so "v1, v2 ,v3" becomes [v1, v2, v3].
	// A blank selector or any parse failure gives an empty list. A selector with no LABELS
	// sub-operation gives [""], because "".split(",") returns one empty string.
	public List<String> getListOfLabelsFromDynamicBaselineSelector(String selector) {
		List<String> alllabels = new ArrayList<String>();
		if(StringUtils.isNotBlank(selector)) {
			try {
				String labels = getLabelsFromDynamicBaselineCreationCriteria(selector, "labels");
				alllabels = Arrays.stream(labels.split(","))
						.map(String::trim)
						.collect(Collectors.toList());
			}catch(Exception e) {
				log.debug("failed to extract labels from selector ", e);
			}
		}
		return alllabels;
	}
	// Parses the JSON into maps and walks subop in order, returning data[key] from the first
	// sub-operation whose operation is LABELS, or "" if there is none. A missing subop list, data
	// object or key raises an exception, which getListOfLabelsFromDynamicBaselineSelector catches.
	public String getLabelsFromDynamicBaselineCreationCriteria(String jsonReq, String key) throws JsonProcessingException {

		Map<String, Object> mapping = JsonUtils.getInstance()
				.getObjectFromJsonString(jsonReq, HashMap.class);
		List<Map<String,Object>> operations = (List<Map<String,Object>>) mapping.get("subop");
		String labels = "";
		for (int i = 0; i < operations.size(); i++) {
			Map<String,Object> currentOperation = (Map<String, Object>) operations.get(i);
			if (currentOperation
					.get("operation")
					.toString()
					.equals("LABELS")) {
				Map<String,Object> data =(Map<String,Object>)currentOperation.get("data");
				labels = data.get(key).toString();
				break;
			}
		}
		return labels;
	}
	public BaselineSubopSelectable getLatestOrWorkingCopySelectorSubOp() {
		// A new DTO with nothing set; its serialized form comes from its own @Expose fields.
		BaselineSubopSelectable baselineSubopSelectable= new BaselineLatestOrWorkingCopyDto();
		return baselineSubopSelectable;
	}

	// Reads dxml-baseline-type from the baseline node. A missing baseline or property, a blank
	// value, or a repository error gives DXML_BASELINE_STATIC. A non-blank value must match a
	// BaselineType constant name exactly, because valueOf throws IllegalArgumentException, which
	// is not caught here.
	public BaselineType getBaselineType(String mapPath, String baselineName, Session session) {
		String baselineNodePath = getBaselineNodePath(mapPath, baselineName);
		if (doesBaselineExistUnderMap(mapPath, baselineName, session)) {
			try {
				Node baselineNode = session.getNode(baselineNodePath);
				if (baselineNode.hasProperty("dxml-baseline-type")) {
					String baselineType = baselineNode.getProperty("dxml-baseline-type").getString();
					return StringUtils.isNotBlank(baselineType) ? BaselineType.valueOf(baselineType)
							: BaselineType.DXML_BASELINE_STATIC;
				}
			} catch (RepositoryException e) {
				log.info(" unable to get baseline line type property for {} and baseline {} : {} ", mapPath,
						baselineName, e.getMessage());
				log.debug(" unable to get baseline line type property for {} and baseline {} ", mapPath, baselineName,
						e);
			}
		}
		return BaselineType.DXML_BASELINE_STATIC;
	}

	// A new parser is built on the map node for each call; a missing map path throws.
	public DependencyParser getDependencyParserInstance(Session session, String mapPath) throws RepositoryException {
		return new DependencyParser(session.getNode(mapPath));
	}

	// Works only when the baseline exists and isDyanmic is true; otherwise, or on a repository
	// error, it returns null. Nothing is written back to the repository here.
	public Baseline modifyIndirectRefsForPickAutomatically(Session session, String mapPath, String baselineName,
			Boolean isDyanmic) {
		String baselineNodePath = getBaselineNodePath(mapPath, baselineName);
		if (doesBaselineExistUnderMap(mapPath, baselineName, session) && isDyanmic) {
			try {
				Baseline baseline = getBaselineAfterAdjusting(session.getNode(baselineNodePath), session, true);
				DependencyParser parser = getDependencyParserInstance(session, mapPath);
				// Direct refs are copied first and indirect refs appended, so every index from
				// directRefs.size() onward is an indirect ref. With 2 direct and 3 indirect refs,
				// the loop visits indexes 2 to 4.
				List<BaselineRef> allRefs = new ArrayList<>(baseline.directRefs);
				int indexOfIndirectRefs = baseline.directRefs.size();
				allRefs.addAll(baseline.indirectRefs);
				for (int i = indexOfIndirectRefs; i < baseline.directRefs.size() + baseline.indirectRefs.size(); i++) {
					// The parser gets the whole combined list and an index, so it can look at the
					// other refs while setting the version of ref i.
					parser.setAutoVersion(session, allRefs, i);
				}
				// Splits the combined list back: directRefs covers [0,2) and indirectRefs covers
				// [2,5). Both are subList views of the same ArrayList.
				baseline.directRefs = allRefs.subList(0, indexOfIndirectRefs);
				// By now directRefs has been replaced with a view of the same size, so the upper
				// bound still equals allRefs.size().
				baseline.indirectRefs = allRefs.subList(indexOfIndirectRefs,
						baseline.directRefs.size() + baseline.indirectRefs.size());
				return baseline;
			} catch (RepositoryException e) {
				log.info(" unable to get baseline line type property for {} and baseline {} : {}", mapPath,
						baselineName, e.getMessage());
				log.debug(" unable to get baseline line type property for {} and baseline {} ", mapPath, baselineName,
						e);
			}
		}
		return null;
	}

	public void createJcrPath(String basePath, String nodePrimaryType, Session session) throws RepositoryException {
		JcrUtil.createPath(
				basePath,
				nodePrimaryType,
				session);

	}
	// Same guard, concatenation and split as modifyIndirectRefsForPickAutomatically, but each
	// indirect ref takes the latest version of its coPath. It returns null when the baseline is
	// absent, not dynamic, or a repository error occurs.
	public Baseline modifyIndirectRefsForPickLatest(Session session, String mapPath, String baselineName,
			Boolean isDyanmic) throws DitaException {
		String baselineNodePath = getBaselineNodePath(mapPath, baselineName);
		if (doesBaselineExistUnderMap(mapPath, baselineName, session) && isDyanmic) {
			try {
				Baseline  baseline = getBaselineAfterAdjusting(session.getNode(baselineNodePath), session, true);

				List<BaselineRef>	allRefs =new ArrayList<>(baseline.directRefs);
				int indexOfIndirectRefs = baseline.directRefs.size();
				allRefs.addAll(baseline.indirectRefs);
				for (int i = indexOfIndirectRefs; i < baseline.directRefs.size() + baseline.indirectRefs.size(); i++) {
				String path = allRefs.get(i).coPath;
				BaselineRef ref = versionAndLabelUtils.getLatestVersion(session, path, true);
				// Only activeVersion, selectedVersion and path are copied from the lookup; every
				// other field of the stored ref is kept.
				allRefs.get(i).activeVersion = ref.activeVersion;
				allRefs.get(i).selectedVersion = ref.selectedVersion;
				allRefs.get(i).path = ref.path;
				}
				baseline.directRefs = allRefs.subList(0, indexOfIndirectRefs);
				baseline.indirectRefs = allRefs.subList(indexOfIndirectRefs,
						baseline.directRefs.size() + baseline.indirectRefs.size());
				return baseline;
			} catch (RepositoryException e) {
				log.info(" unable to get baseline line type property for {} and baseline {} : {}", mapPath,
						baselineName, e.getMessage());
				log.debug(" unable to get baseline line type property for {} and baseline {} ", mapPath, baselineName,
						e);
			}
		}
		return null;
	}

	// resolves the document title, falling back to the file name on failure
	public String getTopicTitle(String selectedVersion, String frozenNodePath, String currentNodePath, Session session, Map<String, String> keyspace) {
		try {
			// selectedVersion is used only in UUID mode. The non-UUID branch reads the title from
			// the frozen node's or working copy's rendition instead.
			if(!Environment.isUUID()) {
				return getTopicTitleNonUuid(frozenNodePath, currentNodePath, session, keyspace);
			}
			else {
				return titleUtils.getTitle(currentNodePath, selectedVersion, session, keyspace);
			}
		} catch(Exception e) {
				log.error("Error: Failed to get document title for {}", currentNodePath, e);
				// For example, "/content/dam/t1.dita" falls back to "t1.dita".
				return FilenameUtils.getName(currentNodePath);
		}

	}


	public DynamicTitleResolver getDynamicTitleResolver(Map<String, String> keyspace){
		return new DynamicTitleResolver(keyspace);
	}

	// A blank working-copy path gives "". Only DITA assets get a resolved title; non-DITA files,
	// blank titles and errors all fall back to the file name.
	public String getTopicTitleNonUuid(String frozenNodePath, String workingCopyPath, Session session, Map<String, String> keyspace) {
		try {
			if (StringUtils.isBlank(workingCopyPath)) {
				return "";
			}
			final DynamicTitleResolver dynamicTitleResolver = getDynamicTitleResolver(keyspace);
			String renditionPath = "";

			if(FileUtils.isDitaAsset(workingCopyPath)) {
				// The frozen version's original rendition is preferred, then the working copy's.
				// If neither exists, an empty rendition path is passed to the resolver.
				if (session.nodeExists(frozenNodePath+"/"+"jcr:content"+ORIGINAL_RENDITION_PATH)){
					renditionPath = frozenNodePath+"/"+"jcr:content"+ORIGINAL_RENDITION_PATH;
				} else if (session.nodeExists(workingCopyPath+"/"+"jcr:content"+ORIGINAL_RENDITION_PATH)){
					renditionPath = workingCopyPath+"/"+"jcr:content"+ORIGINAL_RENDITION_PATH;
				}

				String title = dynamicTitleResolver.getVersionTitle(workingCopyPath, renditionPath, session);
				if(StringUtils.isNotBlank(title)) {
					return title;
				}
			}

		} catch(Exception e) {
			log.error("Error: Failed to get document title for {} will use filename fallback", workingCopyPath, e);
		}
		return FilenameUtils.getName(workingCopyPath);
	}


	// Sub-operations are ordered LABEL, then the named BASELINE, then LATEST. The fail flag is the
	// string "false", not a boolean, and any exception gives null.
	public String getSelectorStringForDuplicateBaselineByLabel(String baselineNameToDuplicate, String label) {
		try {
			JSONObject resultObject = new JSONObject();	
			JSONObject labelSubop = new JSONObject();
			labelSubop.put("operation", "LABEL");
			JSONObject labelSubopData = new JSONObject();
			labelSubopData.put("label", label);
			labelSubopData.put("fail", "false");
			labelSubop.put("data", labelSubopData);
			JSONObject BaselineSubop = new JSONObject();
			BaselineSubop.put("operation", "BASELINE");
			BaselineSubop.put("name", baselineNameToDuplicate);
			JSONObject latestSubop = new JSONObject();
			latestSubop.put("operation", "LATEST");
			JSONArray subops = new JSONArray();
			subops.put(labelSubop);
			subops.put(BaselineSubop);
			subops.put(latestSubop);
			resultObject.put("operation", "COMBINED");
			resultObject.put("subop",  subops);
			return resultObject.toString();
		}
		catch (Exception e) {
			return null;
		}
	}

	// Builds "year/MM/dd/guidPath/randomUUID". Calendar.MONTH is zero-based, so March (index 2)
	// becomes "03". Each call adds a fresh random UUID, so two calls for the same guidPath never
	// return the same id.
	public String getBaselineProcessId(String guidPath) {
		int monthIndex = Calendar.getInstance().get(Calendar.MONTH);
		String formattedMonth = String.format("%02d", (monthIndex + 1));
		int dateIndex = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		String formattedDate = String.format("%02d", dateIndex);
		return String.join("/", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), formattedMonth, formattedDate, guidPath, UUID.randomUUID().toString());
	}
	
}
