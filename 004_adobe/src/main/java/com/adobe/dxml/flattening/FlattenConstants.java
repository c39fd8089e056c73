package com.adobe.dxml.flattening;

/**
 * Encapsulation of constants for the dita flattening.
 */
@SuppressWarnings("squid:S1192")
public class FlattenConstants {

    /**
     * The name of the property in the resources (nodes) - property may occur at any resource in the parent chain.
     */
    public static final String DXML_FLATTEN_PROPERTY_NAME = "cq:dxml-flatten";
    /**
     * Property value to enable flattening for resources
     */
    public static final String DXML_FLATTEN_FLAG = "flatten";
    /**
     * Property value to disable flattening for resources
     */
    public static final String DXML_PREVENT_FLAG = "prevent";
    /**
     * The upper bound of resources below the given resources for flattening. Descendants of the given resource can be
     * configured with this property as well which then are ignored. (top down processing)
     */
    public static final String DXML_PREVENT_BY_DESCENDANT = "prevent-by-descendant";
    /**
     * Variant of flatten where the properties from the ancestors (parent chain) is not passed to the children but
     * recalculated from root downwards. (for main maps)
     */
    public static final String DXML_FLATTEN_INHERITED_FLAG = "flatten-inherited";
    /**
     * The name of the selector that is used for rendering the flattened form of a bean
     */
    public static final String DXML_FLATTEN_SELECTOR = "dxml-flatten";
    /**
     * The name of the extension that is used for rendering the flattened form of a bean
     */
    public static final String DXML_FILTER_EXTENSION = "html";

    /**
     * Name of target property for flattened content
     */
    public static final String DXML_FLATTENED_PROPERTY_NAME = "flattened";
    /**
     * Resource type for resources that have flattened output content
     */
    public static final String DXML_FLATTENED_RESOURCE_TYPE = "fmdita/components/flattened";
    /**
     * The name of the attribute with the FlatteningContext set in the rendering request
     */
    public static final String FLATTENING_CONTEXT_ATTRIBUTE_NAME = "flattening-context";
    /**
     * The name of the property that controls if the flattening is enabled or not
     */
    public static final String FLATTENING_ENABLED_PROPERTY_NAME = "flattening.enabled";

    /**
     * The name of the configuration for the dita flattening
     */
    public static final String DXML_CONFIGURATION_NAME = "DXML Flattening Configuration (A)";

    /**
     * The name of the filter (for flattening)
     */
    public static final String DXML_FILTER_NAME = "DXML Flattening Filter";
    /**
     * Threshold (in bytes) for using the already buffered content to be used as binary of the resource property
     */
    public static final long BYTE_ARRAY_LENGTH_PROPERTY_THRESHOLD = 1048576L;

    /**
     * Size of the content buffer for/during flattening
     */
    public static final int CONTENT_BUFFER_SIZE = 1024;
    /**
     * Growth factor to enlarge the buffer size for the content
     */
    public static final float CONTENT_BUFFER_GROWTH = 1.5f;
}
