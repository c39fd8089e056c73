/*
 * Holds a folder profile's root map path as a ConfigType. setValues copies "rootMap" from the JSON
 * unless the profile id is "global-profile", in which case the path stays empty. getConfig returns
 * type, name and that path, and upload does nothing but return an empty JSON object.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.aem.guides.folderprofile.config.ConfigType;

import java.io.InputStream;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLEditorRootMap implements ConfigType {
    private final String type = "XML_EDITOR_ROOT_MAP";
    private final String name = "Rootmap";
    private String ROOT_MAP_PATH = "";
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    
    @Override
    public void setValues(JSONObject obj, String id, Session session) throws JSONException {
        // A null id throws NullPointerException here. For any other profile, getString throws
        // JSONException if "rootMap" is missing, so the input must contain the key unless the id
        // is "global-profile".
        ROOT_MAP_PATH = id.equals("global-profile") ? "" : obj.getString("rootMap");
    }

    public boolean validateConfig() {
        boolean valid = false;
        return valid;
    }

    public JSONObject getConfig() {
        final JSONObject config = new JSONObject();
        try{
            config.put("type",type);
            config.put("name",name);
            config.put("rootMap",ROOT_MAP_PATH);
        } catch(Exception e) {
            log.warn("Error: in getting root map config", e);
        }
        return config;
    }

    public String getType() {
        return type;
    }

    @Override
    public JSONObject upload(Session session, ResourceResolver resourceResolver, String id, InputStream inFile) {
        // No file is stored for this config type; callers always get an empty object.
        return new JSONObject();
    }
}
