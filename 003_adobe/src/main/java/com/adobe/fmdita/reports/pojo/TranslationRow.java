/*
 * Describes one item's translation state, and childRows nests further rows of the same type. Gson
 * serializes the fields, and the SerializedName annotations set the JSON names: uuid is written as
 * "guid", and each enum constant uses its annotated text. Each enum also keeps a display value,
 * which toString and getEnum use.
 */
package com.adobe.fmdita.reports.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TranslationRow {

    /**
     * Some strings start empty and others start null, so readers must handle both cases.
     */
    public String error = null;
    public String path = "";
    public String title = "";
    public TYPE type = TYPE.NONE;
    public String language = "";
    public String languageCode = "";
    @SerializedName("guid")
    public String uuid = "";
    public String sourceLanguage = "";
    public String sourceVersion = "";
    public String docState = null;
    public String parentPath = null;
    public String parentTitle = null;
    public String parentVersion = null;
    public String fileName = null;
    public String lastTranslatedSourceVersion = null;
    public STATUS translationStatus = STATUS.NONE;
    /**
     * Starts as an empty list, so a leaf row serializes with an empty child array.
     */
    public List<TranslationRow> childRows = new ArrayList();
    public String version = "";
    public String[] versionLabels = new String[]{};
    public String lastModified = "";
    public String[] sourceVersionLabels = new String[]{};
    public boolean showInProgressProjects;   

    /**
     * The Gson name and the stored value can differ: NONE is written to JSON as "None", but its
     * value and toString give "NONE".
     */
    public enum STATUS {
        @SerializedName("Out of Sync")
        OUTOFSYNC("Out of Sync"), @SerializedName("In Sync")
        INSYNC("In Sync"), @SerializedName("Up to Date")
        UPTODATE("Up to Date"), @SerializedName("Out of Date")
        OUTOFDATE("Out of Date"), @SerializedName("In Progress")
        INPROGRESS("In Progress"), @SerializedName("Missing Copy")
        MISSINGCOPY("Missing Copy"), @SerializedName("N/A")
        N_A("N/A"), @SerializedName("None")
        NONE("NONE");

        private String value;

        STATUS(String aType) {
            this.value = aType;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return this.getValue();
        }

        /**
         * Matches on the display value, ignoring case, so "none" gives NONE and "n/a" gives N_A. A
         * null or unmatched string finds nothing, and the loop ends in the exception below.
         */
        public static STATUS getEnum(String str) {
            for (STATUS v : values()) {
                if (v.getValue().equalsIgnoreCase(str)) {
                    return v;
                }
            }

            // The exception has no message, so callers that log it will not see the bad input.
            throw new IllegalArgumentException();
        }
    }

    /**
     * MAP is written to JSON as "Map" but its value is "MAP", and DITAMAP's value contains a
     * space.
     */
    public enum TYPE {
        @SerializedName("DITA")
        DITA("DITA"), @SerializedName("DITA MAP")
        DITAMAP("DITA MAP"), @SerializedName("Map")
        MAP("MAP"), @SerializedName("Topic")
        TOPIC("TOPIC"), @SerializedName("Image")
        IMAGE("IMAGE"), @SerializedName("Audio")
        AUDIO("AUDIO"), @SerializedName("Video")
        VIDEO("VIDEO"), @SerializedName("RESOURCE")
        RESOURCE("RESOURCE"), @SerializedName("NONE")
        NONE("NONE");

        private String value;

        TYPE(String aType) {
            this.value = aType;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return this.getValue();
        }

        /**
         * Matches on the value ignoring case, so "map" gives MAP. "ditamap" has no space and
         * matches nothing, so it throws IllegalArgumentException, as a null does.
         */
        public static TYPE getEnum(String str) {
            for (TYPE v : values()) {
                if (v.getValue().equalsIgnoreCase(str)) {
                    return v;
                }
            }

            throw new IllegalArgumentException();
        }
    }
}
