/*
 * Reads the title, description, thumbnail location and path of one template node into a value
 * object, and chooses which property names to read based on the template type.
 */
package com.adobe.fmdita.templates;

import com.adobe.fmdita.common.NodeUrlUtil;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DitaTemplates {

	public enum Type {
		TOPIC,
		MAP,
		PDF,
		SYSTEM_PDF,
		ALL_PDF
	}
		
	protected static final Logger log = LoggerFactory.getLogger(DitaTemplates.class);

	// holds resource values
	private String title;
	private String description;
	private String thumbnailPath;
	private Resource resource;
	private String topicPath;
	private Type type;
	
	/**
	 * The type is set before initializeValues because the title and description readers depend on
	 * it. A repository error is only logged, and the fields not yet read stay null.
	 */
	public DitaTemplates(Node topicNode, Type type) {
		try {
			this.type = type;
			initializeValues(topicNode);
		} catch (RepositoryException ex) {
			log.warn("Error: Cannot create Template from resource", ex);
		}
	}
	
	/**
	 * For SYSTEM_PDF and ALL_PDF, isTopic, isMap and isPDF all return false.
	 */
	public boolean isTopic() {
		if (type == Type.TOPIC) {
			return true;
		}
		return false;
	}

	public boolean isMap() {
		if (type == Type.MAP) {
			return true;
		}
		return false;
	}

	public boolean isPDF() {
		if (type == Type.PDF) {
			return true;
		}
		return false;
	}
	
	private void initializeValues(Node topicNode) throws RepositoryException {
		Node jcrNode = topicNode.getNode("jcr:content");
		setTitle(jcrNode, type);
		setDescription(jcrNode, type);
		// Points at the original rendition of the thumbnail asset stored under the template node.
		thumbnailPath = NodeUrlUtil.appendPath(topicNode.getPath(), "thumbnail/jcr:content/renditions/original");
		topicPath = topicNode.getPath();
	}

	/**
	 * PDF templates have no separate description, so the description repeats jcr:title; other
	 * types read templateDescription.
	 */
	private void setDescription(Node jcrNode, Type type) throws RepositoryException {
		if (type == Type.PDF) {
			description = jcrNode.getProperty("jcr:title").getValue().getString();
		} else {
			description = jcrNode.getProperty("templateDescription").getValue().toString();
		}
	}

	/**
	 * As in setDescription, PDF templates read jcr:title and other types read templateTitle; a
	 * missing property throws and stops initialization.
	 */
	private void setTitle(Node jcrNode, Type type) throws RepositoryException {
		if (type == Type.PDF) {
			title = jcrNode.getProperty("jcr:title").getValue().getString();
		} else {
			title = jcrNode.getProperty("templateTitle").getValue().toString();			
		}
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public Resource getResource() {
		return resource;
	}
	
	public String getPath() {
		return topicPath;
	}
}
