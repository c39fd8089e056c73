/*
 * String constants for a content type, HTTP method names, an authentication scheme name, parameter
 * locations, data type names and a list response name, kept as public static final fields in a
 * class that cannot be instantiated.
 */
package com.adobe.fmdita.constants.swagger;

public class Constants {
	
	/**
	 * The private constructor blocks instances, so the fields are reached only through the class
	 * name.
	 */
	private Constants(){
	}
	
	public static final String CONTENT_TYPE_JSON ="application/json";
	public static final String HTTP_METHOD_DELETE ="DELETE";
	public static final String AUTH_BASIC = "BasicAuth";
	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_PUT = "PUT";
	
	public static final String PARAM_TYPE_QUERY = "query";
	public static final String PARAM_TYPE_HEADER = "header";
	public static final String PARAM_TYPE_BODY = "body";
	
	public static final String DATA_TYPE_STRING = "string";
	public static final String DATA_TYPE_LONG = "long";
	public static final String DATA_TYPE_BOOLEAN = "boolean";
	public static final String DATA_TYPE_ARRAY ="array";
	
	public static final String RESPONSE_LIST = "List";
	
	
}
