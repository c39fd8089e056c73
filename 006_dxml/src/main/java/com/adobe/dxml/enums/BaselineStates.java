/*
 * Names baseline processing states, with ALL alongside COMPLETED, PROCESSING and FAILED.
 */
package com.adobe.dxml.enums;

public enum BaselineStates {
    ALL,
    COMPLETED,
    PROCESSING,
    FAILED

}
