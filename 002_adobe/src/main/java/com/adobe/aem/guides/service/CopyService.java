/*
 * Creates a new sling:Folder at a target path and fills it with copies of a source node's
 * children. The three-argument copy passes no overrides to the four-argument one. That method
 * checks that the source exists and the target does not, then builds the folder with a jcr:content
 * child titled after the last path segment and applies any overrides. It saves, then copies each
 * source child except jcr:content.
 */
package com.adobe.aem.guides.service;

import java.util.Map;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = CopyService.class)
@Properties({
	@Property(name = "service.description", value = "Copy files"),
	@Property(name = "service.vendor", value = "Adobe") 
	})
public class CopyService {

	private static final Logger log = LoggerFactory.getLogger(CopyService.class);
	
	/**
	 * Copy files
	 *
	 * @param session
	 * @param sourcePath
	 * @param targetPath
	 * @throws RepositoryException
	 */
	public void copy(Session session, String sourcePath, String targetPath) throws RepositoryException {
		copy(session, sourcePath, targetPath, null);
	}

	/**
	 * Copy files
	 *
	 * @param session
	 * @param sourcePath
	 * @param targetPath
	 * @param jcrContentOverrides	Values to set on jcr:content node of target folder
	 * @throws RepositoryException
	 */
	public void copy(Session session, String sourcePath, String targetPath, Map<String, String> jcrContentOverrides) throws RepositoryException {

		if (!session.nodeExists(sourcePath)) {
			log.info("Source node does not exist at {}", sourcePath);
			throw new PathNotFoundException("Invalid source path for copy request");
		}
		if (session.nodeExists(targetPath)) {
			log.info("Target node already exists at {}", targetPath);
			throw new ItemExistsException("Target folder already exists");
		}
		
		//Creating the target folder
		Node parent = session.getRootNode();
		// Drops the leading slash so the path is relative to the root node; targetPath must be
		// absolute, and the JCR addNode call needs its intermediate parents to exist already.
		String relativePath = targetPath.substring(1);
		Node node = parent.addNode(relativePath, "sling:Folder");
		Node jcrContent = node.addNode("jcr:content", "nt:unstructured");
		String[] parts = targetPath.split("/");
		// For "/content/docs/manual" the title becomes "manual".
		String nodeTitle = parts[parts.length - 1];
		jcrContent.setProperty("title", nodeTitle);
		if (jcrContentOverrides != null) {
			jcrContentOverrides.forEach((key, value) -> {
				try {
					jcrContent.setProperty(key, value);
				} catch (RepositoryException e) {
					// A failing override is logged and skipped, and the folder is still saved with
					// the other properties.
					log.error("Error setting property {} with value {}", key, value, e);
				}
			});
		}
		// The save has to come first, because Workspace.copy works on persisted state and its
		// destination parent must already exist there.
		session.save();		
		Node sourceNode = session.getNode(sourcePath);
		if (sourceNode.hasNodes()) {
			NodeIterator nodeItr = sourceNode.getNodes();
			while (nodeItr.hasNext()) {
				Node childNode = nodeItr.nextNode();
				String childName = childNode.getName();
				// The source's own jcr:content is left out because the new folder already has the
				// one built above.
				if (!childName.equals("jcr:content")) {
					workspaceCopy(childNode.getPath(), targetPath + "/" + childName, session);
				}
			}
		}
	}
	
	// Each call copies the whole subtree under source, so deeper descendants come along without
	// recursion here.
	void workspaceCopy(String source, String target, Session session) throws RepositoryException {
		session.getWorkspace().copy(source, target);
	}
}
