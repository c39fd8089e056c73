/*
 * Shared constants for output generation: repository paths for mappings, presets and history,
 * DITA-OT configuration file names, payload keys, output status labels, offloading property keys
 * and node attribute names. The private constructor prevents instances.
 */
package com.adobe.fmdita.output;

public final class Constants {
    private Constants() {
    }

    /**
     * Absolute repository path, while the serialization path below has no leading slash.
     */
    public static final String MAPPING_FILE = "/libs/fmdita/config/elementmapping.xml";
    public static final String SERIALIZATION_CONFIG_PATH = "fmdita/config/serializationconfig.xml";
    /**
     * Relative suffixes beginning with /jcr:content, to be appended to an asset path; the first
     * two end in a slash so that a child name can follow.
     */
    public static final String OUTPUT_SETTINGS_PATH = "/jcr:content/metadata/namedoutputs/";
    public static final String NODE_JS_OUTPUT_SETTING_PATH = "/jcr:content/presets/";
    public static final String OUTPUT_HISTORY_PATH = "/jcr:content/metadata/outputHistory";

    public static final String DITA_OT_CONFIG_PATH = "/libs/fmdita/output/dita-ot-config";
    /**
     * Folder names for Windows and Unix DITA-OT configuration.
     */
    public static final String DITA_OT_CONFIG_FOLDER_WIN = "win";
    public static final String DITA_OT_CONFIG_FOLDER_UNIX = "unix";
    public static final String DITA_OT_CONFIG_START_CMD = "startcmd.properties";
    public static final String DITA_OT_CONFIG_ANT_CMD = "antcmd";

    public static final String DITA_OT_USER_INPUT_LIST_FILE = "usr.input.file.list";
    public static final String DITA_OT_TOPIC_LIST_FILE = "fullditatopic.list";
    public static final String DITA_OT_JOB_XML_FILE = ".job.xml";   
    public static final String DITA_OT_ASSETS_LIST_FILE = "assets-list.json";   
    public static final String CONTENT_PATH = "contentPath";    
    public static final String INPUT_PAYLOAD = "payloadJson";
    public static final String HEAD_NODE = "head";
    public static final String OUTPUT_NAME = "outputName";
    public static final String OUTPUTS = "outputs";
    public static final String TOPICS = "topics";
    public static final String SOURCE_DITAMAP = "ditamap";

    /**
     * Status labels recorded for an output: waiting, executing, post-publishing, finished and
     * cancelled.
     */
    public static final String OUTPUT_STATUS_SCHEDULED = "Waiting";
    public static final String OUTPUT_STATUS_EXECUTING = "Executing";
    public static final String OUTPUT_STATUS_POST_PUBLISHING = "Post-Publishing";
    public static final String OUTPUT_STATUS_FINISHED = "Finished";
    public static final String OUTPUT_STATUS_CANCELLED = "Cancelled";

	public static final String SHADOW_PAGE_ROOT = "shadowRoot";
      /**
       * Upper bound on attempts in ConversionOutput.generateConversionHistoryNode, which retries
       * after a save fails because of stale item state or a constraint violation.
       */
      public static final int MAX_RETRIES=50;
    
    public static final String TIMER_EXECUTION_TIME_PROPERTY="executionTime";
    
    public static final String ENCODING_UTF8="UTF-8";
    
    /**
     * Configuration keys for offloading DITA-OT runs to another server, followed by the success
     * status value and the message key of the offload response.
     */
    public static final String OFFLOAD_DITAOT_INSTANCEURL="publishing.offloaditaotserverurl";
    public static final String OFFLOAD_DITAOT_MNTFILELOC="publishing.offloadditaotmntfileloc";
    public static final String USE_DITAOT_OFFLOADING="publishing.useditaotoffloading";
    public static final String OFFLOAD_RESPONSE_STATUS_SUCCESS="success";
    public static final String OFFLOAD_RESPONSE_MESSAGE="message";
    
    
    // Node attribute
    public static final String PRESET_ID_PROP = "fmPresetID";
    public static final String PRESET_TITLE_PROP = "fmdita-outputTitle";
    public static final String AUDIENCE_ATTRB = "audience";
    public static final String LOCALNAME_ATTRB = "localName";
    public static final String PRODUCT_ATTRB = "product";
    public static final String PLATFORM_ATTRB = "platform";
    public static final String SEARCH_ATTRB = "search";
    public static final String TOC_ATTRB = "toc";
    public static final String LOCK_TITLE_ATTRB = "locktitle";
    public static final String NAV_TITLE_ATTRB = "navtitle";	// Navtitle is present as both element and attribute
    public static final String DELIVERY_TARGET_ATTRB = "deliveryTarget";
    /**
     * Same value as NAV_TITLE_ATTRB; both constants hold navtitle.
     */
    public static final String NAVTITLE_ATTRB = "navtitle";
    /**
     * Separators for multi-valued properties, for example a;b;c split on the semicolon, and
     * key=value pairs split on the equals sign.
     */
    public static final String DELIMITER_FOR_MULTIVALUED_PROPERTIES = ";";
    public static final String DELIMITER_EQUALTO = "=";

    public static final String NO_VERSION_CREATION_ON_DELETION = "no.version.creation.on.deletion";

    
    /**
     * HTTP verbs as enum constants.
     */
    public enum REST_METHODS {
        GET, POST, PUT, PATCH, DELETE
    }

}
