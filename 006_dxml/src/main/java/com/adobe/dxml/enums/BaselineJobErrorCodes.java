/*
 * Names the result codes for baseline jobs; the constants carry no fields, so only their names and
 * ordinal order tell them apart.
 */
package com.adobe.dxml.enums;

public enum BaselineJobErrorCodes {

    DXML_BASELINE_SUCCESS,
    DXML_BASELINE_FAILURE,
    DXML_BASELINE_PENDING,
    DXML_BASELINE_OLD_BASELINE,
    DXML_PROP_NOT_FOUND,
    DXML_STATUS_FOUND_FROM_SLING_JOB,
    DXML_NODES_NOT_FOUND,
    DXML_MORE_THAN_1_NODES_NOT_FOUND,
    DXML_BASELINE_SOURCE_MAP_NOT_FOUND,
    DXML_BASELINE_BASELINE_PATH_NOT_FOUND,
    DXML_BASELINE_EXCEPTION_OCCURRED

}
