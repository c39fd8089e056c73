/*
 * Declares delete, copy and move commands over arrays of repository paths, each run with the
 * caller's ResourceResolver. Delete returns raw response bytes, copy and move return a String, and
 * all three can throw RequestException.
 */
package com.adobe.fmdita.xmleditor.services.api;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.fmdita.xmleditor.dto.AssetMoveCopyDto;

import org.apache.sling.api.resource.ResourceResolver;

public interface WCMCommandApi {

    byte[] delete(String[] paths, Boolean isLockownerOK, ResourceResolver resourceResolver) throws InternalServerRequestProvider.RequestException;

    String copy(String[] paths, AssetMoveCopyDto dto, ResourceResolver resourceResolver) throws InternalServerRequestProvider.RequestException;

    String move(String[] paths, AssetMoveCopyDto dto, ResourceResolver resourceResolver) throws InternalServerRequestProvider.RequestException;
}
