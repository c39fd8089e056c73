/*
 * Holds shared string keys for editor parameters and result maps, plus the wildcard node-name
 * patterns that ReportUtils puts into its OR'ed query group.
 */
package com.adobe.aem.guides.utils.constants;

public class EditorConstants {
    public static final String USER = "user";

    public static final String MAP_PATH = "mapPath";
    public static final String PATHS_LIST = "paths";

    public static final String TAGS_ADDED = "tagsAdded";
    public static final String TAGS_DELETED = "tagsDeleted";
    public static final String DOCSTATE = "docstate";
    public static final String JOB_ID = "jobID";

    public static final String SUCCESSFUL_FILES = "successfulFiles";
    public static final String FAILED_FILES = "failedFiles";

    // node name patterns used in file type query predicates
    public static final String DITA_EXTENSION = "*.dita";
    /**
     * Topic filters use this together with *.dita, so any .xml asset counts as a topic.
     */
    public static final String XML_EXTENSION = "*.xml";
    public static final String DITAMAP_EXTENSION = "*.ditamap";

}
