package com.adobe.fmdita.xmleditor.services;

import com.adobe.fmdita.ditamaputils.TopicData;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.xmleditor.utils.CommonUtils;
import com.day.cq.dam.commons.util.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.resource.collection.ResourceCollection;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = GetChildrenService.class)
public class GetChildrenService {

	@Reference
	private CollectionAssetProvider collectionAssetProvider;

	public static final String PERMISSIONS = "permissions";
	public static final String TITLE = "title";
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private CommonUtils commonUtils;

	@Activate
	public void activate() {
		this.commonUtils = new CommonUtils();
	}

	/**
	 * 
	 * Iterates over each child in the path given by folderPath and adds children
	 * entries for all child nodes but excludes hidden nodes
	 * 
	 * @throws RepositoryException
	 */
	public List<Map<String, Object>> getAllChildren(String folderPath, ResourceResolver resourceResolver)
			throws RepositoryException {

		Session session = resourceResolver.adaptTo(Session.class);
		Node folderNode = session.getNode(folderPath);
		NodeIterator nodes = folderNode.getNodes();
		List<Map<String, Object>> validChildren = new ArrayList<Map<String, Object>>();
		while (nodes.hasNext()) {
			Node child = nodes.nextNode();

			// Excludes hidden nodes
			if (!isValidNode(child)) {
				continue;
			}

			// A null nodeType with validation off means hasChildren only checks for any non-hidden
			// child.
			Map<String, Object> nodeProperties = convertNodeToValueMap(child, resourceResolver, null, false);
			validChildren.add(nodeProperties);

		}
		return validChildren;
	}

	/**
	 * Iterates over each node and adds attributes related to a node path, node
	 * title, node name, jcr uuid of the node, node type (collection, file or
	 * folder), fmUuid of the node and node dita type
	 * 
	 * @param node             node which has to be converted into valueMap
	 * @param resolver         Sling Resource Resolver
	 * @param nodeType         node type the children are checked against
	 * @param validateNodeType whether the children are checked against a node type
	 * @return valueMap of node
	 * @throws RepositoryException
	 */
	public Map<String, Object> convertNodeToValueMap(Node node, ResourceResolver resolver, String nodeType,
			boolean validateNodeType) throws RepositoryException {
		String path = node.getPath();
		Resource res = resolver.getResource(path);
		// Resources that adapt to a collection are reported as collections, and their emptiness is
		// checked through the collection provider instead of child nodes.
		ResourceCollection rc = res.adaptTo(ResourceCollection.class);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("path", path);
		values.put("name", node.getName());
		values.put(TITLE, UIHelper.getTitle(res));

		if (node.hasProperty("jcr:uuid")) {
			values.put("jcrUuid", node.getProperty("jcr:uuid").getString());
		}

		if (rc != null) {
			values.put("type", "collection");
			// hasChildren is true when the collection holds at least one valid DAM resource.
			values.put("hasChildren", !isResourceCollectionEmpty(res, rc, res.getResourceType(), resolver));
		} else {
			if (node.isNodeType("nt:folder")) {
				values.put("type", "folder");
			} else {
				if (node.hasNode("jcr:content")) {
					// A missing fmUuid becomes an empty string instead of null.
					values.put("fmUuid",
							StringUtils.defaultString(UuidUtils.getUUIDFromNode(node)));
				}
				values.put("type", "file");
			}

			// ditaType and the hasChildren check through child nodes apply only to folders and
			// files, not collections.
			values.put("ditaType", TopicData.getDitaType(path, resolver.adaptTo(Session.class)));
			values.put("hasChildren", hasValidChildren(node, nodeType, validateNodeType));
		}

		return values;
	}

	/**
	 * 
	 * Is used to iterate through all asset paths and return array list with all the
	 * asset paths.
	 */
	public ArrayList<String> getAssetsForCollection(Resource res, @Nonnull ResourceCollection collection,
			String resourceCollectionType, ResourceResolver resolver) {

		ArrayList<String> allAssetPaths = new ArrayList<String>();

		// Smart collections are resolved by query through the provider; other collections are
		// listed from their path.
		if (collection != null && "dam/smartcollection".equals(resourceCollectionType)) {
			allAssetPaths = (ArrayList<String>) collectionAssetProvider
					.getAndValidateAssetsForSmartCollection(res, resolver, false).getAllAssetPaths();

		} else {
			String[] collectionPaths = { res.getPath() };
			collectionAssetProvider.getAssetsForCollection(collectionPaths, allAssetPaths, resolver);
		}
		return allAssetPaths;
	}

	/**
	 * 
	 * Verifies whether a resource collection is empty or not. Checks whether there
	 * exists any valid dam resource in the collection. If a single valid dam
	 * resource is found iteration is stopped and false is returned.
	 */
	boolean isResourceCollectionEmpty(Resource res, @Nonnull ResourceCollection collection,
			String resourceCollectionType, ResourceResolver resolver) {

		boolean isCollectionEmpty = true;
		ArrayList<String> allAssetPaths = new ArrayList<String>();

		if (collection != null && "dam/smartcollection".equals(resourceCollectionType)) {
			// For smart collections the provider reports emptiness directly, with true passed in
			// this call.
			isCollectionEmpty = collectionAssetProvider
					.getAndValidateAssetsForSmartCollection(res, resolver, true).isCollectionEmpty();

		} else {
			String[] collectionPaths = { res.getPath() };
			collectionAssetProvider.getAssetsForCollection(collectionPaths, allAssetPaths, resolver);
			if (!allAssetPaths.isEmpty()) {
				for (int i = 0; i < allAssetPaths.size(); i++) {
					Resource currentRes;
					try {
						currentRes = resolver.getResource(allAssetPaths.get(i));

						// A collection whose members all fail the check still counts as empty.
						if (currentRes != null && isValidDAMResource(currentRes)) {
							isCollectionEmpty = false;
							break;
						}
					} catch (RepositoryException e) {
						// A member that throws is logged and skipped, and the scan continues with
						// the next path.
						logger.error("Error: ", e);
					}

				}
			}
		}
		return isCollectionEmpty;
	}

	boolean isValidDAMResource(Resource res) throws RepositoryException {
		return collectionAssetProvider.isValidDAMResource(res);

	}

	/**
	 * 
	 * Iterates through all the children to check whether the specified node has a
	 * valid child, optionally of the given node type.
	 */
	private boolean hasValidChildren(Node node, String nodeType, boolean validateNodeType) {

		try {
			NodeIterator nodes = node.getNodes();

			// Each branch calls nextNode once per loop pass, so exactly one child is consumed on
			// each iteration.
			while (nodes.hasNext()) {
				try {
					if (!validateNodeType) {
						if (isValidNode(nodes.nextNode())) {
							return true;
						}
					} else if (StringUtils.isBlank(nodeType)
							&& isValidAsset(nodes.nextNode())) {
						return true;

					} else if (!StringUtils.isBlank(nodeType)
							&& isValidNodeType(nodes.nextNode(), nodeType)) {
						return true;
					}
				} catch (RepositoryException e) {
					// A child that throws is logged and skipped, and the remaining children are
					// still checked.
					logger.error("Error : ", e);
				}

			}
		} catch (RepositoryException e) {
			logger.error("Error: ", e);
		}

		return false;
	}

	/**
	 * 
	 * Checks whether a node is a valid asset or not.
	 * 
	 * @throws RepositoryException
	 */
	public boolean isValidAsset(Node node) throws RepositoryException {

		// A node is valid when it is of type dam:Asset, nt:folder or cq:Page and is not hidden.
		if (!isValidNodeType(node, "dam:Asset") && !isValidNodeType(node, "nt:folder")
				&& !isValidNodeType(node, "cq:Page")) {

			return false;
		}
		return true;
	}

	/**
	 * 
	 * Checks whether a visible node is of the given nodeType.
	 * 
	 * @throws RepositoryException
	 */
	public boolean isValidNodeType(Node node, String nodeType) throws RepositoryException {
		if (node != null
				&& (!node.hasProperty("hidden") || !node.getProperty("hidden").getString().equals("true"))) {
			return node.isNodeType(nodeType);
		}
		return false;
	}

	/**
	 * 
	 * Checks that a node exists and is not hidden.
	 * 
	 * @throws RepositoryException
	 */
	public boolean isValidNode(Node node) throws RepositoryException {
		if (node != null
				&& (!node.hasProperty("hidden") || !node.getProperty("hidden").getString().equals("true"))) {
			return true;
		}
		return false;
	}

	public void addDuplicatePermission(Map<String, Object> valueMap, ResourceResolver resolver)
			throws RepositoryException {
		if (valueMap != null) {
			String path = (String) valueMap.get("path");
			@SuppressWarnings("unchecked")
			Map<String, Boolean> permissionsMap = (Map<String, Boolean>) valueMap.get(PERMISSIONS);
			// Existing permissions in the map are kept, and the new flag is added next to them.
			if (permissionsMap == null) {
				permissionsMap = new HashMap<String, Boolean>();
			}

			permissionsMap.put("duplicate", commonUtils.hasDuplicatePermission(path, resolver));
			valueMap.put(PERMISSIONS, permissionsMap);
		}
	}

	public void addDeletePermission(Map<String, Object> valueMap, ResourceResolver resolver)
			throws RepositoryException {
		if (valueMap != null) {
			String path = (String) valueMap.get("path");
			@SuppressWarnings("unchecked")
			Map<String, Boolean> permissionsMap = (Map<String, Boolean>) valueMap.get(PERMISSIONS);
			if (permissionsMap == null) {
				permissionsMap = new HashMap<String, Boolean>();
			}

			permissionsMap.put("delete", commonUtils.hasDeletePermission(path, resolver));
			valueMap.put(PERMISSIONS, permissionsMap);
		}
	}
}
