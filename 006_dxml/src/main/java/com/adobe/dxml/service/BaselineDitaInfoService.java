/*
 * Fills baseline DTOs with repository details for a list of DITA and resource paths.
 * getDetailsForBaselineRequest works in two passes. The first pass URL-decodes each DTO's path,
 * converts it to a repository path (blank if conversion fails) and takes the first non-blank
 * ditamap as the root map. The second pass builds one key space from that map and passes it to
 * getDitaInfo for each DTO with a path. getDitaInfo reads the node, its metadata, version history,
 * labels and selected-version data, falling back to empty lists, the live path or the live node
 * when version lookups fail.
 */
package com.adobe.dxml.service;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.dto.BaselineDitaInfoDto;
import com.adobe.dxml.enums.BaselineResourceType;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.VersionAndLabelUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.google.common.annotations.VisibleForTesting;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.util.ISO8601;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to get ditainfo object
 */
@Component(service = { BaselineDitaInfoService.class }, property = {
		Constants.SERVICE_DESCRIPTION + "=Baseline Dita info handler", Constants.SERVICE_VENDOR + "=Adobe" })
public class BaselineDitaInfoService {

	private static final Logger log = LoggerFactory.getLogger(BaselineDitaInfoService.class);
	
	// Injected by OSGi. The fields are package-private so tests can also set them through
	// setDependencyForTesting.
	@Reference
	BaselineUtils utils;
	
	@Reference
	VersionAndLabelUtils manageLabelUtils;
	
	@Reference
	MapUtilities mapUtilities;

	@VisibleForTesting
	public void setDependencyForTesting(BaselineUtils utils, VersionAndLabelUtils manageLabelUtils) {
		this.utils = utils;
		this.manageLabelUtils = manageLabelUtils;
	}

	/**
	 * get dita info and fill it into the given input
	 * 
	 * @param input
	 * @param keySpace
	 * @param session
	 */
	public void getDitaInfo(BaselineDitaInfoDto input, Map<String, String> keySpace, Session session)
			throws RepositoryException, DxmlInvalidResourceException {
		String newPath = input.getPath();
		log.info("getting baseline info for   {}", newPath);
		// A blank path is an error, but a path with no node is not: that DTO is only marked
		// deleted and no identifier lookup is attempted.
		if (StringUtils.isBlank(newPath)) {
			throw new RepositoryException("Input path is invalid");
		}
		if (!session.nodeExists(input.getPath())) {
			log.info("the path does not exist   {}", newPath);
			input.setDeleted(true);
			return;
		}
		// The plain uuid is derived from the uuid with extension. After PathUtils removes the
		// bookmark, getBaseName drops folders and extension, so ".../GUID-1.dita" becomes
		// "GUID-1".
		input.setUuidWithExtension(getUUidWithExtension(input.getPath(), session));
		input.setUuid(getUUidWithoutExtension(input.getUuidWithExtension()));

		if (session.nodeExists(newPath)) {			
			input.setFilename(PathUtils.getNodeNameWithoutExtension(newPath));
			Node node = session.getNode(newPath);
			// The returned node is not kept. The JCR call throws a RepositoryException when there
			// is no jcr:content child, so this line checks that the child exists.
			node.getNode("jcr:content");
			input.setBaselineResourceType(getType(newPath));			
			// getType classifies by extension first, then transformFileType maps that class to the
			// public file type string.
			BaselineResourceType resourceType = transformFileType(input.getBaselineResourceType(), newPath);
			input.setFileType(resourceType.toString());
			// A missing metadata node throws here, before any version data is read.
			Node metaDataNode = session.getNode(newPath).getNode("jcr:content/metadata");
			// Only logged; getVersionHistory still runs and yields an empty list if history cannot
			// be read.
			if (!session.getNode(newPath).hasProperty("jcr:versionHistory")) {
				log.info("node does not have version history {}", newPath);
			}
			input.setVersions(getVersionHistory(newPath, session));
			// Labels are keyed on the active version, while latest, frozen path, title and
			// creation date below all use the selected version.
			input.setLabels(getVersionLabels(newPath, session, input.getActiveVersion()));

			// docstate is copied only when present; otherwise the DTO keeps its previous value.
			if (metaDataNode.hasProperty("docstate")) {
				String docState = metaDataNode.getProperty("docstate").getString();
				input.setDocState(docState);
			}
			input.setLatest(getIsLatestVersion(newPath, session, input.getSelectedVersion()));
			// Falls back to the live path, so the title lookup always gets a usable path.
			input.setFrozenNodePath(getFrozenNodePathForAVersion(newPath, input.getSelectedVersion(), session));
			// Any exception from the title lookup, not only repository errors, degrades to the
			// filename set earlier.
			try {
				input.setTitle(getTitle(input.getSelectedVersion(), input.getFrozenNodePath(), input.getPath(), keySpace, session));
			} catch (Exception e) {
				log.warn("Error e, unable to fetch title for {} fallback to filename", input.getPath());
				input.setTitle(input.getFilename());
			}
			input.setVersionCreated(getVersionCreatedDate(newPath, input.getSelectedVersion(), session));
		} else {
			input.setDeleted(true);
		}
		// Serializes the whole DTO only for debug output.
		log.debug("current dita info {} ", JsonUtils.getInstance().getJson(input));
	}

	public String getUUidWithoutExtension(String guid) {
		return FilenameUtils.getBaseName(PathUtils.getURLWithoutBookmark(guid));
	}

	// In UUID mode, exceptions from utils propagate unchanged. In GUID mode, any failure is
	// wrapped as DxmlInvalidResourceException.
	public String getUUidWithExtension(String path, Session session) throws DxmlInvalidResourceException {
		if (Environment.isUUID()) {
			return utils.getUuidForPathWithExtension(path,session);
		} else {
			try {
				return utils.getGuidForPath(path,session);
			} catch (Exception e) {
				log.warn("Unable to get GUID for path {} ", path);
				throw new DxmlInvalidResourceException("Unable to get GUID for path " + path);
			}
		}
	}

	public boolean getIsLatestVersion(String path, Session session, String versionName) {
		return manageLabelUtils.isVersionLabelLatest(path,session,versionName);
	}

	// Same call as the UUID branch above, without checking Environment.isUUID().
	public String gwtUUidWithExtension(String path,Session session) {
		return utils.getUuidForPathWithExtension(path,session);
	}

	public List<String> getVersionHistory(String path, Session session) throws RepositoryException {
		try {
			// A RepositoryException from NodeUtils becomes an empty list, so callers see no
			// history instead of an error.
			return NodeUtils.getVersionHistory(path,session);
		} catch (RepositoryException e) {
			log.info(" Error : Unable to get history for path {}, {} ", path,e.getMessage());
			log.debug(" Error : Unable to get history for path {} ", path, e);
			return new ArrayList<String>();
		}
	}

	public List<String> getVersionLabels(String path, Session session, String version) throws RepositoryException {
		try {
			// Same fallback as getVersionHistory: a RepositoryException yields an empty label
			// list.
			return NodeUtils.getVersionLabels(path,session,version,false);
		} catch (RepositoryException e) {
			log.info(" Error : Unable to get history for path {}, {}", path,e.getMessage());
			log.info(" Error : Unable to get history for path {} ", path, e);
			return new ArrayList<String>();
		}
	}

	public String getFrozenNodePathForAVersion(String path, String version, Session session)
			throws RepositoryException {
		try {
			return NodeUtils.getFrozenNodePathForVersion(path,version,session);		} catch (RepositoryException e) {
			log.info(" Error : Unable to get history for path {} and version {}, {}", path,version,e.getMessage());
			log.debug(" Error : Unable to get history for path {} and version {}",path,version, e);
			// Returns the live path, so callers read current content when the version cannot be
			// resolved.
			return path;
		}
	}

	public Long getVersionCreatedDate(String path, String version, Session session) throws RepositoryException {
		Node versionNode;
		try {
			versionNode = NodeUtils.getFrozenNodeForVersion(path,version,session).getParent();
		} catch (RepositoryException e) {
			log.info(" Error : Unable to get history for path {} and version {}, {}", path,version,e.getMessage());
			log.debug(" Error : Unable to get history for path {} and version {}",path,version, e);
			
			// fall back to the current node at the path
			versionNode = session.getNode(path);
		}
		// jcr:created is stored as an ISO 8601 string and returned as milliseconds since the
		// epoch, taken from the version node or, on failure, from the live node.
		Calendar date = ISO8601.parse(versionNode.getProperty("jcr:created").getString());
		return date.getTimeInMillis();
	}
	
	public String getTitle(String selectedVersion, String frozenNodePath, String inputPath, Map<String, String> keyspace, Session session) {
		String title = "";
		title = utils.getTopicTitle(selectedVersion,frozenNodePath,inputPath,session,keyspace);
		// A null title from utils becomes an empty string.
		return title == null ? "" : title;
	}
	
	// The extension is matched case-insensitively. "map.DITAMAP" gives DITAMAP, any other
	// extension in DITA_FILE_EXTENSIONS gives DITA, and everything else, including a path with no
	// extension, gives RESOURCE.
	public BaselineResourceType getType(String path) {
		String ext = FilenameUtils.getExtension(path);
		if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(ext.toLowerCase())) {
			if (ext.equalsIgnoreCase("ditamap")) {
				return BaselineResourceType.DITAMAP;		
			} else {
				return BaselineResourceType.DITA;				
			}
		} else {
			return BaselineResourceType.RESOURCE;
		}
	}
	
	// DITA becomes TOPIC and DITAMAP becomes MAP. RESOURCE is refined to IMAGE, AUDIO or VIDEO by
	// extension, else stays RESOURCE. The image check gets a lowercased path; the audio and video
	// checks get it as is.
	public BaselineResourceType transformFileType(BaselineResourceType type, String path) {
		if (type.equals(BaselineResourceType.DITA)) {
			return BaselineResourceType.TOPIC;
		} else if (type.equals(BaselineResourceType.DITAMAP)) {
			return BaselineResourceType.MAP;
		}
		else if (type.equals(BaselineResourceType.RESOURCE)) {
			if (FileUtils.isImageFileExtension(path.toLowerCase())) {
				return BaselineResourceType.IMAGE;
			} else if (FileUtils.isAudioFileExtension(path)) {
				return BaselineResourceType.AUDIO;
			} else if (FileUtils.isVideoFileExtension(path)) {
				return BaselineResourceType.VIDEO;
			} 
		} 
		return BaselineResourceType.RESOURCE;
	}
	
	// An already chosen root map wins. Otherwise this DTO's non-blank ditamap is taken, so the
	// first non-blank ditamap in the list becomes the root map.
	public String getRootMap(BaselineDitaInfoDto dto, String rootmap) {
		if (StringUtils.isEmpty(rootmap)) {
			if (StringUtils.isNotBlank(dto.getDitamap())) {
				return dto.getDitamap();
			} 
		}
		return rootmap;
	}
	
	public Map<String, String> getKeySpace(String rootmap, Session session) throws ApplicationException {		
		return mapUtilities.getKeySpaceForAMap(rootmap,session);
	}
	
	public List<BaselineDitaInfoDto> getDetailsForBaselineRequest(List<BaselineDitaInfoDto> inputs,Session session) throws DxmlInvalidResourceException, RepositoryException, UnsupportedEncodingException, ApplicationException {
		// Stays empty if no DTO carries a ditamap; the empty value is then passed to getKeySpace.
		String rootmap = "";
		for (BaselineDitaInfoDto dto : inputs) {
			// Keeps the caller's path before it is decoded and converted.
			dto.setPathOriginal(dto.getPath());
			log.debug("currently adding path {} for processing ", dto.getPath());
			// Decoding comes before conversion, so "%2Fcontent%2Fa.dita" is looked up as
			// "/content/a.dita".
			String pathToUse = utils.convertUUIDPathToPath(URLDecoder.decode(dto.getPath(), "UTF-8"),session);
			if(StringUtils.isNotBlank(pathToUse)){
				dto.setPath(pathToUse);
			}else{
				log.warn("Failed to identify path from id for {} skipping",dto.getPath());
				dto.setPath("");
			}

			rootmap = getRootMap(dto, rootmap);
			log.debug("after conversion got path {} ", dto.getPath());
		}	
		// The key space is built once, after all DTOs are scanned, and is shared by every title
		// lookup.
		Map<String, String> keySpace = getKeySpace(rootmap, session);
		List<BaselineDitaInfoDto> baselineDitaInfoDtos = new ArrayList<BaselineDitaInfoDto>();
		for (BaselineDitaInfoDto input : inputs) {
			if(StringUtils.isNotBlank(input.getPath())){
				// The path was already decoded and converted in the first pass and is looked up
				// as it is.
				log.debug("inputDecoded path {} ", input.getPath());
				getDitaInfo(input, keySpace, session);
				baselineDitaInfoDtos.add(input);
			}else{
				input.setDeleted(true);
				baselineDitaInfoDtos.add(input);
			}
		}
		return baselineDitaInfoDtos;
	}
}
