/*
 * Finds a profile's config file through a JCR session, reports it as a JSON summary, and stores
 * uploads that pass the subclass's check. setValues has to run first, because it fills path, size
 * and lastModified, which getConfig and validateConfig then read. Before that call, or when the
 * file is missing, path stays empty and size and lastModified stay zero.
 */
package com.adobe.aem.guides.folderprofile.config;

import com.adobe.fmdita.common.XUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A folder profile config held in one JSON file: the profile's own file at
 * /var/dxml/folderprofiles/<id>/XmlEditorConfigs/<file name>, else the default path.
 * Subclasses name the file and check its content.
 */
public abstract class BaseEditorConfig implements ConfigType {
	private static final String PROFILE_LOCATION = "/var/dxml/folderprofiles/";
	private static final String STORAGE_FOLDER = "XmlEditorConfigs";
	private static final String TEMP_FILE_EXT = ".tmp";

	protected final Logger log = LoggerFactory.getLogger(getClass());
	/** The profile's own file, "" when it has none. */
	protected String path = "";
	protected long size;
	protected long lastModified;

	public abstract String getType();

	public abstract String getName();

	public abstract String getDefaultPath();

	/** Whether the given file content is a usable configuration. */
	public abstract boolean validate(String jsonString);

	public abstract String getFileName();

	public abstract String getMimeType();

	public String getPath() {
		return path;
	}

	@Override
	public boolean validateConfig() {
		// This is true only after setValues has found the profile's own file, so a profile that
		// still uses the default path fails.
		return !path.isEmpty();
	}

	@Override
	public void setValues(JSONObject obj, String id, Session session) throws JSONException {
		// Without a session nothing is looked up, and any earlier values stay as they were.
		if (session == null) {
			return;
		}
		// For id "p1" and file name "x.json", this gives
		// /var/dxml/folderprofiles/p1/XmlEditorConfigs/x.json.
		String filePath = PROFILE_LOCATION + id + "/" + STORAGE_FOLDER + "/" + getFileName();
		try {
			// A missing node leaves path, size and lastModified unchanged rather than resetting
			// them.
			if (session.nodeExists(filePath)) {
				path = filePath;
				size = CommonUtils.getBinarySizeInBytes(session, filePath);
				lastModified = CommonUtils.getLastModifiedEpoch(session, filePath);
			}
		} catch (Exception e) {
			// A failed lookup is only logged, and path may already be set while size or
			// lastModified keep their older values.
			log.warn("Error: while setting values", e);
		}
	}

	public JSONObject getConfig() {
		JSONObject config = new JSONObject();
		try {
			config.put("type", getType());
			config.put("name", getName());
			config.put("fileName", getFileName());
			config.put("path", path);
			config.put("defaultPath", getDefaultPath());
			config.put("size", size);
			config.put("lastModified", lastModified);
		} catch (JSONException e) {
			log.error(e.getMessage());
		}
		return config;
	}

	/** Stores a valid upload as "<file name>.tmp"; saving the profile puts it in place. */
	@Override
	public JSONObject upload(Session session, ResourceResolver resourceResolver, String id, InputStream inFile) {
		JSONObject jsonObj = new JSONObject();
		String content = XUtils.convertStreamToString(inFile);
		try {
			// A null read or a failed check answers success false with the error text, and nothing
			// is stored.
			if (content == null || !validate(content)) {
				jsonObj.put("success", false);
				jsonObj.put("Error", "Upload failed due to invalid json");
				return jsonObj;
			}
			Upload upload = new Upload(getFileName() + TEMP_FILE_EXT, getMimeType(),
					new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
			// The file goes into the profile's folder, and success holds whatever upload returns.
			jsonObj.put("success", upload.upload(session, PROFILE_LOCATION + id + "/" + STORAGE_FOLDER));
		} catch (JSONException e) {
			log.error(e.getMessage());
		}
		return jsonObj;
	}
}
