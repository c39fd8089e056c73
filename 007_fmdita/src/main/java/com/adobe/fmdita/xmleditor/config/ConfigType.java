/*
 * Contract for one kind of editor configuration: it validates itself, loads its values from a JSON
 * object for a profile location, and uploads a stream into a folder, reporting the outcome as
 * JSON.
 */
package com.adobe.fmdita.xmleditor.config;

import java.io.InputStream;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.json.JSONObject;

public interface ConfigType {

	public boolean validateConfig();

	public void setValues(JSONObject obj, String profileLoc, Session session) throws JSONException;

	public JSONObject upload(Session session, ResourceResolver resourceResolver, String folderPath, InputStream inFile);

}
