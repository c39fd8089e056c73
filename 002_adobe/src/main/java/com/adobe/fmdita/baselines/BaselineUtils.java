/*
 * Builds, stores and labels baselines: records that pin a map and each file it reaches to one
 * version in the JCR repository. The three builders share one scheme. A recursive walk over map
 * dependents fills directRefs and records each ref's parent maps, while the topic refs found on
 * the way go into a worklist that is drained breadth-first into indirectRefs. A whereUsed map
 * collects, for each path, the paths that reference it. Versions come from a VersionSelector, from
 * the version saved at or before a given time, or from a context-driven traversal; the last two
 * write the result under jcr:content/metadata/baselines of the map. The remaining methods read
 * saved baselines back to add or remove JCR version labels, and name, create, find and delete
 * baseline nodes.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.versioncontext.TraversalVersionbyContext;
import com.adobe.fmdita.versioncontext.VersionContextManager;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.customannotations.LogExecutionTime;
import com.adobe.guides.dto.AuditInfo;
import com.day.cq.dam.api.Asset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaselineUtils {
  
	protected static final Logger log = LoggerFactory
			.getLogger(BaselineUtils.class);

	/**
	 * Keys of the small map each populate...Ref method fills for its caller: TOPIC_REFS holds the
	 * ref's references minus its map dependents, and MAP_DEPENDENTS holds the map dependents.
	 */
	public static final String TOPIC_REFS = "topicRefs";
	/**
	 * Keys read from each path's entry in the version data; VERSIONS maps a version name to that
	 * version's date, path, refs and mapdependents, and VERSION_HEIRARCHY lists the version names
	 * that getPersistedVersionAtTime walks.
	 */
	public static final String CO_PATH = "coPath";
	public static final String MAP_DEPENDENTS = "mapDependents";
	public static final String TITLE = "title";
	public static final String VERSION_HEIRARCHY = "versionHeirarchy";
	public static final String VERSIONS = "versions";
	/**
	 * Lower-case key inside a single version's entry, distinct from MAP_DEPENDENTS, which keys the
	 * caller-facing map.
	 */
	public static final String MAPDEPENDENTS = "mapdependents";
	/**
	 * Value of activeVersion that pins a ref to its working copy rather than a numbered version;
	 * populateRefVersions skips such refs.
	 */
	public static final String LATEST = "Latest";
	public static final String LABEL = "label";
	/**
	 * Reassigned on every populateAutoCreateConfig call and read nowhere else.
	 */
	private static ConfigManagerUtil cfgMgr;
	/**
	 * Looks up the configuration service on each call and reads the auto-create flag; a missing or
	 * unparsable value counts as false.
	 */
	private static boolean populateAutoCreateConfig() {
		cfgMgr = OSGIServiceUtil.getService(BaselineUtils.class,
				ConfigManagerUtil.class);
		
		return PropertiesUtil.toBoolean(cfgMgr.getConfig("fm2dita.auocreateversion"), false);		 
		
	}
	  
	/**
	 * Builds a baseline from the root map at path and returns it without writing it to the
	 * repository. It fails unless the root has a numbered version or autoCreateVersion or
	 * isDynamic is set. Direct refs come from populateDirectRefsOnDemand; then every queued topic
	 * ref is resolved through the same selector into an indirect ref, and finally each ref
	 * receives the list of paths that reference it. Checked failures keep their type with the path
	 * added to the message, and anything else becomes ApplicationException.
	 */
	@LogExecutionTime
	public static Baseline createBaselineForVersionSelector(Session session,
			String path,String name, String title, VersionSelector selector,boolean autoCreateVersion,boolean isDynamic,ResourceResolver resolver)
			throws ApplicationException, DxmlInvalidResourceException,
			ItemExistsException, VersionException {
		String baselineTitle = title, baselineName = name; 
		String sourcePath = path;
		try {
			Baseline baseline = new Baseline();
			baseline.baselineName = baselineName;
			baseline.baselineTitle = baselineTitle;
			// checkIfFirstVersionExists is false both when there is no version history and when
			// only the root version exists.
			if (!checkIfFirstVersionExists(path, session) && !autoCreateVersion && !isDynamic) {
				log.debug("unable to create first version or auto create version is off for path {} ", path);
				throw new DxmlInvalidResourceException(path);
			}
			// One parser, bound to the root node, serves every ref resolved below.
			DependencyParser parser = new DependencyParser(
					session.getNode(sourcePath));
			// Paths already placed in directRefs; seeded with the root so the root is never queued
			// as a topic ref or listed as indirect.
			List<String> DMRefs = new ArrayList<>();
			DMRefs.add(sourcePath);
			// Worklist of topic refs; it grows while the loop below reads it, so that loop indexes
			// by position and rereads size on each pass, where an iterator would throw
			// ConcurrentModificationException.
			List<String> reflist = new ArrayList<>();
			// Maps a referenced path to the paths that reference it; both passes fill it, and it
			// is copied onto the refs at the end.
			Map<String, List<String>> whereUsed = new HashMap<>();
			
			
            log.debug("Populating direct refs for {} " , sourcePath);
			populateDirectRefsOnDemand(baseline,sourcePath,DMRefs,parser,selector,whereUsed,reflist,"",isDynamic,session,resolver);
			// Breadth-first drain: if root map M references topic A and A references B, the direct
			// pass leaves reflist as [A], i=0 resolves A and appends B, and i=1 resolves B.
			for (int i = 0; i < reflist.size(); i++) {
				String ref = reflist.get(i); 
		        log.debug("currently processing ref {} " , ref);
				Map<String, List<String>> dependentsandRefs = new HashMap<>();	
				BaselineRef indirectRef = populateBaselineRefOnDemand(ref, parser,
						selector,  dependentsandRefs, isDynamic, session, resolver);
				List<String> topicRefs = (List<String>) dependentsandRefs.get(TOPIC_REFS);
				log.debug("All topicrefs are {} " , topicRefs != null ? StringUtils.join(topicRefs,",") : "");
			// A path can be queued as a topic ref of one map before a later map lists it as a map
			// dependent and adds it to DMRefs; this check keeps such a path in directRefs only,
			// though its references are still followed.
			if(DMRefs.indexOf(ref) == -1 ){
					log.debug("adding {} to indirect ref {}" , indirectRef.coPath,indirectRef.selectedVersion);
					baseline.indirectRefs.add(indirectRef);
				}
					// Each reference of ref is recorded as used by ref and is queued once, unless
					// it is already a direct ref or already queued.
					for (String item : topicRefs) {
						if (!whereUsed.containsKey(item))
							whereUsed.put(item, new ArrayList<>());
						
						if (reflist.indexOf(item) == -1 && DMRefs.indexOf(item) == -1) { // if
							// not
							// already
							// added
							reflist.add(item);
						}
						if (!whereUsed.get(item).contains(ref))
							whereUsed.get(item).add(ref);
					}

			}
			
			// Refs that nothing references, such as the root, get an empty list here.
			for (int i = 0; i < baseline.directRefs.size(); i++) {
				List<String> wu = new ArrayList<>();
				if(whereUsed.containsKey(baseline.directRefs.get(i).coPath))
					wu = whereUsed.get(baseline.directRefs.get(i).coPath);
				baseline.directRefs.get(i).whereUsed = wu;
			}

			for (int i = 0; i < baseline.indirectRefs.size(); i++) {
				List<String> wu = new ArrayList<>();
				if(whereUsed.containsKey(baseline.indirectRefs.get(i).coPath))	
					wu = whereUsed.get(baseline.indirectRefs.get(i).coPath);
				baseline.indirectRefs.get(i).whereUsed = wu;
			}
			
			log.debug("All direct refs  are {} " , baseline.directRefs != null ? StringUtils.join(baseline.directRefs ,",") : "");
			log.debug("All indirect refs  are {} " , baseline.directRefs != null ? StringUtils.join(baseline.indirectRefs ,",") : "");
			return baseline;

		} catch (DxmlInvalidResourceException ex) {
		    
            log.debug("Failed to create baseline for sourcePath {}" , sourcePath );
			throw new DxmlInvalidResourceException(ex.getMessage());
		} catch (ItemExistsException ex) {
		    
            log.debug("Failed to create baseline for sourcePath {}" , sourcePath );
			throw new ItemExistsException(
					"Create baseline failed for " + sourcePath
							+ " with error: " + ex.getMessage());
		} catch (VersionException ex) {			
            log.debug("Failed to create baseline for sourcePath {}" , sourcePath );
			throw new VersionException(
					"Create baseline failed for " + sourcePath
							+ " with error: " + ex.getMessage());
		}
		catch (Exception ex) {
			// Any other failure, including ones raised by the selector or parser, is wrapped with
			// the source path and keeps its cause.
			log.debug("Failed to create baseline for sourcePath {}" , sourcePath , ex);
			throw new ApplicationException( "Failed to create baseline for sourcePath " + sourcePath,  ex);
		}
	}


	/**
	 * Creates a baseline node under the map's jcr:content/metadata/baselines, fills it with the
	 * version of each reachable file as of date and saves it. It returns the new node name, or
	 * null when saveToNode reports false. The node is named from the title: runs of
	 * non-alphanumerics are dropped and the rest lower-cased, so "Release 2.0!" becomes
	 * "release20", or "Baseline" when nothing is left; while that name is taken, "release201",
	 * "release202" and so on are tried. A title already used by a sibling raises
	 * ItemExistsException.
	 */
	@LogExecutionTime
	public static String createBaselineForGivenDateAndTime(ResourceResolverFactory resolverFactory, Session session,
			String path, String title, Date date, boolean autoCreateVersion)
			throws RepositoryException,
			DxmlInvalidResourceException, ApplicationException {
		String baselineTitle = title, baselineName = "";
		String sourcePath = path;
		try {
			// The resolver is opened on the caller's session, so the traversal reads the
			// repository as the same user.
			ResourceResolver resolver = resolverFactory.getResourceResolver(
					Collections.unmodifiableMap(new UserSessionMap(session)));
			Node baselineNode = null;
			// fail if the root node has no version and versions are not created automatically
				if (checkIfFirstVersionExists(path,session) || autoCreateVersion) {
					baselineName = baselineTitle.replaceAll("[^a-zA-Z0-9]+", "")
							.toLowerCase();
					if (baselineName.isEmpty())
						baselineName = "Baseline";
					baselineNode = session.getNode(sourcePath);
					// Splitting yields empty first and last parts, which the trim check skips;
					// each missing level is created.
					String[] pathParts = "/jcr:content/metadata/baselines/".split("/");
					for (String pathPart : pathParts) {
						if (pathPart.trim().length() > 0) { 
							baselineNode = baselineNode.hasNode(pathPart) ? baselineNode
									.getNode(pathPart) : baselineNode.addNode(
									pathPart); 
						}
					}
					NodeIterator nodeIterator = baselineNode.getNodes();
					boolean titleExists = false;
					// Every existing child must carry fmdita-baselineTitle; getProperty on a child
					// without it throws, which ends up as ApplicationException.
					while (nodeIterator.hasNext()) {
						Node node = (Node) nodeIterator.next();
						if (node.getProperty("fmdita-baselineTitle").getValue()
								.toString().equals(baselineTitle)) {
							titleExists = true;
							break;
						}
					}
					if (titleExists) {
						log.warn("Baseline with title {} already exists",
								baselineTitle);
						throw new ItemExistsException("Baseline with title "
								+ baselineTitle + " already exists.");
					}

					int suffix = 1;
					String newName = baselineName;
					// Tries suffixes 1, 2, ... and gives up with ApplicationException once the
					// counter reaches 1000.
					while (baselineNode.hasNode(newName) && suffix < 1000)
						newName = baselineName + Integer.toString(suffix++);

					if (suffix == 1000) {
						log.warn("Invalid baseline name {}", baselineName);
						throw new ApplicationException("Invalid baseline name.");
					}
					baselineName = newName;
					baselineNode = baselineNode.addNode(baselineName);

					baselineNode.setProperty("fmdita-baselineTitle",
							baselineTitle);

				} else {
					log.warn("Failed to create version for {}", path);
					throw new DxmlInvalidResourceException(path);
				}

			

			
			Baseline baseline = new Baseline();
			baseline.baselineName = baselineName;
			baseline.baselineTitle = baselineTitle;
			DependencyParser parser = new DependencyParser(
					session.getNode(sourcePath));
			// versionData maps each reachable path to its title, kind, coPath, version hierarchy
			// and versions, the shape populateBaselineRef reads.
			Map<String, Object> versionData = parser.bfsTraversalWithVersions(
					resolver, autoCreateVersion);
			List<String> DMRefs = new ArrayList<>();
			DMRefs.add(sourcePath);
			List<String> reflist = new ArrayList<>();
			Map<String, List<String>> whereUsed = new HashMap<>();

			populateDirectRefs(baseline, sourcePath, DMRefs, versionData, date,
					whereUsed, reflist, "");
			for (int i = 0; i < reflist.size(); i++) {
				String ref = reflist.get(i);

				Map<String, List<String>> dependentsandRefs = new HashMap<>();
				// Here whereUsed entries hold the referring ref's coPath rather than its key.
				Map<String, Object> refData = (Map<String, Object>) versionData
						.get(ref);
				BaselineRef indirectRef = populateBaselineRef(ref, versionData,
						date, dependentsandRefs);
				List<String> topicRefs = (List<String>) dependentsandRefs
						.get(TOPIC_REFS);

				if (DMRefs.indexOf(ref) == -1)
					baseline.indirectRefs.add(indirectRef);
					for (String item : topicRefs) {
						if (reflist.indexOf(item) == -1
								&& DMRefs.indexOf(item) == -1) { // if not
																	// already
																	// added
							reflist.add(item);
							// A whereUsed list is created only when a path is first queued; direct
							// refs got theirs in populateDirectRefs.
							whereUsed.put(item, new ArrayList<String>());
						}
						if (!whereUsed.get(item).contains(
								(String) refData.get(CO_PATH)))
							whereUsed.get(item).add(
									(String) refData.get(CO_PATH));
					}
			}

			// Unlike the selector variant, a ref that nothing references, such as the root, gets
			// null here rather than an empty list.
			for (int i = 0; i < baseline.directRefs.size(); i++) {
				baseline.directRefs.get(i).whereUsed = whereUsed
						.get(baseline.directRefs.get(i).coPath);
			}

			for (int i = 0; i < baseline.indirectRefs.size(); i++) {
				baseline.indirectRefs.get(i).whereUsed = whereUsed
						.get(baseline.indirectRefs.get(i).coPath);
			}

			log.debug("All direct refs  are {} " , baseline.directRefs != null ? StringUtils.join(baseline.directRefs ,",") : "");
			log.debug("All indirect refs  are {} " , baseline.directRefs != null ? StringUtils.join(baseline.indirectRefs ,",") : "");
			// session.save runs only after a successful saveToNode; on false, the new node stays
			// unsaved in the session and null is returned.
			if (baseline.saveToNode(baselineNode, session)) {
				session.save();
				return baseline.baselineName;
			}
			return null;

		} catch (DxmlInvalidResourceException ex) {
		    
            log.debug("Failed to create baseline for sourcePath for given date and time {}", sourcePath);
			throw new DxmlInvalidResourceException(ex.getMessage());
		} catch (ItemExistsException ex) {
		    
            log.debug("Failed to create baseline for sourcePath for given date and time {}", sourcePath);
			throw new ItemExistsException(
					"Create baseline with version as on given date and time : Failed for "
							+ sourcePath + " with error: " + ex.getMessage());
		} catch (VersionException ex) {			
            log.debug("Failed to create baseline for sourcePath for given date and time {}", sourcePath);
			throw new VersionException(
					"Create baseline with version as on given date and time : Failed for "
							+ sourcePath + " with error: " + ex.getMessage());
		}
		catch (Exception ex) {
			log.debug("Failed to create baseline for sourcePath for given date and time {}", sourcePath);
			// Unlike the selector variant, only the message of the failure is kept, not the
			// exception as cause.
			throw new ApplicationException(
					"Create baseline with version as on given date and time : Failed for "
							+ sourcePath + " with error: " + ex.getMessage());
		}
	}


	/**
	 * Gets the target node, which is the existing node named nodeName when isEdit is true and that
	 * node exists, and otherwise a new one; then builds the baseline into it.
	 */
	public static String createBaselineGeneric(ResourceResolver resolver,  Session session,
			String path, String nodeName, String baselineTitle, boolean autoCreateVersion, LinkedHashMap directContext, LinkedHashMap indirectContext,
			Boolean isEdit,String user)
			throws ApplicationException, RepositoryException,
			DxmlInvalidResourceException {
		    
            log.debug("creating baseline generic for path {} " , path);
			Node baselineNode = getOrCreateBaselineNode(path, nodeName, session, isEdit);
			return  createBaselineUsingReferenceContextMap(resolver, session, path, nodeName, baselineTitle, autoCreateVersion, directContext, indirectContext,
					baselineNode,user);

		 
	}
	
	/**
	 * Opens a resolver on the caller's session, always creates a new node (isEdit false) and uses
	 * title both to derive the node name and as the title. A LoginException from the factory
	 * becomes ApplicationException.
	 */
	public static String createBaselineGeneric(ResourceResolverFactory resolverFactory, Session session,
			String path, String title, boolean autoCreateVersion, LinkedHashMap directContext, LinkedHashMap indirectContext,
			String user)
			throws RepositoryException, DxmlInvalidResourceException,
			ApplicationException {
		ResourceResolver resolver;
		try {
			resolver = resolverFactory.getResourceResolver(
					Collections.unmodifiableMap(new HashMap<String, Object>() {
						private static final long serialVersionUID = 1L;
						{
							put("user.jcr.session", session);
						}
					}));
			boolean isEdit = false;
			Node baselineNode = getOrCreateBaselineNode(path, title, session, isEdit);
			return createBaselineUsingReferenceContextMap(resolver, session, path, title, title, autoCreateVersion, directContext, indirectContext, baselineNode, user);
		} catch (LoginException e) {
			throw new ApplicationException("unable to create generic baseline", e);
		}
		
	}
	/**
	 * Fills inputBaselineNode with versions that TraversalVersionbyContext chooses from the direct
	 * and indirect context maps, writes it with the user's audit info and returns the node name,
	 * or null when saveToNode reports false. The name is taken from the node itself;
	 * baselineNodeName is only logged. The finally block saves the session on every exit, so both
	 * a successful write and any removal made on failure are persisted.
	 */
	public static String createBaselineUsingReferenceContextMap(ResourceResolver resolver, Session session,
			String path, String baselineNodeName, String baselineTitleValue, boolean autoCreateVersion, LinkedHashMap directContext, LinkedHashMap indirectContext,
			Node inputBaselineNode,String user)
					throws RepositoryException,
			DxmlInvalidResourceException, ApplicationException {
		    
            log.debug("creating baseline by context map for path {} and baseline node name {} " , path , baselineNodeName);
			String baselineTitle = baselineTitleValue;
			String sourcePath = path; 
			Node baselineNode = inputBaselineNode;	 
			String metaData = sourcePath +"/jcr:content/metadata/"; 
			// A baseline being edited already holds its object, and a failed edit keeps it.
			boolean isExisting = baselineNode.hasProperty("baselineObj");
		try {				
 			String baselineName = baselineNode.getName();
			Baseline baseline = new Baseline();
			baseline.baselineName = baselineName;
			baseline.baselineTitle = baselineTitle;
			if (!checkIfFirstVersionExists(path, session) && !autoCreateVersion) {
				log.debug("unable to create first version or auto create version is off for path {} ", path);
				// The node is removed here even when an existing baseline is being edited, unlike
				// in the catch blocks below.
				baselineNode.remove();
				throw new DxmlInvalidResourceException(path);
			}
			List<Node> nodeList = new ArrayList<>();
			nodeList.add(session.getNode(sourcePath));
			
            log.debug("traversing starting from source path {} " , sourcePath);
			
			// The traversal fixes the versions, so each path's entry is read later without a date
			// or selector.
			TraversalVersionbyContext traversalVersionCntx = new TraversalVersionbyContext(nodeList, directContext, indirectContext);
			Map<String, Object> versionData = traversalVersionCntx.traverse(resolver, autoCreateVersion);
					
			List<String> DMRefs = new ArrayList<>();
			DMRefs.add(sourcePath);
			List<String> reflist = new ArrayList<>();
			Map<String, List<String>> whereUsed = new HashMap<>();

			// Same two-pass build as createBaselineForGivenDateAndTime, using the overloads that
			// take no date.
			populateDirectRefs(baseline, sourcePath, DMRefs, versionData,
					whereUsed, reflist, "");
			for (int i = 0; i < reflist.size(); i++) {
				String ref = reflist.get(i);
				log.debug("currently processing ref {} " , ref);
				Map<String, List<String>> dependentsandRefs = new HashMap<>();
				Map<String, Object> refData = (Map<String, Object>) versionData
						.get(ref);

				BaselineRef indirectRef = populateBaselineRef(ref, versionData,
						 dependentsandRefs);
				List<String> topicRefs = (List<String>) dependentsandRefs
						.get(TOPIC_REFS);
		
			    log.debug("all topic refs currently are {} " , StringUtils.join(topicRefs ,","));
			    
				if (DMRefs.indexOf(ref) == -1)
					baseline.indirectRefs.add(indirectRef);
				
					for (String item : topicRefs) {
						if (reflist.indexOf(item) == -1
								&& DMRefs.indexOf(item) == -1) { // if not
																	// already
																	// added
							reflist.add(item);
							whereUsed.put(item, new ArrayList<String>());
						}
						if (!whereUsed.get(item).contains(
								(String) refData.get(CO_PATH)))
							whereUsed.get(item).add(
									(String) refData.get(CO_PATH)); 
					}
			}

			for (int i = 0; i < baseline.directRefs.size(); i++) {
				baseline.directRefs.get(i).whereUsed = whereUsed
						.get(baseline.directRefs.get(i).coPath);
			}

			for (int i = 0; i < baseline.indirectRefs.size(); i++) {
				baseline.indirectRefs.get(i).whereUsed = whereUsed
						.get(baseline.indirectRefs.get(i).coPath);
			}

			log.debug("All direct refs  are {} " , baseline.directRefs != null ? StringUtils.join(baseline.directRefs ,",") : "");
			log.debug("All indirect refs  are {} " , baseline.directRefs != null ? StringUtils.join(baseline.indirectRefs ,",") : "");
			// Carries over the audit info that getOrCreateBaselineNode stored on the node before
			// the node is rewritten.
			baseline.auditInfo = AuditInfo.getAuditInfoFromNode(baselineNode);
			 if(baseline.saveToNode(baselineNode, session,user) )
			 {
				 session.save(); 
				 return baseline.baselineName;
			 }
			 else
			 {
				 return null;
			 }
				
				
				
		} catch (DxmlInvalidResourceException ex) {
		    
            log.debug("Baseline creation  failed for sourcePath {} " ,  sourcePath  );
			throw new DxmlInvalidResourceException(ex.getMessage());
		} catch (ItemExistsException ex) {
		    
            log.debug("Baseline creation  failed for sourcePath {} ", sourcePath );
			throw new ItemExistsException("Create baseline : Failed for "
					+ sourcePath + " with error: " + ex.getMessage());
		} catch (VersionException ex) {			
            log.debug("Baseline creation  failed for sourcePath {} ", sourcePath );
              // Failed new baselines are removed, and the finally block saves that removal.
              // Other DxmlInvalidResource failures and ItemExists failures keep the node.
              if (!isExisting) baselineNode.remove(); 
			throw new VersionException("Create baseline : Failed for "
					+ sourcePath + " with error: " + ex.getMessage());
		}
		catch (Exception ex) {
		    
            log.debug("Baseline creation  failed for sourcePath {} ", sourcePath );
              if (!isExisting) baselineNode.remove();
            throw new ApplicationException("Create baseline : Failed for "
					+ sourcePath + " with error: " + ex.getMessage());
		}
		
		finally
		{
			session.save(); 
		}
	}

	/**
	 * Path of a named baseline under a map, joined by NodeUrlUtil.appendPath.
	 */
	public static String getBaselineNodePath(String mapPath, String baselineName){
		String BASELINENODEPATH = "jcr:content/metadata/baselines/" + baselineName;
        return NodeUrlUtil.appendPath(mapPath, BASELINENODEPATH);
    }
	
	/**
	 * Reads a saved baseline and maps each ref's working-copy path to its recorded path. Direct
	 * refs are written first, so an indirect ref with the same coPath overwrites that entry.
	 * Returns an empty map when the baseline node does not exist.
	 */
	public static Map<String, String> getAllRefsVersionPathUsingBaseline(String mapPath, String baselineName,
			Session session) throws RepositoryException {
		Map<String, String> baselineRefsVersionPath = new HashMap<String, String>();
		String baselineNodePath = getBaselineNodePath(mapPath, baselineName);

		if (session.nodeExists(baselineNodePath)) {
			Node baselineNode = session.getNode(baselineNodePath);
			Baseline bl = Baseline.getFromNode(baselineNode, session,false);
			for (BaselineRef br : bl.directRefs) {
				baselineRefsVersionPath.put(br.coPath, br.path);
			}
			for (BaselineRef br : bl.indirectRefs) {
				baselineRefsVersionPath.put(br.coPath, br.path);
			}

			return baselineRefsVersionPath;
		} else {
			return baselineRefsVersionPath;
		}
	}
	
	/**
	 * Adds ref as a direct ref, resolving its version through selector, then recurses into each of
	 * its map dependents with ref as the parent, and queues its topic refs on reflist. DMRefs
	 * stops a map from being visited twice, so a map reached again only gains the new parent.
	 * Example: root R lists maps A and B, and both list map C; C is built once while A is visited,
	 * with parentMap [A], and when B reaches it, its parentMap becomes [A, B]. whereUsed records
	 * ref against every dependent and topic ref.
	 */
	public static Baseline populateDirectRefsOnDemand(Baseline baseline,String ref,List<String> DMRefs,DependencyParser parser
			,VersionSelector selector,Map<String, List<String>> whereUsed,List<String> reflist,String parentmap,boolean isDynamic,Session session,ResourceResolver resolver) throws ApplicationException, DxmlInvalidResourceException{
			Map<String, List<String>> dependentsandRefs = new HashMap<>();
			BaselineRef baselineref = populateBaselineRefOnDemand( ref, parser, selector, dependentsandRefs,isDynamic,session,resolver);
			 
			
			List<String> topicRefs = (List<String>) dependentsandRefs
					.get(TOPIC_REFS);
			List<String> mapDependents = (List<String>) dependentsandRefs
					.get(MAP_DEPENDENTS);

			// Starts the parent list with the caller's map, which is "" for the root.
			List<String> parentMaps = new ArrayList<>(); 
			if(!parentMaps.contains(parentmap))
				parentMaps.add(parentmap); 
			baselineref.parentMap = parentMaps;
			baseline.directRefs.add(baselineref); 
			
			for (String item : mapDependents) {
			
					if (!whereUsed.containsKey(item))
						whereUsed.put(item, new ArrayList<String>());
					// The dependent is marked before recursing, so maps that list each other end
					// the walk instead of looping.
					if(DMRefs.indexOf(item) == -1)
					{
						DMRefs.add(item); 
						populateDirectRefsOnDemand(baseline,item,DMRefs,parser,selector,whereUsed,reflist,ref,isDynamic,session,resolver);
					}
					// Relies on the dependent's BaselineRef carrying the dependent's path as
					// coPath.
					int index = indexOfRefs(baseline.directRefs,item);
					baselineref = baseline.directRefs.get(index);
					parentMaps = baselineref.parentMap; 
					if(!parentMaps.contains(ref)) 
						{
							parentMaps.add(ref);
							baselineref.parentMap = parentMaps;
		 					// Removing and reinserting at the same index leaves the list order
		 					// unchanged.
		 					baseline.directRefs.remove(index);
							baseline.directRefs.add(index, baselineref);
						}
					
					if (!whereUsed.get(item).contains(
							ref))
						whereUsed.get(item).add(
								ref);

				}
		
			// Topic refs are only queued here; the caller's breadth-first loop resolves them
			// later.
			for (String item : topicRefs) {
				if (!whereUsed.containsKey(item))
					whereUsed.put(item, new ArrayList<String>());
				if (reflist.indexOf(item) == -1 && DMRefs.indexOf(item) == -1) { // if
					// not
					// already
					// added
					reflist.add(item);
				}
				if (!whereUsed.get(item).contains(
						ref))
					whereUsed.get(item).add(
							ref);

				}		
	

		 
		log.debug("All direct refs  are {} " , baseline.directRefs != null ? StringUtils.join(baseline.directRefs ,",") : "");
		return baseline;

	}	

	/**
	 * Date-based counterpart of populateDirectRefsOnDemand: versions come from
	 * getPersistedVersionAtTime, and whereUsed stores the referring ref's coPath. Any exception is
	 * logged and swallowed, and the baseline is returned with whatever direct refs were added
	 * before it.
	 */
	private static Baseline populateDirectRefs(Baseline baseline,String ref, List<String> DMRefs, Map<String, Object> versionData, Date date,
			Map<String, List<String>> whereUsed, List<String> reflist,String parentmap) {
		try {
		  
			Map<String, Object> refData = (Map<String, Object>) versionData
					.get(ref);

			Map<String, List<String>> dependentsandRefs = new HashMap<>();
			BaselineRef baselineref = populateBaselineRef(ref, versionData, date, dependentsandRefs);
			List<String> topicRefs = (List<String>) dependentsandRefs
					.get(TOPIC_REFS);
			List<String> mapDependents = (List<String>) dependentsandRefs
					.get(MAP_DEPENDENTS);
			List<String> parentMaps = new ArrayList<>(); 
			if(!parentMaps.contains(parentmap))
				parentMaps.add(parentmap); 
			baselineref.parentMap = parentMaps;
			baseline.directRefs.add(baselineref); 

			for (String item : mapDependents) {
			 
					if(DMRefs.indexOf(item) == -1)
					{
						DMRefs.add(item);
						 
						// The whereUsed list is created only on the first visit, so later parents
						// append to it instead of replacing it.
						whereUsed.put(item, new ArrayList<String>());
						populateDirectRefs(baseline,item,DMRefs, versionData, date, whereUsed, reflist,ref);
					}
					int index = indexOfRefs(baseline.directRefs,item);
					baselineref = baseline.directRefs.get(index);
					parentMaps = baselineref.parentMap; 
					if(!parentMaps.contains(ref)) 
						{
							parentMaps.add(ref);
							baselineref.parentMap = parentMaps;
		 					baseline.directRefs.remove(index);
							baseline.directRefs.add(index, baselineref);
						}
					if (!whereUsed.get(item).contains(
							(String) refData.get(CO_PATH)))
						whereUsed.get(item).add(
								(String) refData.get(CO_PATH));

				}
		
			for (String item : topicRefs) {
				if (reflist.indexOf(item) == -1 && DMRefs.indexOf(item) == -1) { // if
					// not
					// already
					// added
					reflist.add(item);
					whereUsed.put(item, new ArrayList<String>());
				}
				if (!whereUsed.get(item).contains(
						(String) refData.get(CO_PATH)))
					whereUsed.get(item).add(
							(String) refData.get(CO_PATH));

				}		
		} catch (Exception ex) {
		    
            log.debug("failed in populating direct refs" ,  ex );
			log.error("failed in populating direct refs {}" , ex.getMessage());
		}
			
		log.debug("All direct refs  are {} " , baseline.directRefs != null ? StringUtils.join(baseline.directRefs , ",") : "");
			
	return baseline;
	}	
	
	
	/**
	 * Counterpart for versions already fixed by a traversal; unlike the date variant, it rethrows
	 * any failure as IllegalStateException, which the caller turns into ApplicationException.
	 */
	private static Baseline populateDirectRefs(Baseline baseline,String ref, List<String> DMRefs, Map<String, Object> versionData, Map<String, List<String>> whereUsed, List<String> reflist,String parentmap) {
		try {
		    
            log.debug("currently getting direct refs for {} " , ref);
			Map<String, Object> refData = (Map<String, Object>) versionData
					.get(ref);

			Map<String, List<String>> dependentsandRefs = new HashMap<>();
			BaselineRef baselineref = populateBaselineRef(ref, versionData, dependentsandRefs);
			List<String> topicRefs = (List<String>) dependentsandRefs
					.get(TOPIC_REFS);
			List<String> mapDependents = (List<String>) dependentsandRefs
					.get(MAP_DEPENDENTS);
		    log.debug("for path {} topicRefs are [{}]  & mapdependants are [{}]  " , ref , StringUtils.join(topicRefs , ",") , StringUtils.join(mapDependents ,",") );
			 

			List<String> parentMaps = new ArrayList<>(); 
			if(!parentMaps.contains(parentmap))
				parentMaps.add(parentmap); 
			baselineref.parentMap = parentMaps;
			baseline.directRefs.add(baselineref); 
			
			for (String item : mapDependents) {
				// if not already added
					
					
					if(DMRefs.indexOf(item) == -1)
					{
						DMRefs.add(item);
						 
						whereUsed.put(item, new ArrayList<String>());
						populateDirectRefs(baseline,item,DMRefs,versionData,whereUsed,reflist,ref);
					}
					int index = indexOfRefs(baseline.directRefs,item);
					baselineref = baseline.directRefs.get(index);
					parentMaps = baselineref.parentMap; 
					if(!parentMaps.contains(ref)) 
						{
							parentMaps.add(ref);
							baselineref.parentMap = parentMaps;
		 					baseline.directRefs.remove(index);
							baseline.directRefs.add(index, baselineref);
						}
					
					if (!whereUsed.get(item).contains(
							(String) refData.get(CO_PATH)))
						whereUsed.get(item).add(
								(String) refData.get(CO_PATH));

				}
		
			for (String item : topicRefs) {
				if (reflist.indexOf(item) == -1 && DMRefs.indexOf(item) == -1) { // if
					// not
					// already
					// added
					reflist.add(item);
					whereUsed.put(item, new ArrayList<String>());
				}
				if (!whereUsed.get(item).contains(
						(String) refData.get(CO_PATH)))
					whereUsed.get(item).add(
							(String) refData.get(CO_PATH));

				}		
	

		 
		log.debug("All direct refs  are {} " , baseline.directRefs != null ? StringUtils.join(baseline.directRefs ,",") : "");
			} catch (Exception ex) {
		    
            log.debug("failed in populating direct refs" ,  ex );
			log.error("failed in populating direct refs {}" , ex.getMessage());
			throw new IllegalStateException(ex.getMessage(), ex);
		}
			
	return baseline;
	}	
	
	/**
	 * Position of the first ref whose coPath equals coPath, or -1 when none does.
	 */
	private static int indexOfRefs(List<BaselineRef> refs,String coPath)
	{
		for(BaselineRef ref:refs)
		{
			if(ref.coPath.equals(coPath))
				return refs.indexOf(ref); 
		}
		
		return -1;
	}
	
	/**
	 * Builds the BaselineRef for ref at the version saved at or before date, setting active and
	 * selected version to the same name, and hands its topic refs and map dependents to the caller
	 * through dependentsandRefs. The version's date holds epoch milliseconds, as
	 * getPersistedVersionAtTime parses it as a long, and is formatted with the pattern "MMM d,
	 * yyyy h:mm:ss a" in the default locale and time zone.
	 */
	private static BaselineRef populateBaselineRef(String ref, Map<String, Object> versionData,Date date, Map<String, List<String>> dependentsandRefs) throws VersionException{
		Map<String, Object> refData = (Map<String, Object>) versionData
				.get(ref);
		BaselineRef baselineref = new BaselineRef();
		baselineref.title = (String) refData.get(TITLE);
		baselineref.kind = (String) refData.get("kind");
		baselineref.versions = (ArrayList<String>) refData.get(VERSION_HEIRARCHY);

		String version = getPersistedVersionAtTime(baselineref.versions,
				(Map<String, Object>) refData.get(VERSIONS), date);
		baselineref.activeVersion = version;
		baselineref.selectedVersion = version;
		
		Map<String, Object> drefVersions = (Map<String, Object>) refData
				.get(VERSIONS);
		Map<String, Object> drefVersion = (Map<String, Object>) drefVersions
				.get(version);
		baselineref.date = new SimpleDateFormat(
				"MMM d, yyyy h:mm:ss a").format(drefVersion
				.get("date"));
		baselineref.path = (String) drefVersion.get("path");
		baselineref.coPath = (String) refData.get(CO_PATH);
		// baselineref.refs and topicRefs are the same list taken from versionData, so the
		// removeAll below also strips map dependents from baselineref.refs and from versionData.
		baselineref.refs = (ArrayList<String>) drefVersion.get("refs");

		List<String> topicRefs = (ArrayList<String>) drefVersion
				.get("refs");
		List<String> mapDependents = (ArrayList<String>) drefVersion
				.get(MAPDEPENDENTS);

		topicRefs.removeAll(mapDependents);
		 
		dependentsandRefs.put(TOPIC_REFS, topicRefs);
		dependentsandRefs.put(MAP_DEPENDENTS, mapDependents);
		
		
	    log.debug("returning baseline ref with path {} and version {} " , baselineref.coPath , baselineref.selectedVersion);
		return baselineref;
	}
	
	/**
	 * True only when the node at path has a version history whose base version, as
	 * NodeUtils.getBaseVersion reports it, is not jcr:rootVersion. A missing node, a node without
	 * the jcr:versionHistory property, and any repository error all give false.
	 */
	public static boolean checkIfFirstVersionExists(String path,Session session)
	{
		try { 
			if(!session.getNode(path).hasProperty("jcr:versionHistory"))
			{
				log.debug("the path does not have version history {}" , path);
				return false;
			}
		
		} catch (RepositoryException e1) {
		    
            log.debug("failed to get node " ,  e1 );
			return false;
		}
		try {
			VersionHistory vh = session.getWorkspace().getVersionManager().getVersionHistory(path);
			if(!NodeUtils.getBaseVersion(vh).getName().equals("jcr:rootVersion"))
				return true;
			else
				return false;
		} catch (RepositoryException e) {
		    
            log.warn("unable to get version history for path {} " , path ,  e );
			return false;
		}
		
		
	}
	
	/**
	 * For a ref pinned to a numbered version, records the mapping from coPath to the version path
	 * in refVersions. When the stored frozen-node path no longer exists but the working copy does
	 * and is versionable, the path is looked up again by version name in its history and written
	 * back into blRef. Refs pinned to Latest are skipped.
	 */
	public static void populateRefVersions(BaselineRef blRef, HashMap<String, String> refVersions, Session session) throws RepositoryException {
		if (!blRef.activeVersion.equals(LATEST)) {
			if (!session.nodeExists(blRef.path) && session.nodeExists(blRef.coPath)) {
				Node node = session.getNode(blRef.coPath);
				if (node.isNodeType("mix:versionable")) {
					VersionHistory vh = session.getWorkspace().getVersionManager().getVersionHistory(blRef.coPath);
					blRef.path = vh.getVersion(blRef.activeVersion).getFrozenNode().getPath();
				}
			}

			refVersions.put(blRef.coPath, blRef.path);
		}

	}
	
	/**
	 * Resolves ref to a BaselineRef using the selector's choice of version. If ref has no numbered
	 * version and auto-create is on, it is first versioned through Asset.createRevision and its
	 * latest version is selected. If auto-create is off, the call fails unless isDynamic is set,
	 * in which case no version is chosen and the ref falls back to jcr:rootVersion. Topic refs and
	 * map dependents go back through dependentsandRefs, as in populateBaselineRef.
	 */
	@LogExecutionTime
	public static BaselineRef populateBaselineRefOnDemand(String ref, DependencyParser parser,
			VersionSelector selector,  Map<String, List<String>> dependentsandRefs, boolean isDynamic,Session session,ResourceResolver resolver)
			 throws ApplicationException, DxmlInvalidResourceException {
	   	BaselineRef baselineref = new BaselineRef();
	   	BaselineRef bref = null;
		Map<String, Object> _refData;
		if(!checkIfFirstVersionExists(ref,session))
		{
			log.debug("the version history does not exist for this ref {} " , ref);
			if(!populateAutoCreateConfig() && !isDynamic)
			{	log.warn("path {} does not have a version and auto create version config is switched off " , ref);
				throw new DxmlInvalidResourceException(ref);
			}
			// The flag is read again, so the configuration service is looked up a second time.
			if(populateAutoCreateConfig()){
				try {
					log.debug("creating 1.0 for this ref and selecting the latest version {} ",ref);
					Asset asset = resolver.getResource(ref).adaptTo(Asset.class);
					asset.createRevision("", "");
				
					VersionSelector latestVersionSelector = new LatestVersionSelector(session);
					bref = latestVersionSelector.select(ref);
				} catch (Exception e) {
					throw new ApplicationException(" Failed to create new version while baseline ", e); 
				}
			
			}
			
		}
		else{
			log.debug("version history is present and using the version selector {} ",ref);
			try {
				bref = selector.select(ref);
			} catch (Exception e) {
				throw new ApplicationException(" Failed to select reference ", e);		
			}
		}
		
		try { 
			// Checked again because createRevision above may have just created the first version.
			if(checkIfFirstVersionExists(ref,session))
				_refData =  parser.getPartialVersionData(bref.activeVersion, ref,session); 		
			else
				_refData =  parser.getPartialVersionData( ref,session);		
		} catch (Exception e) {
			throw new ApplicationException(" Failed to get version data for baseline ", e);
		} 
		
		
		 
		Map<String, Object> refData = (Map<String, Object>) _refData
				.get(ref);
		
		baselineref.title = (String) refData.get(TITLE);
		baselineref.kind = (String) refData.get("kind");
		baselineref.versions = (ArrayList<String>) refData.get(VERSION_HEIRARCHY);	 
		
		// bref stays null only in the dynamic case without auto-create, which relies on the
		// unversioned data having an entry under jcr:rootVersion.
		String version = bref != null ? bref.activeVersion : "jcr:rootVersion";
		baselineref.activeVersion = version;
		baselineref.selectedVersion = bref != null ? bref.selectedVersion : "jcr:rootVersion";
		
		Map<String, Object> drefVersions = (Map<String, Object>) refData
				.get(VERSIONS);
		Map<String, Object> drefVersion = (Map<String, Object>) drefVersions
				.get(version); 
		
		baselineref.date = new SimpleDateFormat(
				"MMM d, yyyy h:mm:ss a").format(drefVersion
				.get("date"));
		baselineref.path = (String) drefVersion.get("path");
		baselineref.coPath = (String) refData.get(CO_PATH);
		baselineref.refs = (ArrayList) drefVersion.get("refs");
		baselineref.labels = (List<String>) drefVersion.get("labels");
		
		List<String> topicRefs = (ArrayList<String>) drefVersion
				.get("refs");

		List<String> mapDependents = (ArrayList<String>) drefVersion
				.get(MAPDEPENDENTS);

		// This also strips map dependents from baselineref.refs, which is the same list object.
		topicRefs.removeAll(mapDependents);

		 
		dependentsandRefs.put(TOPIC_REFS, topicRefs);
		dependentsandRefs.put(MAP_DEPENDENTS, mapDependents);
		
		
		log.debug("returning baseline ref with path {} and version {} " , baselineref.coPath , baselineref.selectedVersion);
		return baselineref;
		
		
		
	}

	/**
	 * Variant for traversal data: it takes the first key of the path's versions map in iteration
	 * order, or "" if the map is empty. When that version is flagged PICK_AUTOMATICALLY,
	 * selectedVersion shows "Pick Automatically" while activeVersion keeps the concrete version.
	 */
	private static BaselineRef populateBaselineRef(String ref, Map<String, Object> versionData, Map<String, List<String>> dependentsandRefs) {
		Map<String, Object> refData = (Map<String, Object>) versionData
				.get(ref);
		BaselineRef baselineref = new BaselineRef();
		baselineref.title = (String) refData.get(TITLE);
		baselineref.kind = (String) refData.get("kind");
		baselineref.versions = (ArrayList<String>) refData.get(VERSION_HEIRARCHY);	 
		
		Map<String, Object> drefVersions = (Map<String, Object>) refData
				.get(VERSIONS);
		Iterator<String> iter = drefVersions.keySet().iterator(); 
		String version = ""; 
		if(iter.hasNext())
			version = iter.next();
		baselineref.activeVersion = version;
		baselineref.selectedVersion = version;
		Map<String, Object> drefVersion = (Map<String, Object>) drefVersions
				.get(version); 
		
		baselineref.date = new SimpleDateFormat(
				"MMM d, yyyy h:mm:ss a").format(drefVersion
				.get("date"));
		Boolean pickAuto = (Boolean) drefVersion.get(VersionContextManager.PICK_AUTOMATICALLY);
		if(null!=pickAuto && pickAuto)
			baselineref.selectedVersion = "Pick Automatically";
		baselineref.path = (String) drefVersion.get("path");
		baselineref.coPath = (String) refData.get(CO_PATH);
		baselineref.refs = (ArrayList) drefVersion.get("refs");
		
		List<String> topicRefs = (ArrayList<String>) drefVersion
				.get("refs");

		List<String> mapDependents = (ArrayList<String>) drefVersion
				.get("mapdependents");
		log.debug("for path {} references are [{}]  & mapdependants are [{}]  " , ref , StringUtils.join(topicRefs , ",") , StringUtils.join(mapDependents ,",") );

		// As in the other overloads, this removeAll also changes baselineref.refs, which is the
		// same list.
		topicRefs.removeAll(mapDependents);

		 
		dependentsandRefs.put(TOPIC_REFS, topicRefs);
		dependentsandRefs.put(MAP_DEPENDENTS, mapDependents);
		
		
	    log.debug("returning baseline ref with path {} and version {} " , baselineref.coPath , baselineref.selectedVersion);
		return baselineref;
	}

	
	/**
	 * Picks the newest version whose date is not after atTime, stepping back from the last entry
	 * of versionHeirarchy, whose dates are read as epoch milliseconds. Example: for hierarchy
	 * [1.0, 1.1, 1.2] saved at t1 < t2 < t3 and atTime between t2 and t3, i=2 finds t3 later and
	 * selects 1.1, then i=1 finds t2 not later and returns 1.1. If atTime precedes every date
	 * checked, the loop ends on the first entry, whose own date is never compared. An empty
	 * hierarchy throws VersionException.
	 */
	public static String getPersistedVersionAtTime(
			List<String> versionHeirarchy, Map<String, Object> versions, Date atTime) throws VersionException {
		if (versionHeirarchy.isEmpty()) {
			log.warn("Not all files have a version created");
			throw new VersionException("Not all files have a version created.");
		}
		String selVersion = versionHeirarchy.get(versionHeirarchy.size() - 1); 
		Date versionTime = null;
		for (int i = versionHeirarchy.size() - 1; i > 0; i--) { 
			Map<String, Object> version = (Map<String, Object>) versions
					.get(versionHeirarchy.get(i)); 
			try{
				versionTime = new Date(Long.parseLong(version.get("date").toString())); 
			}
			catch(Exception e){
				log.error("Error in parsing date : {}",e.getMessage());					 
			}
			if (versionTime.compareTo(atTime) > 0) { // version is later than the given time, step back
				selVersion = versionHeirarchy.get(i - 1); 
			}
			else
				return  selVersion;							 
		}
		return selVersion;
	}	
	
	
	/**
	 * Applies label to the version pinned by each direct ref of the named baseline; indirect refs
	 * are not labelled. The call refuses when any direct ref is pinned to Latest, or when any of
	 * the labels already exists in any of those version histories. label may hold several
	 * comma-separated labels. Every failure is rethrown with the map path in the message, and
	 * ItemNotFoundException keeps its type.
	 */
	public static void applyLabelToVersionsInBaseline(Session session,String path,
			String name, String label) throws ItemNotFoundException, ApplicationException
			{
		 String baselineName = name, sourcePath = path;

		 Node baselineNode = null;
			try 
			{
				baselineNode = session.getNode(sourcePath+"/jcr:content/metadata/baselines/"+baselineName);
				
				if(baselineNode == null)
				{
					log.warn("Invalid path to baseline with name {} ", baselineName);
					throw new ItemNotFoundException("Invalid path to baseline with name "+baselineName);
				}
				Baseline bl = Baseline.getFromNode(baselineNode,session);
				// Cleared by the first direct ref on Latest; the JSON list is still built in full.
				boolean notLatest = true;
				JSONArray arr = new JSONArray();
				
				for(BaselineRef ref : bl.directRefs)
				{
					if(ref.activeVersion.equals("Latest"))
							notLatest =false;
					JSONObject obj = new JSONObject();
					obj.put("path", ref.coPath);
					obj.put("version", ref.activeVersion);
					obj.put("label", label);
					arr.put(obj);
				}
				
				
				if(notLatest)			{
					if(!checkLabelExists(session,arr))
						setVersionLabel(session,arr);
					else
					{
						log.warn("This label has been applied to another version. Please give a unique label");
						throw new ApplicationException("This label has been applied to another version. Please give a unique label");
					}
					 
				}
				else
				{
					log.warn("Labels can only be applied on a numbered version and not on the latest working copy");
					throw new ApplicationException("Labels can only be applied on a numbered version and not on the latest working copy");
				}
			} 
			catch (ItemNotFoundException ex) 
			{
				
				log.debug("apply label on all specified versions in a baseline failed for {} ", sourcePath );
				throw new ItemNotFoundException("Apply label on all specified versions in a baseline : Failed for "
						+ sourcePath + ". with error: " + ex.getMessage());
			}
			catch (Exception ex) 
			{
				
				log.debug("apply label on all specified versions in a baseline failed for {} ", sourcePath );
				throw new ApplicationException("Apply label on all specified versions in a baseline : Failed for "
						+ sourcePath + ". with error: " + ex.getMessage());
			}
	}
	
	
	
	/**
	 * True as soon as one label of one entry already exists in that path's version history. An
	 * entry that fails, for example a path that is not versionable, is logged and skipped rather
	 * than counted as a clash.
	 */
	public static boolean checkLabelExists(Session session,JSONArray jsonArr)
	{
		for(int i=0;i<jsonArr.length();i++)
		{
			try
			{
				JSONObject jsonObj =jsonArr.getJSONObject(i);
				String path= jsonObj.getString("path");
				String labelStr= jsonObj.getString("label");
				VersionManager vm = session.getWorkspace().getVersionManager();
				VersionHistory versionHistory = vm.getVersionHistory(path);
				String labels[] = labelStr.split(",");
				for (String label : labels)
				{
					if(versionHistory.hasVersionLabel(label))
						return true;
					
				}
			}
			catch(Exception ex)
			{
			    
                log.debug("check label exists failed ", ex);
				log.error(ex.getMessage());
			}
		}
		return false;
	}
	/**
	 * Adds each comma-separated label to the named version of each path with moveLabel false, so a
	 * label already on another version is not moved. Failures are logged per entry and the loop
	 * goes on, so one run can label some paths and not others.
	 */
	public static void setVersionLabel(Session session,JSONArray jsonArr)
	{
		for(int i=0;i<jsonArr.length();i++)
		{
			try
			{
				JSONObject jsonObj =jsonArr.getJSONObject(i);
				String path= jsonObj.getString("path");
				String versionName = jsonObj.getString("version");
				String labelStr=  jsonObj.getString("label");

				VersionManager vm = session.getWorkspace().getVersionManager();
				VersionHistory versionHistory = vm.getVersionHistory(path);
				String labels[] = labelStr.split(",");
				for(String label : labels)
					versionHistory.addVersionLabel(versionName,label,false);				
			}
			catch(Exception ex)
			{
			    
                log.debug("set version label failed" , ex);
				log.error(ex.getMessage());
			}
		}
	}
	
	
	/**
	 * Removes label from the version histories of the baseline's direct refs that are not on
	 * Latest, and returns, per path, the labels actually removed. A failure before
	 * deleteVersionLabel returns, including a missing baseline node, is logged and yields an empty
	 * map instead of an exception.
	 */
	public static Map<String,String> deleteLabelInBaseline(Session session,String sourcePath,
			String baselineName, String label)
			throws  ItemNotFoundException
	{
 
		Node baselineNode = null;
		Map<String,String> resultMap = new HashMap<>();
		try 
		{
			baselineNode = session.getNode(sourcePath+"/jcr:content/metadata/baselines/"+baselineName);
			
			if(baselineNode == null)
			{
				log.warn("invalid path to baseline with name {}", baselineName);
				throw new ItemNotFoundException("Invalid path to baseline with name " + baselineName);
			}
			Baseline bl = Baseline.getFromNode(baselineNode,session);
			JSONArray arr = new JSONArray();
			for(BaselineRef ref : bl.directRefs)
			{
				if(ref.activeVersion.equals("Latest"))
					continue;
				
				JSONObject obj = new JSONObject();
				obj.put("path", ref.coPath);
				obj.put("label", label);
				arr.put(obj);
			}
 
			resultMap = deleteVersionLabel(session,arr);
			return resultMap;
			 
		} 
		
		catch(Exception ex)
		{

			log.debug("Failed to delete label for {} ", sourcePath , ex);
			log.error("Failed to delete label for {}"  , sourcePath);
		}
		return resultMap;
	}

	/**
	 * Returns a map from each path to the comma-joined labels removed from it. Labels are removed
	 * in order, and the first missing one ends that path with a VersionException, so the result
	 * keeps only the labels removed before it: with labels "a,b" where b does not exist, the entry
	 * is "a".
	 */
	private static Map<String,String> deleteVersionLabel(Session session,JSONArray jsonArr)
	{
		String path = "", labelStr = "";
		VersionManager vm;
		VersionHistory versionHistory = null;
		Map<String,String> resultMap = new HashMap<>();
		List<String> removedLabels=new ArrayList<>();
		for(int i=0;i<jsonArr.length();i++)
		{
			try
			{
				JSONObject jsonObj =jsonArr.getJSONObject(i);
				 path= jsonObj.getString("path");
				 labelStr= jsonObj.getString("label");

				 vm = session.getWorkspace().getVersionManager();
				 versionHistory = vm.getVersionHistory(path);
				String labels[] = labelStr.split(",");
				removedLabels.clear();
				// Removes existing version labels
	
				for (String label : labels) 
					{
						versionHistory.removeVersionLabel(label);
						removedLabels.add(label);
		 
					}
		
			}
		  catch(VersionException ex)
			{
			    
                log.debug("label {} does not exist for path  {} "   ,labelStr ,  path , ex );
				log.error("label {} does not exist for path {}, {}" ,  labelStr , path , ex.getMessage() );
			}
			catch(RepositoryException | JSONException  ex)
			{
			    
                log.debug("could not delete label {} for path {} " , labelStr , path , ex);
				log.error("Could not delete label {} path {}, {}" ,labelStr,  path, ex.getMessage());
			}		
			resultMap.put(path, String.join(",",removedLabels));
		}
		return resultMap;
	}
	
	/**
	 * Derives a free node name from the title by the same rule as
	 * createBaselineForGivenDateAndTime. It creates any missing folder nodes on the way without
	 * saving them, and throws DxmlInvalidResourceException once the suffix counter reaches 1000.
	 */
	public static  String getNewBaselineName(String sourcePath, String baselineTitle, Session session) throws DxmlInvalidResourceException, RepositoryException
	{
		Node publishConfig = null;
	
		String baselineName = baselineTitle.replaceAll("[^a-zA-Z0-9]+", "").toLowerCase();
		if(baselineName.isEmpty())
			baselineName = "Baseline";

		publishConfig = session.getNode(sourcePath);
		String [] pathParts = "/jcr:content/metadata/baselines/".split("/");
		for(String pathPart : pathParts)
		{
			if(pathPart.trim().length() > 0)
			{
				publishConfig = publishConfig.hasNode(pathPart) ? publishConfig.getNode(pathPart) : publishConfig.addNode(pathPart);
			}
		}

		int suffix = 1;
		String newName = baselineName;
		while(publishConfig.hasNode(newName) && suffix < 1000)
			newName = baselineName + Integer.toString(suffix++);
		
		if(suffix == 1000)
			throw new DxmlInvalidResourceException(baselineName, "Baseline", "Invalid baseline name");
		
		return newName;
	}
	
	/**
	 * Adds an empty baseline node named by getNewBaselineName, sets its title and returns its
	 * name. Duplicate titles are not checked and nothing is saved, so the caller must save the
	 * session. Any failure becomes ApplicationException.
	 */
	public static String createBaseline(String sourcePath, String baselineTitle, Session session)
			throws  ApplicationException {
		
		try{
			String baselineName = getNewBaselineName( sourcePath,  baselineTitle,  session);
			Node publishConfig = session.getNode(sourcePath + "/jcr:content/metadata/baselines/");
			publishConfig = publishConfig.addNode(baselineName);
		    publishConfig.setProperty("fmdita-baselineTitle", baselineTitle);
			return baselineName;
	} catch (Exception e) { 
		throw new ApplicationException("Failed to create baseline ", e); 
		}
}

	
	
	/**
	 * Finds the first child of the map's baselines folder whose node name (isName true) or
	 * fmdita-baselineTitle (isName false) equals baselineTitleOrName. Returns null when the folder
	 * is missing or nothing matches; in title mode, a child without that property makes
	 * getProperty throw.
	 */
	public static Node getBaselineNode(String sourcePath,String baselineTitleOrName, Session session, boolean isName)
			throws RepositoryException{
		
		String baselinesNodePath=  sourcePath + "/jcr:content/metadata/baselines/";
		
		if(session.nodeExists(baselinesNodePath))
			{
			Node BaselinesNode =	session.getNode(baselinesNodePath);
			
			NodeIterator blIterator = BaselinesNode.getNodes();
			Node baselineNode;
				while (blIterator.hasNext()) {
					baselineNode = blIterator.nextNode();
					String nodeValue = ""; 
					if(isName)
						nodeValue = baselineNode.getName();
					else
						nodeValue = baselineNode.getProperty("fmdita-baselineTitle").getString();
					if(nodeValue.equals(baselineTitleOrName)){
						return baselineNode;
						}
					
					}
			}			
			return null;
	}
	
	/**
	 * Returns every node DependencyParser.bfsTraversal reaches from rootNode, read with rootNode's
	 * session; any failure becomes ApplicationException.
	 */
	public static List<Node> getAllDependencies(Node rootNode) throws ApplicationException
	{
		try{
			DependencyParser parser = new DependencyParser(rootNode);
			return parser.bfsTraversal(rootNode.getSession());
		}
		catch(Exception e)
		{ 
			throw new ApplicationException("Failed to get all dependencies" + e.getMessage(), e);
		}
	}
	
	/**
	 * Union of the version labels on the map's dependencies, with duplicates dropped through a
	 * HashSet, so order is not kept. If any step fails, for example on a dependency that is not
	 * versionable, the labels gathered so far are returned as they are, possibly with duplicates.
	 */
	public static List<String> getAllLabels(Session session, String sourcePath)
	{
		List<String> labels= new ArrayList<>();
		try {
			List<Node> nodes = getAllDependencies(session.getNode(sourcePath));
			VersionManager vm = session.getWorkspace().getVersionManager();
			for(Node n : nodes)
			{
				VersionHistory vh = vm.getVersionHistory(n.getPath());
				labels.addAll(Arrays.asList(vh.getVersionLabels()));				
			}
			HashSet<String> hs = new HashSet<>();
			hs.addAll(labels);
			labels.clear();
			labels.addAll(hs);
			return labels;

		} catch (Exception ex) { 
			log.debug("failed to fetch labels for map {}", sourcePath , ex);
			log.error("Failed to fetch labels for ditamap" );
		}
		return labels;
	}
	/**
	 * Deletes the named baseline node under the map through NodeUtils.deleteNode.
	 */
	public static void cleanup(Session session,String name , String sourcePath)
	{
		NodeUtils.deleteNode(session, sourcePath + "/jcr:content/metadata/baselines/" + name, true);
	}
	
	
	/**
	 * Returns the node a baseline is written into. With isEdit set, baselineTitle is taken as an
	 * existing node name, and that node is returned if present; otherwise a new child of
	 * jcr:content/metadata/baselines is created. The title must be unused among siblings or
	 * ItemExistsException is thrown. The name follows the lower-cased alphanumeric rule, with
	 * "baseline" as fallback and numeric suffixes on clashes, and the new node gets the title and
	 * an AuditInfo for the session user.
	 */
	public static Node getOrCreateBaselineNode(String sourcePath, String baselineTitle, Session session, Boolean isEdit)
			throws RepositoryException, ApplicationException {
		Node baselineNode = null;		
		Node publishConfig = session.getNode(sourcePath);
		String baselineName = "baseline";
		if(isEdit){
			// Drops the leading slash so appendPath joins a relative segment.
			String baselineRelactivePath = "/jcr:content/metadata/baselines/".substring(1);
			String baselineHierarchy = NodeUrlUtil.appendPath(sourcePath, baselineRelactivePath);
			String  baselinePath = NodeUrlUtil.appendPath(baselineHierarchy, baselineTitle);
			if(session.nodeExists(baselinePath)){
				return session.getNode(baselinePath);
			}
		}
		String[] pathParts = "/jcr:content/metadata/baselines/".split("/");
		for (String pathPart : pathParts) {
			if (pathPart.trim().length() > 0) {
				publishConfig = publishConfig.hasNode(pathPart) ? publishConfig.getNode(pathPart)
						: publishConfig.addNode(pathPart);
			}
		}
		// Saved here so the folder nodes persist even if the title check below fails.
		session.save();
		baselineNode = publishConfig;
		if (titleExists(baselineNode, baselineTitle)) {
			log.warn("baseline with title {} already exists  ", baselineTitle);
			throw new ItemExistsException("Baseline with title " + baselineTitle + " already exists.");
		} else {
			baselineName = baselineTitle.replaceAll("[^a-zA-Z0-9]+", "").toLowerCase();
			if (baselineName.isEmpty())
				baselineName = "baseline";
		}

		int suffix = 1;
		String newName = baselineName;
		while (baselineNode.hasNode(newName) && suffix < 1000)
			newName = baselineName + Integer.toString(suffix++);

		if (suffix == 1000) {
			log.warn("invalid name {} ", baselineName); 
			throw new ApplicationException("Invalid Name");
		}
		publishConfig = publishConfig.addNode(newName);
		publishConfig.setProperty("fmdita-baselineTitle", baselineTitle);	
		AuditInfo auditInfo = new AuditInfo(session.getUserID());
		auditInfo.saveAuditInfo(publishConfig);
		session.save();
		return publishConfig;
	}
	
	
	/**
	 * Whether any child carries fmdita-baselineTitle equal to baselineTitle; children without the
	 * property are skipped.
	 */
	public static Boolean titleExists( Node baselineNode, String baselineTitle)
			throws RepositoryException {
		Boolean titleExists = false;
		NodeIterator nodeIterator = baselineNode.getNodes(); 
		Node node; 
		while (nodeIterator.hasNext()) {
			node = nodeIterator.nextNode();
			if(node.hasProperty("fmdita-baselineTitle"))
			if (node.getProperty("fmdita-baselineTitle").getValue().toString().equals(baselineTitle)) {
				titleExists = true;
				break;
			}
		}
		return titleExists;	 
	}
	
	/**
	 * Looks the GUID up by the URL-encoded path and, only when that finds nothing and the path
	 * contains a space, retries with the raw path. Returns null when neither lookup finds one; any
	 * exception becomes ApplicationException.
	 */
	public static String getGuidForPath(String path, Session session) throws ApplicationException{
		 String guid=null;
		try{
		String encodedPath = PathUtils.encodeUrl(path);	 
		guid = PostProcessVersion.getGUIDFromPath(encodedPath, null, session);
		if(guid==null){
			if(org.apache.commons.lang3.StringUtils.isNotBlank(path) && path.contains(" ")){
				log.debug("Path {} has space in its path handling it accordingly ", path);				 
				guid = PostProcessVersion.getGUIDFromPath(path, null, session);
			}
		}
		}
		catch(Exception e)
		{ 
			throw new ApplicationException("Failed to get guid for path " + e.getMessage(), e);
		}
		return guid;
	}	

}
