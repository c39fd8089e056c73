/*
 * Names four version selector kinds (date, label, latest and baseline); the constants hold no
 * values.
 */
package com.adobe.dxml.enums;

public enum BaselineSelectorEnum {

    DXML_BASELINE_DATE,
    DXML_BASELINE_LABEL,
    DXML_BASELINE_LATEST,
    DXML_BASELINE_BASELINE

}
