package com.adobe.fmdita.common;

/**
 * Operation of a publish workflow, matched by name from the workflow's "operation" metadata.
 */
public enum PublishOutputType {
    /**
     * Constant names must equal the operation metadata values, so renaming one changes which
     * workflows match it.
     */
    GENERATEOUTPUT, PARTIAL_PUBLISH
}
