/*
 * Reads an asset's rendition names and its SHA-1 checksum from the repository. Each method logs a
 * repository error and falls back to an empty list or an empty string.
 */
package com.adobe.fmdita.xmleditor.services;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = RenditionsService.class)
@Properties( value = {
		@Property(name = Constants.SERVICE_DESCRIPTION,value = "Returns the rendition and checksum for a file "),
		@Property(name = Constants.SERVICE_VENDOR,value = "Adobe")
})
public class RenditionsService {
	private static final Logger log = LoggerFactory.getLogger(RenditionsService.class);

	// Returns the names of the child nodes under jcr:content/renditions. When the asset or that
	// node is missing, the list comes back empty.
	public List<String> getRenditions(String sourcePath, Session session) {
		List<String> renditionList = new ArrayList<>();

		try {
			Node node = session.getNode(sourcePath);
			Node renditionNode = node.getNode("jcr:content/renditions");
			NodeIterator iterator = renditionNode.getNodes();
			while (iterator.hasNext()) {
				renditionList.add(iterator.nextNode().getName());
			}
			return renditionList;
		} catch (RepositoryException e) {

			log.error("RepositoryException for filePath {}", sourcePath);
		}

		return renditionList;
	}

	// Reads dam:sha1 from jcr:content/metadata. A missing node or property yields the empty string
	// instead of an exception.
	public String getChecksum(String sourcePath, Session session) {
		String checksum = "";
		try {
			Node node = session.getNode(sourcePath);
			Node metaDataNode = node.getNode("jcr:content/metadata");
			checksum = metaDataNode.getProperty("dam:sha1").getString();
		} catch (RepositoryException e) {

			log.error("RepositoryException for filePath {}", sourcePath);
		}
		return checksum;

	}
}
