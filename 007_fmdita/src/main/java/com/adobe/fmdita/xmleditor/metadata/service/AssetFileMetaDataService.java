/*
 * OSGi service that reads a file asset's jcr:content node and fills an AssetFileMetaData with its
 * data size, MIME type, last-modified details and data stream. handleFileMetaData opens a
 * service-user resolver for the length of the call and delegates to getFileMetaDataFromNode, which
 * decodes the path, resolves GUID paths with that resolver, and reads the node through the
 * caller's session. The resolver factory arrives through the bind and unbind methods.
 */
package com.adobe.fmdita.xmleditor.metadata.service;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.xmleditor.metadata.AssetMetaDataUtils;
import com.adobe.fmdita.xmleditor.metadata.dto.AssetFileMetaData;

import java.net.URLDecoder;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = AssetFileMetaDataService.class)
@Properties({ @Property(name = Constants.SERVICE_DESCRIPTION, value = "Fetch Meta Data Service"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class AssetFileMetaDataService {

	/**
	 * LOG
	 */
	private static final Logger LOG = LoggerFactory.getLogger(AssetFileMetaDataService.class);

	/**
	 * resolverFactory
	 */
	@Reference
	private ResourceResolverFactory resolverFactory;

	/**
	 * Fetch File Meta Data based on node and Session
	 */

	public AssetFileMetaData getFileMetaDataFromNode(AssetFileMetaData transferObject, Session session,
			ResourceResolver resolver) throws RepositoryException {
		String assetPath = transferObject.getPath();
		String type = transferObject.getType();

		// The one-argument decode uses the platform default charset and turns '+' into a space,
		// e.g. "a%20b+c" becomes "a b c"; decoding comes before GUID conversion so an encoded
		// prefix is still recognized.
		assetPath = URLDecoder.decode(assetPath);
		LOG.debug("original path for filemetadata{}", assetPath);
		assetPath = AssetMetaDataUtils.convertUUIDPathToPath(assetPath, type, resolver);
		LOG.debug("updated path for filemetadata {}", assetPath);
		/* Define the node path */
		String nodePath = assetPath + "/" + JcrConstants.JCR_CONTENT;
		/* Get the node from the session using the above path */
		Node node = session.getNode(nodePath);
		// Get node data properties
		Binary data = node.getProperty(JcrConstants.JCR_DATA).getBinary();
		int binarySize = (int) data.getSize();
		// Get node properties
		String nodeType = NodeUtils.getNodeProperty(node, JcrConstants.JCR_MIMETYPE).getString();
		String nodeLastModified = NodeUtils.getNodeProperty(node, JcrConstants.JCR_LASTMODIFIED).getString();
		String nodeLastModifiedBy = NodeUtils.getNodeProperty(node, "jcr:lastModifiedBy").getString();

		transferObject.setBinarySize(binarySize);
		transferObject.setNodeType(nodeType);
		transferObject.setNodeLastModified(nodeLastModified);
		transferObject.setNodeLastModifiedBy(nodeLastModifiedBy);
		// The stream is left open and handed back in the transfer object.
		transferObject.setInputStream(data.getStream());
		return transferObject;
	}

	/**
	 * Fetch File Meta Data using a service resolver
	 * 
	 * @throws RepositoryException
	 * @throws LoginException
	 */

	public AssetFileMetaData handleFileMetaData(AssetFileMetaData transferObject, Session session)
			throws RepositoryException, LoginException {
		// The resolver is closed when this method returns; the returned stream does not depend on
		// it because the data is read through the caller's session.
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");) {
			ResourceResolver resolver = loggedInResolver.getResolver();
			return getFileMetaDataFromNode(transferObject, session, resolver);
		} catch (LoginException e) {
			// Rewraps the failure with the original as cause; a RepositoryException is not caught
			// and passes through unchanged.
			throw new LoginException(e);
		}
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(final ResourceResolverFactory factory) {
		// Clears only if the departing factory is the current one, so unbinding an old factory
		// after a new bind keeps the new one.
		if (this.resolverFactory == factory) {
			this.resolverFactory = null;
		}
	}

}
