/*
 * Describes a folder profile's CSS layout file as a ConfigType. setValues looks for css_layout.css
 * under /var/dxml/folderprofiles/<id>/XmlEditorConfigs and, if it exists, records its path, byte
 * size and last-modified epoch. getConfig puts those fields and the fixed defaults into JSON, so
 * it shows an empty path and zero size and time until setValues has found the file. upload writes
 * an incoming stream into the same folder through Upload and reports a success flag.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.aem.guides.folderprofile.config.CommonUtils;
import com.adobe.aem.guides.folderprofile.config.ConfigType;
import com.adobe.aem.guides.folderprofile.config.Upload;

import java.io.InputStream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLEditorCssConfig implements ConfigType {
    private final String type = "XML_EDITOR_CSS_CONFIG";
    private final String name = "CSS Template layout";
    private long size;
    private long lastModified;
    /**
     * Stays empty unless setValues finds the file.
     */
    private String PATH = ""; //css layout path
    private final String DEFAULT_PATH = "/libs/fmdita/clientlibs/clientlibs/xmleditor/default-content.css"; //default css layout path
    private final String DEFAULT_CATEGORY = "apps.fmdita.xml_editor.content_overrides";
    public static final String fileName = "css_layout.css";
    public static final String mimeType = "text/css";

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    public boolean validateConfig() {
        return false;
    }

    // Set value to XMLEditorCssConfig instance.
    // obj JSON obj
    // id Folder profile id
    // session jcr session
    @Override
    public void setValues(JSONObject obj, String id, Session session) throws JSONException {
        // With no session the method returns at once and leaves every field unchanged.
        if(session == null) {
            return;
        }
        // For id "p1" this builds /var/dxml/folderprofiles/p1/XmlEditorConfigs/css_layout.css.
        final String filePath = new StringBuilder().append("/var/dxml/folderprofiles/").append(id).append("/").append("XmlEditorConfigs").append("/").append(fileName).toString();
        try {
            // The fields are set only when the node exists. Otherwise the existing path, size and
            // lastModified are kept.
            if (session.nodeExists(filePath)) {
                PATH = filePath;
                size = CommonUtils.getBinarySizeInBytes(session, filePath);
                lastModified = CommonUtils.getLastModifiedEpoch(session, filePath);
            }
        }catch (RepositoryException e) {
            // Repository errors are logged and not rethrown. If the size or time lookup fails
            // after PATH is set, the fields stay partly updated.
            log.warn("Error: ", e);        }
    }

    // Get XMLEditorCssConfig instance as JSON obj
    public JSONObject getConfig() {
        final JSONObject config = new JSONObject();

        try{
            config.put("type",type);
            config.put("name",name);
            config.put("path",PATH);
            config.put("defaultPath",DEFAULT_PATH);
            // The key is written exactly as shown, so changing its spelling changes the JSON that
            // callers receive.
            config.put("dafaultCategory",DEFAULT_CATEGORY);
            config.put("fileName", fileName);
            config.put("size",size);
            config.put("lastModified",lastModified);
        }catch(JSONException e) {
            log.warn("Error: ", e);
        }
        return config;
    }

    public String getType() {
        return type;
    }

    public void reset() {
        log.info("Reset UI_Config ");
    }

    // Upload css layout to server
    // session jcr session
    // id Folder profile id
    // inFile css layout
    @Override
    public JSONObject upload(Session session, ResourceResolver resourceResolver, String id, InputStream inFile) {
        JSONObject jsonObj = new JSONObject();
        // The stream is stored as css_layout.css.tmp, a different name from the css_layout.css
        // that setValues checks for.
        final Upload upload = new Upload(fileName + ".tmp", mimeType, inFile);
        final String uploadPath = new StringBuilder().append("/var/dxml/folderprofiles/").append(id).append('/').append("XmlEditorConfigs").toString();
        boolean result = upload.upload(session, uploadPath);
        // Only the JSON put sits inside this try; the upload call itself runs before it.
        try{
            jsonObj.put("success", result);
        } catch (JSONException ex) {
            log.warn("Error: JSONEXCEPTION in uploading css config", ex);
        } catch(Exception e) {
            log.warn("Error: in uploading css config", e);
        }
        return jsonObj;
    }
}
