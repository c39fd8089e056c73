package com.adobe.fmdita.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Constants shared by the utilities.
 */
public final class UtilConstants {

    /**
     * Local working folder; set from the framework's sling.home when profiles are initialised.
     */
    public static String SLING_HOME = System.getProperty("sling.home", System.getProperty("java.io.tmpdir"));

    /**
     * An immutable map for getServiceResourceResolver. It logs in as the service user mapped to
     * this subservice name.
     */
    public static final Map<String, Object> serviceUserParams =
            Collections.singletonMap(ResourceResolverFactory.SUBSERVICE, "fmdita-serviceuser");

    /** Review metadata key holding the topics' version JSON. */
    public static final String VERSION_JSON = "versionJson";

    /**
     * 1 day = 86,400,000 ms.
     */
    public static final long TOPIC_PDF_CLEANUP_THRESHOLD_IN_MS = TimeUnit.DAYS.toMillis(1);

    /**
     * Lower case and without the dot, so compare against an extension that has been lower-cased
     * and stripped of its dot.
     */
    public static final List<String> FILE_EXTENSION_HTML = Arrays.asList("html", "htm");

    /**
     * Lower case and without the dot, like FILE_EXTENSION_HTML.
     */
    public static final List<String> DITAMAP_EXT_LIST = Arrays.asList("ditamap", "bookmap");

    private UtilConstants() {
    }
}
