/*
 * Records a DITA document's outgoing references on its jcr:content node. Each outrefs entry with
 * an href or keyref is filed under map references, key definitions or topic references, according
 * to its _class text. Fragment-free hrefs that PathUtils accepts also yield a relative path for
 * fmDependents. Conref and conkeyref pairs are gathered alongside, and keys named by the entries
 * build a key-to-path map. Any failure, including a missing node at docPath, surfaces as
 * ApplicationException.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapDependentsUpdater {
	protected static final Logger LOG = LoggerFactory.getLogger(MapDependentsUpdater.class);
	private static final Gson gson = new Gson();
	public static void updateDependents(PostProcessPOJO ditaDocument, Session session) throws ApplicationException   {
		try {
		String filePath = ditaDocument.docPath;
		ArrayList<String> topicrefsMap = new ArrayList<String>();
		ArrayList<String> topicrefs = new ArrayList<String>();
		ArrayList<String> keyDefs = new ArrayList<>();
		ArrayList<String> mapRefs = new ArrayList<>();
		ArrayList<String> conRefs =new ArrayList<String>();
		Map<String,String> keySpace = new HashMap<>();
		
		for (int index = 0; index < ditaDocument.outrefs.length(); index++) {
			JSONObject element = ditaDocument.outrefs.getJSONObject(index);
			String href = element.optString("href");
			String keyref = element.optString("keyref");
			String keys = element.optString("keys");
			String conrefs = element.optString("conref");
			String conkeyRefs = element.optString("conkeyref");
			String attributeClass = element.optString("_class");

			if(!keyref.isEmpty() || !href.isEmpty()) {
				String filepath = "";
				String relPath = "";
				String absPath = "";
				// Only hrefs without "#" become paths. For "t.dita#sec", filepath and relPath both
				// stay "", so the entry reads "keyref," and "" is added to fmDependents once.
				if (href.length() != 0 && href.indexOf("#") == -1) {
					filepath = href;
					if (PathUtils.checkIfValidAEMURI(href, filePath)) {
						if (!PathUtils.isAbsolutePath(href) && !PathUtils.isAbsoluteURL(href)) {
							filepath = PathUtils.getAbsolutePath(filePath, href);
						}
						String basePath = PathUtils.getNodeParentPath(filePath);
						relPath = PathUtils.getRelativePath(basePath, filepath);
						relPath = FilenameUtils.separatorsToUnix(relPath);
					} else {
						// Null marks an href that PathUtils rejects: it stays out of fmDependents,
						// while its entry still goes to one of the three lists.
						relPath = null;
					}
				}
				if (StringUtils.isNotEmpty(keys)) {
					String[] keysArray = keys.split(" ");

					for (String key : keysArray) {
						// First definition wins: if two entries both define key k, k maps to the
						// first entry's filepath.
						if (!keySpace.containsKey(key)) {
							keySpace.put(key, filepath);
						}
					}
				}
				// Entries read "keyref,filepath", e.g. keyref "prod" with a valid href gives
				// "prod," followed by the resolved path.
				absPath = keyref + "," + filepath;
				if(attributeClass.contains("map/topicref mapgroup-d/keydef") || attributeClass.contains("map/topicref glossref-d/glossref")){
					keyDefs.add(absPath);
				}else if(attributeClass.contains("mapref")){
					mapRefs.add(absPath);
				}else{
					topicrefsMap.add(absPath);
				}

				if (relPath != null && !topicrefs.contains(relPath)) {
				    topicrefs.add(relPath);
				}
			}
		
			
			if (!conrefs.isEmpty() || !conkeyRefs.isEmpty()) {
				conRefs.add(conkeyRefs + "," + conrefs);
			}
		}
		Node node = session.getNode(filePath).getNode("jcr:content");
	
		node.setProperty("fmditaMaprefs", mapRefs.toArray(new String[0]));
		node.setProperty("fmditaKeydefrefs", keyDefs.toArray(new String[0]));
		// Setting null removes any existing property first, so the array is written afresh.
		node.setProperty("fmditaTopicrefs", (Value) null);
		node.setProperty("fmditaTopicrefs", topicrefsMap.toArray(new String[0]));
		node.setProperty("fmDependents", (Value) null);
		node.setProperty("fmDependents",topicrefs.toArray(new String[0]));
		node.setProperty("fmditaConrefs", conRefs.toArray(new String[0]));
		node.setProperty("fmditaIds", StringUtils.join(ditaDocument.ids, ","));
		node.setProperty("fmditaKeySpace",gson.toJson(keySpace));
		}catch (Exception e) {
			throw new ApplicationException("Failed to updated Dependants",e);
		}
	}
}
