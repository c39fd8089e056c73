/*
 * Rewrites href and conref attributes of a DITA document so that links recorded for an older
 * version point at the paths their targets have now, using three BTrees under one root: path to
 * guid, guid to path, and guid to a JSON map of references per version. applyUUIDVersionMapping
 * finds the document's guid from its path and loads that guid's VersionReferences. It then picks
 * the entry for the given version and resolves each referenced guid to a current path, following
 * redirect chains. getPathFromGUID and getGUIDFromPath log and return null instead of throwing
 * when a mapping is missing.
 */
package com.adobe.fmdita.uuid.upgrade;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.postprocess.version.VersionReference;
import com.adobe.fmdita.postprocess.version.VersionReferences;
import com.google.gson.Gson;

import java.util.Comparator;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.flat.Rank;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PostProcessVersionUUIDUpgrade 
{

	/**
	 * Root node whose children refs, pathToGuid and guidToPath hold the three BTrees.
	 */
	public static String VERSION_REFERENCES_PATH ="/var/dxml/versionreferences";

	protected static final Logger log = LoggerFactory.getLogger(PostProcessVersionUUIDUpgrade.class);

    // Relative path to the root of the BTree
    public static final String REFS = "refs";
    public static final String PATH_TO_GUID = "pathToGuid";
    public static final String GUID_TO_PATH = "guidToPath";

    private static final String GUID_REDIRECT = "guid_redirect:";
    /**
     * Child node bounds passed to every BTree opened here, so they all read the same tree layout.
     */
    private static final int MIN_CHILD_NODES = 10;
    private static final int MAX_CHILD_NODES = 20;

    private static final Gson gson 								= new Gson();
    private static final Comparator<String> order 				= Rank.comparableComparator();


	/**
	 * Turns a null or empty stored value into null, so callers treat a blank property the same as
	 * a missing one.
	 */
	private static String fixIdentifier(String id){
		if(StringUtils.isEmpty(id)){
			return null;
		}else{
			return id;
		}
	}
	
	/**
	 * Starts at depth zero and lets the guidToPath BTree be opened lazily.
	 */
	public static String getPathFromGUID(String guid, Session session) {
		return getPathFromGUID(guid, null, session, 0);
	}
	
	/**
	 * A stored value is either a path or the redirect prefix followed by another guid, and
	 * redirects are resolved recursively with level counting hops. Past 100 hops it returns null,
	 * so a redirect cycle cannot recurse without end. Any failure, including an unknown guid or a
	 * missing tree, is logged and yields null.
	 */
	public static String getPathFromGUID(String guid, BTree guidbtree, Session session, int level){
		try{
			if(level > 100) {
				log.error("Critical Loop Error while fetching GUID {} recursively. Possible duplicate GUID generated randomly", guid);
				return null;
			}
			if (guidbtree == null){
				guidbtree = new BTree(session.getNode(VERSION_REFERENCES_PATH).getNode(GUID_TO_PATH),
		                MIN_CHILD_NODES, MAX_CHILD_NODES, order);
			}
			Node keyNode = guidbtree.getBTreeNodeForKey(guid);
			String path = null;
			if(keyNode.hasProperty(guid)){
				path = keyNode.getProperty(guid).getString();
				path = fixIdentifier(path);
			}
			if(path==null){
				throw new Exception("GUID does not exist");
			}else if(!path.startsWith(GUID_REDIRECT)){
				return path;
			}else{
				// Strips the prefix, for example a value of prefix plus "abc" leads to a lookup of
				// guid "abc" one level deeper.
				path = path.replace(GUID_REDIRECT, "");
				return getPathFromGUID(path, guidbtree, session, ++level);
			}
		}catch (Exception e) {
			log.warn("Unable to get path from GUID {}, {} ", guid, e.getMessage());
			// another possibility here might be the redirect mapping is missing.
			return null;
		}
	}
	
	/**
	 * The BTree node is located with the raw path, but the property is read under
	 * BTree.fixKey(path). Every failure is caught, so callers get null rather than an exception.
	 */
	public static String getGUIDFromPath(String path, BTree pathbtree, Session session) throws Exception {
		try{
			if (pathbtree == null){
				pathbtree = new BTree(session.getNode(VERSION_REFERENCES_PATH).getNode(PATH_TO_GUID),
		                MIN_CHILD_NODES, MAX_CHILD_NODES, order);
			}

			String pathKey = path;
			Node node = pathbtree.getBTreeNodeForKey(pathKey);
			String identifier=null;
            String fixKey = BTree.fixKey(path);
            if(node.hasProperty(fixKey)) {
            	identifier = node.getProperty(fixKey).getString();
            	identifier = fixIdentifier(identifier);
            }
            if(identifier == null) {
                throw new Exception("No path mapped");
            }
			return identifier;
		} catch(Exception e) {
			log.error("Unable to get GUID from GUID-path mapping for path {}, {} ", path, e.getMessage());
		}
		return null;
	}	
	

	public static DitaDoc applyUUIDVersionMapping(DitaDoc ditadoc, Version ver) throws Exception{
		Session session = ver.getSession();
		String path = ditadoc.getDocPath();
		Node node = session.getNode(path);
        if(!node.isNodeType("mix:referenceable")) {
    		throw new Exception("Unable to fetch uuid version mapping. Path " + path + " does not have uuid property ");
        }
        
        if(path == null){
    		throw new Exception("Unable to fetch uuid version mapping. DitaDoc docpath is null for " + ver.getPath());
        }
        
		Node root = session.getNode(VERSION_REFERENCES_PATH);
		Comparator<String> order = Rank.comparableComparator();
		// The trees are opened once here and passed down, so each reference lookup reuses them.
		BTree refsbtree = new BTree(root.getNode(REFS), MIN_CHILD_NODES, MAX_CHILD_NODES, order);
		BTree guidbtree = new BTree(root.getNode(GUID_TO_PATH), MIN_CHILD_NODES, MAX_CHILD_NODES, order);
		BTree pathbtree = new BTree(root.getNode(PATH_TO_GUID), MIN_CHILD_NODES, MAX_CHILD_NODES, order);
		
		Property prop = null;
		try {
			String guid = getGUIDFromPath(path, pathbtree, session);
			// A missing guid is raised as a RepositoryException so the catch below returns the
			// document unchanged.
			if(guid == null) {
				throw new RepositoryException("Unable to get GUID from path");
			}
			prop = refsbtree.getProperty(guid);
		} catch (RepositoryException e) {
			log.warn("No UUID Mapping found for {}. Returning unpatched ditadoc {}", path, e.getMessage());
			return ditadoc;
		}
		VersionReferences vrefs = gson.fromJson(prop.getString(), VersionReferences.class);
		// A null result means this version has no recorded references, and the document is then
		// left untouched.
		VersionReference vref = getVersionReferences(ver, vrefs);
		if(vref == null) {
			log.warn("Version {} not found in UUID mapping for path {}. Returning unpatched ditadoc", ver.getPath(), path);
			return ditadoc;
		}
		Document doc = ditadoc.getDocument();
		final String[] ATTS = {"href", "conref"};
		XPath xpath = XPathFactory.newInstance().newXPath();
		// Elements carrying either attribute are selected. Both attributes are then tried on each
		// one, and getAttribute gives an empty string for an absent one, which the blank check
		// skips.
		NodeList nodelist = (NodeList) xpath.compile("//*[@href or @conref]").evaluate(doc, XPathConstants.NODESET);
		for(int i = 0; i < nodelist.getLength(); i++) {
			Element el  = ((Element)nodelist.item(i));
			for(String attr: ATTS) {
				String href = el.getAttribute(attr);
				// Only the part before "#" is the key, so "a.dita#t1/p1" is looked up as "a.dita"
				// and "#t1/p1" is appended again after rewriting.
				int index= href.indexOf("#");
				String _href = href;
				if(index != -1) {
					_href = href.substring(0, index);
				}
				if(_href.trim().length() != 0) {
					String guid = vref.getRefs().get(_href);
					if(guid == null) {
						log.warn("Missing UUID for reference {}", href);
					} else {
						String guidpath = null;
						try{
							guidpath = getPathFromGUID(guid, guidbtree, session, 0);
							if(guidpath == null) {
								throw new Exception("GUID property is empty");
							}
						} catch(Exception e) {
							log.warn("Unable to get GUID {} for path {} due to {}", new Object[]{guid, ver.getPath(), e.getMessage()});
							// This continues the attribute loop, so an unresolvable guid leaves
							// only this attribute unchanged.
							continue;
						}
						
						// The new value is made relative to the folder that holds the document,
						// with Unix separators.
						_href = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(FilenameUtils.getFullPathNoEndSeparator(path), guidpath));
						el.setAttribute(attr, (index==-1)? _href: _href + href.substring(index));
					}
				}
			}			
		}
		return ditadoc;
	}
	
	/**
	 * Tries the version's identifier, then its name, then its jcr:uuid property as keys of the ref
	 * map, and the first key present wins. It returns null when none match, and a
	 * RepositoryException from reading jcr:uuid propagates to the caller.
	 */
	private static VersionReference getVersionReferences(Version version, VersionReferences versionReferences) throws RepositoryException {
		String key = null;
		if(version.getIdentifier() != null && versionReferences.getRefMap().containsKey(version.getIdentifier())) {
			key = version.getIdentifier();
		} else if(version.getName() != null && versionReferences.getRefMap().containsKey(version.getName())) {
			key = version.getName();
		} else if(versionReferences.getRefMap().containsKey(version.getProperty("jcr:uuid").getString())) {
			key = version.getProperty("jcr:uuid").getString();
		} else {
			return null;
		}
		return versionReferences.getRefMap().get(key);
	}
}
