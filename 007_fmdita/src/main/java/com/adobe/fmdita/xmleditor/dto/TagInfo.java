/*
 * Pairs a tag id with a title path, and only the id has a getter.
 */
package com.adobe.fmdita.xmleditor.dto;

public class TagInfo {

    private String id;
    private String titlePath;

    public TagInfo(String id, String titlePath) {
        this.id = id;
        this.titlePath = titlePath;
    }

    public String getId() {
        return id;
    }

}
