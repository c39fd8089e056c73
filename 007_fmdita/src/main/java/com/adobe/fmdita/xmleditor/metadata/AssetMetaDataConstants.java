/*
 * String constants for the metadata code; PATH_TYPE and UUID_TYPE are the type markers compared
 * case-insensitively against request types.
 */
package com.adobe.fmdita.xmleditor.metadata;

public class AssetMetaDataConstants {
	public static final String  HEADER_LAST_MODIFIED_BY="Last-Modified-By";
    public static final String RESPONSE_TYPE_JSON = "application/json;charset=utf-8";
    public static final String PATH_TYPE = "PATH";
    public static final String UUID_TYPE = "UUID";
}
