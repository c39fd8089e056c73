package com.adobe.fmdita.xmleditor.config;

import com.adobe.aem.guides.folderprofile.config.ConfigType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and updates the xml editor configs stored in the profileConfigs json property of a folder profile node.
 */
public class XmlEditorConfigsFP  {
	
	/**
	 * The constant PROFILE_CONFIGS.
	 */
	public static final String PROFILE_CONFIGS = "profileConfigs";
    /** The configs. */
    List<ConfigType> configs;
    
    /** The id. */
    String id;
    
    /** The log. */
    protected final Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Instantiates a new configuration.
     *
     * @param id the id
     */
    public XmlEditorConfigsFP(String id) {
    	// Starts as an empty list so getConfigsByNode returns an empty list, not null, when the
    	// node is null or has no profileConfigs property.
    	configs = new ArrayList<>();
    	this.id = id;
    }
    
    /**
     * This function allows to read values from profileConfigs property of node
     * using json object array. The this function shall return only those configs
     * which are part of the json object of property
     *
     * @param configJson the config json
     * @param session    jcr session of user
     * @return list of configs of the respective user
     */
    public List<ConfigType> convertJsonToConfigs(JSONArray configJson, Session session) throws JSONException {
    	// A null array gives null, not an empty list; an empty array gives an empty list.
    	if (configJson == null) {
            return null;
    	}
        List<ConfigType> configList = new ArrayList<>();
        for (int i = 0; i < configJson.length(); i++) {
            JSONObject config = configJson.getJSONObject(i);
            // A missing "type" key throws JSONException and aborts the whole conversion, so no
            // partial list is returned.
            String configType = config.getString("type");
            ConfigType configObj = ConfigTypeFactory.getConfigType(configType);
            // Every config receives this profile's id, so each one resolves its own files under
            // that folder profile.
            configObj.setValues(config, id, session);
            configList.add(configObj);
        }
        return configList;
    }
    
    /**
     * This function will return the list of configs present into passed folder
     * node
     *
     * @param node    jcr Node of the folder
     * @param session current session
     * @return List<ConfigType>
     */
    List<ConfigType> getConfigsByNode(Node node, Session session) {
    	
        // A null node returns the list held from the previous successful read, or the initial
        // empty list.
        if (node == null) {
            return configs;
        }
        
        try {
            if (node.hasProperty(PROFILE_CONFIGS)) {
                try {
					JSONArray configJson = new JSONArray(node.getProperty(PROFILE_CONFIGS).getString());
					// The stored list is replaced only when the whole array converts. On a parse
					// error the earlier list stays and is returned.
					setConfigs(convertJsonToConfigs(configJson, session));
				} catch (JSONException e) {
					log.warn("Error: ", e);
				}
            }
        } catch (RepositoryException e) {
        	log.warn("Error: ", e);
        }
        
        return configs;
    }
    
    /**
     * Sets configs.
     *
     * @param configList the config list
     */
    void setConfigs(List<ConfigType> configList) {
        this.configs = configList;
    }
    
    /**
     * Delete snippets configs by node.
     *
     * @param snippetIds  the snippet ids
     * @param node    the node
     * @param session the session
     * @return true, if successful
     */
    public boolean deleteSnippetsConfigsByNode(String[] snippetIds, Node node, Session session) {
    	// Starts true, so a node without profileConfigs or without a snippets entry counts as
    	// success. A null node or an error reading the profile returns false here.
    	boolean bRet = true;
		if (node == null) {
            return false;
        }
        
        try {
            if (node.hasProperty(PROFILE_CONFIGS)) {
                try {
					JSONArray configJson = new JSONArray(node.getProperty(PROFILE_CONFIGS).getString());
					for(int i = 0; i < configJson.length(); i++) {
						JSONObject config = configJson.getJSONObject(i);
						String configType = config.getString("type");
						// The entry only signals that snippets are configured. The snippets file
						// itself is found through this.id, and the first matching entry ends the
						// loop.
						if(configType.equalsIgnoreCase("XML_EDITOR_SNIPPETS")) {
							XmlEditorSnippets configObj = new XmlEditorSnippets();
							if(configObj instanceof XmlEditorSnippets) {
								
								// Duplicate ids collapse in the set. A null snippetIds array
								// throws NullPointerException from Arrays.asList.
								Set<String> snippetSet = new HashSet<String>(Arrays.asList(snippetIds));
								bRet = configObj.deleteSnippets(snippetSet, this.id, session);
								break;
							}
						}
					}
				} catch (JSONException e) {
					log.warn("Error: ", e);
					bRet = false;
				}
            }
        } catch (RepositoryException e) {
        	log.warn("Error: ", e);
        	bRet = false;
        }
		
		return bRet;
        
    }
    
    /**
     * Gets label configs by node.
     *
     * @param node    the node
     * @param session the session
     * @return the label configs by node
     */
    HashMap<String,String> getLabelConfigsByNode(Node node, Session session) {
    	
        // A null node gives null, while a missing property or a missing labels entry gives an
        // empty map.
        if (node == null) {
            return null;
        }
        HashMap<String,String> map = new HashMap<String,String>();
        
        try {
            if (node.hasProperty(PROFILE_CONFIGS)) {
                
                JSONArray configJson;
				try {
					configJson = new JSONArray(node.getProperty(PROFILE_CONFIGS).getString());
					log.debug("configJson profiles {}", configJson);
					
				for(int i = 0; i < configJson.length(); i++) {
					JSONObject config = configJson.getJSONObject(i);
					String configType = config.getString("type");
					// Labels are read from the profile's labels.json, not from this JSON entry.
					if(configType.equalsIgnoreCase("XML_EDITOR_LABELS_CONFIG")) {
						XmlEditorLabelsConfig configObj = new XmlEditorLabelsConfig();
						map = configObj.getLabels(this.id, session);
						break;
					}
				}
				} catch (JSONException e) {
					log.warn("Error: ", e);
				}
            }
        } catch (RepositoryException e) {
        	log.warn("Error: ", e);
        }
        
        return map;
    }
    
    /**
     * Gets snippets configs by node.
     *
     * @param snippetIds  the snippet ids
     * @param node    the node
     * @param session the session
     * @return the snippets configs by node
     */
    HashMap<String,HashMap<String, Object>> getSnippetsConfigsByNode(String[] snippetIds, Node node, Session session) {
    	
        if (node == null) {
            return null;
        }
        HashMap<String,HashMap<String, Object>> map = new HashMap<String,HashMap<String, Object>>();
        
        try {
            if (node.hasProperty(PROFILE_CONFIGS)) {
                try {
					JSONArray configJson = new JSONArray(node.getProperty(PROFILE_CONFIGS).getString());
					for(int i = 0; i < configJson.length(); i++) {
						JSONObject config = configJson.getJSONObject(i);
						String configType = config.getString("type");
						if(configType.equalsIgnoreCase("XML_EDITOR_SNIPPETS")) {
							XmlEditorSnippets configObj = new XmlEditorSnippets();
							if(configObj instanceof XmlEditorSnippets) {
								
								// An empty snippetIds array gives an empty set, which
								// getSnippetsByIds treats as "return every snippet".
								Set<String> snippetSet = new HashSet<String>(Arrays.asList(snippetIds));
								map = configObj.getSnippetsByIds(snippetSet, this.id, session);
								break;
							}
						}
					}
				} catch (JSONException e) {
					log.warn("Error: ", e);
				}
            }
        } catch (RepositoryException e) {
        	log.warn("Error: ", e);
        }
        
        return map;
    }
    
    /**
     * Add snippets configs by node.
     *
     * @param snippetId   the snippet id
     * @param snippetData the snippet data
     * @param node        the node
     * @param session     the session
     * @return the j SON object
     */
    JSONObject addSnippetsConfigsByNode(String snippetId, String snippetData, Node node, Session session) {
    	
    	// A null node gives null. No property or no snippets entry gives an empty object.
    	JSONObject bRet = new JSONObject();
        if (node == null) {
            return null;
        }
        
        try {
            if (node.hasProperty(PROFILE_CONFIGS)) {
                try {
					JSONArray configJson = new JSONArray(node.getProperty(PROFILE_CONFIGS).getString());
					for(int i = 0; i < configJson.length(); i++) {
						JSONObject config = configJson.getJSONObject(i);
						String configType = config.getString("type");
						if(configType.equalsIgnoreCase("XML_EDITOR_SNIPPETS")) {
							XmlEditorSnippets configObj = new XmlEditorSnippets();
							if(configObj instanceof XmlEditorSnippets) {
								// An empty snippetId creates a new snippet with a generated id,
								// and an existing id overwrites that snippet.
								bRet = configObj.addOrModifySnippet(snippetId, snippetData, this.id, session);
								
								break;
							}
						}
					}
				} catch (JSONException e) {
					log.warn("Error: ", e);
				}
            }
        } catch (RepositoryException e) {
        	log.warn("Error: ", e);
        }
        
        return bRet;
        
    }
    
    /**
     * Add key ui configs by node.
     *
     * @param data    the data
     * @param node    the node
     * @param session the session
     * @return the j SON object
     * @throws JSONException the JSON exception
     */
    JSONObject addKeyUiConfigsByNode(String data, Node node, Session session) throws JSONException {
    	
    	// Errors are reported as marker keys in this object ("JSONError", "RepositoryError"). This
    	// lets callers tell them apart from the empty result returned when no UI config entry
    	// exists. put can itself throw, hence the throws clause.
    	JSONObject bRet = new JSONObject();
        if (node == null) {
            return null;
        }
        
        try {
            if (node.hasProperty(PROFILE_CONFIGS)) {
                try {
					JSONArray configJson = new JSONArray(node.getProperty(PROFILE_CONFIGS).getString());
					for(int i = 0; i < configJson.length(); i++) {
						JSONObject config = configJson.getJSONObject(i);
						String configType = config.getString("type");
						// Only the first UI config entry is acted on.
						if(configType.equalsIgnoreCase("XML_EDITOR_UI_CONFIG")) {
							XmlEditorUIConfig configObj = new XmlEditorUIConfig();
							
							bRet = configObj.addOrModifyUiJson(data, this.id, session);
							
							break;
						}
					}
				} catch (JSONException e) {
					log.warn("Error: ", e);
					bRet.put("JSONError", "JSON Exception");
				}
            }
        } catch (RepositoryException e) {
        	log.warn("Error: ", e);
        	bRet.put("RepositoryError", "Repository Exception");
        }
        
        return bRet;
        
    }
    
    
}
