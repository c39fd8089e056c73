package com.adobe.dxml.common.dto;

/**
 * A tag as API clients send it: namespace, name (path below the namespace) and title.
 */
public class Tag {

    /**
     * Read-only fields with no setters; any left out of the JSON stay null.
     */
    private String namespace;

    private String name;

    private String title;

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
