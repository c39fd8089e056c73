/*
 * Holds the path FmpsDetails appends to the base URL when checking server status.
 */
package com.adobe.aem.guides.fmps.utils;

public class Constants {
    public static final String SERVER_STATUS_API = "/ping";
}
