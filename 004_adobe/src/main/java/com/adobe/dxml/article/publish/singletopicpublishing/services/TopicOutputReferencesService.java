/*
 * Validates a topic given as a path or a UUID, then gathers the outputs generated from it by
 * delegating to the content fragment, experience fragment and page reference services.
 * checkIfPathOrUuidIsValid throws IllegalArgumentException for a topic that fails its check.
 * getTopicOutputReferencesResponseDto converts a path to its UUID before querying, because each
 * delegate is given that single key.
 */
package com.adobe.dxml.article.publish.singletopicpublishing.services;

import com.adobe.dxml.article.publish.cf.services.CfReferencesService;
import com.adobe.dxml.article.publish.singletopicpublishing.dto.TopicOutputReferencesDto;
import com.adobe.dxml.article.publish.xf.services.XfReferencesService;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.ReferenceType;
import com.adobe.fmdita.uuid.UuidUtils;
import com.google.common.annotations.VisibleForTesting;

import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = TopicOutputReferencesService.class)
public class TopicOutputReferencesService {

    @Reference
    XfReferencesService xfReferencesService;

    @Reference
    CfReferencesService cfReferencesService;

    @Reference
    AemSiteStpPublishOutputReferencesService stpOutputReferencesService;

    /**
     * Any type other than PATH, including null, is checked as a UUID.
     */
    public void checkIfPathOrUuidIsValid(ReferenceType type, String topic, ResourceResolver resourceResolver, Session session) {
        if (ReferenceType.PATH.equals(type)) {
            boolean isValidPath = isValidPath(topic, resourceResolver);
            if (!isValidPath) {
                throw new IllegalArgumentException("Invalid path passed in topic parameter");
            }
        } else {
            boolean isValidUuid = isValidUuid(topic, session);
            if (!isValidUuid) {
                throw new IllegalArgumentException("Invalid uuid passed in topic parameter");
            }
        }
    }

    public TopicOutputReferencesDto getTopicOutputReferencesResponseDto(String outputType, String topic, ReferenceType type, Session session) {
        TopicOutputReferencesDto topicOutputReferencesDto = new TopicOutputReferencesDto();
        String key = topic;
        String outputTypeName = outputType;
        // Anything not marked as UUID, including a null type, is treated as a path and converted
        // through UuidUtils.
        if (!ReferenceType.UUID.equals(type)) {
            key = getUuid(topic, session);
        }
        // A null outputType would throw NullPointerException in this string switch. The match is
        // case-sensitive, so "XF" falls through to the default case.
        switch (outputTypeName) {
            case "xf":
                topicOutputReferencesDto.setExperienceFragments(xfReferencesService.getReferences(key));
                break;
            case "cf":
                topicOutputReferencesDto.setContentFragments(cfReferencesService.getReferences(key));
                break;
            case "aemsite":
                topicOutputReferencesDto.setAemsiteStps(stpOutputReferencesService.getReferences(key));
                break;
            // Any other value fills all three lists, each through its own service call.
            default:
                topicOutputReferencesDto.setContentFragments(cfReferencesService.getReferences(key));
                topicOutputReferencesDto.setExperienceFragments(xfReferencesService.getReferences(key));
                topicOutputReferencesDto.setAemsiteStps(stpOutputReferencesService.getReferences(key));
                break;
        }
        return topicOutputReferencesDto;
    }

	/**
	 * This is package-private so tests can replace the UuidUtils lookup.
	 */
	@VisibleForTesting
    String getUuid(String topic, Session session) {
        return UuidUtils.getUUIDWithExtension(topic, session);
    }

    public boolean isValidPath(String topic, ResourceResolver resourceResolver) {
        // A path that exists but lacks a DITA topic extension is rejected.
        if (FileUtils.checkIfExists(topic, resourceResolver) && FileUtils.isDitaTopicExtension(topic)) {
            return true;
        }
        return false;
    }

    public boolean isValidUuid(String topic, Session session) {
        // When UUID mode is off, every UUID is rejected without a lookup. Otherwise a UUID is
        // valid only if it maps to a non-empty path.
        if (!Environment.isUUID()) {
            return false;
        }
        String pathFromUuid = getPathFromUuid(topic,session);
        return StringUtils.isNotEmpty(pathFromUuid);
    }
	
	@VisibleForTesting
    String getPathFromUuid(String topic, Session session) {
		return UuidUtils.getPathFromUUID(topic, session);
	}
}
