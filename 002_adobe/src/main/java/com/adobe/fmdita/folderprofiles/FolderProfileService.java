/*
 * Stores folder profiles as child nodes of /var/dxml/folderprofiles in a JCR repository and
 * converts them to and from FolderProfile objects. saveToPath writes lists as their toString form
 * and maps and attributes as Gson JSON, and getFolderProfileByNode reverses this by stripping the
 * brackets and splitting on ", ". getFolderProfiles loads valid nodes, seeds profiles from
 * /var/dxml/conditionalprofiles when none are valid, and makes sure a "global-profile" exists with
 * default templates, editor configs and presets. Path lookups pick the profile with the longest
 * matching folder. Merge methods combine global, local and subject-scheme attributes by name, and
 * group helpers keep each profile's admin user group in step.
 */
package com.adobe.fmdita.folderprofiles;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.aem.guides.utils.ReportUtils;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.ItemType;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.EnumerationDef;
import com.adobe.fmdita.ditacore.SubjectDef;
import com.adobe.fmdita.ditacore.SubjectSchemeDocument;
import com.adobe.fmdita.folderprofiles.dto.ProfileConditionsResponseDto;
import com.adobe.fmdita.folderprofiles.translation.TranslationConfig;
import com.adobe.fmdita.profiles.conditionalattributes.Attribute;
import com.adobe.fmdita.profiles.conditionalattributes.ValueLabel;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.Workspace;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The three references below are injected into the component instance, so static methods cannot
 * use them; only the instance methods that need JSON parsing, child copying or reference reports
 * depend on them.
 */
@Component(service = FolderProfileService.class)
public class FolderProfileService {
    /**
     * Parses and writes the XmlEditorConfig arrays in updateFolderProfileXmlEditorConfig.
     */
    @Reference
    private JsonUtils jsonUtils;

    /**
     * Copies the default editor config children in copyDefaultXmlEditorConfigs.
     */
    @Reference
    private NodeUtils nodeUtils;

    /**
     * Supplies the map and topic references that getMergedProfileForDitamap pages through with
     * limit and offset.
     */
    @Reference
    private ReportUtils reportUtils;

    protected static final Logger LOG = LoggerFactory.getLogger(FolderProfileService.class);
    /**
     * One shared Gson instance serializes conditional attributes, schematron settings and
     * translation config, and parses profileConfigs; Gson instances can be shared across threads.
     */
    private static final Gson GSON = new Gson();
    /**
     * Node property names for the template and schematron lists, stored in the bracketed "[a, b]"
     * form that getProfileDataAsList parses back.
     */
    private static final String TEMPLATES = "templates";
    private static final String MAP_TEMPLATES = "map_templates";
    private static final String PDF_TEMPLATES = "pdf_templates";
    private static final String SCHEMATRON_FILES = "schematron_files";
    private static final String SCHEMATRON_SETTINGS = "schematron_settings";
    /**
     * Target of a one-time move from EXISTING_DEFAULT_PRESETS, done in getFolderProfiles when the
     * global profile already exists.
     */
    private static final String GLOBAL_PROFILE_PRESETS = "/var/dxml/folderprofiles/global-profile/presets.json";
    private static final String EXISTING_DEFAULT_PRESETS = "/var/dxml/config/presets.json";
    public static final String CONDITIONALPROFILES = "conditionalprofiles";
    public static final String PATHS = "paths";
    public static final String GROUP_ID = "groupId";
    public static final String LABEL = "label";
    public static final String BACKCOLOR = "backcolor";
    public static final String VALUE = "value";
    public static final String VALUES = "values";
    public static final String PROFILE_CONFIGS = "profileConfigs";
    public static final String COLOR = "color";
    public static final String GROUP = "group";
    /**
     * Property on the /var/dxml/folderprofiles node itself, holding the default editor configs
     * JSON that is copied into a profile's profileConfigs or merged into it.
     */
    private static final String DEFAULT_XML_EDITOR_CONFIG = "globalDefaultConfigs";
    /**
     * Source folder whose children copyDefaultXmlEditorConfigs copies under
     * /var/dxml/folderprofiles/config.
     */
    public static final String DEFAULT_CONFIG_PATH = "/libs/fmdita/resources/folderprofiles/xmleditor/defaultConfigs";

    /**
     * Stores the given profile at the correct location.
     * A profile's location is determined by its id, not name.
     * Note this *does not* save the changes to the repository.
     * @param profile The folder profile to save
     * @param session A JCR session
     * @return true if the profile is successfully saved
     * @throws RepositoryException
     */
    public static boolean saveToPath(FolderProfile profile, Session session) throws RepositoryException {
        // Returns false without touching the repository when either argument is null.
        if(profile == null || session == null) {
            return false;
        }
        // Finds the node by its id property rather than by node name, so an existing profile is
        // updated in place wherever it lives.
        Node profileNode = findNodeById(profile.getId(), session);
        if(profileNode == null) {
            // A new profile needs the parent folder first; PrepareFolders creates it when it is
            // missing.
            if(!session.nodeExists("/var/dxml/folderprofiles")) {
                NodeUtils.PrepareFolders(session, "/var/dxml/folderprofiles", true);
            }
            Node parentNode = session.getNode("/var/dxml/folderprofiles");
            // The node name is the id when that name is free. A node of that name already present
            // must carry a different id, since findNodeById found none, so a random UUID is tried
            // until one is free. Lookups that build "/var/dxml/folderprofiles/" + id reach only
            // nodes named by the first branch.
            String nodeName = profile.getId();
            while(parentNode.hasNode(nodeName)) {
                nodeName = UUID.randomUUID().toString(); // someone is using this name, generate a random name to avoid conflict
            }
            // From here on the new and the existing node are handled the same, and each property
            // is overwritten.
            profileNode = parentNode.addNode(nodeName);
        }
        try {
            profileNode.setProperty("id", profile.getId());
            profileNode.setProperty("name", profile.getName());
            List<String> paths = profile.getPaths();
            // clear the older single "path" property, "paths" replaces it
            if (profileNode.hasProperty("path")) {
                // Setting a JCR property to null removes it, so only "paths" stays as the path
                // store; getFolderProfileByNode falls back to "path" only when "paths" is missing.
                profileNode.getProperty("path").setValue((String)null);
            }
            // Lists are stored as List.toString: ["/content/a", "/content/b"] becomes
            // "[/content/a, /content/b]". A null list writes null, which removes the property, so
            // the reader then leaves the field unset.
            profileNode.setProperty("paths", paths != null ? paths.toString() : null);
            profileNode.setProperty("groupId", profile.getGroupId());
            // conditional attributes are stored as a JSON array of attribute objects, serialized with Gson
            List<Object> conditionalProfiles = conditionalAttributesToJson(profile.getConditionalProfiles());
            // Attributes are first turned into plain maps and lists so the JSON keys match the
            // ones jsonToConditionalAttributes reads back.
            profileNode.setProperty("conditionalprofiles", conditionalProfiles != null ? GSON.toJson(conditionalProfiles) : null);
            List<String> templates = profile.getTopicTemplates();
            List<String> mapTemplates = profile.getMapTemplates();
            List<String> pdfTemplates = profile.getPdfTemplates();
            List<String> schematronFiles = profile.getSchematronFiles();
            HashMap<String, Boolean> schematronSettings = profile.getSchematronSettings();
            profileNode.setProperty(TEMPLATES, templates != null ? templates.toString() : null);
            profileNode.setProperty(MAP_TEMPLATES, mapTemplates != null ? mapTemplates.toString() : null);
            profileNode.setProperty(PDF_TEMPLATES, pdfTemplates != null ? pdfTemplates.toString() : null);
            profileNode.setProperty(SCHEMATRON_FILES, schematronFiles != null ? schematronFiles.toString() : null);
            profileNode.setProperty(SCHEMATRON_SETTINGS, schematronSettings != null ? GSON.toJson(schematronSettings) : null);
            // translation_config is always written; a profile without one gets the default with
            // all three flags false.
            profileNode.setProperty("translation_config",
                    profile.getTranslationConfig() != null? GSON.toJson(profile.getTranslationConfig()) : GSON.toJson(getDefaultTranslationConfiguration()));
            // The AI config content is stored via toString and read back as a string list by
            // getProfileDataAsList.
            profileNode.setProperty("ai_config_content", null != profile.getAiConfigContent() ? profile.getAiConfigContent().toString() : null);
            // Zero means unset: a count of 0 is stored as 4 suggestions and a minimum of 0 is
            // stored as 40 characters, the same defaults getFolderProfileByNode uses when the
            // properties are missing.
            profileNode.setProperty("ai_max_suggestions", profile.getAiMaxSuggestions() != 0 ? profile.getAiMaxSuggestions() : 4L);
            profileNode.setProperty("ai_min_chars", profile.getAiMinCharacters() != 0 ? profile.getAiMinCharacters() : 40L);

        } catch (RepositoryException e) {
            LOG.error("Error: ",e);
            return false;
        }
        return true;
    }

    /**
     * The default used by saveToPath when a profile has no translation config: no version-label
     * propagation, and the project is neither deleted nor disabled after completion.
     */
    public static TranslationConfig getDefaultTranslationConfiguration() {
        TranslationConfig result = new TranslationConfig();
        result.setPropagateVersionLabel(false);
        result.setDeleteProjectAfterCompletion(false);
        result.setDisableProjectAfterCompletion(false);
        return result;
    }

    /**
     * Finds the node in the crx repo associated with a given id.
     * @param id
     * @param session A JCR session
     * @return The node associated with the folder profile, or null if it doens't exist.
     */
    public static Node findNodeById(String id, Session session) {
        // A null session yields null, the same as a missing folder or an id that is not found.
        if(session == null) {
            return null;
        }
        try {
            if(!session.nodeExists("/var/dxml/folderprofiles")) {
                return null;
            }
            // Scans every child in a linear pass and returns the first one whose id property
            // equals the given id. A null id never matches because the comparison calls equals on
            // the stored string.
            Node parentNode = session.getNode("/var/dxml/folderprofiles");
            NodeIterator nodes = parentNode.getNodes();
            // cur is reset and reassigned each pass, so this simply visits each child once.
            for(Node cur = null; nodes.hasNext(); cur = null) {
                cur = nodes.nextNode();
                // A read failure on one child is logged and skipped so that the search continues
                // over the rest.
                try {
                    if(cur.hasProperty("id") && cur.getProperty("id").getString().equals(id)) {
                        return cur;
                    }
                } catch (RepositoryException e) {
                    LOG.error("Error: ", e);
                }
            }
            return null;
        } catch (RepositoryException e) {
            LOG.error("Error: ", e);
            return null;
        }
    }
    /**
     * Gets all valid folder profiles from the crx repo.
     * @param session A JCR session
     * @return A list of all valid folder profiles.
     */
    public static List<FolderProfile> getAllFolderProfiles(Session session) {
        // Filters to valid nodes and converts each of them. Unlike getFolderProfiles, it neither
        // creates the global profile nor drops conversions that returned null.
        return getAllValidProfileNodes(session).stream().map(FolderProfileService::getFolderProfileByNode).collect(Collectors.toList());
    }
    /**
     * Gets all folder profiles from the crx repo.
     * @param session A JCR session
     * @return A list of all available folder profiles. Returns null if the session is null.
     */

    public static List<FolderProfile> getFolderProfiles(Session session, ResourceResolver fmditaResolver) {
        // A null session, or a null node list, which only a null session produces, returns null
        // rather than an empty list.
        if(session == null) {
            return null;
        }
        List<Node> profileNodes = getAllProfileNodes(session);
        if(profileNodes == null) {
            return null;
        }
        List<FolderProfile> profiles = new ArrayList<FolderProfile>();
        // Only nodes that pass isValidProfileNode and convert without error are kept.
        for(Node profileNode : profileNodes) {
            if(isValidProfileNode(profileNode)) {
                FolderProfile profile = getFolderProfileByNode(profileNode);
                if(profile != null) {
                    profiles.add(profile);
                }
            }
        }

        // The legacy conditional profiles are converted only when no valid folder profile exists
        // yet, so this runs once per repository. With a null resolver, as getProfileByPath passes,
        // it adds nothing.
        if(profiles.size() == 0) {
            profiles.addAll(createFolderProfilesFromConditionalProfiles(fmditaResolver, profiles));
        }

        try {
            // Without a global profile one is created, saved and added. createGlobalProfile
            // returns null for a null resolver, so lookups made with a null resolver never create
            // it.
            if(!globalProfilePresent(profiles)) {
                FolderProfile globalProfile = createGlobalProfile(fmditaResolver);
                if (globalProfile != null) {
                    profiles.add(globalProfile);
                }
            } else {
                // When the global profile exists, it is reloaded and any template list stored as
                // absent is filled with the defaults. An empty stored list "[]" parses to an empty
                // list, not null, so it is left alone.
                FolderProfile globalProfile = getGlobalProfile(session);
                boolean bChange = false;
                if(globalProfile.getTopicTemplates() == null) {
                    bChange = true;
                    globalProfile.setTopicTemplates(TemplatesConfig.getDefaultTopicTemplateIds(session));
                }
                if(globalProfile.getMapTemplates() == null) {
                    bChange = true;
                    globalProfile.setMapTemplates(TemplatesConfig.getDefaultMapTemplateIds(session));
                }
                if(globalProfile.getPdfTemplates() == null) {
                    bChange = true;
                    globalProfile.setPdfTemplates(TemplatesConfig.getDefaultPDFTemplateIds(session));
                }
                // The profile is written back and saved only when something was filled in. The
                // list returned to the caller keeps the copy read earlier.
                if(bChange) {
                    FolderProfileService.saveToPath(globalProfile, session);
                    session.save();
                }

                // presets.json is moved only when the global-profile copy is absent and the old
                // copy exists, so repeated calls do nothing.
                if(!session.nodeExists(GLOBAL_PROFILE_PRESETS) && session.nodeExists(EXISTING_DEFAULT_PRESETS)) {
                    // Move existing presets.json to profiles directory if available.
                    session.move(EXISTING_DEFAULT_PRESETS, GLOBAL_PROFILE_PRESETS);
                }
            }

        } catch (RepositoryException e) {
            // Failures in creating, saving or moving are logged, and the profiles gathered so far
            // are still returned.
            LOG.error("Couldn't create global profile: ", e);
        }
        return profiles;
    }

    /**
     * Each legacy node under /var/dxml/conditionalprofiles becomes either the global profile, when
     * it is named "Global Profile" or has no paths, or one new folder profile for each of its
     * paths not yet owned. Its attributes are copied onto the resulting profiles, and they are
     * saved node by node.
     */
    private static List<FolderProfile> createFolderProfilesFromConditionalProfiles(ResourceResolver resolver, List<FolderProfile> existingProfiles) {
        // Load profiles from /var/dxml/conditionalprofiles
        List<FolderProfile> newProfiles = new ArrayList<FolderProfile>();
        // Without a resolver there is no session or user manager to work with, so an empty list is
        // returned.
        if (resolver == null) {
            return newProfiles;
        }
        Session session = resolver.adaptTo(Session.class);
        try {
            FolderProfile globalProfile = null;
            List<String> existingProfileIds = new ArrayList<String>();
            List<String> existingProfilePaths = new ArrayList<String>();
            List<String> existingProfileNames = new ArrayList<String>();
            // Ids and paths of profiles already present are collected so that generated ones do
            // not collide. Paths of the global profile are not reserved.
            for (FolderProfile profile: existingProfiles) {
                String profileId = profile.getId();
                existingProfileIds.add(profileId);
                if(!"global-profile".equals(profileId)) {
                    for (String path : profile.getPaths()) {
                        existingProfilePaths.add(path);
                    }
                }
            }
            if (session.nodeExists("/var/dxml/conditionalprofiles")) {
                Node conditionalProfileNode = session.getNode("/var/dxml/conditionalprofiles");
                NodeIterator iter = conditionalProfileNode.getNodes();
                while (iter.hasNext()) {
                    Node  profileNode = iter.nextNode();
                    // Legacy nodes without a name are skipped entirely.
                    if (profileNode.hasProperty("name")) {
                        String profileName = profileNode.getProperty("name").getValue().toString();
                        List<FolderProfile> profiles = new ArrayList<FolderProfile>();
                        // The global profile is created at most once per call and reused, so every
                        // legacy node that maps to it updates the same instance.
                        if (profileName.equals("Global Profile")) {
                            if (globalProfile == null) {
                                globalProfile = createGlobalProfile(resolver);
                            }
                            profiles.add(globalProfile);
                            existingProfileIds.add(globalProfile.getId());
                            existingProfileNames.add(globalProfile.getName());
                        } else {
                            // paths must be multi-valued here; an empty array sends the legacy
                            // node to the global profile below.
                            Value[] paths = profileNode.getProperty("paths").getValues();
                            // suffix is shared across all paths of this legacy node. For name
                            // "Docs" with three new paths, the names become "Docs", "Docs0",
                            // "Docs1", since each retry rebuilds from the base name with the next
                            // suffix.
                            int suffix = 0;
                            if (paths.length == 0) {
                                if (globalProfile == null) {
                                    globalProfile = createGlobalProfile(resolver);
                                }
                                profiles.add(globalProfile);
                                existingProfileIds.add(globalProfile.getId());
                                existingProfileNames.add(globalProfile.getName());
                            }
                            else {
                                for (Value pathVal : paths) {
                                    String path = pathVal.getString();
                                    // Blank paths and paths already owned, either beforehand or by
                                    // a profile generated earlier in this run, are skipped, so
                                    // each folder ends up in at most one profile.
                                    if (StringUtils.isEmpty(path) || existingProfilePaths.contains(path)) {
                                        continue;
                                    }
                                    FolderProfile profile = new FolderProfile();
                                    // A fresh UUID that is not among the known ids, so the new
                                    // node is named by its id in saveToPath.
                                    String profileId = getRandomId(existingProfileIds);
                                    profile.setId(profileId);
                                    String folderprofileName = profileName;
                                    while (existingProfileNames.contains(folderprofileName)) {
                                        folderprofileName = profileName + suffix;
                                        suffix ++;
                                    }

                                    profile.setName(folderprofileName);
                                    profile.addPath(path);
                                    profiles.add(profile);

                                    existingProfileIds.add(profileId);
                                    existingProfileNames.add(folderprofileName);
                                    existingProfilePaths.add(path);

                                    // New profiles start with the default topic, map and PDF
                                    // templates.
                                    profile.setTopicTemplates(TemplatesConfig.getDefaultTopicTemplateIds(session));
                                    profile.setMapTemplates(TemplatesConfig.getDefaultMapTemplateIds(session));
                                    profile.setPdfTemplates(TemplatesConfig.getDefaultPDFTemplateIds(session));
                                    // Creates the group "folderprofile-<id>" with no members. The
                                    // groupId it returns is what lets isValidProfileNode accept
                                    // the saved node.
                                    profile.setGroupId(FolderProfileService.createGroup(profile, new HashSet<String>(), resolver));
                                }
                            }
                        }
                        if (profileNode.hasProperty("attributes")) {
                            // The attributes are parsed once, and that same list instance is
                            // assigned to every profile from this legacy node.
                            JSONArray attributes = new JSONArray(profileNode.getProperty("attributes").getString());
                            List<Attribute> conditionalAttributes = FolderProfileService.jsonToConditionalAttributes(attributes);
                            for (FolderProfile profile: profiles) {
                                // For the global profile, the attributes it already holds are
                                // appended after the new ones. For example, a first legacy node
                                // with [os] followed by one with [audience] leaves the global
                                // profile with [audience, os]; same-named attributes are not
                                // merged.
                                if (profile == globalProfile && globalProfile.conditionalProfiles != null) {
                                    conditionalAttributes.addAll(globalProfile.conditionalProfiles);
                                }
                                profile.setConditionalProfiles(conditionalAttributes);
                            }
                        }
                        // Profiles are saved and committed once per legacy node, so those from
                        // earlier nodes persist even if a later node fails. The global profile is
                        // saved again each time a node maps to it.
                        for (FolderProfile profile: profiles) {
                            FolderProfileService.saveToPath(profile, session);
                            newProfiles.add(profile);
                        }
                        session.save();
                    }
                }
            }
        } catch(Exception e) {
            // Any exception stops the loop over the remaining legacy nodes; the list still returns
            // profiles committed before it.
            LOG.error("Could not create Conditional Profiles");
        }
        return newProfiles;
    }

    /**
     * Draws UUIDs until one is not in the given list; a null list accepts the first one.
     */
    private  static String getRandomId(List<String> existingIds) {
        String id = UUID.randomUUID().toString();
        while (existingIds != null && existingIds.contains(id)) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    /**
     * Gets all valid folder profile nodes from the crx repo.
     * @param session A JCR session
     * @return A list of all available [valid] folder profile nodes.
     */
    public static List<Node> getAllValidProfileNodes(Session session) {
        // Invalid children, such as the config folder or presets without an id, are filtered out
        // here.
        return getAllProfileNodes(session).stream().filter(profileNode -> isValidProfileNode(profileNode)).collect(Collectors.toList());
    }

    public static boolean isValidProfileNode(Node node) {
        // A node is valid when it has id and name and, unless its id is "global-profile", also a
        // path or paths property and a groupId. The global profile needs only id and name.
        if (node == null) {
            return false;
        }
        try {
            if (!node.hasProperty("id") || !node.hasProperty("name")) {
                return false;
            }
            // profile must be associated with atleast one path
            if (!node.hasProperty("path") && !node.hasProperty("paths")
                    // global profile won't have a path property
                    && !node.getProperty("id").getString().equals("global-profile")) {
                return false;
            }
            // groupId is used by authorization checks, required for non-global profiles
            if (!node.hasProperty("groupId") && !node.getProperty("id").getString().equals("global-profile")) {
                return false;

            }
            return true;
        } catch (RepositoryException e) {
            LOG.error("Error: ",e);
            return false;
        }

    }

    /**
     * Reverses saveToPath. A missing id or name, or a missing groupId on a non-global node, throws
     * a RepositoryException, so the whole result becomes null.
     */
    public static FolderProfile getFolderProfileByNode(Node node) {
        if(node == null) {
            return null;
        }
        try {
            FolderProfile profile = new FolderProfile();
            String id = node.getProperty("id").getString();
            profile.setId(id);
            profile.setName(node.getProperty("name").getString());

            // The global profile is never given paths or a groupId.
            if(!"global-profile".equals(id)) {
                try {
                    if (node.hasProperty(PATHS)) {
                      String paths = node.getProperty(PATHS).getString();
                      // Drops the first and last characters (the brackets) and splits on ", ":
                      // "[/content/a, /content/b]" gives two paths. Blanks are not filtered, so
                      // "[]" yields one empty path, and a path containing ", " would come back as
                      // two entries.
                      paths = paths.substring(1, paths.length() - 1);
                      String[] folderPaths = paths.split(", ");
                      profile.setPaths(Arrays.asList(folderPaths));
                    } else {
                        // Falls back to the older single "path" property written before "paths"
                        // existed.
                        profile.addPath(node.getProperty("path").getString());
                    }
                } catch(Exception e){
                    // A failure while parsing paths is logged, and the profile is kept with
                    // whatever paths were set.
                    LOG.error("Error: ",e);
                }
                profile.setGroupId(node.getProperty(GROUP_ID).getString());
            }
            if(node.hasProperty(CONDITIONALPROFILES)) {
                try {
                    // Malformed attribute JSON is logged and the attributes stay unset, so the
                    // profile still loads.
                    JSONArray attributes = new JSONArray(node.getProperty(CONDITIONALPROFILES).getString());
                    profile.setConditionalProfiles(jsonToConditionalAttributes(attributes));
                } catch (JSONException e) {
                    LOG.error("Error: ", e);
                }
            }
            // Each list is set only when its property exists, so absent stays null while "[]"
            // becomes an empty list; getFolderProfiles relies on this to backfill only truly
            // missing templates.
            getProfileDataAsList(node, TEMPLATES, profile::setTopicTemplates);
            getProfileDataAsList(node, MAP_TEMPLATES, profile::setMapTemplates);
            getProfileDataAsList(node, PDF_TEMPLATES, profile::setPdfTemplates);
            getProfileDataAsList(node, SCHEMATRON_FILES, profile::setSchematronFiles);
            getProfileDataAsList(node, "ai_config_content", profile::setAiConfigContent);
            // Missing AI limits fall back to 4 suggestions and 40 characters, the same values
            // saveToPath writes for zero.
            profile.setAiMaxSuggestions(node.hasProperty("ai_max_suggestions") ? node.getProperty("ai_max_suggestions").getLong() : 4L);
            profile.setAiMinCharacters(node.hasProperty("ai_min_chars") ? node.getProperty("ai_min_chars").getLong() : 40L);
            if (node.hasProperty(SCHEMATRON_SETTINGS)) {
                try {
                    // A settings value that is not a boolean makes getBoolean throw a
                    // JSONException, which is logged, leaving the settings unset.
                    getProfileDataAsHashMap(node, SCHEMATRON_SETTINGS, profile::setSchematronSettings);
                } catch (JSONException e) {
                    LOG.error("JSON Exception in profile data ", e);
                }
            }
            if(node.hasProperty("translation_config")) {
                // translation_config is Gson JSON, written on every save, so profiles saved by
                // saveToPath always carry it.
                TranslationConfig translationConfig = GSON.fromJson(node.getProperty("translation_config").getString(), TranslationConfig.class);
                profile.setTranslationConfig(translationConfig);
            }
            return profile;
        } catch (RepositoryException e) {
            LOG.error("Error: ",e);
            return null;
        }
    }

    /**
     * Reads a JSON object of booleans into a map. The callback is not called when the property is
     * absent, so the field stays null instead of becoming an empty map.
     */
    private static void getProfileDataAsHashMap(Node node, String property, Consumer<HashMap<String, Boolean>> callback) throws JSONException {
        String profileData = NodeUtils.getStringProperty(node, property, null);
        HashMap<String,Boolean> map =new HashMap<>();
        if(profileData != null) {
            JSONObject obj = new JSONObject(profileData);
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, obj.getBoolean(key));
            }
            callback.accept(map);
        }
    }

    /**
     * Inverse of List.toString: it strips the brackets, splits on ", " and drops blanks, so "[t1,
     * t2]" gives [t1, t2] and "[]" gives an empty list. The callback runs only when the property
     * exists.
     */
    private static void getProfileDataAsList(Node node, String propertyName, Consumer<List<String>> callback) {
        String profileData = NodeUtils.getStringProperty(node, propertyName, null);
        if(profileData != null) {
            int openBracketIndex = 1;
            int closingBracketIndex = profileData.length() - 1;
            profileData = profileData.substring(openBracketIndex, closingBracketIndex);
            callback.accept(Arrays.stream(profileData.split(", ")).filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Gets all folder profile nodes from the crx repo.
     * @param session A JCR session
     * @return A list of all folder profile nodes. Returns null if the session is null.
     */
    private static List<Node> getAllProfileNodes(Session session) {
        // A null session returns null, a missing folder returns an empty list, and a read error
        // returns the nodes gathered so far. Children that are not profiles are included; callers
        // filter them with isValidProfileNode.
        if(session == null) {
            return null;
        }
        List<Node> nodes = new ArrayList<Node>();
        try {
            if(!session.nodeExists("/var/dxml/folderprofiles")) {
                return nodes;
            }
            Node parentNode = session.getNode("/var/dxml/folderprofiles");
            NodeIterator iterator = parentNode.getNodes();
            while(iterator.hasNext()) {
                nodes.add(iterator.nextNode());
            }
        } catch (RepositoryException e) {
            LOG.error("Couldn't get profile nodes", e);
        }
        return nodes;
    }
    /**
     * Expects an array of {name, values:[{value, label, backcolor?, color?, group?}]}. Entries
     * without a name are skipped, and an entry without values gets an empty array. A missing value
     * or label, or an entry that is not an object, throws a JSONException.
     */
    public static List<Attribute> jsonToConditionalAttributes(JSONArray conditionalProfiles) throws JSONException {
        if(conditionalProfiles == null) {
            return null;
        }
        List<Attribute> attributes = new ArrayList<Attribute>();
        for(int i = 0; i < conditionalProfiles.length(); i++) {
            JSONObject attributeObj =(JSONObject)  conditionalProfiles.getJSONObject(i);
            if(!attributeObj.has("name")) {
                continue; // name is required, skip this entry
            }
            String name = attributeObj.getString("name");
            List<ValueLabel> valueLabels = new ArrayList<ValueLabel>();
            if(attributeObj.has(VALUES)) {
                JSONArray values = attributeObj.getJSONArray(VALUES);
                for(int j = 0; j < values.length(); j++) {
                    JSONObject valueObj =(JSONObject) values.getJSONObject(j);
                    ValueLabel valueLabel;
                    // The constructor is chosen by the optional keys present: color is used only
                    // with backcolor, and group only with both.
                    // {"value":"x","label":"X","color":"red"} therefore uses the two-argument form
                    // and drops the color.
                    if (valueObj.has(BACKCOLOR)) {
                        if (valueObj.has(COLOR)) {
                            if (valueObj.has(GROUP)) {
                                valueLabel = new ValueLabel(valueObj.getString(VALUE), valueObj.getString(LABEL), valueObj.getString(BACKCOLOR), valueObj.getString(COLOR), valueObj.getString(GROUP));
                            } else {
                                valueLabel = new ValueLabel(valueObj.getString(VALUE), valueObj.getString(LABEL), valueObj.getString(BACKCOLOR), valueObj.getString(COLOR));
                            }
                        } else {
                            valueLabel = new ValueLabel(valueObj.getString(VALUE), valueObj.getString(LABEL), valueObj.getString(BACKCOLOR));
                        }
                    } else {
                        valueLabel = new ValueLabel(valueObj.getString(VALUE), valueObj.getString(LABEL));
                    }
                    valueLabels.add(valueLabel);
                }
            }
            attributes.add(new Attribute(name, valueLabels.toArray(new ValueLabel[valueLabels.size()])));
        }
        return attributes;
    }

    /**
     * Builds plain maps and lists that Gson serializes in saveToPath; the key names here must
     * match those read by jsonToConditionalAttributes. A null list returns null, which makes
     * saveToPath remove the property.
     */
    public static List<Object> conditionalAttributesToJson(List<Attribute> attributes) {
        if(attributes == null) {
            return null;
        }
        List<Object> conditionalProfiles = new ArrayList<Object>();
        for(Attribute attribute : attributes) {
            Map<String, Object> attributeMap = new HashMap<String, Object>();
            attributeMap.put("name", attribute.getName());
            List<Object> values = new ArrayList<Object>();
            // All five value keys are put in each map, so optional fields travel as null entries.
            for(ValueLabel valueLabel : attribute.getValues()) {
                Map<String, String> valueLabelMap = new HashMap<String, String>();
                valueLabelMap.put("value", valueLabel.getValue());
                valueLabelMap.put("label", valueLabel.getLabel());
                valueLabelMap.put("backcolor", valueLabel.getBackColor());
                valueLabelMap.put("color", valueLabel.getColor());
                valueLabelMap.put("group", valueLabel.getGroup());
                values.add(valueLabelMap);
            }
            attributeMap.put("values", values);
            conditionalProfiles.add(attributeMap);
        }
        return conditionalProfiles;
    }

    public static void addAttributeProfiles(List<String> attributeNames, List<String> values
            , List<String> labels, String profileName, Session session, UserManager userManager) throws ApplicationException, RepositoryException {
        // Defaults override to true, which replaces the profile's attributes with the given ones
        // instead of adding to them.
        addAttributeProfiles(attributeNames, values, labels, true, profileName, session, userManager);
    }

    public static void addAttributeProfiles(List<String> attributeNames, List<String> values
            , List<String> labels, boolean override, String profileName, Session session, UserManager userManager) throws ApplicationException, RepositoryException {
        // The three lists are parallel: entry i gives one value and label for attribute i. Null
        // arguments, unequal sizes, an unknown profile name or a caller who is neither a global
        // admin nor a member of the profile's group each end with an ApplicationException.
        if (attributeNames == null || values == null || labels == null
                || profileName == null || session == null || userManager == null) {
            throwException("Null parameter present, aborting addAttributeProfiles action");
        } else if (attributeNames.size() != values.size() || values.size() != labels.size()) {
            throwException("attributeNames, values, and labels list should should be of same size, aborting addAttributeProfiles action");
        }
        FolderProfile profile = FolderProfile.fromName(session, profileName);

        if (profile == null) {
            throwException("FolderProfile " + profileName + " doesn't exist, aborting addAttributeProfiles action");
        }
        // Authorization checks the session's own user, either as a global admin or as a member of
        // the group named by the profile's groupId.
        boolean isGlobalAdmin = ACLUtils.isAdmin(userManager.getAuthorizable(session.getUserID()), userManager);
        boolean isFolderAdmin = ACLUtils.isGroupMember(session.getUserID(), profile.getGroupId(), userManager);
        if (!isGlobalAdmin && !isFolderAdmin) {
            throwException("User not authorized to modify folder-profile");
        }

        Map<String, List<ValueLabel>> attrMap = new HashMap<String, List<ValueLabel>>();
        // old profiles
        if (!override) {
            List<Attribute> oldAttributesList = profile.getConditionalProfiles();
            if (oldAttributesList != null) {
                for (Attribute attribute : oldAttributesList) {
                    String attr = attribute.getName();
                    ValueLabel[] vals = attribute.getValues();
                    if (attrMap.get(attr) == null) {
                        attrMap.put(attr, new ArrayList<ValueLabel>());
                    }
                    List<ValueLabel> pairs = attrMap.get(attr);
                    pairs.addAll(Arrays.asList(vals));
                }
            }
        }

        // update new profiles
        List<Attribute> attributeList = new ArrayList<Attribute>();
        for (int i = 0; i < attributeNames.size(); i++) {
            String attr = attributeNames.get(i);
            String val = values.get(i);
            String label = labels.get(i);
            if (attrMap.get(attr) == null) {
                attrMap.put(attr, new ArrayList<ValueLabel>());
            }
            List<ValueLabel> pairs = attrMap.get(attr);
            pairs.add(new ValueLabel(val, label));
        }

        // save profiles
        for (String attr : attrMap.keySet()) {
            List<ValueLabel> pairs = attrMap.get(attr);
            attributeList.add(new Attribute(attr, pairs.toArray(new ValueLabel[pairs.size()])));
        }

        profile.setConditionalProfiles(attributeList);
        // The change is written and saved at once, so a successful call persists without any
        // further step.
        saveToPath(profile, session);
        session.save();
    }


    /**
     * Logs and always throws, so a failed validation in addAttributeProfiles never reaches the
     * later steps.
     */
    private static void throwException(String err) throws ApplicationException {
        LOG.error(err);
        throw new ApplicationException(err);
    }


    /**
     * The global profile is recognized only by the id "global-profile", not by its name.
     */
    private static boolean globalProfilePresent(List<FolderProfile> profiles) {
        if(profiles ==null) {
            return false;
        }
        for(FolderProfile profile : profiles) {
            if("global-profile".equals(profile.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each profile, copies the parent's globalDefaultConfigs into profileConfigs when the
     * property is absent, addressing the node as /var/dxml/folderprofiles/<id>. Any failure, such
     * as a missing node or default property, stops the loop and skips the single save at the end.
     */
    public static void updateConfigForFolderProfiles(Session session, List<FolderProfile> profiles) {
        try {
            if (Objects.isNull(profiles)) {
                return;
            }
            for (FolderProfile profile : profiles) {
                String id = profile.getId();
                String globalProfilepath = "/var/dxml/folderprofiles/" + id;
                String defaultGlobalProfilePath = "/var/dxml/folderprofiles/";
                Node defaultGlobalProfileNode = session.getNode(defaultGlobalProfilePath);
                Node profileNode = session.getNode(globalProfilepath);
                if (!profileNode.hasProperty(PROFILE_CONFIGS)) {
                    String globalDefaultConfigs = defaultGlobalProfileNode.getProperty(DEFAULT_XML_EDITOR_CONFIG).getString();
                    profileNode.setProperty(PROFILE_CONFIGS, globalDefaultConfigs);
                }
            }
            session.save();
        }
        catch(Exception e) {
            LOG.error("Error while updating configs for Folder Profiles {}", e.getMessage());
        }
    }



    /**
     * Gives the global profile the default editor configs only when it has none. This does not
     * save; createGlobalProfile saves right after calling it.
     */
    public static void addConfigsForGlobalProfile(Session session) {
        try {
            String globalProfilepath = "/var/dxml/folderprofiles/global-profile";
            String defaultGlobalProfilePath = "/var/dxml/folderprofiles/";
            Node defaultGlobalProfileNode = session.getNode(defaultGlobalProfilePath);
            Node globalProfileNode = session.getNode(globalProfilepath);
            if (globalProfileNode.hasProperty(PROFILE_CONFIGS)) {
                return;
            }
            String globalDefaultConfigs = defaultGlobalProfileNode.getProperty(DEFAULT_XML_EDITOR_CONFIG).getString();
            globalProfileNode.setProperty(PROFILE_CONFIGS, globalDefaultConfigs);
        }
        catch (Exception e){
            LOG.error(e.getMessage());
        }
    }

    /**
     * A null resolver returns null. Otherwise the profile is created or overwritten with default
     * templates, given default configs and saved, and only then are the presets copied.
     */
    private static FolderProfile createGlobalProfile(ResourceResolver resolver) throws RepositoryException {
        if (resolver == null) {
            return null;
        }
        Session session = resolver.adaptTo(Session.class);
        FolderProfile profile = new FolderProfile();
        profile.setId("global-profile");
        profile.setName("Global Profile");
        profile.setTopicTemplates(TemplatesConfig.getDefaultTopicTemplateIds(session));
        profile.setMapTemplates(TemplatesConfig.getDefaultMapTemplateIds(session));
        profile.setPdfTemplates(TemplatesConfig.getDefaultPDFTemplateIds(session));
        saveToPath(profile, session);
        addConfigsForGlobalProfile(session);
        // The save must come before addDefaultPreset, because Workspace.copy acts on persisted
        // content and needs the destination's parent node to exist there.
        session.save();
        addDefaultPreset(session);
        return profile;
    }
    /**
     * Copies the preset tree only when the source exists and the target is absent; a copy that
     * meets an existing node is logged at info level and left as is.
     */
    public static void addDefaultPreset(Session session) {
        try {
            if(session.nodeExists("/libs/fmdita/xmleditor/presets")&& !session.nodeExists(PathUtils.appendPath("/var/dxml/folderprofiles/global-profile", "presets"))) {
                LOG.info("Copying preset resources start");
                Workspace workspace = session.getWorkspace();
                workspace.copy("/libs/fmdita/xmleditor/presets", PathUtils.appendPath("/var/dxml/folderprofiles/global-profile", "presets"));
                LOG.info("Copying preset resources end");
            }
        } catch (ItemExistsException e) {
            LOG.info("Node already present at target location. Please compare the node manually",e);
        } catch (RepositoryException e) {
            LOG.info("Error in copying node. Please check or contact support",e);
        }
    }

    /**
     * Creates /var/dxml/folderprofiles/config as nt:folder when needed, then copies the default
     * config children into it. A missing source is only logged as a warning.
     */
    public void copyDefaultXmlEditorConfigs(Session session) {
        try {
            if (!session.nodeExists(FolderProfileService.DEFAULT_CONFIG_PATH)) {
                LOG.warn("Could not find default xmleditor configs");
                return;
            }

            JcrUtils.getOrCreateByPath("/var/dxml/folderprofiles/config", "nt:folder", session);
            nodeUtils.copyChildren(FolderProfileService.DEFAULT_CONFIG_PATH, "/var/dxml/folderprofiles/config",
                                    session, true, true);
        } catch (RepositoryException e) {
            LOG.error("Failed to copy default xmleditor configs", e);
        }
    }

    public void updateFolderProfileXmlEditorConfig(Session session) {
        try {
            // refresh(true) keeps this session's pending changes while picking up content saved by
            // other sessions.
            session.refresh(true);
            Node folderProfileNode = session.getNode("/var/dxml/folderprofiles");
            NodeIterator nodeIterator = folderProfileNode.getNodes();
            String defaultXmlEditorConfig = getDefaultXmlEdtiorConfig(session);
            // Without a default config on the parent node there is nothing to merge, so the
            // profiles are left untouched.
            if (StringUtils.isBlank(defaultXmlEditorConfig)) {
                return;
            }
            while (nodeIterator.hasNext()) {
                try {
                    Node profileNode = nodeIterator.nextNode();
                    // Only profiles that already have profileConfigs are merged; others are
                    // skipped here and get defaults from updateConfigForFolderProfiles or
                    // addConfigsForGlobalProfile.
                    if (profileNode.hasProperty(PROFILE_CONFIGS)) {
                        String configs = profileNode.getProperty(PROFILE_CONFIGS).getString();
                        XmlEditorConfig[] defaultXmlEditorConfigArray;
                        defaultXmlEditorConfigArray = jsonUtils.getObjectFromJsonString(defaultXmlEditorConfig, XmlEditorConfig[].class);
                        XmlEditorConfig[] configsArray = null;
                        if (StringUtils.isNotBlank(configs)) {
                            configsArray = jsonUtils.getObjectFromJsonString(configs, XmlEditorConfig[].class);
                        }
                        // Profile entries override default entries of the same type, and default
                        // types the profile lacks are added.
                        XmlEditorConfig[] mergedConfigs = mergeConfigs(defaultXmlEditorConfigArray, configsArray);
                        profileNode.setProperty(PROFILE_CONFIGS, jsonUtils.getJson(mergedConfigs));
                        // Each profile is saved on its own, so a failure on one is logged without
                        // losing the ones already merged.
                        session.save();
                    }
                } catch (Exception e) {
                    LOG.error("Error in updating folder profile config", e);
                }
            }
            session.save();
        } catch (Exception e) {
            LOG.error("Error in updating folder profile config ", e);
        }
    }

    /**
     * An empty or null side returns the other array itself. Defaults [A(d), B(d)] and configs
     * [B(p), C(p)] give [A(d), B(p), C(p)]: the LinkedHashMap keeps first-insertion order, and
     * replacing B keeps its slot.
     */
    public XmlEditorConfig[] mergeConfigs(XmlEditorConfig[] defaultXmlEditorConfigArray, XmlEditorConfig[] configs) {
        if (defaultXmlEditorConfigArray == null || defaultXmlEditorConfigArray.length == 0) {
            return configs;
        }
        if (configs == null || configs.length == 0) {
            return defaultXmlEditorConfigArray;
        }

        Map<String, XmlEditorConfig> configMap = new LinkedHashMap<>();
        for (XmlEditorConfig defaultConfig : defaultXmlEditorConfigArray) {
            configMap.put(defaultConfig.getType(), defaultConfig);
        }
        for (XmlEditorConfig config : configs) {
            // A later entry with the same type replaces an earlier one, within either array too.
            configMap.put(config.getType(), config);
        }
        return configMap.values().toArray(new XmlEditorConfig[0]);
    }

    /**
     * Returns null when the folder node is missing, since getNode throws and the error is logged,
     * or when the property is absent.
     */
    public String getDefaultXmlEdtiorConfig(Session session) {
        try {
            Node folderProfileNode = session.getNode("/var/dxml/folderprofiles");
            if (!folderProfileNode.hasProperty(DEFAULT_XML_EDITOR_CONFIG)) {
                return null;
            }
            return folderProfileNode.getProperty(DEFAULT_XML_EDITOR_CONFIG).getString();
        } catch (Exception e) {
            LOG.error("Error in fetching default xml editor config ", e);
            return null;
        }
    }

    /**
     * Any failure in the lookup is logged and gives null.
     */
    public static FolderProfile getGlobalProfile(Session session) {
        try {
                return FolderProfile.fromId(session, "global-profile");
            } catch (Exception e) {
                LOG.error("Error in fetching global profile ", e);
                return null;
    }
    }


    /**
     * Deletes the profile associated with the given id
     * @param id The folder profile id
     * @param session A JCR session
     * @param resolver A ResourceResolver
     * @return true if the profile is successfully deleted
     * @throws ApplicationException if the profile is not found or could not be deleted
     */
    public static boolean deleteProfile(String id, Session session, ResourceResolver resolver) throws ApplicationException {
        try {
            Node profileNode = findNodeById(id, session);
            if(profileNode == null) {
                throw new ApplicationException("Profile not found");
            }

            // The group id is read from the profile node, so this must run before the node is
            // removed. A missing group makes deleteProfileGroup return false, which does not stop
            // the deletion.
            deleteProfileGroup(profileNode, resolver); // delete group, do this before profile is removed
            profileNode.remove();
            resolver.commit(); // commit group changes
            session.save();
            return true;
        } catch (Exception e) {
            throw new ApplicationException("Failed to delete profile", e);
        }
    }

    /**
     * Creates a usergroup to represent a given folder profile
     * @param profile
     * @param userIds
     * @param resolver
     * @return The new group's id
     * @throws RepositoryException
     */
    public static String createGroup(FolderProfile profile, Set<String> userIds, ResourceResolver resolver) throws RepositoryException {
        if(profile == null || userIds == null || resolver == null) {
            return null;
        }
        String groupId = profile.getId();
        if(groupId != null) {
            groupId = "folderprofile-" + groupId;
        } else {
            groupId = UUID.randomUUID().toString();
        }

        UserManager userManager = resolver.adaptTo(UserManager.class);
        while(userManager.getAuthorizable(groupId) != null) {
            groupId = UUID.randomUUID().toString();
        }
        Group group = userManager.createGroup(groupId);
        // add members to group
        for(String userId : userIds) {
            Authorizable user = userManager.getAuthorizable(userId);
            if(user != null) {
                group.addMember(user);
            }
        }
        return group.getID();
    }

    /**
     * Returns false when there is no groupId or no such authorizable. A removed group is committed
     * here, and deleteProfile commits again afterwards.
     */
    private static boolean deleteProfileGroup(Node profileNode, ResourceResolver resolver) {
        if(profileNode == null || resolver == null) {
            return false;
        }
        try {
            if(!profileNode.hasProperty(GROUP_ID)) {
                return false;
            }
            String groupId = profileNode.getProperty(GROUP_ID).getString();
            if(groupId == null) {
                return false;
            }
            UserManager userManager = resolver.adaptTo(UserManager.class);
            Authorizable group = userManager.getAuthorizable(groupId);
            if(group == null) {
                return false;
            }
            group.remove();
            resolver.commit();
            return true;
        } catch (RepositoryException | PersistenceException e) {
            LOG.error("Error in deleting profile group", e);
            return false;
        }
    }

    /**
     * Updates the users associated with this folder profile
     * @param usersIds The users to set as the profile admins
     * @param profile The FolderProfile whose users need to be updated
     * @param resolver A crx resource resolver
     * @return true if the users were successfully updated, false otherwise
     */
    public static boolean updateUsers(Set<String> usersIds, FolderProfile profile, ResourceResolver resolver) {
        if(usersIds == null || profile == null || resolver == null) {
            return false;
        }
        try {
            String groupId = profile.getGroupId();

            // do validation
            UserManager userManager = resolver.adaptTo(UserManager.class);
            Authorizable groupAuth = userManager.getAuthorizable(groupId);

            // A groupId that is missing or names a user leads to a new group holding the given
            // users. The new id is set on the profile, which the caller must save for it to
            // persist.
            if(!(groupAuth instanceof Group)) {
                // Authorizable doesn't exist or isn't a group
                LOG.info("Profile {} has groupId set as '{}', which is not a group. Creating new group...", profile.getName(),groupId);

                groupId = FolderProfileService.createGroup(profile, usersIds, resolver);
                profile.setGroupId(groupId);
                return true; // new group created with the given users
            }

            Group group = (Group) groupAuth;
            Set<String> existingMembers = new HashSet<String>();
            // Only declared members are compared, so members gained through nested groups are
            // neither added nor removed.
            Iterator<Authorizable> groupIter = group.getDeclaredMembers();
            while(groupIter.hasNext()) {
                Authorizable member;
                try {
                    member = groupIter.next();
                    existingMembers.add(member.getID());
                } catch (RepositoryException e) {
                    LOG.error("Error: ",e);
                }
            }
            // add only new users
            Set<String> toAdd = new HashSet<String>();
            toAdd.addAll(usersIds);
            toAdd.removeAll(existingMembers);
            // remove users not in the new list
            Set<String> toRemove = new HashSet<String>();
            toRemove.addAll(existingMembers);
            toRemove.removeAll(usersIds);

            for(String userId : toAdd) {
                try {
                    Authorizable user = userManager.getAuthorizable(userId);
                    if(user != null) {
                        group.addMember(user);
                    }
                } catch (RepositoryException e) {
                    LOG.error("Error: ",e);
                }

            }
            for(String userId : toRemove) {
                try {
                    Authorizable user = userManager.getAuthorizable(userId);
                    if(user != null) {
                        group.removeMember(user);
                    }
                } catch (RepositoryException e) {
                    LOG.error("Error: ",e);
                }

            }
        } catch (RepositoryException e) {
            LOG.error("Error: ",e);
            return false;
        }
        return true;
    }

    /**
     * Merges the global and local attributes for path with the subject scheme enumerations of
     * docPath, by attribute name. A failure in either source is logged and that source counts as
     * empty. The result is read from a HashMap, so its order is unspecified, unlike the
     * LinkedHashMap merges below.
     */
    public static List<Attribute> getMergedProfiles(String path, String docPath, Session session) {
        List<Attribute> pathProfiles = new ArrayList<Attribute>();
        try {
            pathProfiles = getMergedProfileFromPath(path, session);
        } catch (Exception e) {
            LOG.error("Error in fetching profiles from Path. {}", e.getMessage());
        }
        List<Attribute> docProfiles = new ArrayList<Attribute>();
        try {
            if (docPath != null) {
                docProfiles = FolderProfileService.getProfilesFromSubjectSchemeDoc(docPath, session);
            }
        } catch(Exception e) {
            LOG.warn("Error in fetching profiles from Subject Scheme document.", e);
        }
        List<Attribute> mergedProfiles = new ArrayList<Attribute>();
        Map<String, Attribute> map = new HashMap<>();
        for (Attribute attr: pathProfiles) {
            map.put(attr.getName(), FolderProfileService.mergeWithMap(attr, map));
        }
        for (Attribute attr: docProfiles) {
            map.put(attr.getName(), FolderProfileService.mergeWithMap(attr, map));
        }
        for(String name : map.keySet()) {
            mergedProfiles.add(map.get(name));
        }
        return mergedProfiles;
    }

    /**
     * Collects one page of map and topic references, limited by limit and offset, takes each one's
     * parent folder, and merges the global attributes with those of each folder's profile. Any
     * failure is logged and returns null.
     */
    public ProfileConditionsResponseDto getMergedProfileForDitamap(String sourcePath, long limit, long offset, Session session) {
        List<Attribute> conditionsList = new ArrayList<>();
        ProfileConditionsResponseDto responseDto = null;
        try {
            ItemType[] types = { ItemType.DITAMAP, ItemType.DITATOPIC };
            Set<String> mapReferences = reportUtils.getReferences(sourcePath, session, false, types, limit, offset);
            //Only for initial offset add the parent node.
            if (offset == 0) mapReferences.add(sourcePath);

            // Parent folders are deduplicated, so each folder's profile is looked up once. Because
            // this is a HashSet, the order in which local attributes are merged across folders is
            // unspecified.
            HashSet<String> parentPaths = new HashSet<>();
            for (String referencePath : mapReferences) {
                parentPaths.add(PathUtils.getNodeParentPath(referencePath));
            }

            FolderProfile globalProfile = FolderProfile.fromId(session, "global-profile");
            List<Attribute> globalAttrs = globalProfile != null && globalProfile.getConditionalProfiles() != null ?
                    globalProfile.getConditionalProfiles() : new ArrayList<>();

            Map<String, Attribute> map = new LinkedHashMap<>();
            for (Attribute attr : globalAttrs) {
                map.put(attr.getName(), FolderProfileService.mergeWithMap(attr, map));
            }

            for (String path : parentPaths) {
                FolderProfile localProfile = FolderProfileService.getProfileByPath(path, session);
                List<Attribute> localAttrs = localProfile != null && localProfile.getConditionalProfiles() != null
                                                 ? localProfile.getConditionalProfiles() : new ArrayList<>();

                for (Attribute attr : localAttrs) {
                    map.put(attr.getName(), FolderProfileService.mergeWithMap(attr, map));
                }
            }

            for (String name : map.keySet()) {
                conditionsList.add(map.get(name));
            }
            responseDto = new ProfileConditionsResponseDto(!mapReferences.isEmpty(), conditionsList);
        } catch (Exception e) {
            LOG.warn("Error: Failed while fetching profiles for ditamap. ", e);
        }
        return responseDto;
    }

    /**
     * Global attributes are merged first and the local profile's second, and same-named attributes
     * combine their values. Global os=[win] with local os=[mac] gives os=[win, mac]; values that
     * ValueLabel's equals finds equal appear once.
     */
    public static List<Attribute> getMergedProfileFromPath(String path, Session session) {
        FolderProfile localProfile = FolderProfileService.getProfileByPath(path, session);
        FolderProfile globalProfile = FolderProfile.fromId(session, "global-profile");

        List<Attribute> res = new ArrayList<>();

        List<Attribute> globalAttrs = globalProfile != null && globalProfile.getConditionalProfiles() != null?
                globalProfile.getConditionalProfiles() : new ArrayList<>();

        List<Attribute> localAttrs = localProfile != null && localProfile.getConditionalProfiles() != null?
                localProfile.getConditionalProfiles() : new ArrayList<>();

        // Merge to input
        Map<String, Attribute> map = new LinkedHashMap<>();
        for (Attribute attr: globalAttrs) {
            map.put(attr.getName(), FolderProfileService.mergeWithMap(attr, map));
        }
        for (Attribute attr: localAttrs) {
            map.put(attr.getName(), FolderProfileService.mergeWithMap(attr, map));
        }
        for(String name : map.keySet()) {
            res.add(map.get(name));
        }

        return res;
    }

    /**
     * Walks every profile path, keeps those that PathUtils.isDescendant matches against the given
     * path, and picks the longest one. For "/content/a/b.xml" with folders "/content" and
     * "/content/a/", the second wins after formatPath trims it to "/content/a".
     */
    public static FolderProfile getProfileByPath(String path, Session session) {
        if(path == null || session == null) {
            return null;
        }
        FolderProfile requiredProfile = null;
        String curPath = null;
        // A null resolver keeps getFolderProfiles from creating profiles, but the call can still
        // backfill the global profile's templates and move presets.json.
        List<FolderProfile> folderProfiles = FolderProfileService.getFolderProfiles(session, null);
        for(FolderProfile folderProfile : folderProfiles) {
            if (folderProfile.getPaths() == null) {
                continue;
            }
            List<String> folderPaths = folderProfile.getPaths();
            for (String folderPath : folderPaths) {
                if (folderPath == null ||  !PathUtils.isDescendant(formatPath(path), formatPath(folderPath))) {
                    continue;
                }
                // Lengths are compared after trimming; on an equal length the profile found first
                // is kept.
                if ( requiredProfile != null && formatPath(curPath).length() >= formatPath(folderPath).length()) {
                    // already have a profile, and this isn't a better match, so just continue
                    continue;
                }
                requiredProfile = folderProfile;
                curPath = folderPath;
            }
        }
        return requiredProfile;
    }

    /**
     * Trims whitespace and drops one trailing slash: "/content/a/ " becomes "/content/a", and "/"
     * becomes the empty string. null passes through.
     */
    private static String formatPath(String path) {
        if (path != null) {
            path = path.trim();
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
        }
        return path;
    }

    /**
     * Reads the enumeration definitions of the subject scheme node and turns each into an
     * Attribute. Any failure, including a missing node, is rethrown as an ApplicationException.
     */
    public static List<Attribute> getProfilesFromSubjectSchemeDoc(String docPath, Session session) throws ApplicationException {
        try {
            Node docNode = session.getNode(docPath);
            SubjectSchemeDocument document = new SubjectSchemeDocument(docNode);
            List<EnumerationDef> enumDefs = document.getEnumerationDefinitions();
            List<Attribute> docProfiles = new ArrayList<Attribute>();
            for(EnumerationDef enumDef : enumDefs) {
                docProfiles.add(convertEnumdefToAttribute(enumDef));
            }
            return docProfiles;
        } catch (Exception e) {
           throw new ApplicationException("Failed to get profile from subject scheme doc", e);
        }
    }

    /**
     * Every key of a subject gets that subject's title as its label: a subject titled "Windows"
     * with keys [win, win10] gives (win, Windows) and (win10, Windows).
     */
    public static Attribute convertEnumdefToAttribute(EnumerationDef enumDef) {
        List<SubjectDef> values = enumDef.getApplicableValues();
        List<ValueLabel> list = new ArrayList<ValueLabel>();
        for (SubjectDef value : values) {
            String label = value.getTitle();
            for (String key : value.getValues()) {
                list.add(new ValueLabel(key, label));
            }
        }
        ValueLabel[] valueLabels = new ValueLabel[list.size()];
        valueLabels = list.toArray(valueLabels);
        return new Attribute(enumDef.getAttributeName(), valueLabels);
    }

    /**
     * Returns a new attribute containing the values already in the map for
     * this attribute's name followed by the values of attr. If the map contains
     * no entry for this attribute, a new instance with attr's values is returned.
     *
     * @param attr
     * @param map
     * @return
     */
    public static Attribute mergeWithMap(Attribute attr, Map<String, Attribute> map) {
        Attribute frommap = map.get(attr.getName());
        if (frommap == null) {
            return new Attribute(attr.getName(), attr.getValues());
        }
        // The LinkedHashSet keeps the map's values first and then the new ones, dropping repeats
        // as judged by ValueLabel's equals. Neither input attribute is changed; the caller puts
        // the returned copy into the map.
        Set<ValueLabel> vals = new LinkedHashSet<>();
        vals.addAll(Arrays.asList(frommap.getValues()));
        vals.addAll(Arrays.asList(attr.getValues()));
        return new Attribute(attr.getName(), vals.toArray(new ValueLabel[vals.size()]));
    }
    /**
     * Finds the profile that governs filePath and returns the rootMap of an XML_EDITOR_ROOT_MAP
     * entry in its profileConfigs. It returns null when there is no session, no profile, no
     * configs or no such entry.
     */
    public static String getRootMapGivenPath(Session session,String filePath)
    {
        String rootmap = null;
        try {
            if(session == null) {
                return null;
            }
            FolderProfile profile = getProfileByPath(filePath, session);
            if(profile == null) {
                // no folder profile found for this path
                return null;
            }
            String id = profile.getId();
            // The node is addressed by its id as the node name, the naming saveToPath uses when
            // that name is free.
            String profilePath = "/var/dxml/folderprofiles/" + id;
            Node profileNode = session.getNode(profilePath);
            if(!profileNode.hasProperty(PROFILE_CONFIGS)) {
                return rootmap;
            }
            List<Map<String,Object>> profileConfig = GSON.fromJson(profileNode.getProperty(PROFILE_CONFIGS).getString(), new TypeToken<List<Map<String,Object>>>() {
            }.getType());
            if (!Objects.isNull(profileConfig)) {
                for (Map<String, Object> listEntry : profileConfig) {
                    // When several root-map entries exist, the last one wins, because the loop
                    // keeps overwriting rootmap.
                    if(listEntry.containsKey("type") && listEntry.get("type").equals("XML_EDITOR_ROOT_MAP")) {
                            rootmap = (String)listEntry.get("rootMap");
                    }
                }
            }
        }
        catch(RepositoryException ex) {
            LOG.error(ex.toString());
        }
        return rootmap;
    }
}
