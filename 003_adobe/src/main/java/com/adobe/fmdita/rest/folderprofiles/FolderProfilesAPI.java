/*
 * Serves the folder profile REST operations: create, read, list, update, delete, appending
 * conditional attributes, counting ditamaps and applying output presets. Each handler reads JSON
 * request parameters and writes either a JSON body or an error through sendError. Each profile's
 * folder paths are also kept in an in-memory trie, keyed by path segments and holding a JSON {id}.
 * initializeTrie fills the trie from the stored profiles, and create, update and delete keep it in
 * step. The ditamap queries read it to skip subfolders that belong to other profiles. Permission
 * checks distinguish global administrators, users declared on a profile and members of the
 * profile's group, and each request handler logs out the request session in finally.
 */
package com.adobe.fmdita.rest.folderprofiles;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.common.TrieNode;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.folderprofiles.translation.LanguageGroup;
import com.adobe.fmdita.folderprofiles.translation.TranslationConfig;
import com.adobe.fmdita.output.DefaultOutputPresets;
import com.adobe.fmdita.output.OutputPresets;
import com.adobe.fmdita.service.TextAndTagCommands;
import com.adobe.fmdita.templates.DitaTemplates;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.fmdita.xmltranslation.dto.response.SupportedLanguageDto;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.InvalidLanguageGroupException;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an immediately activated service under its own class. The three references below
 * are set and cleared through the bind and unbind methods at the end of the class.
 */
@Component(metatype = true, immediate = true)
@Service(FolderProfilesAPI.class)
@Properties({
        @Property(name = Constants.SERVICE_DESCRIPTION, value = "Folder Profiles API services"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
        @Property(name = "process.label", value = "Folder Profiles API")
})
/**
 * This class is a controller for api and has all the logic for folder profiles. This contains create, get, update and delete methods
 */
public class FolderProfilesAPI {
    // JSON keys shared by the request payloads and the response maps built in getProfileMap.
    public final static String PATHS = "paths";
    public final static String USERS = "users";
    public final static String CONDITIONALPROFILES = "conditionalprofiles";
    // Search root for the global-profile case in the ditamap queries, and the extension passed to
    // findFilesWithExtension.
    public static final String CONTENT_DAM = "/content/dam";
    public static final String DITAMAP_EXTN = ".ditamap";

    // Keys for template id lists and schematron data. The same strings name the payload fields
    // read in create and update and the entries written by getProfileMap and addTemplateData.
    private final String TEMPLATES = "templates";
    private final String MAP_TEMPLATES = "map_templates";
    private final String PDF_TEMPLATES = "pdf_templates";
    private final String SCHEMATRON_FILES = "schematron_files"; //NOSONAR
    private final String SCHEMATRON_SETTINGS = "schematron_settings"; //NOSONAR
    // Serialises the success bodies and profile maps, and parses translation_config into a
    // TranslationConfig.
    private final Gson GSON = new Gson();

    protected final static Logger LOG = LoggerFactory.getLogger(FolderProfilesAPI.class);
    // Maps folder paths to the profile that owns them, keyed by segments without the leading
    // slash: '/content/dam/docs' becomes ['content','dam','docs'] holding {id}. The field is null
    // until initializeTrie runs, and each method that uses it dereferences it directly, so
    // initializeTrie must be called first. This state is shared by all requests.
    private Trie<String> trie = null;

    // translationUtils supplies the supported language list for validateLanguageGroup.
    // templatesConfig supplies the template details for addTemplateData, and textAndTagCommands
    // receives the AI indexing calls after create and delete.
    @Reference
    private TranslationUtils translationUtils;
    @Reference
    private TemplatesConfig templatesConfig;
    @Reference
    private TextAndTagCommands textAndTagCommands;



    /**API to initialize trie
     *
     */
    public void initializeTrie(Session session, ResourceResolver fmditaResolver)
    {
        // Rebuilds the index from scratch: a new trie replaces the old one, so paths of profiles
        // that no longer exist drop out.
        List<FolderProfile> profiles = FolderProfileService.getFolderProfiles(session, fmditaResolver);
        trie = new Trie<>();
        // An exception stops the loop and is only logged. The trie then keeps the profiles
        // inserted before the failure.
        try {
            for(FolderProfile profile: profiles)
            {
                List<String> profilePaths = profile.getPaths();
                // Every path of one profile shares this single {id} object.
                JSONObject obj = new JSONObject().put("id", profile.getId());
                if (profilePaths == null) {
                    continue;
                }
                for(String profilePath:profilePaths)
                {
                    if (profilePath != null)
                    {
                        // One leading slash is removed if present. '/content/dam/a' and
                        // 'content/dam/a' are both stored as ['content','dam','a'].
                        String path = profilePath.startsWith("/") ? profilePath.substring(1) : profilePath;
                        trie.insert(path.split("/"), obj);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            LOG.error("Error in initializing trie for folder profiles {}", ex.getMessage());
            LOG.debug("Error in initializing trie for folder profiles", ex);
        }
    }

    /** API to create a folder profile.
     *
     * Payload structure :
     *
     * { profile : JSONString({ id, name, paths : [], users : [] }) }.
     *
     */
    public void createFolderProfile(SlingHttpServletRequest request, SlingHttpServletResponse response, ResourceResolver fmditaResolver) throws IOException {
        Session session = null;
        try {
            UserManager userManager = fmditaResolver.adaptTo(UserManager.class);
            // Only a global administrator, as judged by ACLUtils.isAdmin for the remote user, may
            // create. Anyone else gets 403 before any parameter is read.
            boolean isGlobalAdmin = ACLUtils.isAdmin(userManager.getAuthorizable(request.getRemoteUser()), userManager);
            if (!isGlobalAdmin)
            {
                String errMSG = "Only administrators can create folder profiles";
                sendError(response, HttpServletResponse.SC_FORBIDDEN, errMSG);
                return;
            }

            // duplicateProfileId is optional. When it is present, the settings of that stored
            // profile are copied further down.
            String profileStr = request.getParameter("profile");
            String duplicateProfileId = request.getParameter("duplicateProfileId");

            if(profileStr == null)
            {
                // ApplicationException falls through to the generic catch and becomes a 400
                // carrying its message.
                throw new ApplicationException("No Profile mentioned");
            }

            // The request's own session is used for repository reads and writes. fmditaResolver
            // backs the user manager and is passed to group creation.
            session = request.getResourceResolver().adaptTo(Session.class);
            JSONObject profileObj = new JSONObject(profileStr);
            // id and name are required. getString throws JSONException when either is missing, and
            // the caller gets 'Malformed form data'.
            String profileId = profileObj.getString("id");
            String profileName = profileObj.getString("name");

            List<String> folderPaths = new ArrayList<>();

            // Each element of paths is read as a string. If the key is absent the list stays
            // empty, and validateNameAndPaths then rejects it.
            if(profileObj.has(PATHS))
            {
                JSONArray jsonArray = profileObj.getJSONArray(PATHS);

                for (int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    String path = jsonArray.getString(i);
                    folderPaths.add(path);
                }

            }

            // The first problem found comes back as text, and a non-null result aborts creation
            // before any group is made.
            String errorMsg = validateNameAndPaths(profileId, profileName, folderPaths, session, fmditaResolver);

            if(errorMsg != null)
            {
                throw new ApplicationException(errorMsg);
            }

            Set<String> userIds = new HashSet<>();

            // users holds objects whose id is collected. Duplicate ids collapse in the set.
            if(profileObj.has(USERS))
            {
                JSONArray users = profileObj.getJSONArray(USERS);
                for(int i = 0; i< users.length(); i++)
                {
                    JSONObject user = users.getJSONObject(i);
                    userIds.add(user.getString("id"));
                }
            }

            // Raw List to match the return type of jsonToConditionalAttributes. It stays empty
            // when the key is absent or the conversion returns null.
            List attributes = new ArrayList<>();

            if(profileObj.has(CONDITIONALPROFILES))
            {
                List attributesList = FolderProfileService.jsonToConditionalAttributes(profileObj.getJSONArray(CONDITIONALPROFILES));
                if (attributesList != null) {
                    attributes = attributesList;
                }
            }

            // Each template key holds objects whose id is kept. An absent key yields an empty
            // list.
            List<String> topicTemplates = getTemplateData(profileObj, TEMPLATES);
            List<String> mapTemplates = getTemplateData(profileObj, MAP_TEMPLATES);
            List<String> pdfTemplates = getTemplateData(profileObj, PDF_TEMPLATES);

            // The create payload never supplies a translation config. It stays null unless it is
            // copied from a source profile.
            TranslationConfig translationConfig = null;
            List<String> aiConfigContent = profileObj.has("ai_config_content")
                ? getValidAiConfigContent(profileObj.getJSONArray("ai_config_content")) : null;
            // AI settings default to 4 suggestions and 40 minimum characters when absent. The
            // getInt values widen to long.
            long aiMaxSuggestions = profileObj.has("ai_max_suggestions") ? profileObj.getInt("ai_max_suggestions") : 4;
            long aiMinCharacters = profileObj.has("ai_min_chars") ? profileObj.getInt("ai_min_chars") : 40;

            FolderProfile profile = new FolderProfile();
            profile.setId(profileId);
            profile.setName(profileName);
            profile.setPaths(folderPaths);
            // Called with the id, name and paths already set on the profile and the collected user
            // ids. The returned id is checked below.
            String groupId = FolderProfileService.createGroup(profile, userIds, fmditaResolver);

            // When a source profile is given, its conditional attributes, templates,
            // translation config and AI settings replace the values from the payload. The id,
            // name, paths and users come from the request, and the group created just above
            // stays with this profile.
            if (duplicateProfileId != null && !duplicateProfileId.isEmpty()) {
                String profilePath = "/var/dxml/folderprofiles/" + duplicateProfileId;
                // For an unknown source id, getNode throws PathNotFoundException, a
                // RepositoryException, so the response is the 'Error in creating Folder profile'
                // 400.
                Node profileNode = session.getNode(profilePath);
                FolderProfile srcProfile = FolderProfileService.getFolderProfileByNode(profileNode);
                attributes = srcProfile.getConditionalProfiles();
                topicTemplates = srcProfile.getTopicTemplates();
                mapTemplates = srcProfile.getMapTemplates();
                pdfTemplates = srcProfile.getPdfTemplates();
                translationConfig = srcProfile.getTranslationConfig();
                aiConfigContent = srcProfile.getAiConfigContent();
                aiMaxSuggestions = srcProfile.getAiMaxSuggestions();
                aiMinCharacters = srcProfile.getAiMinCharacters();
            }
            // The group id comes from createGroup. A null id stops creation before anything is
            // saved.
            if(groupId == null)
            {
                throw new ApplicationException("Error occurred while creating folder-admins group for new profile");
            }

            profile.setGroupId(groupId);
            profile.setConditionalProfiles(attributes);
            profile.setTopicTemplates(topicTemplates);
            profile.setMapTemplates(mapTemplates);
            profile.setPdfTemplates(pdfTemplates);
            profile.setTranslationConfig(translationConfig);
            profile.setAiConfigContent(aiConfigContent);
            profile.setAiMaxSuggestions(aiMaxSuggestions);
            profile.setAiMinCharacters(aiMinCharacters);
            FolderProfileService.saveToPath(profile, session);

            // New paths enter the trie only after saveToPath returns, so a failed save leaves the
            // index untouched. substring(1) drops the leading slash, as initializeTrie does.
            JSONObject obj = new JSONObject().put("id", profileId);
            for(String folderPath:folderPaths)
            {
                trie.insert(folderPath.substring(1).split("/"), obj);
            }

            // Both the service resolver and the request session are persisted, in this order.
            fmditaResolver.commit();
            session.save();
            // The new profile's AI config paths go in the first list and the second list is empty.
            // deleteFolderProfile passes them the other way round.
            textAndTagCommands.folderProfileIndexing(profile.getAiConfigContent(), new ArrayList<>());
            //updating ui_config.json file for the created profile
            if (!setUIConfigJson(session, profileId)) {
                throw new ApplicationException("Error occurred while creating ui_config.json file for new profile");
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            // The success body is the JSON literal true.
            response.getWriter().print(GSON.toJson(true));
        }
        catch (RepositoryException e)
        {
            String errMsg = "Error in creating Folder profile: ";
            LOG.warn("Error:", e);
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
        }
        catch (JSONException e)
        {
            String errMsg = "Malformed form data";
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
            LOG.warn("Error:", e);
        }
        catch (Exception e)
        {
            String errMsg = "Error: " + e.getMessage();
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
            LOG.warn("Error:", e);
        }
        finally {
            // Runs on every path, including the early 403 return, where session is still null.
            if(session != null) session.logout();
        }
    }

    /**
     * Reads the ids of the template objects stored under the given key.
     */

    private List<String> getTemplateData(JSONObject profileObj, String templateType) throws JSONException {
        // Each element must be an object carrying id, and order is kept. An absent key gives an
        // empty list, so callers that must tell absent from empty check has() first, as
        // updateFolderProfile does.
        List<String> templates = new ArrayList<>();
        if(profileObj.has(templateType)) {
            JSONArray jsonArray = profileObj.getJSONArray(templateType);

            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                templates.add(obj.getString("id"));
            }

            return templates;
        } else {
            return templates;
        }
    }

    /**
     * This method will set ui_config.json file to path /var/dxml/folderprofiles/{id}/XmlEditorConfigs.
     * path of the global profile's ui_config.json is checked -> if exists,
     * then it is simply copied to new location
     * if not,
     * then the ui_config.json from clientlibs folder is copied to the location
     * @param session
     * @param id, the profile id
     * @return, boolean
     */

    @VisibleForTesting
    boolean setUIConfigJson(Session session, String id) {
        // Starts true and turns false on any exception, which is logged rather than thrown.
        boolean configSaved = true;
        String uploadPath = "/var/dxml/folderprofiles/" + id + "/" + "XmlEditorConfigs";
        InputStream inFile = null;
        try {
            Node configNode;
            // The global profile's stored config takes precedence, and the copy under /libs is the
            // fallback. If neither node exists, getNode throws and the method returns false.
            if (session.nodeExists("/var/dxml/folderprofiles/global-profile/XmlEditorConfigs/ui_config.json")) {
                configNode = session.getNode("/var/dxml/folderprofiles/global-profile/XmlEditorConfigs/ui_config.json");
            } else {
                configNode = session.getNode("/libs/fmdita/clientlibs/clientlibs/xmleditor/ui_config.json");
            }
            // Reads the source file's jcr:data through its content node as a string, then encodes
            // it back to UTF-8 bytes for the new binary.
            Node contentNode = FileUtils.getContentNode(configNode);
            inFile = contentNode.getProperty(JcrConstants.JCR_DATA).getBinary().getStream();

            String inFileString = XUtils.convertStreamToString(inFile);

            String newFile = uploadPath + "/" + "ui_config.json";
            ValueFactory factory = session.getValueFactory();
            InputStream is = new ByteArrayInputStream(inFileString.getBytes(StandardCharsets.UTF_8.toString()));
            Binary binary = factory.createBinary(is);
            Value value = factory.createValue(binary);

            // The target file node, with parent folders under /var/dxml/folderprofiles, is created
            // only when absent. Either way its jcr:data is then set to value, so an existing
            // ui_config.json is replaced.
            if(!session.nodeExists(newFile))
            {
                String parentPath = PathUtils.getNodeParentPath(newFile);
                NodeUtils.PrepareTargetHierarchy(session,
                        "/var/dxml/folderprofiles", parentPath, false);
                Node parentNode = session.getNode(parentPath);
                JcrUtils.putFile(parentNode, "ui_config.json", "application/json", is);
            }
            Node ntFileNode = session.getNode(newFile);
            Node ntResourceNode = ntFileNode.getNode(JcrConstants.JCR_CONTENT);
            ntResourceNode.setProperty(JcrConstants.JCR_DATA, value);

            // Saved here, separately from the caller's own save.
            session.save();
        } catch (Exception e) {
            configSaved = false;
            LOG.warn("[setUIConfigJson] Error in setting {}", "ui_config.json", e);
        }

        return configSaved;
    }

    /**
     * Reads the schematron file paths stored under the given key.
     */

    private List<String> getSchematronFilesData(JSONObject profileObj, String SchematronFiles) throws JSONException {
        // Reads each element as a string path, in order. An absent key gives an empty list.
        List<String> schematronFiles = new ArrayList<>();
        if(profileObj.has(SchematronFiles)) {
            JSONArray jsonArray = profileObj.getJSONArray(SchematronFiles);

            for(int i = 0; i < jsonArray.length(); i++) {
                String obj = jsonArray.getString(i);
                schematronFiles.add(obj);
            }

            return schematronFiles;
        } else {
            return schematronFiles;
        }
    }

    // Copies each key of the nested object together with its boolean value. getBoolean also
    // accepts the strings 'true' and 'false' and throws JSONException for other values, and an
    // absent key gives an empty map.
    private HashMap<String, Boolean> getSchematronSettingData(JSONObject jsonObject, String SchematronSettings) throws JSONException {
        HashMap<String, Boolean> schematronSetting = new HashMap<>();
        if(jsonObject.has(SchematronSettings)) {
            JSONObject jsonSchematronObject = jsonObject.getJSONObject(SchematronSettings);
            Iterator<String> keys = jsonSchematronObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                boolean schematronSettingValue = jsonSchematronObject.getBoolean(key);
                schematronSetting.put(key, schematronSettingValue);
            }

            return schematronSetting;
        } else {
            return schematronSetting;
        }
    }

    // Parses the object with Gson, then checks every language group. The first invalid group
    // throws, so no config is returned. A null config, or one without groups, is returned
    // unchecked.
    TranslationConfig getValidTranslationConfig(JSONObject translationConfigObj)
            throws JSONException, InvalidLanguageGroupException, TranslationException {

        TranslationConfig config = GSON.fromJson(translationConfigObj.toString(), TranslationConfig.class);

        if (config != null && CollectionUtils.isNotEmpty(config.getTranslationGroups())) {
            for (LanguageGroup languageGroup : config.getTranslationGroups()) {
                validateLanguageGroup(languageGroup);
            }
        }
        return config;
    }

    // Updates in two tiers. Name, paths and users change only for a global administrator working
    // on a profile other than global-profile, or for a user declared on the profile. The remaining
    // settings change for a global administrator or a member of the profile's group, each one only
    // when its key is present, so omitted keys keep their stored values. The profile is saved and
    // 200 returned even when neither tier applies.
    public void updateFolderProfile(SlingHttpServletRequest request, SlingHttpServletResponse response, ResourceResolver fmditaResolver) throws IOException {
        Session session = null;
        try {
            UserManager userManager = fmditaResolver.adaptTo(UserManager.class);
            boolean isGlobalAdmin = ACLUtils.isAdmin(userManager.getAuthorizable(request.getRemoteUser()), userManager);
            String profileStr = request.getParameter("profile");

            if(profileStr == null)
            {
                throw new ApplicationException("No Profile mentioned");
            }


            session = request.getResourceResolver().adaptTo(Session.class);
            JSONObject profileObj = new JSONObject(profileStr);
            String profileId = profileObj.getString("id");

            // Loads the stored profile. Its current paths are compared with the new ones below to
            // update the trie.
            FolderProfile profile = FolderProfile.fromId(session, profileId);

            // Collects the ids of the declared users. They are matched against the resolver's user
            // id, while isAdmin was checked against the remote user.
            Set<Authorizable> folderProfileAuthorizables = profile.getDeclaredUsers(userManager);
            Set<String> folderProfileAdminUsers = new HashSet<>();
            for(Authorizable user: folderProfileAuthorizables)
            {
                String userId = user.getID();
                folderProfileAdminUsers.add(userId);
            }

            String currentUser = request.getResourceResolver().getUserID();

            //Updating basic details of profile
            if( (isGlobalAdmin && !"global-profile".equals(profileId)) || folderProfileAdminUsers.contains(currentUser))
            {
                String profileName = profileObj.getString("name");

                List<String> folderPaths = new ArrayList<>();

                // Without paths in the payload the stored paths are kept. They are still validated
                // together with the new name.
                if(profileObj.has(PATHS))
                {
                    JSONArray jsonArray = profileObj.getJSONArray(PATHS);

                    for (int i=0;i<jsonArray.length();i++)
                    {
                        folderPaths.add(jsonArray.getString(i));
                    }
                }
                else
                {
                    folderPaths = profile.getPaths();
                }

                // Passing profileId lets the profile keep its own name and paths without clashing
                // with itself.
                String errorMsg = validateNameAndPaths(profileId, profileName, folderPaths, session, fmditaResolver);

                if(errorMsg != null)
                {
                    throw new ApplicationException(errorMsg);
                }

                profile.setName(profileName);

                //Update Folder paths
                for(String path: profile.getPaths())
                {
                    if(!folderPaths.contains(path))
                    {
                        trie.delete(path.substring(1).split("/"));
                    }
                }

                JSONObject obj = new JSONObject().put("id", profileId);
                for(String folderPath:folderPaths)
                {
                    if(!profile.getPaths().contains(folderPath))
                        trie.insert(folderPath.substring(1).split("/"), obj);
                }
                profile.setPaths(folderPaths);

                // Users are replaced only when the key is present. Ids are read with
                // String.valueOf, so numeric ids are accepted too.
                if(profileObj.has(USERS))
                {
                    Set<String> userIds = new HashSet<>();
                    JSONArray users = profileObj.getJSONArray(USERS);
                    for(int i = 0; i< users.length(); i++)
                    {
                        JSONObject user = users.getJSONObject(i);
                        userIds.add(String.valueOf(user.get("id")));
                    }
                    FolderProfileService.updateUsers(userIds, profile, fmditaResolver);
                }
            }

            // Group membership is checked for the remote user against the group id stored on the
            // profile.
            boolean isFolderAdmin = ACLUtils.isGroupMember(request.getRemoteUser(), profile.getGroupId(), userManager);

            if(isGlobalAdmin || isFolderAdmin)
            {
                if(profileObj.has(CONDITIONALPROFILES))
                {
                    // Replaces the whole attribute list, unlike addAttributeProfiles, which
                    // appends.
                    List attributesList = FolderProfileService.jsonToConditionalAttributes(profileObj.getJSONArray(CONDITIONALPROFILES));
                    profile.setConditionalProfiles(attributesList);
                }

                if(profileObj.has(TEMPLATES)) {
                    profile.setTopicTemplates(getTemplateData(profileObj, TEMPLATES));
                }

                if(profileObj.has(MAP_TEMPLATES)) {
                    profile.setMapTemplates(getTemplateData(profileObj, MAP_TEMPLATES));
                }

                if(profileObj.has(PDF_TEMPLATES)) {
                    profile.setPdfTemplates(getTemplateData(profileObj, PDF_TEMPLATES));
                }

                if(profileObj.has(SCHEMATRON_FILES)) {
                    profile.setSchematronFiles(getSchematronFilesData(profileObj, SCHEMATRON_FILES));
                }

                if(profileObj.has(SCHEMATRON_SETTINGS)) {
                    profile.setSchematronSettings(getSchematronSettingData(profileObj, SCHEMATRON_SETTINGS));
                }

                if(profileObj.has("translation_config")) {
                    // Validation happens before saveToPath. An invalid language group throws
                    // InvalidLanguageGroupException, which is answered with its own 400 message,
                    // and the repository is not written.
                    TranslationConfig config = getValidTranslationConfig(profileObj.getJSONObject("translation_config"));
                    profile.setTranslationConfig(config);
                }
                if (profileObj.has("ai_config_content")) {
                    List<String> pathList = getValidAiConfigContent(profileObj.getJSONArray("ai_config_content"));
                    profile.setAiConfigContent(pathList);
                }
                // The two AI numbers are stored only when present. There are no defaults here,
                // unlike in create.
                if (profileObj.has("ai_max_suggestions")) {
                    profile.setAiMaxSuggestions(profileObj.getInt("ai_max_suggestions"));
                }
                if (profileObj.has("ai_min_chars")) {
                    profile.setAiMinCharacters(profileObj.getInt("ai_min_chars"));
                }
            }

            FolderProfileService.saveToPath(profile, session);
            fmditaResolver.commit();
            session.save();
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(GSON.toJson(true));

        }
        catch (RepositoryException e)
        {
            String errMsg = "Error in updating Folder profile: ";
            LOG.warn("Error: ", e);
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
        }
        catch (JSONException e)
        {
            String errMsg = "Malformed form data";
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
            LOG.warn("Error: ", e);
        } catch (InvalidLanguageGroupException e) {
            String errMsg = "Error in language groups: " + e.getMessage();
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
            LOG.warn("Error: ", e);
        } catch (Exception e) {
            String errMsg = "Error: " + e.getMessage();
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
            LOG.warn("Error: ", e);
        }
        finally {
            if(session != null) session.logout();
        }
    }

    // Copies each element as a string, in order, with no further checks.
    private List<String> getValidAiConfigContent(JSONArray pathsObj) throws JSONException {
        List<String> allowedPaths = new ArrayList<>();
        for (int i = 0; i < pathsObj.length(); i++) {
            String path = pathsObj.getString(i);
            allowedPaths.add(path);
        }

        return allowedPaths;
    }

    // Loads the node directly under /var/dxml/folderprofiles/{id} with the request session. A
    // missing node ends in the catch as a 400 whose message is 'Error: ' followed by the exception
    // text, and the success body is the getProfileMap result.
    public void getFolderProfilebyId(String id, SlingHttpServletRequest request, SlingHttpServletResponse response, ResourceResolver fmditaResolver) throws IOException {
        Session session = null;
        try {
            session = request.getResourceResolver().adaptTo(Session.class);

            String profilePath = "/var/dxml/folderprofiles/" + id;
            Node profileNode = session.getNode(profilePath);

            FolderProfile profile = FolderProfileService.getFolderProfileByNode(profileNode);

            if(profile == null)
            {
                throw new ApplicationException("Error in getting folder profiles");
            }

            Map<String, Object> profileMap = getProfileMap(profile, fmditaResolver, request);

            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(GSON.toJson(profileMap));
        }
        catch (Exception e) {
            String errMsg = "Error: " + e.getMessage();
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
            LOG.warn("Error:", e);
        }
        finally {
            if(session != null) session.logout();
        }
    }

    // API to get count of ditamaps for given paths
    public void getDitamapCount(String id, SlingHttpServletRequest request, SlingHttpServletResponse response, ResourceResolver fmditaResolver) throws IOException {
        Session session = null;
        try {
            session = request.getResourceResolver().adaptTo(Session.class);

            String profilePath = "/var/dxml/folderprofiles/" + id;
            Node profileNode = session.getNode(profilePath);
            FolderProfile profile = FolderProfileService.getFolderProfileByNode(profileNode);
            String childrenPaths = null;
            String fileNames = "";
            // A normal profile searches each of its own paths, while global-profile searches all
            // of /content/dam. Both exclude the subfolders that the trie assigns to profiles below
            // the searched path.
            if (!id.equals("global-profile")) {
                List<String> files = new ArrayList<>();
                for (String path : profile.getPaths()) {
                    childrenPaths = getChildrenPathsToExclude(path);
                    String temp = FileUtils.findFilesWithExtension(path, DITAMAP_EXTN, childrenPaths, session);
                    // Empty results are skipped so the join adds no empty segments.
                    if (temp != null && !temp.isEmpty()) {
                        files.add(temp);
                    }
                }
                fileNames = String.join(";", files);
            } else {
                childrenPaths = getChildrenPathsToExclude(CONTENT_DAM);
                fileNames = FileUtils.findFilesWithExtension(CONTENT_DAM, DITAMAP_EXTN, childrenPaths, session);
            }
            // The joined string is split on ';' to count. Example:
            // '/content/dam/a/x.ditamap;/content/dam/a/y.ditamap' and '/content/dam/b/z.ditamap'
            // join to three entries and count 3. An empty string counts 0 instead of the single
            // empty element that split would return.
            String[] maps = (!fileNames.isEmpty()) ? fileNames.split(";"):new String[0];

            Map<String, Object> countMap = new HashMap<>();
            countMap.put("count", maps.length);

            if (profile == null) {
                throw new ApplicationException("Error in getting folder profiles");
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(GSON.toJson(countMap));
        } catch (Exception e) {
            String errMsg = "Error: " + e.getMessage();
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
            LOG.warn("Error: ", e);
        } finally {
            if(session != null) session.logout();
        }
    }

    // Applies the presets in the profile's presets.json to each ditamap, found with the same
    // search as getDitamapCount. presetNames and overwrite are handed unchanged to
    // addPresetsToExistingMap for every map. Every exception, including the missing presets.json
    // case, is logged and not rethrown, so the caller learns nothing of a failure.
    public void updateOutputPresets(String id, String presetNames, String overwrite, Session session) {
        try {
            LOG.debug("Starting applying preset changes");
            String profilePath = "/var/dxml/folderprofiles/" + id;
            String presetsJsonPath = profilePath + "/" + "presets.json";
            if(session.nodeExists(presetsJsonPath)) {
                JSONArray defaultOutputs = DefaultOutputPresets.readDefaultPresetsJson(session, presetsJsonPath);
                Node profileNode = session.getNode(profilePath);
                FolderProfile profile = FolderProfileService.getFolderProfileByNode(profileNode);
                String childrenPaths = null;
                String fileNames = "";
                if (!id.equals("global-profile")) {
                    List<String> files = new ArrayList<>();
                    for (String path : profile.getPaths()) {
                        childrenPaths = getChildrenPathsToExclude(path);
                        // Timings are nanoTime differences divided by 1,000,000 and logged in
                        // whole milliseconds at debug level. For example, 2,500,000 ns logs as 2.
                        long startTime = System.nanoTime();
                        String temp = FileUtils.findFilesWithExtension(path, DITAMAP_EXTN, childrenPaths, session);
                        long endTime = System.nanoTime();
                        LOG.debug("Time taken to query in apply presets operation for all ditamap for files {}", (endTime - startTime) / 1000000); //NOSONAR
                        if (temp != null && !temp.isEmpty()) {
                            files.add(temp);
                        }
                    }
                    fileNames = String.join(";", files);
                } else {
                    childrenPaths = getChildrenPathsToExclude(CONTENT_DAM);
                    long startTime = System.nanoTime();
                    fileNames = FileUtils.findFilesWithExtension(CONTENT_DAM, DITAMAP_EXTN, childrenPaths, session);
                    long endTime = System.nanoTime();
                    LOG.debug("Time taken to query in apply presets operation for all ditamap for files {}", (endTime - startTime) / 1000000); //NOSONAR
                }
                String[] maps = (!fileNames.isEmpty()) ? fileNames.split(";"):new String[0];

                OutputPresets outputpresets = new OutputPresets();
                // totalTime adds up each map's whole milliseconds, so a call shorter than one
                // millisecond adds 0.
                long totalTime = 0;
                for(String mapPath: maps) {
                    long startTime = System.nanoTime();
                    LOG.debug("Adding preset to mapPath {}", mapPath);
                    outputpresets.addPresetsToExistingMap(mapPath, defaultOutputs, presetNames, overwrite, session);
                    totalTime = totalTime + ((System.nanoTime() - startTime) / 1000000); //NOSONAR
                    LOG.debug("Time taken to apply changes to mapPath {} {}", mapPath, (System.nanoTime() - startTime) / 1000000); //NOSONAR
                }
                LOG.debug("Time taken to apply changes to presets {}", totalTime); //NOSONAR
            } else {
                throw new ApplicationException("Error in getting output presets for folder profile");
            }
        } catch (Exception e) {
            String errMsg = "Error: " + e.getMessage();
            LOG.warn("Error: ", e);
        }
    }

    // Returns a random type-4 UUID as text. Nothing here checks it against stored ids.
    public String getNewId()
    {
        return UUID.randomUUID().toString();
    }

    // Finds the trie node for path and collects every descendant path that carries a profile,
    // joined with ';'. Example: for /content/dam/a, profiles at /content/dam/a/b and
    // /content/dam/a/b/c give '/content/dam/a/b;/content/dam/a/b/c'. No node or no children gives
    // an empty string, and the path's own profile is left out because only its children are
    // walked.
    private String getChildrenPathsToExclude(String path)
    {
        Map<String, TrieNode<String>> children = trie.getChildren(path.substring(1).split("/"));
        List<String> childrenPaths = new ArrayList<>();

        if(children != null)
        {
            for(Map.Entry<String, TrieNode<String>> child:children.entrySet())
            {
                List<String> pathsWithFolderProfile = getSubtreePathsWithFolderProfiles(path + "/" + child.getKey(), child.getValue());
                childrenPaths.addAll(pathsWithFolderProfile);
            }
        }

        return String.join(";", childrenPaths);
    }

    // Depth-first walk. A path is added when its node holds an object, then each child is visited
    // with '/' and its segment appended. Intermediate nodes without an object add nothing but are
    // still walked.
    private List<String> getSubtreePathsWithFolderProfiles(String path, TrieNode<String> node)
    {
        List<String> result = new ArrayList<>();

        if(node.getObj() != null)
        {
            result.add(path);
        }

        Map<String, TrieNode<String>> children = node.getChildren();

        if(children == null) return result;

        for(Map.Entry<String, TrieNode<String>> currentNode: children.entrySet())
        {
            result.addAll(getSubtreePathsWithFolderProfiles(path + "/" + currentNode.getKey(), currentNode.getValue()));
        }

        return result;
    }

    public void getFolderProfiles(SlingHttpServletRequest request, SlingHttpServletResponse response, ResourceResolver fmditaResolver) throws IOException {
        Session session = null;
        try {
            session = request.getResourceResolver().adaptTo(Session.class);
            // Lists every stored profile through getProfileMap. A failure inside one profile only
            // leaves that profile's map partial, since getProfileMap catches its own errors.
            List<FolderProfile> profiles = FolderProfileService.getFolderProfiles(session, fmditaResolver);

            // A null list from the service is treated as an error. An empty list gives [].
            if(profiles == null)
            {
                throw new ApplicationException("Error in getting folder profiles");
            }

            List<Map<String, Object>> profilesList = new ArrayList<>();
            for(FolderProfile profile: profiles)
            {
                Map<String, Object> profileMap = getProfileMap(profile, fmditaResolver, request);
                profilesList.add(profileMap);
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(GSON.toJson(profilesList));

        }
        catch (Exception e) {
            String errMsg = "Error: " + e.getMessage();
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
            LOG.warn("Error: ", e);
        }
        finally {
            if(session != null) session.logout();
        }
    }

    // Builds the JSON-ready map for one profile. Paths, conditional profiles, schematron data,
    // translation config and AI content appear only when non-null, and the AI numbers only when
    // non-zero. Any exception is logged, and the map is returned with whatever was filled before
    // it.
    private Map<String, Object> getProfileMap(FolderProfile profile, ResourceResolver fmditaResolver,
                                              SlingHttpServletRequest request) {

        Map<String, Object> profileMap = new HashMap<>();
        Session session = null;
        try {
            session = request.getResourceResolver().adaptTo(Session.class);

            UserManager serviceUserManager = fmditaResolver.adaptTo(UserManager.class);

            profileMap.put("id", profile.getId());
            profileMap.put("name", profile.getName());
            if(profile.getPaths() != null) profileMap.put(PATHS, profile.getPaths());

            Set<Authorizable> users = profile.getDeclaredUsers(serviceUserManager);
            Set<Object> usersSet = new HashSet<>();
            for(Authorizable user: users)
            {
                try {
                    String userId = user.getID();
                    // A user with neither a given nor a family name gets ' ' from getUserName.
                    // That is blank, so the id is used as the name.
                    String userName = getUserName(user);
                    if (StringUtils.isBlank(userName)) {
                        userName = userId;
                    }
                    Map<String, String> userMap = new HashMap<>();
                    userMap.put("id", userId);
                    userMap.put("name", userName);
                    usersSet.add(userMap);
                }
                catch (RepositoryException e)
                {
                    LOG.error("Error: ", e);
                }
            }
            profileMap.put(USERS, usersSet);

            if(profile.getConditionalProfiles() != null)
            {
                List<Object> conditionalProfiles = FolderProfileService.conditionalAttributesToJson(profile.getConditionalProfiles());
                if(conditionalProfiles != null) profileMap.put(CONDITIONALPROFILES, conditionalProfiles);
            }
            if (profile.getSchematronFiles() != null) {
                profileMap.put(SCHEMATRON_FILES, profile.getSchematronFiles());
            }
            if (profile.getSchematronSettings() != null) {
                profileMap.put(SCHEMATRON_SETTINGS, profile.getSchematronSettings());
            }

            if (profile.getTranslationConfig() != null) {
                profileMap.put("translation_config", profile.getTranslationConfig());
            }
            if (profile.getAiConfigContent() != null) {
                profileMap.put("ai_config_content", profile.getAiConfigContent());
            }
            if (profile.getAiMaxSuggestions() != 0) {
                profileMap.put("ai_max_suggestions", profile.getAiMaxSuggestions());
            }
            if (profile.getAiMinCharacters() != 0) {
                profileMap.put("ai_min_chars", profile.getAiMinCharacters());
            }

            addTemplateData(session, profile, profileMap, DitaTemplates.Type.TOPIC);
            addTemplateData(session, profile, profileMap, DitaTemplates.Type.MAP);
            addTemplateData(session, profile, profileMap, DitaTemplates.Type.PDF);

            // isAdmin reports whether the remote user belongs to the profile's group, not whether
            // they are a global administrator.
            profileMap.put("isAdmin",
                    ACLUtils.isGroupMember(request.getRemoteUser(), profile.getGroupId(), serviceUserManager));
        } catch (Exception e) {
            String errMsg = "Error: " + e.getMessage();
            LOG.error(errMsg, e);
        }

        return profileMap;
    }

    /** Adds the details of the profile's templates of the given type to the profile map
     *
     * @param session
     * @param profile
     * @param profileMap
     * @param type
     */
    private void addTemplateData(Session session, FolderProfile profile, Map<String, Object> profileMap, DitaTemplates.Type type) {
        // Chooses the id list by type: TOPIC reads topic templates and MAP reads map templates.
        // PDF first takes the map list and then replaces it with the pdf list.
        List<String> templateIds = null;
        if(type == DitaTemplates.Type.TOPIC) {
            templateIds =  profile.getTopicTemplates();
        } else {
            templateIds = profile.getMapTemplates();
        }

        if (type == DitaTemplates.Type.PDF) {
            templateIds = profile.getPdfTemplates();
        }

        // Ids are resolved against templatesConfig for the same type. Ids not found are dropped,
        // order is kept, and each details map gets an id entry. A null id list leaves the key out
        // of profileMap.
        if(templateIds != null) {
            Map<String, ?> allTemplates = templatesConfig.getAllTemplates(session, type);

            List<Object> profileTemplates = new ArrayList<>();

            for(int i = 0; i < templateIds.size(); i++) {
                String templateId = templateIds.get(i);
                if(allTemplates.containsKey(templateId)) {
                    Map<String, Object> templateDetails = (Map<String, Object>) allTemplates.get(templateId);
                    templateDetails.put("id", templateId);
                    profileTemplates.add(templateDetails);
                }
            }

            switch (type) {
                case TOPIC: profileMap.put(TEMPLATES, profileTemplates); break;
                case MAP: profileMap.put(MAP_TEMPLATES, profileTemplates); break;
                case PDF: profileMap.put(PDF_TEMPLATES, profileTemplates); break;
                default: break;
            }
        }
    }

    // Only global administrators may delete; anyone else gets 403. The profile is read first
    // because its paths and AI content are needed after deleteProfile removes it.
    public void deleteFolderProfile(SlingHttpServletRequest request, SlingHttpServletResponse response, ResourceResolver fmditaResolver) throws IOException {
        Session session = null;
        try {
            UserManager userManager = fmditaResolver.adaptTo(UserManager.class);
            boolean isGlobalAdmin = ACLUtils.isAdmin(userManager.getAuthorizable(request.getRemoteUser()), userManager);
            if (!isGlobalAdmin)
            {
                String errMSG = "Only administrators can create folder profiles";
                sendError(response, HttpServletResponse.SC_FORBIDDEN, errMSG);
                return;
            }

            String id = request.getParameter("id");
            if(id == null){
                throw new ApplicationException("Profile ID not given");
            }

            session = request.getResourceResolver().adaptTo(Session.class);
            FolderProfile profile = FolderProfile.fromId(session, id);
            List<String> deletedAiPaths = profile.getAiConfigContent();
            List<String> paths = profile.getPaths();

            FolderProfileService.deleteProfile(id, session, fmditaResolver);
            // Removes each path's trie entry, so ditamap searches by other profiles no longer
            // exclude that folder. Null entries are skipped.
            for(String path: paths) {
                if(path != null){
                    trie.delete(path.substring(1).split("/"));
                }
            }

            textAndTagCommands.folderProfileIndexing(new ArrayList<>(), deletedAiPaths);
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(GSON.toJson(true));
        }
        catch (RepositoryException e)
        {
            String errMsg = "Error in deleting Folder profile: ";
            LOG.warn("Error: ", e);
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
        }
        catch (Exception e) {
            String errMsg = "Error: " + e.getMessage();
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
            LOG.warn("Error: ", e);
        }
        finally {
            if(session != null) session.logout();
        }
    }

    // Looks the profile up by name, not id. When the caller is neither a global administrator nor
    // a member of its group, the attributes stay as they were, but the profile is still saved and
    // 200 returned.
    public void addAttributeProfiles(SlingHttpServletRequest request, SlingHttpServletResponse response, ResourceResolver fmditaResolver) throws IOException {
        Session session = null;
        try {
            UserManager userManager = fmditaResolver.adaptTo(UserManager.class);

            String profileName = request.getParameter("profilename");
            if(profileName == null){
                throw new ApplicationException("No 'profilename' mentioned");
            }

            String conditionalAttributesStr = request.getParameter("conditionalprofiles");
            if(conditionalAttributesStr == null)
            {
                throw new ApplicationException("No 'conditionalprofiles' mentioned");
            }

            session = request.getResourceResolver().adaptTo(Session.class);
            JSONArray conditionalAttributesObj = new JSONArray(conditionalAttributesStr);

            FolderProfile profile = FolderProfile.fromName(session, profileName);

            // A null lookup result gets its own 400 message before any permission check, so a
            // caller who is not an administrator also sees that message for an unknown name.
            if(profile == null)
            {
                throw new ApplicationException("No profile exists for the provided profile name");
            }

            boolean isGlobalAdmin = ACLUtils.isAdmin(userManager.getAuthorizable(request.getRemoteUser()), userManager);
            boolean isFolderAdmin = ACLUtils.isGroupMember(request.getRemoteUser(), profile.getGroupId(), userManager);

            if(isGlobalAdmin || isFolderAdmin)
            {
                List attributesList = profile.getConditionalProfiles();
                if (attributesList == null) {
                    attributesList = new ArrayList<>();
                }
                List newAttributesList = FolderProfileService.jsonToConditionalAttributes(conditionalAttributesObj);
                // New attributes are appended to the existing list, so duplicates are kept. If the
                // profile has no list yet, getConditionalProfiles may return null, and a new list
                // is started.
                attributesList.addAll(newAttributesList);
                profile.setConditionalProfiles(attributesList);
            }

            FolderProfileService.saveToPath(profile, session);
            fmditaResolver.commit();
            session.save();

            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(GSON.toJson(true));
        }
        catch (RepositoryException e)
        {
            String errMsg = "Error in adding attribute profiles: ";
            LOG.warn("Error: ", e);
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
        }
        catch (JSONException e) {
            String errMsg = "Malformed form data";
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
            LOG.warn("Error: ", e);
        }
        catch (Exception e) {
            String errMsg = "Error: " + e.getMessage();
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
            LOG.warn("Error: ", e);
        }
        finally {
            if(session != null) session.logout();
        }
    }

    /**
     * Writes a technical error with the given status code and message as JSON to the response.
     */
    private void sendError(SlingHttpServletResponse response, int errCode, String errMsg)
    {
        // Wraps the message as a TECHNICAL_ERROR, logs it and writes it as JSON with the given
        // status.
        DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, errMsg);
        LOG.warn("Error: {}", error);
        ResponseUtils.updateStatusOfResponse(response, errCode, error.toString(), "application/json;charset=utf-8");
    }

    // Reads the first value of profile/givenName and profile/familyName on the authorizable, with
    // an empty string for each one that is absent, and joins them with a space. Example: a given
    // name 'Given' alone yields 'Given '.
    private String getUserName(Authorizable user) throws RepositoryException {
        String firstNameProp = "./profile/givenName";
        String lastNameProp = "./profile/familyName";

        String firstName = user.getProperty(firstNameProp) != null ? user.getProperty(firstNameProp)[0].getString(): "";
        String lastName = user.getProperty(lastNameProp) != null ? user.getProperty(lastNameProp)[0].getString(): "";
        return firstName + " " + lastName;
    }

    // Returns the first problem found as a message, or null when everything is valid. An empty
    // path list fails first. Other profiles are then checked in the order the service returns
    // them: a matching name, or any path equal to one of theirs, fails. The profile with the same
    // id is skipped, and only exact string equality counts, so '/content/dam/a' and
    // '/content/dam/a/b' do not clash.
    private String validateNameAndPaths(String profileId, String profileName, List<String> folderPaths, Session session, ResourceResolver fmditaResolver)
    {
        if(folderPaths.size() == 0)
        {
            return "Profile should contain atleast one folder path";
        }

        // Reads all stored profiles from the repository on every call.
        List<FolderProfile> existingProfiles = FolderProfileService.getFolderProfiles(session, fmditaResolver);

        for(FolderProfile existingProfile: existingProfiles)
        {
            if(profileId.equals(existingProfile.getId())) continue;

            if(profileName.equals(existingProfile.getName()))
            {
                return "Profile with same name exists";
            }

            List<String> paths = existingProfile.getPaths();

            if(paths != null)
            {
                for(String folderPath:folderPaths)
                {
                    if (paths.contains(folderPath))
                    {
                        return ("Profile '" + existingProfile.getName() + "' already exists for path '" + folderPath + "'");
                    }
                }
            }
        }

        return null;
    }

    // Checks in order that the group is present, its name is not blank, its codes are not empty,
    // and every code appears among the codes from getAllAemSupportedLanguages. The first failing
    // check throws. Example: codes {'en','zz'}, when only 'en' is listed, fail the last check.
    void validateLanguageGroup(LanguageGroup languageGroup)
            throws TranslationException, InvalidLanguageGroupException {
        if (languageGroup == null) {
            throw new InvalidLanguageGroupException("languageGroup is null");
        }
        if (StringUtils.isBlank(languageGroup.getGroupName())) {
            throw new InvalidLanguageGroupException("groupName in languageGroup is blank");
        }
        if (CollectionUtils.isEmpty(languageGroup.getLanguageCodes())) {
            throw new InvalidLanguageGroupException("languageCodes in languageGroup is empty");
        }

        Set<String> languageCodes = languageGroup.getLanguageCodes();
        Set<String> allAemSupportedLanguageCodes = translationUtils.getAllAemSupportedLanguages().stream()
                .map(SupportedLanguageDto::getLangCode)
                .collect(Collectors.toSet());
        if (!allAemSupportedLanguageCodes.containsAll(languageCodes)) {
            throw new InvalidLanguageGroupException("languageCodes in languageGroup is not supported");
        }
    }

    // Unbind clears the field only when it still holds the instance being unbound, so a
    // replacement bound before the old one is released stays in place.
    protected void bindTranslationUtils(TranslationUtils utils) {
        this.translationUtils = utils;
    }

    protected void unbindTranslationUtils(TranslationUtils utils) {
        if (this.translationUtils == utils) {
            this.translationUtils = null;
        }
    }

    protected void bindTemplatesConfig(TemplatesConfig templatesConfig) {
        this.templatesConfig = templatesConfig;
    }

    // Uses the same identity check as unbindTranslationUtils.
    protected void unbindTemplatesConfig(TemplatesConfig templatesConfig) {
        if (this.templatesConfig == templatesConfig) {
            this.templatesConfig = null;
        }
    }

    protected void bindTextAndTagCommands(TextAndTagCommands textAndTagCommands) {
        this.textAndTagCommands = textAndTagCommands;
    }

    // Uses the same identity check, so an unbind call with a different instance leaves the current
    // textAndTagCommands in place.
    protected void unbindTextAndTagCommands(TextAndTagCommands textAndTagCommands) {
        if (this.textAndTagCommands == textAndTagCommands) {
            this.textAndTagCommands = null;
        }
    }

}
