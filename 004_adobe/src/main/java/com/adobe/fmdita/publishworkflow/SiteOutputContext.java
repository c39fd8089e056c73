package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.output.PageOverwriteStrategy;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.PublishReferenceMapper;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;

import org.apache.commons.collections4.ListValuedMap;
import org.json.JSONObject;

/**
 * Mutable holder passed through site generation; fields are public and written directly, so any
 * field not set in the constructor starts as null.
 */
public class SiteOutputContext {

	public String ditaMapAbsPath = "";

	/* Root path in the repository. Something like /content/fmdita/arez/en/ */
	public String baseRepoPath;

	/*
	 * Path of the page that 'embeds' the current map. This usually equals the
	 * baseRepoPath.
	 */
	public String parentMapPath;

	/* Something like /cygdrive/c/tmp/output/fmdita/arez/en/ */
	public String baseDiskPath;
	public String targetRoot;

	/*
	 * Page (resource and physical path) being created. Usually the same as the
	 * parent map
	 */
	public String targetPath;

	/*
	 * Relative repo path of the resource relative to the DITA maps/topic root.
	 * This usually does not have the hashes, etc. For eg, if the current
	 * resource is /content/fmdita/arez/topics/en/topic1.xml, then its
	 * relative path is /topics/en/topic1.xml
	 */
	public String topicRelPath;
	public String topicOrigRelPath;

	public String siteTitle;
	public String searchPagePath;
	public String landingPagePath;
	public String pageIdentifier = "";// to hold parental level title which can
										// be used for hadling header
										// title,merging search results to save
										// on using RegEx multiple times
	public List<String> searchAttrbList;
	/**
	 * Null until a caller assigns it, as are topicPageMap, newPageMap, existingPages and
	 * defaultContainerIDMap.
	 */
	public Map<String, String> topicPDFMap; // just the starting maps
	public Map<String, String> defaultContainerIDMap;
	public ListValuedMap<String, String> topicPageMap;
	public Map<String, String> newPageMap;
	public List<String> existingPages;

	public Node headNode, parNode;
	public OutputTemplate template;
	private String rootMapUUID;
	public PageOverwriteStrategy overwriteStrategy;

	public Boolean generatingFromDisk;
	public Map<String, String> DepMap;
	private PublishReferenceMapper publishReferenceMapper;
	private String contextID;
	private String sourcePath;

	private Map<String, JSONObject> xsdJSONCache;
	public String[] metadataList; // holds the list of metadata that is defined
									// at maps and topics and these need to be
									// included in the output

	public Boolean passDITAMapMetadata; // Hold the status of whether user has
										// enable create metadata at maps and
										// pass them to output

	private Preset preset;

	public List<String> listTopics; // Hold the list of topics that are
									// referenced in root DITA maps

	public List<String> conrefTargets; // Hold the list of Conref Targets

	public List<String> hrefTargets; // Hold the list of href Targets

	public String temporaryOutputDirectory;

	public List<String> userFiles; // Hold the list of userFiles

	public Map<String, String> referrerMap;

	/**
	 * Excluded from JSON serialization by Jackson, so entries put here are not carried into any
	 * serialized form of the context.
	 */
	@JsonIgnore
	public Map<String, Object> propList;

	/**
	 * Strings start empty rather than null, and the lists and maps start empty, so callers can
	 * append without null checks; topicPageMap, topicPDFMap, template and the nodes stay null
	 * until assigned.
	 */
	public SiteOutputContext() {
		this.baseDiskPath = "";
		this.targetRoot = "";
		this.topicRelPath = "";
		this.siteTitle = "";
		this.searchPagePath = "";
		setRootMapUUID("");
		this.landingPagePath = "";
		this.topicPageMap = null;
		this.topicPDFMap = null;
		this.template = null;
		this.headNode = null;
		this.parNode = null;
		this.searchAttrbList = new ArrayList<String>();
		// Default keeps existing pages unless a caller picks another strategy.
		this.overwriteStrategy = PageOverwriteStrategy.ReuseExisting;
		// Generation is assumed to read from disk unless a caller clears this.
		this.generatingFromDisk = true;
		this.DepMap = new HashMap<String, String>();
		this.xsdJSONCache = new HashMap<String, JSONObject>();
		this.listTopics = new ArrayList<String>();
		this.conrefTargets = new ArrayList<String>();
		this.hrefTargets = new ArrayList<String>();
		this.userFiles = new ArrayList<String>();
		this.referrerMap = new HashMap<String, String>();
		this.propList = new HashMap<String, Object>();
	}

	public void setPageIdentifier(String title) {
		this.pageIdentifier = title;

	}

	public String getPageIdentifier() {
		return pageIdentifier;
	}

	public List<String> getSearchAttrbList() {
		return searchAttrbList;
	}

	public PublishReferenceMapper getPublishReferenceMapper() {
		return publishReferenceMapper;
	}

	public void setPublishReferenceMapper(PublishReferenceMapper publishReferenceMapper) {
		this.publishReferenceMapper = publishReferenceMapper;
	}

	public String getContextID() {
		return contextID;
	}

	public void setContextID(String contextID) {
		this.contextID = contextID;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public Map<String, JSONObject> getXsdJSONCache() {
		return xsdJSONCache;
	}

	public void setXsdJSONCache(Map<String, JSONObject> xsdJSONCache) {
		this.xsdJSONCache = xsdJSONCache;
	}

	public Preset getPreset() {
		return preset;
	}

	public void setPreset(Preset preset) {
		this.preset = preset;
	}

	public String getRootMapUUID() {
		return rootMapUUID;
	}

	/**
	 * Returns this so the call can be chained with other setup.
	 */
	public SiteOutputContext setRootMapUUID(String rootMapUUID) {
		this.rootMapUUID = rootMapUUID;
		return this;
	}

}
