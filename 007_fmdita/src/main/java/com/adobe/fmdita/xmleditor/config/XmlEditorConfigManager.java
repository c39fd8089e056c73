/*
 * Stores and reads XML editor configuration for folder profiles kept under
 * /var/dxml/folderprofiles in the JCR. On class load, a static block adds the global profile's
 * configs through a service-user session. Each public operation checks the profile id with
 * profilePath, gets that node from the caller's Session, and passes the work to a new
 * XmlEditorConfigsFP or to FolderProfileService. Failures are logged and come back as an empty or
 * "no" JSON result rather than as exceptions. No method here calls save on the caller's session,
 * so the caller must save.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.aem.guides.folderprofile.config.ConfigType;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.service.OSGIServiceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Reads and writes the XML editor configurations stored on folder profiles.
*
*/
@Service
public class XmlEditorConfigManager {

    protected static final Logger log = LoggerFactory.getLogger(XmlEditorConfigManager.class);
	public static final String SUCCESS = "success";
	public static final String SNIPPETS = "snippets";
	
	/**
	 * Set once by the static block below and shared by every instance.
	 */
	protected static SlingRepository repository;
	static {
		// Runs once, when the class is loaded. Any exception is logged and swallowed, so loading
		// still succeeds even when the global configs could not be added.
		Session session = null;
		repository = OSGIServiceUtil.getService(XmlEditorConfigManager.class, SlingRepository.class);
		// Try-with-resources closes the service-user state even when adding configs fails. The
		// save on this session is the only save in the class.
		try (ClosableState l = new ClosableState("fmdita-serviceuser",
				repository, null)) {
			session = l.getSession();
			 FolderProfileService.addConfigsForGlobalProfile(session);
			 session.save();
		} catch (RepositoryException e) {
			log.warn("Error: Repository exception in adding configs for global config ", e);
		}

		catch (Exception e) {
			log.warn("Error: in adding configs for global config", e);
		}
	}

    /**
     * Builds the node path for a profile id and refuses any id whose normalized path leaves the
     * profiles root. For example, "p1" becomes /var/dxml/folderprofiles/p1, but "a/../../etc"
     * normalizes to /var/dxml/etc, which fails the prefix check and throws. Sling's normalize
     * returns null when ".." climbs above the repository root, and that case is refused too.
     */
    private static String profilePath(String id) throws RepositoryException {
        String base = "/var/dxml/folderprofiles";
        String path = ResourceUtil.normalize(base + "/" + id);
        // Comparing against base + "/" rather than base alone rejects siblings such as
        // /var/dxml/folderprofilesX.
        if (path == null || !(path.equals(base) || path.startsWith(base + "/"))) {
            throw new RepositoryException("Invalid folder profile id: " + id);
        }
        return path;
    }


    /**
     * Catches every exception, so a bad id, a missing node or a read failure all produce an empty
     * object with no "configs" key.
     */
    public JSONObject fetchWebConfigByID(String id, Session session) {

        JSONObject ret = new JSONObject();
        try {
            XmlEditorConfigsFP xmlEditorConfigsFP = new XmlEditorConfigsFP(id);
            String profilePath = profilePath(id);
            Node node = session.getNode(profilePath);
            ret.put("configs", xmlEditorConfigsFP.getConfigsByNode(node, session));
        } catch (Exception ex) {
            log.warn("Error: ", ex);
        }
        return ret;
    }


    /**
     * Passes ui_data unchanged to XmlEditorConfigsFP. The three catch blocks all log and return
     * the object without "ui_config".
     */
    public JSONObject addKeyUiConfig(String id, Session session,String ui_data) {

        JSONObject ret = new JSONObject();
        try {
            XmlEditorConfigsFP xmlEditorConfigsFP = new XmlEditorConfigsFP(id);
            String profilePath = profilePath(id);
            Node node = session.getNode(profilePath);
            ret.put("ui_config", xmlEditorConfigsFP.addKeyUiConfigsByNode(ui_data, node, session));
        } catch (RepositoryException e) {
            log.warn("Error: ", e);
        } catch (JSONException ex) {
            log.warn("Error: ", ex);
        }
        catch (Exception e) {
            log.warn("Error: ", e);
        }
        return ret;
    }

    /**
     * Same pattern as fetchWebConfigByID, but the result goes under "labels".
     */
    public JSONObject fetchLabels(String id, Session session) {

        JSONObject ret = new JSONObject();
        try {
            XmlEditorConfigsFP xmlEditorConfigsFP = new XmlEditorConfigsFP(id);
            String profilePath = profilePath(id);
            Node node = session.getNode(profilePath);
			log.debug("Fetching labels from profile path: {}", profilePath);
            ret.put("labels", xmlEditorConfigsFP.getLabelConfigsByNode(node, session));
        } catch (Exception ex) {
            log.warn("Error: ", ex);
        }
        return ret;
    }

    /**
     * The snippetIds array goes to XmlEditorConfigsFP as given. How null or unknown ids are
     * treated is decided there.
     */
    public JSONObject fetchSnippets(String id, Session session,String[] snippetIds) {

        JSONObject ret = new JSONObject();
        try {
            XmlEditorConfigsFP xmlEditorConfigsFP = new XmlEditorConfigsFP(id);
            String profilePath = profilePath(id);
            Node node = session.getNode(profilePath);
            ret.put(SNIPPETS, xmlEditorConfigsFP.getSnippetsConfigsByNode(snippetIds, node, session));
        } catch (Exception ex) {
            log.warn("Error: ", ex);
        }
        return ret;
    }

    /**
     * Writes one snippet through XmlEditorConfigsFP. The session is not saved here.
     */
    public JSONObject addSnippet(String id, Session session,String snippetId, String snippetData) {

        JSONObject ret = new JSONObject();
        try {
            XmlEditorConfigsFP xmlEditorConfigsFP = new XmlEditorConfigsFP(id);
            String profilePath = profilePath(id);
            Node node = session.getNode(profilePath);
            ret.put(SNIPPETS, xmlEditorConfigsFP.addSnippetsConfigsByNode(snippetId, snippetData, node, session));
        } catch (Exception ex) {
            log.warn("Error: ", ex);
        }
        return ret;
    }

    /**
     * On any failure the result has no SNIPPETS key, so callers can detect failure only by that
     * key being absent.
     */
    public JSONObject deleteSnippets(String id, Session session,String[] snippetIds) {

        JSONObject ret = new JSONObject();
        try {
            XmlEditorConfigsFP xmlEditorConfigsFP = new XmlEditorConfigsFP(id);
            String profilePath = profilePath(id);
            Node node = session.getNode(profilePath);
            ret.put(SNIPPETS, xmlEditorConfigsFP.deleteSnippetsConfigsByNode(snippetIds, node, session));
        } catch (Exception ex) {
            log.warn("Error: ", ex);
        }
        return ret;
    }

    /**
     * Only reached through handleRequest. It overwrites the profile's profileConfigs with the root
     * node's globalDefaultConfigs string. If that property is missing, getProperty throws and the
     * result is "no".
     */
    private JSONObject createWebConfigByID(String id, Session session) throws JSONException {

        JSONObject newNodes = new JSONObject();

        try {
            String folderProfilePathRoot = profilePath(id);
            String globalProfilePathRoot = "/var/dxml/folderprofiles/";

            Node globalProfileNode = session.getNode(globalProfilePathRoot);
            Node folderProfileNode = session.getNode(folderProfilePathRoot);

            // Copy the global default configs onto the folder profile
            String globalProfileConfigs = globalProfileNode.getProperty("globalDefaultConfigs").getString();
            folderProfileNode.setProperty("profileConfigs", globalProfileConfigs);

            newNodes.put(SUCCESS, "yes");
        } catch (Exception ex) {
            log.warn("Error: ", ex);
            // The inner try only exists because put declares JSONException.
            try {
                newNodes.put(SUCCESS, "no");
            } catch (JSONException e1) {
                log.warn("Error: ", ex);
            }
        }
        return newNodes;
    }

    /**
     * Moves uploaded "<name>.tmp" nodes under the profile's XmlEditorConfigs onto their final
     * names, for the seven fixed file names below. Names not in this list are never moved.
     */
    public JSONObject saveFiles(Session session, String id) throws JSONException {
        JSONObject ret = new JSONObject();
        try{
            String destPath = profilePath(id) + "/XmlEditorConfigs/";
            // Replace each config file with its uploaded ".tmp" version, if any
            String [] configFiles = new String[]{
                "ui_config.json",
                "css_layout.css",
                "snippets.json",
                "labels.json",
                "contentFragmentMapping.json",
                "experienceFragmentMapping.json",
                "componentMapping.json"
            };
			List<String> configFilesList = new ArrayList<String>();
        
            for(String fileName: configFiles){
                // A null session skips every file, so the result is "success" with an empty list.
                if(session != null && session.nodeExists(destPath+fileName+".tmp")){
                    // The old node is removed first so the move does not meet an existing node at
                    // the target path.
                    if(session.nodeExists(destPath+fileName)){
                        session.removeItem(destPath+fileName);
                    }
                    session.move(destPath+fileName+".tmp",destPath+fileName);
					// Records only the files actually moved. For example, if only labels.json.tmp
					// exists, the list holds just .../XmlEditorConfigs/labels.json.
					configFilesList.add(destPath+fileName);
                }
            }
			ret.put("uploadedFiles",configFilesList);
			ret.put("uploadedFilesStatus", "success");
			return ret;	
		}
        catch(Exception ex){
            log.warn("Error: ", ex);
			// On a failure partway through, files already moved stay moved, but "uploadedFiles" is
			// not put into the result.
			ret.put("uploadedFilesStatus", "Could not save");
        }
        return ret;
    }

    /**
     * Stores pre_cfg verbatim as profileConfigs and then promotes any uploaded .tmp files.
     */
    public JSONObject editWebConfigByID(Session session, String id, String pre_cfg) throws JSONException {

        JSONObject newNodes = new JSONObject();

        try {
            String folderProfilePathRoot = profilePath(id);
            Node folderProfileNode = session.getNode(folderProfilePathRoot);

            folderProfileNode.setProperty("profileConfigs", pre_cfg);

            // SUCCESS is set before saveFiles runs. saveFiles catches its own exceptions and its
            // result is ignored, so a failed file move still reports "yes".
            newNodes.put(SUCCESS, "yes");

            //Saving files into jcr nodes
            saveFiles(session, id);
        } catch (Exception ex) {
            log.warn("Error: ", ex);
            try {
                newNodes.put(SUCCESS, "no");
            } catch (JSONException e1) {
                log.warn("Error: ", ex);
            }
        }
        return newNodes;
    }

    /**
     * Dispatches on the "operation" field, ignoring case. A missing "operation" or "ID" makes get
     * throw, and a non-string value fails the cast. Both are caught and return an empty object, as
     * an unknown operation also does.
     */
    public JSONObject handleRequest(Session session, JSONObject pre_cfg) {

        JSONObject retJson = new JSONObject();

        try {

            String operation = (String) pre_cfg.get("operation");
            String id_FP = (String) pre_cfg.get("ID");
            if (operation.equalsIgnoreCase("FP_FETCH_WEB_CONFIG")) {
                retJson = fetchWebConfigByID(id_FP, session);
            } else if (operation.equalsIgnoreCase("FP_CREATE_WEB_CONFIG")) {
                retJson = createWebConfigByID(id_FP, session);
            } else {
                log.warn("Error: Input request does not have valid operation");
            }
        } catch (Exception e) {
            log.warn("Error: ", e);
        }
        return retJson;

    }

    /**
     * Returns null, not an empty object, when there is no session or no profile governs the path.
     * Otherwise it returns whatever fetchWebConfigByID builds for that profile's id.
     */
    JSONObject getFPConfigsForFile(Session session, String path) {
        JSONObject ret = new JSONObject();
        if (session == null) return null;
        FolderProfile ifp = FolderProfileService.getProfileByPath(path, session);
        if (ifp == null) return null;
        String id = ifp.getId();
        try {
            ret = fetchWebConfigByID(id, session);
        } catch (Exception ex) {
            log.warn("Error : {}", ex.getMessage());
        }

        return ret;
    }

	/**
	 * Nothing is caught here, so exceptions from the factory or from upload reach the caller.
	 */
	public JSONObject uploadFile(Session session, ResourceResolver resourceResolver, String id, String configName, InputStream inputFile){
		JSONObject jsonConfig = null;
		ConfigType config = ConfigTypeFactory.getConfigType(configName);
		jsonConfig = config.upload(session, resourceResolver, id, inputFile);
		return jsonConfig;
	}

	/**
	 * Builds a map from profile id to profile name under "folder-profiles". A repeated id keeps
	 * the last name, because put replaces the earlier value.
	 */
	JSONObject getAllFPConfigs(Session session, ResourceResolver fmditaResolver){
		JSONObject ret = new JSONObject();
		List<FolderProfile> ifps = FolderProfileService.getFolderProfiles(session,fmditaResolver);
		// A null list gives null, while an empty list gives an empty "folder-profiles" object.
		if (ifps == null) return null;
		JSONObject jsonFPConfigs = new JSONObject();
		for (FolderProfile folderProfile : ifps) {
			String id = folderProfile.getId();
			try {
				// A put failure skips only this profile. The rest are still added.
				jsonFPConfigs.put(id, folderProfile.getName());
			} catch (JSONException ex) {
				log.warn("Error: ", ex);
			}
		}
		try {
			ret.put("folder-profiles", jsonFPConfigs);
		} catch (JSONException ex) {
			log.warn("Error: ", ex);
		}

		return ret;
	}
}
