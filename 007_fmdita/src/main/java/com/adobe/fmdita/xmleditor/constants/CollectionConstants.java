package com.adobe.fmdita.xmleditor.constants;

/**
 * A class to keep track of all the constants used in the java classes for Collection REST APIs
 *
 *
 */
public class CollectionConstants {

	/**
     * The Constant PARAM_PATH.
     */
    public static final String PARAM_PATH = "path";

    /**
     * The Constant PN_SLING_RESOURCE.
     */
    public static final String PN_SLING_RESOURCE = "sling:resource";

    /**
     * The Constant NN_SLING_MEMBERS.
     */
    public static final String NN_SLING_MEMBERS = "sling:members";

    /**
     * Request parameter name for the item type.
     */
    public static final String PARAM_TYPE = "type";
    
    /**
     * Kept as a string, so callers must parse it before using it as a number.
     */
    public static final String QUERY_LIMIT_VALUE = "10";
}
