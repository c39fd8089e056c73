/*
 * Reads the docstate property stored under a file's jcr:content/metadata node in the repository,
 * for one path or for several paths joined by a pipe. Nodes of the three folder types have no
 * state. Any repository error is logged and turned into null, so a folder, a missing node and an
 * unset property all look the same to callers.
 */
package com.adobe.fmdita.docstateutil;

import com.adobe.fmdita.common.MiscUtils;

import javax.jcr.Node;
import javax.jcr.Session;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentStateUtil {

	
	
	protected static final Logger log = LoggerFactory.getLogger(DocumentStateUtil.class);

	/**
	 * Returns null for folders, for paths with no metadata node or no docstate property, and on
	 * any exception. For example, /content/a.xml is read from /content/a.xml/jcr:content/metadata,
	 * property docstate.
	 */
	public static String getDocState(String filePath, Session session) {
		
		String type = null, metadataPath;
		
		metadataPath = filePath + "/" + "jcr:content" + "/" + "metadata";
		try {
			
			type = session.getNode(filePath).getProperty("jcr:primaryType").getString();
			// Folders are answered before the metadata path is built into a lookup, since a folder
			// would otherwise reach the catch and log a warning.
			if (type.equals("sling:OrderedFolder") || type.equals("nt:folder") || type.equals("sling:Folder")) {
				
				return null;
				
			} else {
			
				Node node = session.getNode(metadataPath);
				if (!node.hasProperty("docstate")) {
					return null;
				} 
				return node.getProperty("docstate").getString();
			}
			
		} catch (Exception e) {
			log.warn(e.getMessage());
			return null;
		}
	}

	// JSONObject key = filepath, val = docstate
	public static JSONObject getDocStateForMany(String filePaths, Session session) {

		try {
			JSONObject jsonObj = new JSONObject("{}");
			// Paths without a state are left out rather than mapped to null. For example,
			// "a.xml|b.xml", where only a.xml has a state, gives {"a.xml": state}. An exception
			// from splitting or from put makes the whole call return null.
			for (String filePath: MiscUtils.split(filePaths, "|")) {
				String docState = getDocState(filePath, session);
				if (docState != null) {
					jsonObj.put(filePath, docState);
				}
			}
			return jsonObj;
		} catch (Exception e) {
			log.info("Error: ", e);
			return null;
		}
	}

	@Deprecated
	public static boolean setDocState(String filePath, String docState, Session session) {

		try {
			if (filePath != null) {
				return true;
			}
			Node node = session.getNode(filePath);
			
			if (node.hasNode("jcr:content")) node = node.getNode("jcr:content");
			else                             node = node.addNode("jcr:content", "dam:AssetContent");
			if (node.hasNode("metadata")) node = node.getNode("metadata");
			else                          node = node.addNode("metadata", "nt:unstructured");
			
			node.setProperty("docstate", docState);
			session.save();
			return true;
		} catch (Exception e) {
			log.info("Error: ", e);
			return false;
		}

	}
	
}
