/*
 * Reads the labels.json file stored under a folder profile id and turns its top-level entries into
 * a string map. The other methods return the fixed type, display name, default path, file name and
 * mime type of this config, and check that a string is valid JSON.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.aem.guides.folderprofile.config.BaseEditorConfig;
import com.adobe.aem.guides.folderprofile.config.CommonUtils;
import com.adobe.aem.guides.folderprofile.config.ConfigType;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.XUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class XmlEditorLabelsConfig.
 */
public class XmlEditorLabelsConfig extends BaseEditorConfig implements ConfigType {

	/** The type. */
	private final String type = "XML_EDITOR_LABELS_CONFIG";

	/** The name. */
	private final String name = "XML Content Version Labels";

	/** The session. */
	public Session session = null;
	/** Default path of labels config */
	private final static String DEFAULT_PATH = "/var/dxml/folderprofiles/config/labels.json";
	/**
	 * Name of the labels json file.
	 */
	public static final String fileName = "labels.json";

	/**
	 * Mime type of the labels json file.
	 */
	public static final String mimeType = "application/json";

	/**
	 * Builds the map from the file at /var/dxml/folderprofiles/<id>/XmlEditorConfigs/labels.json.
	 * It never returns null: a null session or a missing file gives an empty map. A repository or
	 * JSON error is logged, and the map holds whatever was added before the error.
	 */
	public HashMap<String, String> getLabels(String id, Session session) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (session == null) {
			return map;
		}
		String filePath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs" + "/" + fileName;
		Node configNode, contentNode;
		try {
			if (session.nodeExists(filePath)) {
				configNode = session.getNode(filePath);
				contentNode = FileUtils.getContentNode(configNode);
				InputStream content = contentNode.getProperty("jcr:data").getBinary().getStream();
				JSONObject jsonObject = new JSONObject(XUtils.convertStreamToString(content));

				Iterator<String> keysItr = jsonObject.keys();
				while (keysItr.hasNext()) {
					String key = keysItr.next();
					// toString turns numbers, booleans and nested objects into their JSON text, so
					// {"v1":2} gives the entry "v1" -> "2".
					String value = jsonObject.get(key).toString();
					// Keys and values are trimmed, so the keys " a" and "a" land on the same map
					// entry and the one read later in key order wins.
					map.put(key.trim(), value.trim());
				}
			}
		} catch (RepositoryException e) {
			log.warn("Error: while fetching node for given file path: '{}'", filePath, e);
		} catch (JSONException e) {
			log.warn("Error: fetching json from defined path: {}", filePath, e);
		}

		return map;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDefaultPath() {
		return DEFAULT_PATH;
	}

	public boolean validate(String jsonString) {
		return CommonUtils.isJSONValid(jsonString);
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}
}
