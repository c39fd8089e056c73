package com.adobe.dxml.constants;

/**
 * The type Baseline constants.
 */
public final class BaselineConstants {

    /***
     *source map key name within baseline properties
     */
    public static final String BASELINE_SOURCE_MAP_KEY = "sourcePath";
    /**
     * baselines node name.
     */
    public static final String BASELINE_NODE_NAME = "baselines";

    /**
     * baselines version key.
     */
    public static final String BASELINE_VERSION_KEY = "version";

    /** Highest schema version that is treated as an old baseline. */
    public static Double ALLOWED_SCHEMA_VERSION_AS_OLD_BASELINE = 4.0;

    /**
     * Rfc 822 date format
     */
    public static final String RFC822_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";

    /**
     *  Configuration for baseline dynamic labels fail criteria.
     */
    public static final boolean BASELINE_DYNAMIC_LABEL_FAIL_CRITERIA = false;
    /**
     * Signifies baseline processing in progress
     */
    public static final String BASELINE_PROCESSING = "isProcessing";

    /**
     * baseline download csv prefix
     */
    public static final String BASELINE_DOWNLOAD_CSV_PREFIX = "baseline_csv";

    /**
     * baseline xls sheet
     */
    public static final String BASELINE_XLS_SHEET = "Sheet1";

    /**
     * baseline csv download string
     */
    public static final String BASELINE_CSV_DETAILS_STRING = "Following is the baseline content: ";

    /**
     * baseline name
     */
    public static final String BASELINE_NAME = "baselineName";

    /**
     * baseline title
     */
    public static final String BASELINE_TITLE = "baselineTitle";

    /**
     * baseline request param path
     */
    public static final String REQUEST_PARAM_PATH = "path";

    /**
     * baseline is name request param path
     */
    public static final String IS_NAME_PARAM_PATH = "isName";

    /**
     * baseline adjust paths param
     */
    public static final String ADJUST_PATH_PARAM = "adjustPaths";
}
