/*
 * Collects the shared constants the rest of the program reads: repository paths, node and property
 * names, Sling job and event topics, MIME types, query parameter names and user-facing
 * notification texts. Most repository paths are built by joining a few roots with SLASH, chiefly
 * DXML_CONFIGURATION_PATH (/var/dxml), CODE_ROOT_PATH (/libs/fmdita) and OVERLAY_ROOT_PATH
 * (/apps/fmdita). Moving a root moves every path derived from it, but not the many paths written
 * out as literals. Interface fields are implicitly public, static and final, and each String field
 * here is a compile-time constant that javac copies into callers, so a changed value only takes
 * effect in recompiled code. The array PUBLISH_PROFILE_TYPES and the boxed Integer
 * MAXIMUM_NUMBER_OF_MAP_DOWNLOAD_RETRIES are not compile-time constants and are read at run time.
 */
package com.adobe.fmdita.constants;

/**
 * Constants used in the project
 */

public interface DxmlConstants {

    /**
     * These two lowercase values are also the elements of PUBLISH_PROFILE_TYPES below, so renaming
     * either one changes that list as well.
     */
    String SERVICE_NOW = "servicenow";
    String GITHUB = "github";
    /**
     * Holds the same text, "config", as CONFIG_NAME further down; the two are separate fields, so
     * editing one does not change the other.
     */
    String CONFIG_DATA = "config";
    String PUBLISH_PROFILES = "publishprofiles";
    /**
     * The array is built when the interface is initialized, with SERVICE_NOW at index 0 and GITHUB
     * at index 1. Unlike the String fields, its contents are not inlined into callers and are read
     * at run time.
     */
    String[] PUBLISH_PROFILE_TYPES = {SERVICE_NOW, GITHUB};
    String ID = "id";
    String USER_NAME = "userName";
    String PROFILE_NAME = "profileName";
    String LAST_MODIFIED = "lastModified";
    String INTEGRATIONS = "integrations";
    String WORKFRONT = "workfront";
    String PROFILE_TYPE = "profileType";
    String PROFILE_ID = "profileId";

    /**
     * Most paths below join their segments with SLASH and do not end with it. The few that do end
     * in a slash are noted where they appear, because callers append a name to them directly.
     */
    String SLASH = "/";
    String DOT = ".";
    /**
     * PIPE is a char, not a String. Concatenated with a String it appends one character, but added
     * to another char or an int it takes part in numeric addition instead.
     */
    char PIPE = '|';
    String UNDERSCORE = "_";
    /**
     * Every path derived from DXML_CONFIGURATION_PATH starts with this root, so changing it
     * relocates all of them together.
     */
    String ROOT_CONFIGURATION_PATH = "/var";

    //FMPS Folder profiles related variable
    String DXML_NAME = "dxml";
    /**
     * Evaluates to "/var" + "/" + "dxml" = "/var/dxml". Most configuration and data paths in this
     * interface are built on top of it.
     */
    String DXML_CONFIGURATION_PATH = ROOT_CONFIGURATION_PATH + SLASH + DXML_NAME;
    String FOLDER_PROFILES_NAME =  "folderprofiles";
    /**
     * Yields "/var/dxml/folderprofiles", the parent of the global profile and of the
     * folder-profile config node built further down.
     */
    String FOLDER_PROFILES_PATH =   DXML_CONFIGURATION_PATH + SLASH + FOLDER_PROFILES_NAME;
    String ALL_FOLDER_PROFILE_PARAMETER = "ALL";
    String XML_EDITOR_CONFIGS_NAME =  "XmlEditorConfigs";
    /**
     * Yields "/var/dxml/folderprofiles/global-profile", the base that
     * GLOBAL_XML_EDITOR_CONFIGS_PATH extends on the next line.
     */
    String GLOBAL_PROFILE_PATH =   FOLDER_PROFILES_PATH + SLASH + "global-profile";
    /**
     * Appends the literal "XmlEditorConfigs" rather than XML_EDITOR_CONFIGS_NAME. The two texts
     * are equal, giving "/var/dxml/folderprofiles/global-profile/XmlEditorConfigs", but renaming
     * the field above leaves this path as it is.
     */
    String GLOBAL_XML_EDITOR_CONFIGS_PATH =   GLOBAL_PROFILE_PATH + SLASH + "XmlEditorConfigs";
    String UI_CONFIG_FILENAME  = "ui_config.json";
    /**
     * Spelled out as a literal, although it equals CODE_DOUBLE_CLIENT_LIBS_XML_EDITOR_PATH + SLASH
     * + UI_CONFIG_FILENAME. Changing either of those constants does not move this path.
     */
    String UI_CONFIG_DEFAULT_PATH = "/libs/fmdita/clientlibs/clientlibs/xmleditor/ui_config.json";
    String UI_CONFIG_MIME_TYPE = "application/json";
    String CONFIG_NAME = "config";
    /**
     * Yields "/var/dxml/folderprofiles/config", which is distinct from CONFIG_PATH
     * ("/var/dxml/config") even though both end in the same segment.
     */
    String FOLDER_PROFILES_CONFIG_PATH = FOLDER_PROFILES_PATH + SLASH + CONFIG_NAME;

    // Short profiles(XmlEditorprofiles)
    String PROFILES_NAME = "profiles";
    /**
     * Yields "/var/dxml/profiles", a sibling of the folder-profiles tree rather than a child of
     * it.
     */
    String PROFILES_PATH = DXML_CONFIGURATION_PATH + SLASH + PROFILES_NAME;

    //Map collection
    String MAP_COLLECTIONS_PATH = DXML_CONFIGURATION_PATH + SLASH + "mapcollections";

    //Asset Metadata
    String META_DATA_PATH =   DXML_CONFIGURATION_PATH + SLASH + "metadata";

    //Asset Node Metadata
    String NODE_META_DATA_PATH =   SLASH + "PDFProject" + SLASH + "contents";

    // Output History path or DXML
    String OUTPUT_HISTORY_PATH =   META_DATA_PATH + SLASH + "outputHistory";

    //Conversion history path
    String CONVERSION_HISTORY_PATH = META_DATA_PATH + SLASH + "conversionHistory";

    //Inline review path for DXML
    String INLINE_REVIEW_PATH = DXML_CONFIGURATION_PATH + SLASH + "inlinereview";

    /**
     * Written as SLASH plus a literal, giving "/var/dxml/logs". It is not derived from
     * DXML_CONFIGURATION_PATH, so moving that root leaves the logs path unchanged.
     */
    String LOGS_CONFIG_PATH = SLASH + "var/dxml/logs";
  
    //keyspace for dxml
    String KEYSPACE_NAME =  "keyspace";
    /**
     * Yields "/var/dxml/keyspace", with KEYSPACE_NAME as its last segment.
     */
    String KEYSPACE_PATH =   DXML_CONFIGURATION_PATH + SLASH + KEYSPACE_NAME;

    /**
     * Nested under META_DATA_PATH, giving "/var/dxml/metadata/fmps"; DATA_STORE_PATH below follows
     * the same pattern.
     */
    String FMPS_PATH =   META_DATA_PATH + SLASH + "fmps";

    String DATA_STORE_PATH =   META_DATA_PATH + SLASH + "datastore";

    /**
     * Yields "/var/dxml/cron-scheduler/output_history_cleanup". Each cleanup path in this group
     * adds one folder under the same cron-scheduler parent, repeating that literal on every line.
     */
    String OUTPUT_HISTORY_CLEANUP_PATH = DXML_CONFIGURATION_PATH + SLASH + "cron-scheduler" + SLASH + "output_history_cleanup";

    String EXPORT_DITAMAP_CLEANUP_PATH = DXML_CONFIGURATION_PATH + SLASH + "cron-scheduler" + SLASH + "export_ditamap_cleanup";

    /**
     * The cron-scheduler segment is repeated per constant rather than shared through a field, so
     * renaming it means editing each of these lines.
     */
    String TEMP_REPLACEALL_CLEANUP_PATH = DXML_CONFIGURATION_PATH + SLASH + "cron-scheduler" + SLASH + "replace_all_cleanup";
    String TEMP_KONNECT_QUERY_CLEANUP_PATH = DXML_CONFIGURATION_PATH + SLASH + "cron-scheduler" + SLASH + "konnect_query_cleanup";
    String TEMP_KONNECT_RESOURCES_CLEANUP_PATH = DXML_CONFIGURATION_PATH + SLASH + "cron-scheduler" + SLASH + "konnect_resources_cleanup";
    String TEMP_APPLY_PRESET_CLEANUP_PATH = DXML_CONFIGURATION_PATH + SLASH + "cron-scheduler" + SLASH + "apply_preset_cleanup";
    String REPORTS_EXPORT_OUTPUT_CLEANUP_PATH = DXML_CONFIGURATION_PATH + SLASH + "cron-scheduler" + SLASH + "reports_export_cleanup";
    String PEER_TEMP_CLEANUP_PATH = DXML_CONFIGURATION_PATH + SLASH + "cron-scheduler" + SLASH + "peer_all_cleanup";
    String TOPIC_LABELS_CLEANUP_PATH = DXML_CONFIGURATION_PATH + SLASH + "cron-scheduler" + SLASH + "topic_labels_cleanup";
    /**
     * A display name rather than a repository path, even though it sits among the cleanup paths.
     */
    String TOPIC_LABELS_PURGE_SERVICE_NAME = "Fetch Topic Labels Purge Service";


    //Basic Html Configurations Path
    String BASIC_HTML_PATH = DXML_CONFIGURATION_PATH + SLASH + "basicHtml";

    //HTML 5 Configurations Path
    String HTML5_PATH = DXML_CONFIGURATION_PATH + SLASH + "html5";

    //HTML5 attribute map Configurations Path
    String ATTRIBUTE_MAP_PATH = DXML_CONFIGURATION_PATH + SLASH + "attributemap";

    //Map Review
    String REVIEWS_NAME = "reviews";
    /**
     * Yields "/var/dxml/reviews". REVIEWS_DATA_PATH and REVIEWS_PATHS_PATH below spell "reviews"
     * as a literal rather than using REVIEWS_NAME.
     */
    String REVIEWS_PATH = DXML_CONFIGURATION_PATH + SLASH + REVIEWS_NAME;

    //Translation maps
    String TRANSLATION_MAP_NAME = "translationMap";

    //Approvals
    String APPROVAL_PATH = DXML_CONFIGURATION_PATH + SLASH + "approval";
    String CLIENT_LIBS_NAME = "clientlibs";
    /**
     * Yields "/etc/fmdita/clientlibs", which differs from CODE_CLIENT_LIBS_PATH
     * ("/libs/fmdita/clientlibs") even though both end in CLIENT_LIBS_NAME.
     */
    String ETC_CLIENT_LIBS_PATH = SLASH + "etc" + SLASH + "fmdita" + SLASH + CLIENT_LIBS_NAME;

    //Review data
    String REVIEWS_DATA_PATH = DXML_CONFIGURATION_PATH + SLASH + "reviews" + SLASH + "data";

    //Review Paths
    String REVIEW_PATHS_NAME = "paths";
    String SMART_SUGGEST_NAME = "smartsuggest";
    /**
     * Yields "/var/dxml/reviews/paths". SMART_SUGGEST_NAME on the line above is a bare name and is
     * not part of this path.
     */
    String REVIEWS_PATHS_PATH = DXML_CONFIGURATION_PATH + SLASH + "reviews" + SLASH + REVIEW_PATHS_NAME;

    // Review Upgrade
    String REVIEWS_UPGRADE_PATH = DXML_CONFIGURATION_PATH + SLASH + "reviews" + SLASH + "upgrade";

    //Translation map paths
    String TRANSLATION_MAP_PATH = DXML_CONFIGURATION_PATH + SLASH + TRANSLATION_MAP_NAME;
    /**
     * Uses a literal equal to TRANSLATION_MAP_V2 on the next line, giving
     * "/var/dxml/translationMapV2". The two are not linked, so renaming one leaves the other as it
     * is.
     */
    String TRANSLATION_MAP_PATH_V2 = DXML_CONFIGURATION_PATH + SLASH + "translationMapV2";
    String TRANSLATION_MAP_V2 ="translationMapV2";
    /**
     * Serves both as a bare name and as the last segment of B_TREE_VERSION_REFERENCES_V2_PATH,
     * "/var/dxml/btree/version-references-v2".
     */
    String VERSION_REFERENCES_V2 = "version-references-v2";

    //Temp topic pdf generation path
    String TEMP_TOPIC_PDFS_PATH =   DXML_CONFIGURATION_PATH + SLASH + "temp-topic-pdfs";

    //DITA OT reports path
    String DITA_REPORTS_PATH = DXML_CONFIGURATION_PATH + SLASH + "ditareports";

    //dxml configurations in content path
    String CONFIG_PATH = DXML_CONFIGURATION_PATH + SLASH + CONFIG_NAME;

    //Conditional Profile
    String CONDITIONAL_PROFILES_NAME = "conditionalprofiles";
    /**
     * Yields "/var/dxml/conditionalprofiles".
     */
    String CONDITIONAL_PROFILES_PATH = DXML_CONFIGURATION_PATH + SLASH + CONDITIONAL_PROFILES_NAME;

    // Cross Map settings path
    String CROSS_MAP_SETTINGS_PATH = DXML_CONFIGURATION_PATH + SLASH + "crossmapsettings";
    /**
     * Same text as the last segment of CROSS_MAP_SETTINGS_PATH above, but that path uses its own
     * literal rather than this field.
     */
    String CROSS_MAP_SETTINGS_NAME = "crossmapsettings";

    //References
    String REFERENCES_NAME = "references";
    /**
     * Yields "/var/dxml/references"; VERSION_REFERENCES_PATH below gives
     * "/var/dxml/versionreferences" the same way.
     */
    String REFERENCES_PATH =   DXML_CONFIGURATION_PATH + SLASH + REFERENCES_NAME;
    //Version references
    String VERSION_REFERENCES_NAME = "versionreferences";
    String VERSION_REFERENCES_PATH =   DXML_CONFIGURATION_PATH + SLASH + VERSION_REFERENCES_NAME;
    /**
     * REFS_NAME, PATH_TO_GUID_NAME, GUID_TO_PATH_NAME and STATES_NAME are bare names with no
     * slash, to be joined under a parent path.
     */
    String REFS_NAME = "refs";
    String PATH_TO_GUID_NAME = "pathToGuid";
    String GUID_TO_PATH_NAME = "guidToPath";
    String STATES_NAME = "states";
    /**
     * Yields "/var/dxml/states".
     */
    String STATES_PATH = DXML_CONFIGURATION_PATH + SLASH + STATES_NAME;

    //Btree constants
    String B_TREE_NAME = "btree";
    /**
     * Yields "/var/dxml/btree", the shared parent of every B_TREE_ and BTREE_ path that follows.
     */
    String B_TREE_PATH =   DXML_CONFIGURATION_PATH + SLASH + B_TREE_NAME;
    String PATH_2_UUID_NAME = "path2uuid";
    /**
     * Yields "/var/dxml/btree/path2uuid". UUID_2_PATH_PATH and UUID_REFERENCES_PATH below add
     * their names under the same parent.
     */
    String PATH_2_UUID_PATH =   B_TREE_PATH + SLASH + PATH_2_UUID_NAME;
    String UUID_2_PATH_NAME = "uuid2path";
    String UUID_2_PATH_PATH =   B_TREE_PATH + SLASH + UUID_2_PATH_NAME;
    String UUID_REFERENCES_NAME =  "uuid-references";
    String UUID_REFERENCES_PATH =   B_TREE_PATH + SLASH + UUID_REFERENCES_NAME;

    /**
     * The plain and V2 version-reference folders sit side by side under the btree parent, giving
     * "/var/dxml/btree/version-references" and "/var/dxml/btree/version-references-v2".
     */
    String B_TREE_VERSION_REFERENCES_PATH =   B_TREE_PATH + SLASH + "version-references";
    String B_TREE_VERSION_REFERENCES_V2_PATH =   B_TREE_PATH + SLASH + VERSION_REFERENCES_V2;
    String BTREE_CF_REFERENCES_PATH =   B_TREE_PATH + SLASH + "cf-references";

    //Btree constants
    String B_TREE_OUTPUT_REFERENCES_PATH =   B_TREE_PATH + SLASH + "output-references";

    //parent-maps constants
    String PARENT_MAPS_FIELD_NAME = "guidesParentMaps";
    /**
     * The two camelCase values are property names, while the hyphenated names that follow are node
     * names used to build the paths below.
     */
    String DIRECT_PARENT_MAPS_FIELD_NAME = "guidesDirectParentMaps";
    String PARENT_MAPS_NAME ="parent-maps";
    String DIRECT_PARENT_MAPS_NAME ="direct-parent-maps";
    String PARENT_MAPS_INDEXED_REFERENCES_NAME = "parent-maps-indexed-references";
    /**
     * The same leaf name appears under two parents: "/var/dxml/parent-maps" here and
     * "/var/dxml/btree/parent-maps" for B_TREE_PARENT_MAPS_PATH. Picking the wrong constant points
     * at a different node.
     */
    String PARENT_MAPS_PATH =   DXML_CONFIGURATION_PATH + SLASH + PARENT_MAPS_NAME;
    String B_TREE_PARENT_MAPS_PATH =   B_TREE_PATH + SLASH + PARENT_MAPS_NAME;
    String DIRECT_PARENT_MAPS_PATH =   DXML_CONFIGURATION_PATH + SLASH + DIRECT_PARENT_MAPS_NAME;
    String B_TREE_DIRECT_PARENT_MAPS_PATH =   B_TREE_PATH + SLASH + DIRECT_PARENT_MAPS_NAME;
    /**
     * Yields "/var/dxml/btree/parent-maps-indexed-references"; this index has no counterpart
     * directly under /var/dxml.
     */
    String B_TREE_PARENT_MAPS_INDEXED_REFERENCES_PATH =   B_TREE_PATH + SLASH + PARENT_MAPS_INDEXED_REFERENCES_NAME;

    //Revert Logs path
    String REVERT_LOGS_PATH =   DXML_CONFIGURATION_PATH + SLASH +  "revertLogs";
    //Reports
    String REPORTS_PATH =   DXML_CONFIGURATION_PATH + SLASH + "reports";
    //Exports
    String EXPORTS_PATH =   DXML_CONFIGURATION_PATH + SLASH + "exports";
    /**
     * Yields "/var/dxml/baselinecsvreports".
     */
    String BASELINE_CSV_REPORTS_PATH = DXML_CONFIGURATION_PATH + SLASH + "baselinecsvreports";
    String VERSION_PURGE_PATH = DXML_CONFIGURATION_PATH + SLASH + "versionpurge";
    String VERSION_PURGE_NAME = "versionpurge";
    /**
     * Yields "/var/dxml/versionpurge/purgeinfo"; each _NAME field here holds the last segment of
     * the matching _PATH.
     */
    String VERSION_PURGE_INFO_PATH = VERSION_PURGE_PATH + SLASH + "purgeinfo";
    String VERSION_PURGE_INFO_NAME = "purgeinfo";

    // CODE RESOURCES PATHS
    String DXML_OLD_NAME = "fmdita";
    /**
     * LIBS_PATH and APPS_PATH give "/libs" and "/apps". The code and overlay roots below mirror
     * the same layout under each, and Sling resolution searches /apps before /libs by default.
     */
    String LIBS_PATH = SLASH + "libs";
    String APPS_PATH = SLASH + "apps";
    /**
     * Yields "/libs/fmdita", the base of every CODE_ path.
     */
    String CODE_ROOT_PATH = LIBS_PATH  + SLASH + DXML_OLD_NAME;
    /**
     * Yields "/apps/fmdita", the base of the OVERLAY_ paths.
     */
    String OVERLAY_ROOT_PATH = APPS_PATH + SLASH + DXML_OLD_NAME;
    String CODE_FOLDER_PROFILES_PATH = CODE_ROOT_PATH +  SLASH + FOLDER_PROFILES_NAME;
    String DITA_MAP_EDITOR_NAME = "ditamapeditor";
    String DITA_MAP_EDITOR_PATH = CODE_ROOT_PATH +  SLASH + DITA_MAP_EDITOR_NAME;
    String TEMPLATES_NAME =  "templates";
    String EDITOR_CORE_PATH = DITA_MAP_EDITOR_PATH + SLASH + "core";
    /**
     * Yields "/libs/fmdita/ditamapeditor/core/templates", the same text as
     * CODE_DITA_MAP_EDITOR_CORE_TEMPLATES_PATH further down, built along a different chain.
     */
    String EDITOR_CORE_TEMPLATES_PATH = EDITOR_CORE_PATH + SLASH + TEMPLATES_NAME;
    String OVERLAY_DITA_MAP_EDITOR_PATH = OVERLAY_ROOT_PATH + SLASH + DITA_MAP_EDITOR_NAME;
    String CORE_NAME =  "core";
    /**
     * Yields "/apps/fmdita/ditamapeditor/core/templates", identical to
     * OVERLAY_DITA_MAP_EDITOR_CORE_TEMPLATES_PATH below.
     */
    String OVERLAY_EDITOR_CORE_TEMPLATES_PATH = OVERLAY_DITA_MAP_EDITOR_PATH + SLASH + CORE_NAME + SLASH + TEMPLATES_NAME;
    String CODE_CONFIG_PATH = CODE_ROOT_PATH +  SLASH + "config";
    /**
     * Repeats the literal "config" rather than CONFIG_NAME, giving
     * "/libs/fmdita/config/templates".
     */
    String CODE_CONFIG_TEMPLATES_PATH = CODE_ROOT_PATH +  SLASH + "config" + SLASH + TEMPLATES_NAME;
    /**
     * Built from APPS_PATH and DXML_OLD_NAME rather than OVERLAY_ROOT_PATH, though the result is
     * the same: "/apps/fmdita/config".
     */
    String OVERLAY_CONFIG_PATH = APPS_PATH + SLASH + DXML_OLD_NAME + SLASH + CONFIG_NAME;
    String CODE_REPORT_PATH = CODE_ROOT_PATH +  SLASH + "report";
    String CODE_REVIEW_PATH = CODE_ROOT_PATH +  SLASH + "review";
    String CODE_APPROVAL_PATH = CODE_ROOT_PATH +  SLASH + "approval";
    String CODE_OUTPUT_PATH = CODE_ROOT_PATH +  SLASH + "output";
    String CODE_MAIL_PATH = CODE_ROOT_PATH +  SLASH + "mail";
    String CODE_PROFILES_PATH = CODE_ROOT_PATH +  SLASH + "profiles";
    String CODE_PROFILES_CONFIG_PATH = CODE_PROFILES_PATH +  SLASH + "config";
    /**
     * The literal carries an internal slash, giving
     * "/libs/fmdita/projects/templates/create-dita-project".
     */
    String CODE_CREATE_DITA_PROJECT_PATH = CODE_ROOT_PATH +  SLASH + "projects/templates" + SLASH + "create-dita-project";
    String XML_EDITOR_NAME =  "xmleditor";
    /**
     * The CODE_ and OVERLAY_ XML editor template paths differ only in their root:
     * "/libs/fmdita/xmleditor/templates" and "/apps/fmdita/xmleditor/templates".
     */
    String CODE_XML_EDITOR_TEMPLATES_PATH = CODE_ROOT_PATH +  SLASH + XML_EDITOR_NAME + SLASH + TEMPLATES_NAME;
    String OVERLAY_XML_EDITOR_TEMPLATES_PATH = OVERLAY_ROOT_PATH +  SLASH + XML_EDITOR_NAME + SLASH + TEMPLATES_NAME;
    String CODE_DITA_MAP_EDITOR_CORE_PATH = CODE_ROOT_PATH +  SLASH + DITA_MAP_EDITOR_NAME + SLASH + CORE_NAME;
    String CODE_DITA_MAP_EDITOR_CORE_TEMPLATES_PATH = CODE_DITA_MAP_EDITOR_CORE_PATH + SLASH + TEMPLATES_NAME;
    String OVERLAY_DITA_MAP_EDITOR_CORE_TEMPLATES_PATH = OVERLAY_DITA_MAP_EDITOR_PATH + SLASH + CORE_NAME  + SLASH + TEMPLATES_NAME;
    String CODE_CLIENT_LIBS_PATH = CODE_ROOT_PATH +  SLASH + CLIENT_LIBS_NAME;
    String CODE_CLIENT_LIBS_XML_EDITOR_PATH = CODE_CLIENT_LIBS_PATH + SLASH + XML_EDITOR_NAME;
    /**
     * CLIENT_LIBS_NAME is appended twice, giving "/libs/fmdita/clientlibs/clientlibs". The next
     * line adds "xmleditor", the folder that holds UI_CONFIG_DEFAULT_PATH's file.
     */
    String CODE_DOUBLE_CLIENT_LIBS_PATH = CODE_CLIENT_LIBS_PATH + SLASH + CLIENT_LIBS_NAME;
    String CODE_DOUBLE_CLIENT_LIBS_XML_EDITOR_PATH = CODE_DOUBLE_CLIENT_LIBS_PATH + SLASH + XML_EDITOR_NAME;


    /**
     * Yields "/etc/designs/fmdita".
     */
    String ETC_DESIGNS_ROOT_PATH = SLASH + "etc" + SLASH + "designs" + SLASH + DXML_OLD_NAME;

    //CONFIG
    String APPS_DITA_OT_RESOURCES = "/libs/fmdita/dita_resources";
    /**
     * These conversion resource paths are literals under /libs/fmdita and do not follow changes to
     * CODE_ROOT_PATH.
     */
    String HTML_2_DITA="/libs/fmdita/html2dita";
    String HTML_2_DITA_STS="/libs/fmdita/html2dita/sts";
    String IDML_2_DITA_CONFIG="/libs/fmdita/idml2dita/config";
    String IDML_2_DITA_XSL="/libs/fmdita/idml2dita/xsl";
    String WORD_2_DITA_XSL="/libs/fmdita/word2dita/xsl";
    String DOC_2_DITA ="/libs/fmdita/doc2dita";

    //Output
    String OUTPUT_SITES_PATH = SLASH + "content/output/sites";
    /**
     * Yields "/content/dam"; DAM_OUTPUT_PATH extends it to "/content/dam/fmdita-outputs".
     */
    String BASE_DAM_PATH = SLASH + "content/dam";
    String DAM_OUTPUT_PATH = BASE_DAM_PATH + SLASH + "fmdita-outputs";

    //Response Type
    String RESPONSE_TYPE_JSON= "application/json;charset=utf-8";
    /**
     * A path only, with no scheme or host, so callers must join it to a base URL.
     */
    String SALESFORCE_AUTH_TOKEN ="/services/oauth2/token";

    //Response Type
    @Deprecated
    String RESPONSE_TYPE_TEXT="text/plain";
    /**
     * Carries an explicit UTF-8 charset, unlike the plain "text/plain" value above it.
     */
    String RESPONSE_TYPE_TEXT_UTF8="text/plain;charset=utf-8";

    //Re-process workflow path
    String DXML_REPROCESS_ASSET_WORKFLOW = "/var/workflow/models/dxml-asset-post-reprocessing";

    String CURRENT_VERSION="Current";
    /**
     * "jcr:rootVersion" is the JCR name of the first, empty version in a node's version history.
     */
    String JCR_ROOT_VERSION = "jcr:rootVersion";
    String LOCK_PROPERTY = "cq:drivelock";

    /**
     * This and the dxml-prefixed names down to TITLE_IS_SET_FILE_IN_POSTPROCESS are property
     * names, not values.
     */
    String LAST_CREATED_VERSION_OF_FILE = "dxmlLastCreatedVersion";

    String CREATE_VERSION_OF_FILE_IN_POSTPROCESS = "dxmlCreateVersion";

    String REVERT_VERSION_OF_FILE_IN_POSTPROCESS = "dxmlRevertVersion";

    String SKIP_FILE_CREATE_VERSION_OF_FILE_IN_POSTPROCESS = "dxmlSkipVersionCreation";

    String LABEL_FOR_VERSION_OF_FILE_IN_POSTPROCESS = "dxmlLabelForVersion";

    String COMMENT_FOR_VERSION_OF_FILE_IN_POSTPROCESS = "dxmlCommentForVersion";

    String TITLE_IS_SET_FILE_IN_POSTPROCESS = "dxmlTitleSetForVersion";

    /**
     * These equal the text that Boolean.toString produces, so they compare directly with
     * String.valueOf of a boolean.
     */
    String TRUE_STRING = "true";
    String FALSE_STRING = "false";

    //FetchReference Missing Status
    String MISSING_STATUS = "MISSING";
    String AVAILABLE_STATUS = "AVAILABLE";
    String LIST_TRAVERSE = "list";

    String REPORTS_VISITOR = "reports";
    /**
     * "{}" is the text of an empty JSON object.
     */
    String EMPTY_KEYSPACE = "{}";
    String BFS_TRAVERSE  = "bfs";
    String COMBINED_VISITOR = "combined";
    /**
     * A comma-separated list; splitting on "," gives three names: path, languagecode and keyspace.
     */
    String FETCH_TOPICS_VISITOR_LIST = "path,languagecode,keyspace";
    /**
     * Ends with "?item=", so the item value is appended directly; any URL encoding it needs is
     * left to the caller.
     */
    String TASK_DETAILS_PATH = "/libs/cq/inbox/content/inbox/details/task.html?item=";
    String NOTIFICATION_TITLE = "Report Generated";
    /**
     * {0} is a MessageFormat-style index placeholder. The texts here contain no single quotes,
     * which MessageFormat would otherwise treat as escapes.
     */
    String NOTIFICATION_DESCRIPTION = "Report Generated for {0}";
    String DOWNLOAD_REPORT_NOTIFICATION = "download-report-notification";
    /**
     * Keys of a map result: MISSING_PATH_TOPIC_MAP_KEY is "missing" and
     * AVAILABLE_PATH_TOPIC_MAP_KEY is "paths".
     */
    String MISSING_PATH_TOPIC_MAP_KEY = "missing";
    String AVAILABLE_PATH_TOPIC_MAP_KEY = "paths";
    String EXPORT_NOTIFICATION_TITLE = "Map Download Ready";
    String MAP_DOWNLOAD_FAILED_NOTIFICATION_TITLE = "Map Download Failed";
    String EXPORT_NOTIFICATION_DESCRIPTION ="Map export package generated for {0}";
    String MAP_DOWNLOAD_FAILED_NOTIFICATION_DESCRIPTION = "Map download failed";
    /**
     * Same message as the line above, plus a {0} slot that is filled with a name.
     */
    String MAP_DOWNLOAD_FAILED_NOTIFICATION_DESCRIPTION_WITH_NAME = "Map download failed for {0}";
    /**
     * A boxed Integer holding 9, so it is not inlined like the String constants. It is never null,
     * so unboxing it cannot throw.
     */
    Integer MAXIMUM_NUMBER_OF_MAP_DOWNLOAD_RETRIES= 9;
    String DOWNLOAD_EXPORT_NOTIFICATION = "download-export-notification";

    // Report generation Job
    String GENERATE_REPORT_JOB = "fmdita/report/generateCSV";

    //Patch References Job.
    String PATCH_REFERENCES_JOB = "guides/patchReferences";

    //Delete References Job.
    String ASSET_DELETE_REFERENCES_JOB = "guides/deleteReferences";

    //Asset Move Job
    String ASSET_MOVE_JOB = "guides/assetMove";

    //Create Ditamap Job
    String CREATE_DITAMAP = "guides/createditamap";

    //Clean stale references Job
    String DELETE_POST_CLEANUP = "guides/asset/delete/postcleanup";

    // Map Download Generate Job
    String GENERATE_EXPORT_JOB = "fmdita/report/generateExportZip";

    // parentMapsIndexUpgrade Generate Job
    String GENERATE_PARENT_MAPS_INDEX_UPGRADE_JOB = "com/adobe/dxml/parentMapsIndexUpgrade";

    // parentMapsIndexUpgrade Generate Job
    String GENERATE_PARENT_MAPS_INDEX_UPGRADE_JOB_MIGRATION = "com/adobe/dxml/parentMapsIndexUpgrade/migration";

    //Broken link Upgrade Job
    String BROKEN_LINK_POST_PROCESS_UPGRADE_JOB ="com/adobe/dxml/brokenLinkUpgrade";

    // Version Purge Compute Job
    String VERSION_PURGE_COMPUTE_JOB = "guides/versionpurge/compute";

    // Version Purge Job
    String VERSION_PURGE_JOB = "guides/versionpurge/purge";

    // Job properties
    String DITAMAP_PATH = "ditamapPath";
    /**
     * Keys used in job property maps, together with DITAMAP_PATH on the line above.
     */
    String USER_ID = "userId";
    String PATCH_REFERENCES = "patchReferences";
    String ASSET_MOVE_COPY_DTO = "assetMoveCopyDtoJson";

    /* MIME types, encoding and asset paths */
    String CSV_MIME_TYPE= "text/csv";
    /**
     * The Office Open XML spreadsheet media type.
     */
    String XLS_MIME_TYPE= "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    String ENCODING_UTF_8 = "UTF-8";
    /**
     * Ends with a dot, so callers append the rest of the rendition name directly after it.
     */
    String RENDITION_NAME_PREFIX_WEB = "cq5dam.web.";
    /**
     * Relative paths with no leading slash, meant to be joined to an asset path with a separating
     * slash.
     */
    String METADATA_PATH = "jcr:content/metadata";
    String DATA_PATH = "jcr:content/renditions/original/jcr:content";
    /**
     * A date-time pattern with three-digit milliseconds; XXX prints the zone offset with a colon,
     * or Z for UTC.
     */
    String RENDITION_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    String HTML_STRING = "html";
    String UTILS_RESOURCE_NAME = "Utils";


    /* For Baseline Management */
    double BASELINE_OLD_SCHEMA_VERSION = 4.0;
    /**
     * The default schema version is the newer of the two, 4.1 against 4.0, both held as double.
     */
    double BASELINE_DEFAULT_SCHEMA_VERSION = 4.1;

    /**
     * Starts and ends with a slash, so an asset path plus this plus a name needs no extra
     * separators. For example, "/content/dam/a.ditamap" + this + "b" gives
     * "/content/dam/a.ditamap/jcr:content/metadata/baselines/b".
     */
    String BASELINE_PATH = "/jcr:content/metadata/baselines/";
    /**
     * Property names for baseline nodes. Apart from the title, most share the dxml-baseline-
     * prefix.
     */
    String BASELINE_TITLE_PROPERTY = "fmdita-baselineTitle";
    String BASELINE_CREATE_JOB_ID_PROPERTY = "dxml-baseline-job-id";
    String BASELINE_CREATE_JOB_TYPE_PROPERTY = "dxml-baseline-job-type";
    String BASELINE_UNDER_PROCESSING_PROPERTY = "dxml-baseline-under-processing";
    String BASELINE_CREATE_JOB_STATUS_PROPERTY = "dxml-baseline-job-status";
    String BASELINE_CREATE_JOB_MESSAGE_PROPERTY = "dxml-baseline-job-message";
    String BASELINE_CREATE_JOB_MESSAGE_USER = "dxml-baseline-job-user";
    String BASELINE_CREATE_CRITERIA_PROPERTY = "dxml-baseline-create-criteria";
    String BASELINE_JOB_RESULT_PROPERTY = "dxml-baseline-job-result-criteria";
    String BASELINE_TYPE_PROPERTY = "dxml-baseline-type";
    String BASELINE_OBJ_PROPERTY = "baselineObj";

    String BASELINE_RESOURCE_NAME = "Baseline";

    //Baseline create event
    String BASELINE_CREATE_ASYNC_PROCESS_TOPIC="com/adobe/dxml/baselinecreate";

    //Baseline Manage Labels event
    String BASELINE_MANAGE_LABELS_ASYNC_PROCESS_TOPIC="com/adobe/dxml/baselinemanagelabels";

    //Baseline dynamic process event
    String BASELINE_PROCESS_ASYNC_TOPIC="com/adobe/dxml/dynamicbaselineprocess";

    //Baseline download CSV event
    String BASELINE_DOWNLOAD_CSV_ASYNC_TOPIC="com/adobe/dxml/downloadbaselinecsv";

    //Baseline get topics event
    String BASELINE_GET_TOPICS_ASYNC_TOPIC="com/adobe/dxml/baselinetopics";

    //Baseline get job id from baseline node event
    String BASELINE_GET_BASELINE_JOB_ASYNC_TOPIC="com/adobe/dxml/getbaselinejob";

    //Bulk metadata update job topic
    String BULK_METADATA_UPDATE_ASYNC_TOPIC = "com/adobe/guides/updateBulkMetadata";

    //Konnect Topic Generate Async Topic
    String KONNECT_TOPIC_GENERATION_ASYNC_TOPIC = "com/adobe/guides/konnectTopicGenerate";

    //PDF Resources paths
    String PDF_RESOURCES_LIBS_PATH = LIBS_PATH + SLASH + DXML_OLD_NAME  + SLASH + "pdf"+ SLASH;
    /**
     * Both PDF resource roots end with a slash: "/libs/fmdita/pdf/" and this
     * "/content/dam/dita-templates/pdf/".
     */
    String PDF_RESOURCES_CONTENT_PATH = SLASH + "content/dam/dita-templates/pdf/";
    /**
     * Yields "/libs/fmdita/xmleditor/presets", with no trailing slash.
     */
    String GLOBAL_PROFILE_PDF_PRESET_PATH = LIBS_PATH + SLASH + DXML_OLD_NAME + SLASH + "xmleditor/presets";
    /**
     * Yields "/libs/fmdita/pdf/Basic/pdf.tpl", a file path rather than a folder.
     */
    String DEFAULT_BASIC_PDF_TEMPLATE_PATH  = LIBS_PATH + SLASH + DXML_OLD_NAME  + SLASH + "pdf" + SLASH + "Basic" + SLASH + "pdf.tpl";
    
    //Post Process Metadata node
    String POST_PROCESS_METADATA_NODE = "/var/dxml/postprocess";
    /**
     * A bare node name with no slash, unlike POST_PROCESS_METADATA_NODE, which is a full path.
     */
    String POST_PROCESS_IGNORED_PATH_NODENAME = "ignoredPaths";

    // Default profile id
    String DEFAULT_PROFILE_ID = "b1aad0a7-9079-e56c-1ed8-6fcababe8166";

    //Scoping project,XLIFF
    String SCOPING_PROJECT_PROPERTY = "scopingProject";
    String XLIFF_PROJECT_PROPERTY = "xliffExportProject";

    //Translation project properties
    String GUIDES_BUFFER_FOLDERS_CREATED = "guidesBufferFoldersCreated";

    String GUIDES_WORKFLOW_IDS_CREATED = "guidesWorkflowIdsCreated";

    String DISABLE_PROJECT_AFTER_COMPLETION = "disableProjectAfterCompletion";

    String DELETE_PROJECT_AFTER_COMPLETION = "deleteProjectAfterCompletion";

    //Translation Status
    String TRANSLATION_STATUS_APPROVED = "APPROVED";

    //Translation Status
    String TRANSLATION_STATUS_REJECTED = "REJECTED";

    //Translation
    String DXML_TRANSLATION_JOB_UPDATED_AT = "dxmlJobUpdatedAt";
 
    //Replace All Temp Folder name
    String REPLACE_ALL_TEMP_LOG_FILES = "/var/dxml/temp/replaceall";
 
    //Copy references Temp Folder name
    String PATCH_REFERENCES_TEMP_LOG_FILES = "/var/dxml/temp/patchreferences";

    //Replace All Queue path
    String REPLACE_ALL_QUEUE = "com/adobe/guides/replaceallqueue";

    //Post Process Skip property
    String POST_PROCESSING_SKIP_PROPERTY = "guidesSkipNextPostProcessing";

   /**
    * HTTP header names are case-insensitive, so this lowercase form matches Content-Type.
    */
   String CONTENT_TYPE = "content-type";
   String JSON_CONTENT_TYPE = "application/json;charset=utf-8";

   //Translation folder profile node
   String TRANSLATION_CONFIG_FOLDER_PROFILE = "translation_config";
   /**
    * Property and node names for translation settings; none of them is a path.
    */
   String SOURCE_TRANSLATION_LABELS_KEY =  "guidesSourceVersionLabels";   
   String GUIDES_TRANSLATION_PROJECT_VERSION = "guidesTranslationProjectVersion";
   String GUIDES_TRANSLATION_PROJECT_TYPE = "guidesTranslationProjectType";

    //AI Config Constants
    String AI_CONFIG_CONTENT = "ai_config_content";
    String AI_MAX_SUGGESTIONS = "ai_max_suggestions";
    String AI_MIN_CHARS = "ai_min_chars";
    /**
     * long-typed defaults named after the two AI keys above: 4 suggestions and 40 characters.
     */
    long DEFAULT_AI_MAX_SUGGESTIONS = 4;
    long DEFAULT_AI_MIN_CHARS = 40;

    //Docstudio related constants
    String METADATA = "metadata";
    String DOCSTATE = "docstate";
    String TAG_FIELD = "cq:tags";
    String AUTHOR_FIELD = "jcr:lastModifiedBy";
    String GUIDES_AUTHOR_FIELD = "guideslastModifiedBy";
    String SEARCH_QUERY_PATH_PROPERTY = "path";
    /**
     * Same text as BASE_DAM_PATH but spelled as a literal, so the two do not move together.
     */
    String SEARCH_QUERY_BASE_PATH = "/content/dam";
    /**
     * Query-builder parameter names. The p. prefix marks paging and result options, while property
     * and property.value name a property match.
     */
    String SEARCH_QUERY_OFFSET_PROPERTY = "p.offset";
    String SEARCH_QUERY_LIMIT_PROPERTY = "p.limit";
    String SEARCH_QUERY_PROPERTIES_PROPERTY = "p.properties";
    String SEARCH_QUERY_TYPE_PROPERTY = "type";
    String SEARCH_QUERY_GUESSTOTAL_PROPERTY = "p.guessTotal";
    String SEARCH_QUERY_PROPERTY_PROPERTY = "property";
    String SEARCH_QUERY_VALUE_PROPERTY = "property.value";


    //Sling job queue paths
    String CANCELLED_SLING_JOB_QUEUE = "/var/eventing/jobs/cancelled";
    /**
     * Locations under the Sling eventing tree where cancelled and finished jobs are kept.
     */
    String FINISHED_SLING_JOB_QUEUE = "/var/eventing/jobs/finished";

    //Declaring job node and its storage
    String BULK_METADATA_JOB_NODE = "/var/dxml/bulkMetadataJob";
    /**
     * Has the same value as BULK_METADATA_JOB_NODE, so both name one repository location.
     */
    String BULK_METADATA_JOB_STORAGE = "/var/dxml/bulkMetadataJob";

    //FMPS Config
    String FMPS_URL = "fmps.url";
    /**
     * Dotted configuration keys, not the URL, user or password values themselves.
     */
    String FMPS_USERNAME = "fmps.user";
    String FMPS_PASSWORD = "fmps.password";

    //AEM Config
    String AEM_SERVER_URL = "aem.serverurl";
    String AEM_ADMIN_UNAME = "aem.adminuname";
    String AEM_ADMIN_PWD = "aem.adminpwd";

    //FMPS Config
    String FMPS_DOMAIN = "fmps.domain";
    String FMPS_VERSION = "fmps.version";
    String FMPS_TIMEOUT = "fmps.timeout";

    //Ditaval separators
    String DITAVAL_WINDOWS_SEPARATOR = ";";
    /**
     * Match the platform path-list separators that java.io.File.pathSeparator reports: ";" on
     * Windows and ":" elsewhere.
     */
    String DITAVAL_LINUX_MAC_SEPARATOR = ":";

  //Projects
  String PROJECT_FOLDER_URI = "/projects.html";
  String PROJECT_URI = "/projects/details.html";
  /**
   * Includes the leading dot, so callers append it to a bare name.
   */
  String JSON_EXTENSION = ".json";
  String PROJECT_FOLDER_RESOURCE_TYPE = "cq/gui/components/projects/admin/card/foldercard";

  //TRANSLATION XLIFF
    String XLIFF_EXTENTION = ".xlf";
    /**
     * Both XLIFF extensions include the leading dot.
     */
    String XLIFF_SKELETON_EXTENTION=".skl";

    //Translation
    String MAP_ABS_NAME = "mapAbsName";
    String OUTPUT_NAME = "outputName";

    //Cloud Publish related
    String CLOUD_PUBLISH_TOPIC = "com/adobe/guides/publish/microservice";

    //DAM XMP Writeback
    String DAM_XMP_WRITEBACK_MODEL = "/var/workflow/models/dam-xmp-writeback";

    //konnect paths
    String KONNECT_BASE_PATH = "/var/dxml/konnect";
    /**
     * Built by plain concatenation on "/var/dxml/konnect", giving "/var/dxml/konnect/configs" and
     * "/var/dxml/konnect/query".
     */
    String KONNECT_CONFIG_PATH = KONNECT_BASE_PATH + "/configs";
    String KONNECT_QUERY_PATH = KONNECT_BASE_PATH + "/query";
    /**
     * These temp locations are literals under "/var/dxml/temp" and do not use TEMP_STORAGE_PARENT.
     */
    String KONNECT_EXECUTE_QUERY_TEMP_DATA_PATH = "/var/dxml/temp/konnect";
    String PEER_EXECUTE_QUERY_TEMP_DATA_PATH = "/var/dxml/temp/peer";
    String TOPIC_LABELS_TEMP_PATH = "/var/dxml/temp/topiclabels";
    String FOLDER_PROFILES_APPLY_PRESETS_TEMP_PATH =   "/var/dxml/temp/folderprofiles/applypresets";
    String KONNECT_EXECUTE_QUERY_TEMP_LOG_FILES = "/var/dxml/temp/konnectlogs";

    //konnect constants
    String LAST_PUBLISHED = "fmdita-lastPublished";
    String LAST_PUBLISHED_PATH = "fmdita-lastPublishedPath";
    String KONNECT_OUTPUTS = "konnect-outputs";
    String KONNECT_FOLDER_NAME = "konnect";

    //konnect resources libs paths
    String KONNECT_RESOURCES_LIBS_PATH = LIBS_PATH + SLASH + DXML_OLD_NAME  + SLASH + "konnect" + SLASH;
    /**
     * Ends with a slash, like KONNECT_RESOURCES_LIBS_PATH above, which is "/libs/fmdita/konnect/".
     */
    String KONNECT_RESOURCES_CONTENT_PATH = SLASH + "content/dam/dita-templates/konnect/";
    String EXECUTOR_SERVICE_LOCK_NODE = "executor-locks";
    /**
     * Holds "vm" with no leading dot, unlike JSON_EXTENSION and XLIFF_EXTENTION.
     */
    String KONNECT_TEMPLATE_EXTENSION = "vm";

    //Translation
    String FMDITA_UNIQUE_ID_STRING= "fmditaUniqueID";

    //Translation Srx location input in folderprofile
    String TRANSLATION_SRX_LOCATION_FOLDER_PROFILE_KEY = "translationSrxLocation";
    /**
     * Yields "/libs/fmdita/translation/srx".
     */
    String TRANSLATION_SRX_DEFAULT_LIB_FOLDER =   LIBS_PATH + SLASH + DXML_OLD_NAME + SLASH + "translation"+ SLASH + "srx";

    //Translation TMS
    String TRANSLATION_CONFIG_FP_PROPAGATE_VERSION_LABEL_KEY ="propagateVersionLabel";
    String TRANSLATION_LNGVAR_SYSTEM_LIB_FOLDER =   LIBS_PATH + SLASH + DXML_OLD_NAME + SLASH + "translation"+ SLASH + "lngvar";
    /**
     * The custom language-variable folder sits under /var/dxml, giving
     * "/var/dxml/translation/lngvar". The system folder above is
     * "/libs/fmdita/translation/lngvar".
     */
    String TRANSLATION_LNGVAR_CUSTOM_VAR_FOLDER =   DXML_CONFIGURATION_PATH + SLASH + "translation" + SLASH + "lngvar";
    /**
     * Holds "lngvar" with no leading dot.
     */
    String TRANSLATION_LNGVAR_FILE_EXTN = "lngvar";
    String TRANSLATION_LNGVAR_NATIVE_PDF_FILE_NAME = "all_lngvar.json";
    String CITATION_NATIVE_PDF_FILENAME = "Default.bibxml";

    //Filtering Crossmap
    String UUID_SOURCE = "fmUuidOfSource";
    /**
     * Property names used for cross-map filtering.
     */
    String ROOT_MAP_UUID = "rootMapUUID";
    String TOPIC_ID_UUID = "topicUUID";
    String PRESET_ID_PROP = "presetid";

    String ENABLE_V1_CROSSMAP = "enablev1crossmap";
    String NON_UUID_SOURCE = "effectiveSourcePath";

    //content path
    String PROJECT_PATH = "/content/projects";
    String PROJECT_TASK = "granite:Task";
    String CREATED_BY = "createdBy";
    String CREATED_TIME = "created";
    String LAST_MODIFIED_BY = "lastModifiedBy";
    /**
     * Same "lastModified" text as LAST_MODIFIED near the top of the interface.
     */
    String LAST_MODIFIED_TIME = "lastModified";

    //Native PDF
    String NATIVE_PDF_TEMP_FILES_PATH_NAME = "temp-files";
    String MIME_TYPE_PDF = "application/pdf";
    /**
     * Concatenates to "/var/dxml/temp/nativepdf". TEMP_FILES_REPO_FOLDER below keeps the trailing
     * slash, while TEMP_STORAGE_PARENT further down omits it.
     */
    String NATIVE_PDF_TEMP_FILES_TEMP_FOLDER = "/var/dxml/temp/" + "nativepdf";
    String TEMP_FILES_REPO_FOLDER = "/var/dxml/temp/";

    String POST_PROCESS_ERRORS_PROPERTY = "fmErrors";

    /**
     * Yields "/var/dxml/postprocessReport".
     */
    String POST_PROCESS_REPORT_JOB_PATH = DXML_CONFIGURATION_PATH + SLASH + "postprocessReport";

  //Translation
    String FM_TRANSLATION_STATUS = "fmtranslationStatus";
    String GUIDES_TRANSLATION_STATUS = "guidesTranslationStatus";
    String TRANSLATION_AUTOMATIC_APPROVE_ENABLE = "translationAutomaticApproveEnable";
    String TRANSLATION_FILE_TYPE = "translationFileType";
    String TRANSLATION_STATUS = "translationStatus";
    String TRANSLATION_GUIDES_SRC_IDENTIFIER = "guidesSrcIdentifier";
    String TRANSLATION_GUIDES_SRC_VERSION = "guidesSrcVersion";
    String TRANSLATION_GUIDES_DEST_IDENTIFIER = "guidesDestIdentifier";
    /**
     * Same "APPROVED" text as TRANSLATION_STATUS_APPROVED.
     */
    String APPROVED = "APPROVED";

    //JSON
    String VALUE = "value";
    /**
     * JSON field names; OUT_OF_DATE is a display label rather than a key.
     */
    String PAYLOAD = "payload";
    String STATUS = "status";
    String VERSION = "version";
    String REVIEWERS = "reviewers";
    String REVIEW = "review";
    String OUT_OF_DATE = "Out of Date";

    //status
    String IN_PROGRESS = "In Progress";
    /**
     * Status labels written with spaces and mixed case, so comparisons must match them exactly.
     */
    String IN_SYNC = "In Sync";
    String OUT_OF_SYNC = "Out of Sync";
    String MISSING_COPY = "Missing copy";

    //Translation PEER
    String CQ_CONF = "cq:conf";
    /**
     * CQ_CONF here and CQ_CONF_PROPERTY below share the value "cq:conf".
     */
    String CQ_CLOUDSERVICECONFIGS = "cq:cloudserviceconfigs";
    String CQ_LAST_MODIFIED = "cq:lastModified";
    String CQ_LAST_MODIFIED_BY = "cq:lastModifiedBy";
    String SRC_LANG = "srcLang";

    String GUIDES_SRC_LANG = "guidesSrcLang";
    String GUIDES_DEST_LANG = "guidesDestLang";

    //Output references
    String CF_FOLDER_PROFILE_PROPERTY = "guidesSelectedFolderProfile";
    /**
     * Property names for content-fragment output settings.
     */
    String CF_MAPPING_PROPERTY = "guidesMappingName";
    String CF_IS_GLOBAL_MAPPING_PROPERTY = "guidesIsGlobalMapping";

    String OUTPUT_REFERENCES = "output-references";
    String DIRECT_REFS = "directRefs";
    String SLING_FOLDER = "sling:Folder";
    String DITAMAP = "ditamap";
    /**
     * Includes the leading dot, unlike DITAMAP on the line above.
     */
    String BOOKMAP_EXTN = ".bookmap";
    String CQ_CONF_PROPERTY = "cq:conf";
    String TOPIC_PUBLISH_CONDITIONS = "guidesTopicPublishConditions";
    String CQ_MODEL = "cq:model";
    String CQ_PAGE = "cq:Page";

    //Dam asset state
    String UNPROCESSED_DAM_ASSET_STATE = "unProcessed";
    String CONTENT_PATH = "contentPath";
    /**
     * A fixed date string in ISO year-month-day form.
     */
    String SERVICENOW_ARTICLE_VALIDITY = "2100-01-01";
    String PARENT_TABLE_CATEGORY = "kb_category";

    String LATEST_CONTEXT_PATH = "latestContextPath";
    String LATEST_CONTEXT_NAME = "latestContextName";
    String LATEST_CONTEXT_SITE_TITLE = "latestContextSiteTitle";

    //UUID mapper path
    String UUIDS_PARENT_NODE = "uuids";
    /**
     * Node names for the UUID store; the _v2 name is a separate node, not a child of the first.
     */
    String UUIDS_PARENT_NODE_BTREE = "uuids_v2";

    //UUID migration failure maps
    String UUIDS_PARENT_MIGRATION_FAILURE_NODE= "datastore_uuids_migration_failure";
    // Bulk replication job
    String BULK_REPLICATION_JOB = "guides/bulkReplicate";
 
    String VARIABLE_NAME = "variableName";
    String USER_DEFINED_VARIABLESET_NAME = "userDefinedVariableSetName";
    String DATA_KEY = "data";
    String VARIABLES_FILE_NAME = "variables.xml";
    /**
     * Ends with a slash, giving "/var/dxml/variables/".
     */
    String VARIABLES_PATH = DXML_CONFIGURATION_PATH + SLASH + "variables" + SLASH;
    /**
     * Ends with a slash, giving "/libs/fmdita/resources/". WORKFRONT_RESOURCE_PATH extends it to
     * "/libs/fmdita/resources/integrations/workfront/".
     */
    String VARIABLES_TEMPLATE_FILE = LIBS_PATH + SLASH + DXML_OLD_NAME + SLASH + "resources"+ SLASH;
    //Integrations
      //Workfront
    String WORKFRONT_RESOURCE_PATH = VARIABLES_TEMPLATE_FILE + INTEGRATIONS + SLASH + WORKFRONT + SLASH;
    /**
     * File names that callers join to WORKFRONT_RESOURCE_PATH, which already ends in a slash.
     */
    String REPLY_POST_API_QUERY_STRING_FILENAME = "replyPostApiQueryString.txt";
    String COMMENT_POST_API_QUERY_STRING_FILENAME = "commentPostApiQueryString.txt";
    String COMMENT_GET_API_QUERY_STRING_FILENAME = "commentGetApiQueryString.txt";
    String VARIABLES_KEY_NAME = "variables";
    String VARIABLESET_KEY_NAME = "variableset";
    String VARIABLE_KEY_NAME = "variable";
    String VARIABLE_SET_NATIVE_PDF_FILENAME = "Default.var";
  

  //last published time property for translation
  String LAST_PUBLISHED_TIME = "guides-last-published-time";

    String TRANSLATION_OUTPUT_PATH = "/content/dam/projects/translation_output";

    String ASSET_PROCESSING_PROFILE_AUTO_START_WORKFLOW_PROPERTY = "postProcessWF";

    /**
     * A workflow model path, distinct from ASSET_PROCESSING_PROFILE_AUTO_START_WORKFLOW_PROPERTY,
     * which is a property name.
     */
    String ASSET_PROCESSING_PROFILE_AUTO_START_WORKFLOW_PATH = "/var/workflow/models/disable-auto-start-workflow";

    //Copy Asset Workflow
    String DAM_ASSET_STATE = "dam:assetState";
    String SOURCE_PATH = "sourcePath";
    String COMPLETED = "COMPLETED";
    String GUIDES_COMPLETED_TRANSLATION_AT = "guidesCompletedTranslationAt";

    // Download path
    String REPORTS_EXPORT_OUPUT_PATH = DXML_CONFIGURATION_PATH + SLASH + "reportsexport";

    //content report export topics
    String METADATA_REPORT_EXPORT_TOPIC ="com/adobe/guides/metadataReportExport";
    /**
     * Event topics sharing the com/adobe/guides prefix, one per report type.
     */
    String TOPICLIST_REPORT_EXPORT_TOPIC ="com/adobe/guides/topiclistReportExport";
    String MULTIMEDIA_REPORT_EXPORT_TOPIC ="com/adobe/guides/multimediaReportExport";
    String BROKENLINK_REPORT_EXPORT_TOPIC ="com/adobe/guides/brokenlinkReportExport";

    String REPORTS_SERVICE_USER = "guides-reports-user";
    // oauth credentials read/write location (node)
    String OAUTH_CREDS_PATH = "/var/dxml/integrations/workfront";
    /**
     * TEMP_STORAGE_PARENT has no trailing slash, so the lines below add "/" themselves.
     */
    String TEMP_STORAGE_PARENT = "/var/dxml/temp";
    String TRANSLATION_TEMP_FOLDER_NAME = "translation";
    String TRANSLATION_STATE_TEMP_FOLDER_NAME = "state";
    String TRANSLATION_TEMP_STORAGE = TEMP_STORAGE_PARENT +"/"+ TRANSLATION_TEMP_FOLDER_NAME;
    /**
     * Yields "/var/dxml/temp/translation/state".
     */
    String TRANSLATION_STATE_TEMP_STORAGE = TRANSLATION_TEMP_STORAGE +"/"+ TRANSLATION_STATE_TEMP_FOLDER_NAME;
    String EXECUTION_ID = "executionId";
    /**
     * Ends with an underscore, so it serves as a prefix for generated ids.
     */
    String PEER_LINK_DEFAULT_ID = "G_PEER_";
    String OUTPUT_HISTORY_LINK ="outputHistoryLink";

}
