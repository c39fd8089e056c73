/*
 * Manages the XML editor UI configuration that each folder profile keeps as a JSON file at
 * /var/dxml/folderprofiles/<id>/XmlEditorConfigs/ui_config.json. setValues looks up that file and,
 * if it exists, records its path, size and last-modified time in instance fields, which getConfig
 * then reports next to the fixed default path. upload checks that a stream holds valid JSON before
 * storing it in the profile folder. addOrModifyUiJson reads the current configuration, replaces
 * one top-level key and writes the result back into the profile folder. Until setValues finds a
 * file, getConfig reports an empty path and a size and time of zero.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.aem.guides.folderprofile.config.CommonUtils;
import com.adobe.aem.guides.folderprofile.config.ConfigType;
import com.adobe.aem.guides.folderprofile.config.Upload;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.XUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlEditorUIConfig implements ConfigType {
	public static final String KEY_NAME = "keyName";
	private final String type = "XML_EDITOR_UI_CONFIG";
	private final String name = "XML Editor UI configuration";
	/**
	 * Filled only by setValues, and only when the profile file exists; otherwise these stay at 0.
	 */
	private long size;
	private long lastModified;
	public Session session = null;
	/**
	 * Stays empty until setValues finds a profile-specific file, so getConfig reports whatever the
	 * last successful lookup set.
	 */
	private String PATH="";
	private final String DEFAULT_PATH = "/libs/fmdita/clientlibs/clientlibs/xmleditor/ui_config.json";
	public static final String fileName = "ui_config.json";
	public static final String mimeType = "application/json";
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	
	public boolean validateConfig() {
		return false;
	}

	@Override
	public void setValues(JSONObject obj, String id, Session session)
			throws JSONException {
		// With no session, the fields keep their earlier values and nothing is looked up.
		if(session == null) return;
		String filePath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs" + "/" + XmlEditorUIConfig.fileName;
		try {
			// If the file is absent, the fields are left unchanged; repository errors are logged
			// as warnings rather than thrown.
			if(session.nodeExists(filePath)) {
				PATH = filePath;
				size = CommonUtils.getBinarySizeInBytes(session, filePath);
				lastModified = CommonUtils.getLastModifiedEpoch(session, filePath);
			}
		} catch (Exception e) {
			log.warn("Error: while setting values", e);
		}
	}

	/**
	 * A new object is built on each call; if a put fails, the error is logged and the keys added
	 * so far are still returned.
	 */
	public JSONObject getConfig() {
		JSONObject config = new JSONObject();
		try {
			 config.put("type", this.getType());
			 config.put("fileName", XmlEditorUIConfig.fileName);
			 config.put("name", this.name);
			 config.put("path", PATH);
			 config.put("defaultPath", DEFAULT_PATH);
			 config.put("size", size);
			 config.put("lastModified", lastModified);
		} catch(Exception e) {
			log.error(e.getMessage());
		}
		return config;
	}

	public String getType() {
	    return type;
	}

	@Override
	public JSONObject upload(Session session, ResourceResolver resourceResolver, String id, InputStream inFile) {
		JSONObject jsonObj = new JSONObject();
		boolean valid = true;
		// The stream is read fully here, so Upload below is given a new stream over the same text.
		String inFileString = XUtils.convertStreamToString(inFile);
		// On invalid JSON the method returns {"success": false, "Error": ...} and writes nothing
		// to the repository.
		valid = CommonUtils.isJSONValid(inFileString);
		if (!valid) {
			try {
				jsonObj.put("success", false);
				jsonObj.put("Error", "Upload failed due to invalid json");
			} catch (JSONException ex) {
				log.error(ex.getMessage());
			} catch(Exception ex ) {
				log.error(ex.getMessage());
			}
			return jsonObj;
		}
		InputStream uploadStream = new ByteArrayInputStream(inFileString.getBytes(StandardCharsets.UTF_8));
		// The file is handed to Upload under the name ui_config.json.tmp, not the name that
		// setValues and addOrModifyUiJson look for.
		Upload upload = new Upload(XmlEditorUIConfig.fileName+".tmp", XmlEditorUIConfig.mimeType, uploadStream);
		String uploadPath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs";
		boolean result = upload.upload(session, uploadPath);
			try {
				jsonObj.put("success", result);
			}
			catch (JSONException ex) {
				log.error(ex.getMessage());
			}
		return jsonObj;
	}
	
	public void reset() {
		log.error("Reset UI_Config ");
    }
	
	JSONObject addOrModifyUiJson(String data, String id, Session session) {
		JSONObject bRet = new JSONObject();
		// A missing session yields null, while every other failure yields the empty or partly
		// filled object.
		if(session == null) return null;
		String filePath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs" + "/" + XmlEditorUIConfig.fileName;
		try {
			 InputStream content = null;
			 // The source is chosen in order: this profile's file, then the global-profile file,
			 // then DEFAULT_PATH; if none exists, content stays null.
			 if(!session.nodeExists(filePath)) {
					// fall back to the global profile, then to the default configuration
					if(session.nodeExists("/var/dxml/folderprofiles/" + "global-profile" + "/" + "XmlEditorConfigs" + "/" + XmlEditorUIConfig.fileName)) {
						Node configNode = session.getNode("/var/dxml/folderprofiles/" + "global-profile" + "/" + "XmlEditorConfigs" + "/" + XmlEditorUIConfig.fileName);
						Node contentNode = FileUtils.getContentNode(configNode);
						content = contentNode.getProperty("jcr:data").getBinary().getStream();
					} else if (session.nodeExists(DEFAULT_PATH)) {
						Node configNode = session.getNode(DEFAULT_PATH);
						Node contentNode = FileUtils.getContentNode(configNode);
						content = contentNode.getProperty("jcr:data").getBinary().getStream();
					}
			 } else {
				 Node configNode = session.getNode(filePath);
 	  			 Node contentNode = FileUtils.getContentNode(configNode);
 	  			 content = contentNode.getProperty("jcr:data").getBinary().getStream();
			 }
			 String fileString = XUtils.convertStreamToString(content);
			 JSONObject jsonObject = new JSONObject(fileString);
			 JSONObject dataJson = new JSONObject(data);
			 // A key is replaced only when data carries both keyName and value. For example,
			 // {"keyName":"toolbar","value":[1,2]} sets the key "toolbar" to [1,2]. Otherwise the
			 // configuration is written back unchanged.
			 if(dataJson.has(KEY_NAME) && dataJson.has("value")) {
				 if(jsonObject.has(dataJson.getString(KEY_NAME))) {
					 jsonObject.remove(dataJson.getString(KEY_NAME));
				 }
				 jsonObject.put(dataJson.getString(KEY_NAME), dataJson.get("value"));
			 }
			 InputStream updatedStream = new ByteArrayInputStream(jsonObject.toString().getBytes(Charset.defaultCharset()));
			 Upload upload = new Upload(XmlEditorUIConfig.fileName, XmlEditorUIConfig.mimeType, updatedStream);
			 String uploadPath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs";
			 // The result always goes into this profile's folder, so editing while the content
			 // came from the global or default file creates a profile-specific copy.
			 boolean result = upload.upload(session, uploadPath);
			 if(result) {
				 bRet.put("Success", "yes");
				 bRet.put("data", dataJson);
			 } else {
				 bRet.put("Error", "Failed to add key to ui_config");
			 }
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return bRet;
	}
}
