/*
 * Manages snippets.json under /var/dxml/folderprofiles/<id>/XmlEditorConfigs, a JSON object keyed
 * by snippet id whose values hold a name, a value and an optional description. Each delete, lookup
 * or add call reads the file's jcr:data binary, parses it, changes it in memory and writes the
 * whole object back through Upload. No snippet data is kept between these calls. The only instance
 * state used is the path, size and lastModified that setValues records and getConfig reports. The
 * upgrade methods turn an older flat name-to-value file into the id-keyed form and store it in the
 * global profile.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.aem.guides.folderprofile.config.CommonUtils;
import com.adobe.aem.guides.folderprofile.config.ConfigType;
import com.adobe.aem.guides.folderprofile.config.Upload;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.XUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class XmlEditorSnippets.
 */
public class XmlEditorSnippets implements ConfigType {
    
    /**
     * Default value key of each snippet data.
     */
    public static final String VALUE = "value";
    
    /**
     * Default description key of each snippet object.
     */
    public static final String DESCRIPTION = "description";
    
    /** Type of the snippet Config. */
    private final String type = "XML_EDITOR_SNIPPETS";
    
    /** The name. */
    private final String name = "XML Editor Snippets";
    
    /** The size. */
    private long size;
    
    /** The last modified. */
    private long lastModified;
    
    /** The session. */
    public Session session = null;
    
    /** The path. */
    private String PATH = "";
    
    /** The default path. */
    private String DEFAULT_PATH = "/var/dxml/folderprofiles/config/snippets.json";
    /** Hashmap which holds the key as snippet id and value as name of the snippet. */
    private HashMap<String, String> snippetsIds;
    
    /** Hashmap which holds the key as snippet id and value as Hashmap data of snippets{"name":"", "value":""}. */
    private HashMap<String, Object> snippetsMap;
    
    /**
     * Name of the snippets json file.
     */
    public static final String fileName = "snippets.json";

    /**
     * Mime type of the snippets json file.
     */
    public static final String mimeType = "application/json";
    
    /** The log. */
    protected final Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Instantiates a new xml editor snippets.
     */
    public XmlEditorSnippets() {
    	// Only setSnippetsMap fills these two maps; every other method reads the file directly.
    	snippetsIds = new HashMap<String, String>();
    	snippetsMap = new HashMap<String, Object>();
    }
    
    /**
     * Validate config.
     *
     * @return true, if successful
     */
    public boolean validateConfig() {
        return false;
    }
    
    /**
     * Deletes the snippets with the given ids.
     *
     * @param snippetIds the snippet ids
     * @param id the id
     * @param session the session
     * @return true, if the updated snippets file was uploaded or there was nothing to delete
     */
    public boolean deleteSnippets(Set<String> snippetIds, String id, Session session) {
    	// Starts true, so a missing snippets file counts as a successful delete. A null session or
    	// any exception during the read or upload gives false.
    	boolean bRet = true;
    	if (session == null) {
			return false;
		}
    	String filePath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs" + "/" + fileName;
		Node configNode, contentNode;
		try {
			if (session.nodeExists(filePath)) {
				configNode = session.getNode(filePath);
				contentNode = FileUtils.getContentNode(configNode);
				InputStream content = contentNode.getProperty("jcr:data").getBinary().getStream();
				
				JSONObject jsonObject = new JSONObject(XUtils.convertStreamToString(content));
				
				// Ids that are not in the file are skipped. For example, a file holding
				// {"a":{..},"b":{..}} and ids {"b","c"} gets {"a":{..}} written back. An empty id
				// set still rewrites the file unchanged.
				Iterator<String> keysItr = snippetIds.iterator();
				while(keysItr.hasNext()) {
					String key = keysItr.next();
					if(jsonObject.has(key)) {
						jsonObject.remove(key);
						
					}
				}
				
				InputStream updatedStream = new ByteArrayInputStream(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
				Upload upload = new Upload(fileName, mimeType, updatedStream);
				String uploadPath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs";
				// The result is whatever the upload of the rewritten file returns, written under
				// the same file name in the profile's XmlEditorConfigs folder.
				bRet = upload.upload(session, uploadPath);
			}
		} catch (Exception e) {
			log.error(e.getMessage());;
			bRet = false;
		}
		return bRet;
    }
    
    /**
     * Gets the snippets by ids.
     *
     * @param snippetIds the snippet ids
     * @param id the id
     * @param session the session
     * @return the snippets by ids
     */
    public HashMap<String,HashMap<String, Object>> getSnippetsByIds(Set<String> snippetIds, String id, Session session) {
		
		// The result maps each snippet id to a new map copied from the file, never to the JSON
		// objects themselves. A null session gives an empty map.
		HashMap<String,HashMap<String, Object>> map = new HashMap<String,HashMap<String, Object>>();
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
				while(keysItr.hasNext()) {
					String key = keysItr.next();
					// An empty id set selects every snippet; otherwise only the listed ids are
					// used.
					if(snippetIds.isEmpty() || snippetIds.contains(key)) {
						Object value = jsonObject.get(key);
						if(value instanceof JSONObject) {
							JSONObject valueKey = (JSONObject)value;
							HashMap<String, Object> tempMap = new HashMap<String, Object>();
							// Entries whose value is not a JSON object, or that lack a name or a
							// value, are dropped without notice. For example,
							// {"x":{"name":"n","value":"v"},"y":"text"} yields only x -> {name:n,
							// value:v}.
							if(valueKey.has("name") && valueKey.has(VALUE)) {
								tempMap.put("name", valueKey.getString("name"));
								tempMap.put(VALUE, valueKey.getString(VALUE));
								if(valueKey.has(DESCRIPTION)) {
									tempMap.put(DESCRIPTION, valueKey.getString(DESCRIPTION));
								}
								
								map.put(key, tempMap);
							}
						}
					}
					
				}
			}
		} catch (Exception e) {
			// Errors are only logged, so the caller gets the entries collected up to that point.
			log.error(e.getMessage());
		}

		return map;
	}
    
    /**
     * Sets the snippets map.
     *
     * @param filePath the file path
     * @param session the session
     */
    private void setSnippetsMap(String filePath, Session session) {
    	// Fills snippetsIds with id -> name and snippetsMap with id -> {name, value} and ignores
    	// descriptions. A missing name or value makes getString throw, which ends the loop in the
    	// catch; entries read before that stay in both maps.
    	Node configNode;
		Node contentNode;
		try {
			configNode = session.getNode(filePath);
			contentNode = FileUtils.getContentNode(configNode);
			InputStream content = contentNode.getProperty("jcr:data").getBinary().getStream();
			
			JSONObject jsonObject = new JSONObject(XUtils.convertStreamToString(content));
			
			Iterator<String> keysItr = jsonObject.keys();
			while(keysItr.hasNext()) {
				String key = keysItr.next();
				Object value = jsonObject.get(key);
				if(value instanceof JSONObject) {
					JSONObject valueKey = (JSONObject)value;
					HashMap<String, Object> tempMap = new HashMap<String, Object>();
					if(valueKey.getString("name") != null && valueKey.getString(VALUE) != null) {
						tempMap.put("name", valueKey.getString("name"));
						tempMap.put(VALUE, valueKey.getString(VALUE));
						snippetsIds.put(key, valueKey.getString("name"));
						snippetsMap.put(key, tempMap);
					}
				}
				
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			
		}
		
		
    }

	/**
	 * The passed JSON object is not read. The path, size and lastModified are recorded only when
	 * the file exists, so for a profile without snippets getConfig reports an empty path and zero
	 * size and time.
	 */
	@Override
	public void setValues(JSONObject obj, String id, Session session) throws JSONException {
		
		if (session == null) {
			return;
		}
		String filePath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs" + "/" + fileName;
		try {
			if(session.nodeExists(filePath)) {
				PATH = filePath;
				size = CommonUtils.getBinarySizeInBytes(session, filePath);
				lastModified = CommonUtils.getLastModifiedEpoch(session, filePath);
			}
		} catch (RepositoryException e) {
			log.warn("Error: ", e);
		}
		
	}

	/**
	 * Describes this config from the fields that setValues filled, plus the fixed type, file name,
	 * name and default path.
	 */
	public JSONObject getConfig() {
		JSONObject config = new JSONObject();
		try {
			config.put("type", "XML_EDITOR_SNIPPETS");
			config.put("fileName", fileName);
			config.put("name", name);
			config.put("path", PATH);
			config.put("defaultPath", DEFAULT_PATH);
			config.put("size", size);
			config.put("lastModified", lastModified);
		} catch (JSONException e) {
			log.warn("Error: ", e);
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
		String inFileString = XUtils.convertStreamToString(inFile);
		valid = CommonUtils.isJSONValid(inFileString);
        if (!valid) {                
            try {
            	jsonObj.put("success", false);
            	jsonObj.put("Error", "Upload failed due to invalid json");
            } catch (JSONException ex) {
            	log.warn("Error: ", ex);
            } catch (Exception ex) {
            	log.error(ex.getMessage());   
            }
       return jsonObj;
      }
		 // Valid content goes to snippets.json.tmp, not snippets.json, in the profile's
		 // XmlEditorConfigs folder. The response holds only the upload's success flag.
		 Upload upload = new Upload("snippets.json.tmp", "application/json", new ByteArrayInputStream(inFileString.getBytes(StandardCharsets.UTF_8)));
		 String uploadPath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs";
		  
		 boolean result = upload.upload(session, uploadPath);
		 try {
		 jsonObj.put("success", result);
		} catch (JSONException ex) {
       	log.warn("Error: ", ex);
        }	        
		 
		 return jsonObj;
	}
	
	public void reset() {
		// Nothing is reset; the call only logs a warning.
		log.warn("Error: Reset UI_Config ");
	}
	
	/**
	 * Adds the or modify snippet.
	 *
	 * @param snippetId the snippet id
	 * @param snippetData the snippet data
	 * @param id the id
	 * @param session the session
	 * @return the j SON object
	 */
	JSONObject addOrModifySnippet(String snippetId, String snippetData, String id, Session session) {
		// A null session returns null. Otherwise the result is either {snippetId: data} after a
		// successful write or {"Error": message}. A repository or JSON error, such as snippetData
		// that is not a JSON object, is logged and returns an empty object.
		JSONObject bRet = new JSONObject();
		if (session == null) {
			return null;
		}
		String filePath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs" + "/" +  this.fileName;
		Node configNode, contentNode;
		try {
			// A profile without a snippets file first gets an empty {} file, so the read below
			// always has a node to load. If that first write fails, the method stops with an Error
			// entry.
			if(!session.nodeExists(filePath)) {
				
				InputStream updatedStream = new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8));
				Upload upload = new Upload(this.fileName, this.mimeType, updatedStream);
				String uploadPath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs";
				boolean result = upload.upload(session, uploadPath);
				if(!result) {
					log.error("Could not create XmlEditor fragments file : {}", filePath);
					bRet.put("Error", "Failed to create snippets file");
					return bRet;
				}
			}
			configNode = session.getNode(filePath);
			contentNode = FileUtils.getContentNode(configNode);
			InputStream content = contentNode.getProperty("jcr:data").getBinary().getStream();
			
			JSONObject jsonObject = new JSONObject(XUtils.convertStreamToString(content));
			
			// An empty snippetId means a new snippet and gets a random UUID; any other id updates
			// or adds the entry under that id.
			if(snippetId.isEmpty()) {
				// creating new snippet
				snippetId = UUID.randomUUID().toString();
			}
			
			// put replaces the entire stored value for the id rather than merging fields. Sending
			// only {"name":"n"} therefore drops the earlier value and description.
			jsonObject.put(snippetId, new JSONObject(snippetData));
				InputStream updatedStream = new ByteArrayInputStream(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
				Upload upload = new Upload(this.fileName, this.mimeType, updatedStream);
				String uploadPath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs";
				boolean result = upload.upload(session, uploadPath);
				if(result) {
					// snippetData is parsed again here, so the response echoes the submitted data
					// rather than reading it back from the stored file.
					bRet.put(snippetId, new JSONObject(snippetData));
				} else {
					bRet.put("Error", "Failed to add snippet");
				}
		}catch (RepositoryException | JSONException e) {
			log.error(e.getMessage());
		}
		return bRet;
		 
	}
	
	
	
	
	/**
	 * The upgrade runs only while the global profile has no snippets.json. Once it succeeds, the
	 * file exists and later calls do nothing.
	 */
	public void checkForUpgradingSnippets(Session session, String path) {
		String filePath = "/var/dxml/folderprofiles/global-profile/XmlEditorConfigs/snippets.json";

	    try {
	        if (!session.nodeExists(filePath)) {
	            upgradeExistingSnippets(session, path);
	        }
	    } catch (RepositoryException ex) {
	        log.error(ex.getMessage());
	    }
	}


	/**
	 * Expects the older flat format mapping a snippet name to its text. Each pair becomes a new
	 * entry under a fresh UUID, so {"Note":"<note/>"} becomes
	 * {"<uuid>":{"name":"Note","value":"<note/>"}}. A null or empty path does nothing, and errors
	 * are logged.
	 */
	public void upgradeExistingSnippets(Session session, String configPath) {
    	InputStream content = null;
        try {
            if (configPath != null && !configPath.isEmpty()) {
                Node configNode = session.getNode(configPath);
                Node contentNode = FileUtils.getContentNode(configNode);
                content = contentNode.getProperty("jcr:data").getBinary().getStream();
                String jsonStr = XUtils.convertStreamToString(content);
                JSONObject jsonObj = new JSONObject(jsonStr);
                JSONObject upgradedJson = new JSONObject();

                Iterator<String> keysItr = jsonObj.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = jsonObj.getString(key);
                    String snippetId = UUID.randomUUID().toString();

                    HashMap<String, Object> tempMap = new HashMap<>();
                    tempMap.put("name", key);
                    tempMap.put("value", value);
                    upgradedJson.put(snippetId, tempMap);
                }
                // The result is always written to the global profile, whatever profile configPath
                // points into.
                processJson(session, configPath, upgradedJson);
            }
        } catch (RepositoryException | JSONException e) {
            log.error(e.getMessage());
        } finally {
            try {
                // The source stream is closed in finally, so it is released even when parsing or
                // the upload fails.
                if (content != null) {
                    content.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
    }

	private void processJson(Session session, String configPath, JSONObject upgradedJson) {
    	 // Try-with-resources closes the upload stream. A failed upload is only logged and is not
    	 // reported to the caller.
    	 try (InputStream inputStream = new ByteArrayInputStream(upgradedJson.toString().getBytes(StandardCharsets.UTF_8))) {
             Upload upload = new Upload(fileName, mimeType, inputStream);
             String uploadPath = "/var/dxml/folderprofiles/global-profile" + "/" + "XmlEditorConfigs";
             boolean result = upload.upload(session, uploadPath);

             if (result) {
                 log.info("Success : sucessfully Upgraded the Existing snippet at path : {}", configPath);
             } else {
                 log.error("Error : Failed to Upgrade Existing snippet");
             }
         } catch (IOException e) {
             log.error(e.getMessage());
         }
    	
    }
	
	
	
}
