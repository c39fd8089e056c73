/*
 * Publishes one topic as a site page through a single static call: it looks up StpOutputService
 * via OSGIServiceUtil, packs the caller's paths and names into a generation request, and wraps the
 * service's result in an StpResponse.
 */
package com.adobe.fmdita.api.topic;

import com.adobe.fmdita.api.exception.GuidesApiException;
import com.adobe.fmdita.api.topic.dto.StpResponse;
import com.adobe.fmdita.rest.dto.AemSiteStpOutputGenerationRequestDto;
import com.adobe.fmdita.rest.output.StpOutputService;
import com.adobe.fmdita.service.OSGIServiceUtil;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class Publishing {
	
	
	
	public static StpResponse generateAemSitePage(Session session, String topicPath, String pageName, String outputTitle, String targetPath, String pageTemplatePath) throws GuidesApiException {
		try {
			StpOutputService stpOutputService = OSGIServiceUtil.getService(Publishing.class, StpOutputService.class);
			// The DTO constructor takes these values in reverse of this method's parameter order,
			// template path first and topic path last, so swapping any would publish with wrong
			// paths.
			AemSiteStpOutputGenerationRequestDto input = new AemSiteStpOutputGenerationRequestDto(pageTemplatePath, targetPath, outputTitle, pageName, topicPath);
			return new StpResponse(stpOutputService.publish(input, session));
		} catch (RepositoryException | IOException e) {
			throw new GuidesApiException("unable to create baseline ", e);
		}
		
	}
}
