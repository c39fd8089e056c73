package com.adobe.fmdita.xmleditor.constants;

/**
 * A class to keep track of all the constants used in the java classes for Report REST APIs
 *
 *
 */
public class ReportConstants {

    /**
     * The Constant FOLDER_PATH_PARAM.
     */
    public static final String FOLDER_PATH_PARAM = "folderPath";

    /**
     * The Constant MAP_PATH_PARAM.
     */
    public static final String MAP_PATH_PARAM = "mapPath";
}
