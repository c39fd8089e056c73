package com.adobe.fmdita.rest;

/**
 * Model for information of a ditamaphierarchy
 */
public class PathTitleInfo {
    /** The title. */
    private final String title;

    /** is it deleted */
    private final boolean isDeleted;

    /**
     * Both fields are final and set only here, so an instance cannot change after construction.
     */
    public PathTitleInfo(String title, boolean isDeleted) {
        super();
        this.title = title;
        this.isDeleted = isDeleted;
    }

    /**
     * Gets the title of the topic/ditamap
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Checks if is deleted.
     *
     * @return true, if is deleted
     */
    public boolean isDeleted() {
        return isDeleted;
    }
}
