/*
 * Declares a single check on one path, run with the caller's resolver, whose result comes back as
 * a HeavyMoveDto.
 */
package com.adobe.fmdita.xmleditor.services.api;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.fmdita.xmleditor.dto.HeavyMoveDto;

import org.apache.sling.api.resource.ResourceResolver;

public interface WCMHeavyMoveApi {

    HeavyMoveDto checkHeavyMove(String path, ResourceResolver resourceResolver) throws InternalServerRequestProvider.RequestException;
}
