/*
 * Operation names that the templates GET servlet compares against its "operation" request
 * parameter to choose a handler.
 */
package com.adobe.fmdita.rest.templates;

public enum Operations {
    GETTEMPLATES,
    GETALLTEMPLATES,
    GETTEMPLATEID,
    GETTEMPLATELOCATION,
    GETTEMPLATESLIST,
    GETMAPTEMPLATES;
}
