/*
 * Supplies HTTP header name-value pairs, or throws ImsException when they cannot be built.
 */
package com.adobe.fmdita.ims;

import com.adobe.guides.core.exception.ImsException;

import java.util.HashMap;

public interface AuthHeaders {

    HashMap<String, String> getHeaders() throws ImsException;

}
