package com.adobe.dxml.Dao;

/**
 * One entry of a topic list to label: the version of a path that gets the label, and whether an
 * existing label is moved onto it. Written as JSON with these field names.
 */
public class BaselineTopiclistRefDao {

    /**
     * No getters or setters: the constructor sets each field once.
     */
    private String path;
    private String version;
    private String label;
    /**
     * Boxed, so a null passed in stays null instead of becoming false.
     */
    private Boolean moveLabel;

    public BaselineTopiclistRefDao(String path, String version, String label, Boolean moveLabel) {
        this.path = path;
        this.version = version;
        this.label = label;
        this.moveLabel = moveLabel;
    }
}
