/*
 * Describes one repository asset for a translation view: path, language code, language root,
 * last-modified time and user, source language and version, title, kind of file and an in-progress
 * flag. The no-argument constructor fills defaults. The other reads the asset's nodes through a
 * service-user session. If any lookup fails there, the error is logged at info, and fields not yet
 * assigned stay null rather than taking those defaults.
 */
package com.adobe.fmdita.translationentities;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XmlGlobals;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ref 
{
	private static final Logger logger = LoggerFactory.getLogger(Ref.class);
	public String path;
	public String code;
	public String lastModified;
	public String srcLang;
	public String srcVersion;
	public String languageRoot;
	public String author;
	public String title;
	public String type;
	public Boolean inProgress;
	/**
	 * Defaults: empty strings, language "en", type "Uknown", not in progress.
	 */
	public Ref(){
		path = "";
		code = "en";
		lastModified = "";
		srcVersion= "";
		srcLang= "";
		author = "";
		title = "";
		type = "Uknown";
		inProgress = false;
	}
	public Ref(String path,SlingRepository repository, String language, String languageRoot) {
		try (ClosableState cs = new ClosableState("fmdita-serviceuser", repository, null)) {
			Session session = cs.getSession();
		String ext = FilenameUtils.getExtension(path);
		
		// "ditamap" in any case gives "DITA MAP", other DITA extensions give "DITA", everything
		// else "Resource". type is set before any node lookup, so it survives a later failure.
		if(XmlGlobals.DITA_FILE_EXTENSIONS.contains(ext)){
			if(ext.equalsIgnoreCase("ditamap")) {
        		type = "DITA MAP";
        	}
        	else type = "DITA";
		}
		else {
			type = "Resource";
		}
		// The original rendition's content node supplies jcr:lastModified and jcr:lastModifiedBy.
		Node node = session.getNode(path + "/jcr:content/renditions/original/jcr:content");
		Node contentNode = session.getNode(path + "/" + JcrConstants.JCR_CONTENT);
		Node metadataNode = contentNode.getNode("metadata");
		// path is assigned before getTitleFromPath can be called below, which reads this field.
		this.path = path;
		code = language;
		this.languageRoot = languageRoot;
		lastModified = NodeUtils.getNodeProperty(node,"jcr:lastModified") != null ?  NodeUtils.getNodeProperty(node,"jcr:lastModified").getString() : "";
		srcLang = metadataNode.hasProperty("srcLang") ? metadataNode.getProperty("srcLang").getString() : "";
		srcVersion = metadataNode.hasProperty("srcVersion") ? metadataNode.getProperty("srcVersion").getString(): "";
		author=  NodeUtils.getNodeProperty(node,"jcr:lastModifiedBy") != null ?  NodeUtils.getNodeProperty(node,"jcr:lastModifiedBy").getString() : "";
		// Uses fmditaTitle when present and non-empty, otherwise the last path segment.
		title =  NodeUtils.getNodeProperty(contentNode,"fmditaTitle") != null
				? NodeUtils.getNodeProperty(contentNode,"fmditaTitle").getString() : getTitleFromPath();
		if(title.length() == 0){
			title = getTitleFromPath();
		}
		// A missing inProgress property counts as false.
		inProgress = metadataNode.hasProperty("inProgress") ? metadataNode.getProperty("inProgress").getBoolean() : false;
		}
		catch(Exception ex) {
			logger.info("Unable to get ref due to {}. Skipping path in translation tab {}", ex.getMessage(), path);
		}
	}

	/**
	 * Returns the text after the last "/", e.g. "/content/dam/a/b.dita" gives "b.dita"; a path
	 * with no "/" is returned whole.
	 */
	private String getTitleFromPath() {
		int lIndex = path.lastIndexOf("/");
		if(lIndex == -1)
		{
			return path;
		}
		else  return path.substring(lIndex + 1);
		
	}
}
