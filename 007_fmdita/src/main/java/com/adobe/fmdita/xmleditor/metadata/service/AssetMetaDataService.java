/*
 * OSGi service that gathers a node's properties, plus each direct child's properties under the
 * child's name, and stores them as a JSON string in an AssetMetaData. handleAssetMetaData opens a
 * service-user resolver for the call and passes it to getAssetMetaDataFromNode, which decodes and
 * resolves the path, fetches the node through the caller's session, and reads property maps
 * through the resolver before Gson serializes them.
 */
package com.adobe.fmdita.xmleditor.metadata.service;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.xmleditor.metadata.AssetMetaDataConstants;
import com.adobe.fmdita.xmleditor.metadata.AssetMetaDataUtils;
import com.adobe.fmdita.xmleditor.metadata.dto.AssetMetaData;
import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = AssetMetaDataService.class)
@Properties({ @Property(name = Constants.SERVICE_DESCRIPTION, value = "Fetch AssetMeta Data Service"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class AssetMetaDataService {

	/**
	 * LOG
	 */
	private static final Logger LOG = LoggerFactory.getLogger(AssetMetaDataService.class);

	/**
	 * resolverFactory
	 */
	@Reference
	private ResourceResolverFactory resolverFactory;

	/**
	 * To get asset metaData details
	 */

	public AssetMetaData getAssetMetaDataFromNode(AssetMetaData transferObject, Session session,
			ResourceResolver resolver) throws RepositoryException {
		String assetPath = transferObject.getPath();
		String type = transferObject.getType();

		if (StringUtils.isBlank(type)) {
			type = AssetMetaDataConstants.PATH_TYPE;
		}

		// Decoded with the platform default charset before GUID conversion, as in the file
		// service.
		assetPath = URLDecoder.decode(assetPath);
		LOG.debug("original path for filemetadata{}", assetPath);
		assetPath = AssetMetaDataUtils.convertUUIDPathToPath(assetPath, type, resolver);
		LOG.debug("updated path for filemetadata {}", assetPath);
		// Session.getNode throws PathNotFoundException for a missing path, so a node handed on
		// from here is never null.
		Node node = session.getNode(assetPath);
		ValueMap valueMap = getPropertiesOfANode(node, resolver, session);
		Gson gson = new Gson();
		// Each child's map becomes a nested JSON object keyed by the child's name.
		String jsonStr = gson.toJson(valueMap);
		transferObject.setJsonMetaData(jsonStr);
		return transferObject;
	}

	/**
	 * Get metadata details for any node
	 * 
	 * @throws RepositoryException
	 * @throws LoginException
	 */

	public AssetMetaData handleAssetMetaData(AssetMetaData transferObject, Session session)
			throws RepositoryException, LoginException {

		// No catch here, so a LoginException from opening the resolver reaches the caller
		// unchanged; the resolver closes on return.
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");) {
			ResourceResolver resolver = loggedInResolver.getResolver();
			return getAssetMetaDataFromNode(transferObject, session, resolver);

		}
	}

	/**
	 * Fetch poperties and values of a JCR Node
	 * 
	 * @param node
	 * @param resolver
	 * @return
	 * @throws RepositoryException
	 */

	private ValueMap getPropertiesOfANode(Node node, ResourceResolver resolver, Session session)
			throws RepositoryException {
		// HashMap-backed, so JSON key order does not follow the node's property order.
		ValueMap allProperties = new ValueMapDecorator(new HashMap<String, Object>());
		// A null node yields an empty map, which serializes to "{}".
		if (node == null) {
			LOG.warn("Data node is null");
			return allProperties;
		}
		// The node's own properties go in first, so they take precedence over child entries below.
		ValueMap mainProperties = resolver.getResource(node.getPath()).getValueMap();
		allProperties.putAll(mainProperties);
		Node currentNode;
		ValueMap currentProp;
		if (node.hasNodes()) {
			Iterator<Node> levelOneChildren = node.getNodes();
			while (levelOneChildren.hasNext()) {
				currentNode = levelOneChildren.next();
				currentProp = resolver.getResource(currentNode.getPath()).getValueMap();
				// putIfAbsent keeps an existing key: if the node has a property "meta" and a child
				// named "meta", the child's map is dropped. Grandchildren are not visited.
				allProperties.putIfAbsent(currentNode.getName(), currentProp);
			}
		} else {
			return allProperties;
		}
		return allProperties;
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(final ResourceResolverFactory factory) {
		// Clears only when the departing factory is the bound one, leaving a newer binding in
		// place.
		if (this.resolverFactory == factory) {
			this.resolverFactory = null;
		}
	}

}
