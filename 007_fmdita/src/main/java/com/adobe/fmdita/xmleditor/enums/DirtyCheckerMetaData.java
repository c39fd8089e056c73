package com.adobe.fmdita.xmleditor.enums;

/**
 * This enum defines the properties of the metadata which are checked for dirty or not
 * */
public enum DirtyCheckerMetaData {

    /**
     * Each constant carries the repository property name that is compared when deciding whether
     * metadata has changed.
     */
    TITLE("dc:title"),
    DESCRIPTION("dc:description"),
    DOC_STATE("docstate"),
    TAGS("cq:tags");

    private final String fieldName;


    DirtyCheckerMetaData(String fieldName) {
        this.fieldName = fieldName;
    }

    public String fieldName() {

        return this.fieldName;
    }

}
