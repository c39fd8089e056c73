package com.adobe.fmdita.translationservices;

import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.translationentities.TranslationStatus;
import com.adobe.fmdita.translationentities.TranslationVersionMap;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.util.Text;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to port Translation Map from V1 to V2
 */
@Component
@Service(value = TranslationMapUpgradeScript.class)
@SuppressWarnings("checkstyle:BooleanExpressionComplexity")
public class TranslationMapUpgradeScript {

	private static final Logger logger = LoggerFactory.getLogger(TranslationMapUpgradeScript.class);

	/**
	 * List of some properties that are used from translation map which we can
	 * ignore.
	 */
	private final Set<String> ignoredProperties = new HashSet<>(Arrays.asList(JcrConstants.JCR_PRIMARYTYPE));

	/**
	 * Cache to reduce the iterations. This will prevent getting iterated over
	 * the same subpaths again again
	 */
	private final Map<String, Set<String>> resolvedPrefixCache = new HashMap<>();

	/**
	 * Overall memory usage of the OSGi JVM before the script execution
	 */
	private long memoryUsageBeforeScript;

	@Reference
	private TranslationUtils translationUtils;

	/**
	 * To port the translation map from V1 to V2 This will delete entries of
	 * translation map V1 one-by-one once they are ported into Translation Map
	 * V2
	 *
	 * @param session
	 */
	public synchronized boolean upgradeTranslationMap(Session session) {
		logger.info("Starting porting of translation map from V1 to V2");
		try {
			// This functionality works of the assumption that we wont have two
			// instances of this service in cluster. In this case memory monitor
			// may not provide consistent data
			this.memoryUsageBeforeScript = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

			// Workaround null reference case. This is used to populate valid
			// parent paths. Instead of writing separate logic we go by this
			// simple condition to populate the cache. This will save us code
			// breach as well as few iterations
			this.resolvedPrefixCache.putIfAbsent(StringUtils.EMPTY,
					new HashSet<>(Collections.singletonList(StringUtils.EMPTY)));

			// The upgrade runs only when the V1 root exists. Once a successful run deletes it,
			// later calls return false here.
			if (!session.nodeExists("/var/dxml/translationMap")) {
				logger.info("TranslationMapV1 not found. So skipping the upgrade step");
				return false;
			}

			final Node translationMapV1Folder = session.getNode("/var/dxml/translationMap");
			final Node dxmlNode = session.getNode("/var/dxml");
			// The V2 root is created and saved before the B-tree is built on it, since
			// getNewTranslationMapBtree looks the node up through the session.
			if (!dxmlNode.hasNode("translationMapV2")) {
				dxmlNode.addNode("translationMapV2", "nt:unstructured");
				sessionSaveWithRetries(session);
			}
			final BTree newTranslationMap = getNewTranslationMapBtree(session);

			// Todo: Get lock before calling this function?
			portAllProperties(session, translationMapV1Folder, newTranslationMap);
			sessionSaveWithRetries(session);
			logger.info("Completed porting of translation map from V1 to V2");
			return true;
		} catch (Exception ex) {
			logger.error("Exception while porting the translation MAP", ex);
			return false;
		}
	}

	/**
	 * Generates B-tree struct for new tranlation map node.
	 * 
	 * @param session
	 * @return new btree node
	 * @throws RepositoryException
	 */
	BTree getNewTranslationMapBtree(Session session) throws RepositoryException {
		return new BTree(session.getNode("/var/dxml/translationMapV2"));
	}

	/**
	 * This method will find out the possible biggest resolved path key
	 * possible.
	 *
	 * @param property
	 * @return prefix
	 */
	String matchBiggestPrefix(String property) {

		// A key already in the cache is its own longest resolved prefix. The empty key is seeded
		// in the cache, so the recursion always ends there at worst.
		if (this.resolvedPrefixCache.containsKey(property)) {
			return property;
		}

		// Trims one underscore-separated segment per call. Example: "a_b_c" tries "a_b_c", then
		// "a_b", then "a", then "". It returns the longest form that is a cache key.
		int index = property.lastIndexOf("_");

		if (index == -1) {
			return StringUtils.EMPTY;
		}

		return matchBiggestPrefix(property.substring(0, index));

	}

	/**
	 * This method will iterate all properties of a node and will port all the
	 * properties one-by-one
	 *
	 * @param session
	 * @param rootNode
	 * @return node complete
	 * @throws RepositoryException
	 */
	private boolean portAllProperties(Session session, Node rootNode, BTree newTranslationMap)
			throws RepositoryException {
		boolean isCompleted = true;
		NodeIterator children = rootNode.getNodes();
		while (children.hasNext()) {
			// Children are ported first, and the result is ANDed after the call. This way a failed
			// child never short-circuits the recursion into its siblings.
			isCompleted = portAllProperties(session, children.nextNode(), newTranslationMap) && isCompleted;
		}

		PropertyIterator pi = rootNode.getProperties();

		while (pi.hasNext()) {

			final Property property = pi.nextProperty();

			try {

				if (!this.ignoredProperties.contains(property.getName())) {
					final Set<String> validPaths = new HashSet<>();
					String propertyKey = unfixKey(property.getName());
					final String originalProperty = propertyKey;
					String longestCachedPrefix = matchBiggestPrefix(propertyKey);
					Set<String> validPrefixPaths = this.resolvedPrefixCache.get(longestCachedPrefix);
					// Strips the cached prefix, so the DFS restarts from the cached JCR paths
					// rather than re-probing every split of that prefix. Only the leading
					// occurrence is removed.
					propertyKey = propertyKey.substring(longestCachedPrefix.length());

					long startTime = System.currentTimeMillis();

					// A key with n segments gives about 2^(n-1) candidate paths, because each gap
					// is either "_" or "/". The logged 2^n is that bound, rounded up.
					String[] subPaths = propertyKey.split("_");

					logger.info(
							"Working on nodePath : {}, original property : {}, optimised property : {}.   Total iterations order of {}",
							rootNode.getPath(), originalProperty, propertyKey, Math.pow(2, subPaths.length));

					// With the empty prefix, the only cached path is "", so the DFS starts from
					// scratch. Otherwise it resumes under each real path already resolved for this
					// prefix.
					for (String subPath : validPrefixPaths) {
						logger.info("Found cached subpath : {}, for property substring : {}", subPath,
								longestCachedPrefix);
						// The index starts at 1 and skips subPaths[0]. When the prefix was
						// stripped, the key begins with "_", so split yields a leading empty
						// element.
						getAllValidPathsFromKey(subPaths, session, validPaths, subPath, 1);
					}

					long endTime = System.currentTimeMillis();
					logger.info("Total time to fetch valid paths for {} is {} ms. Valid paths : {}", propertyKey,
							(endTime - startTime), validPaths.size());

					// TODO: sort this array with some heuristics to decide the
					// best asset

					String translationMapString = property.getValue().getString();

					// An empty property value is left in place. Its node then keeps a property and
					// is still removed below if nothing failed.
					if (!StringUtils.isEmpty(translationMapString)) {
						JSONObject translationMap = new JSONObject(translationMapString);
						for (String path : validPaths) {
							logger.info(
									"Porting valid path : {} into mapV2 against key : {}, with older translation map : {}",
									path, propertyKey, translationMapString);
							portTranslationMapV1toV2(session, translationMap, path, newTranslationMap);
						}
						// The V1 property is removed only after every valid path has been ported.
						// A failure leaves it in place for a later run.
						property.remove();
					}
				}

			} catch (Exception ex) {
				isCompleted = false;
				logger.error("Unable to port translation map from v1 to v2 for property : {}, continuing porting.....",
						property.getName(), ex);
			}

		}

		// The V1 node is deleted only when it, and every descendant, ported without error. Failed
		// entries survive to be retried.
		if (isCompleted) {
			rootNode.remove();
		}

		long afterUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		logger.info("Memory increase is of : {} kB", (afterUsedMem - this.memoryUsageBeforeScript) / 1024);

		// The session is saved once per node, so progress is persisted incrementally and a crash
		// loses at most one node's work.
		sessionSaveWithRetries(session);

		return isCompleted;
	}

	/**
	 * To save the mutation with 5 retries
	 *
	 * @param session
	 */
	void sessionSaveWithRetries(Session session) {
		// Up to 5 save attempts are made. If all fail, a GuidesException is thrown, and
		// upgradeTranslationMap catches it and returns false.
		int retries = 5;
		while (retries > 0) {
			try {
				session.save();
				break;
			} catch (Exception ex) {
				logger.error("Session save failed, retrying .......", ex);
				retries--;
			}
		}

		if (retries == 0) {
			throw new GuidesException("Unable to save session after retries");
		}
	}

	/**
	 * 
	 * This is a DFS approach to populate all the valid paths from this old
	 * translation map key using pairs. To optimise the number of iterations, it
	 * uses a memory cache
	 * 
	 * So possible trees of this for property input : a_b_c will be
	 *
	 * 1. a->b->c 2. a_b->c 3. a->b_c 4. a_b_c
	 *
	 * @param subPaths
	 * @param session
	 * @param validSet
	 * @param substring
	 * @param i
	 *
	 */
	void getAllValidPathsFromKey(String[] subPaths, Session session, Set<String> validSet, String substring, int i) {

		// A candidate starting with "_" means the empty first element was joined with "_". That
		// can never be a JCR path, so this branch is pruned.
		if (substring.startsWith("_")) {
			return;
		}

		// All segments are consumed. The candidate counts only if a node exists at exactly that
		// path.
		if (i >= subPaths.length) {

			try {
				if (session.nodeExists(substring)) {
					validSet.add(substring);
				}
			} catch (RepositoryException e) {
				logger.trace("Path is inappropriate {}", substring);
			}

			return;
		}

		String newSubStringWith = new StringBuilder(substring).append("_").append(subPaths[i]).toString();
		String newSubStringWithOut = new StringBuilder(substring).append("/").append(subPaths[i]).toString();
		// The "_" branch joins segments within one path name. It is always explored, because a
		// name may contain underscores.
		getAllValidPathsFromKey(subPaths, session, validSet, newSubStringWith, i + 1);

		try {
			// At the empty root, the "/" branch is explored unconditionally. Otherwise descent
			// continues only if the parent path exists, which prunes dead subtrees.
			if (substring.isEmpty()) {
				getAllValidPathsFromKey(subPaths, session, validSet, newSubStringWithOut, i + 1);
			} else if (session.nodeExists(substring)) {
				// Existing non-asset folders are cached under their "_" form. Later keys sharing
				// that prefix can then resume from this path.
				if (!session.getNode(substring).getPrimaryNodeType().isNodeType("dam:Asset")) {
					this.resolvedPrefixCache.putIfAbsent(substring.replaceAll("/", "_"), new HashSet<>());
					this.resolvedPrefixCache.get(substring.replaceAll("/", "_")).add(substring);
				}

				getAllValidPathsFromKey(subPaths, session, validSet, newSubStringWithOut, i + 1);
			}
		} catch (RepositoryException e) {
			logger.trace("Path is inappropriate {}", substring);
		}

	}

	/**
	 * Add a translation object entry to new translation map
	 * 
	 * @param newMapEntry
	 * @param destLang
	 * @param srcVersionName
	 * @param destinationVersion
	 */
	private void addValuesToNewTranslationObject(HashMap<String, HashMap<String, TranslationVersionMap>> newMapEntry,
			String destLang, String srcVersionName, String destinationVersion) {

		// The "reject" check runs before the empty-value check. An empty destination version is
		// skipped by the empty check either way.
		if (destinationVersion.equals("reject")) {
			// ignore rejects
			return;
		}

		if (StringUtils.isEmpty(destLang) || StringUtils.isEmpty(srcVersionName)
				|| StringUtils.isEmpty(destinationVersion)) {
			return;
		}

		if (!newMapEntry.containsKey(destLang)) {
			newMapEntry.put(destLang, new HashMap<>());
		}

		if (!newMapEntry.get(destLang).containsKey(srcVersionName)) {
			newMapEntry.get(destLang).put(srcVersionName, new TranslationVersionMap());
		}

		// "inProgress" records only a status. Any other value is taken as a destination version
		// name and marked in sync.
		if (destinationVersion.equals("inProgress")) {
			newMapEntry.get(destLang).get(srcVersionName).setStatus(TranslationStatus.INPROGRESS);
		} else {
			newMapEntry.get(destLang).get(srcVersionName).setStatus(TranslationStatus.INSYNC);
			newMapEntry.get(destLang).get(srcVersionName).setDestVer(destinationVersion);
		}
	}

	/**
	 * To revert the key into the valid jackrabbit compatible key
	 *
	 * @param key
	 * @return
	 */
	String unfixKey(String key) {
		return Text.unescapeIllegalJcrChars(key);
	}

	/**
	 * Will return UUID of a node. If UUID not exists, an exception will be
	 * thrown
	 *
	 * @param srcPath
	 * @param session
	 * @return
	 */
	String getUuid(String srcPath, Session session) {
		String uuid = UuidUtils.getUUID(srcPath, session);
		if (uuid == null) {
			throw new GuidesException("Failed to get UUID for path " + srcPath);
		}

		return uuid;
	}

	/**
	 * This method will do a one to one mapping of time translation map V1 to V2
	 *
	 * @param session
	 * @param translationMap
	 * @param srcPath
	 * @throws ApplicationException
	 * @throws JSONException
	 * @throws RepositoryException
	 */
	private void portTranslationMapV1toV2(Session session, JSONObject translationMap, String srcPath,
			BTree newTranslationMap) throws RepositoryException, JSONException, ApplicationException {
		String key = srcPath;
		// In UUID mode, V2 is keyed by node UUID instead of path. getUuid throws if the path has
		// none, which fails this property.
		if (Environment.isUUID()) {
			key = getUuid(srcPath, session);
		}

		// Two V1 paths resolving to the same key still both write. The later addProperty call
		// decides what is stored.
		if (doesTranslationMapV2HasEntry(session, key)) {
			// This is exception case. This will occur if two old src path keys
			// map to the same uuid Key, i.e multiple srcPaths pointing to the
			// same key
			logger.warn(
					"Translation map V2 already has an entry while porting: srcPath : {}, key: {}. Continuing for custom solution ........",
					srcPath, key);
		}

		HashMap<String, HashMap<String, TranslationVersionMap>> newMapEntry = new HashMap<>();

		Iterator i = translationMap.keys();
		while (i.hasNext()) {
			final String destLang = (String) i.next();

			if (StringUtils.isEmpty(destLang)) {
				// This will never happen. This is just a double check
				continue;
			}
			// Get translation object
			JSONObject destinationObject = translationMap.getJSONObject(destLang);

			Iterator vi = destinationObject.keys();
			while (vi.hasNext()) {
				final String srcVersionName = (String) vi.next();

				if (StringUtils.isEmpty(srcVersionName)) {
					continue;
				}

				// A value that is already JSON means this entry was ported before. The whole
				// source path is abandoned here, including languages already collected.
				if (destinationObject.getString(srcVersionName).startsWith("{")) {
					// starts with { => JSON => new format
					// It seems an already refreshed data
					logger.error("The translation map for srcPath : {}, destLang : {}, srcVersion: {} seems to be ported already", srcPath, destLang, srcVersionName);
					return;
				}

				// srcVersionName = 1.1
				// versionString seems to be destination version. could be
				// inProgress or 1.1 or reject
				addValuesToNewTranslationObject(newMapEntry, destLang, srcVersionName,
						destinationObject.getString(srcVersionName));
			}

		}

		// An entry where every version was rejected or blank writes nothing into V2.
		if (newMapEntry.isEmpty()) {
			logger.info("Skipping entry for {}, because empty map", translationUtils.fixKey(key));
			return;
		}

		ValueFactory factory = session.getValueFactory();

		logger.info("Adding : {}, value : {}", translationUtils.fixKey(key),
				PublishUtils.gson.toJson(newMapEntry));

		newTranslationMap.addProperty(translationUtils.fixKey(key),
				factory.createValue(PublishUtils.gson.toJson(newMapEntry)));

	}
	
	/**
	 * check if this key already is present in the V2 map
	 * @param session
	 * @param key
	 * @throws RepositoryException
	 * @throws ApplicationException
	 */
	private boolean doesTranslationMapV2HasEntry(Session session, String key)
			throws RepositoryException, ApplicationException {
		final BTree btree = new BTree(session.getNode("/var/dxml/translationMapV2"));
		String fixedKey = translationUtils.fixKey(key);
		Node btreeNode = btree.getBTreeNodeForKey(fixedKey);
		if (btreeNode.hasProperty(fixedKey)) {
			logger.warn("Already present in V2 Key : {}, value : {}", key, btreeNode.getProperty(fixedKey).getString());
		}
		return btreeNode.hasProperty(fixedKey);
	}

	protected void bindTranslationUtils(final TranslationUtils translationUtils) {
		this.translationUtils = translationUtils;
	}

	protected void unbindTranslationUtils(final TranslationUtils translationUtils) {
		if (this.translationUtils == translationUtils) {
			this.translationUtils = null;
		}
	}
}
