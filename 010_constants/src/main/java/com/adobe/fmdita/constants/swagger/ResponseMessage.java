/*
 * Fixed status message texts, from success through forbidden, held as public static final strings
 * in a class that cannot be instantiated.
 */
package com.adobe.fmdita.constants.swagger;

public class ResponseMessage {

	/**
	 * The private constructor blocks instances.
	 */
	private ResponseMessage(){
	}
	public static final String SUCCESS ="Success";
	public static final String NO_CONTENT ="No Content";
	public static final String INTERNAL_SERVER_ERROR ="Internal Server Error";
	public static final String UNAUTHORIZED_ACCESS ="Unauthorized Access";
	public static final String INVALID_INPUT ="Invalid Input";
	public static final String CONFLICT ="Conflict";
	public static final String NOT_FOUND ="Not Found";
	public static final String FORBIDDEN ="Forbidden";
	
	
}
