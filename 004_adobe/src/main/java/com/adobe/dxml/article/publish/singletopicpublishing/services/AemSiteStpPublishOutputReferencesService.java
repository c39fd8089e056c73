/*
 * Finds the pages generated for a topic under the "aemsite" output type and turns each one into a
 * response DTO read from the repository. getReferences asks the OutputReferenceStore for the
 * stored references. It then opens a resolver for the "fmdita-serviceuser" account, adapts it to a
 * JCR Session and reads each page's jcr:content properties. storeStpReference writes a new
 * reference through the same store.
 */
package com.adobe.dxml.article.publish.singletopicpublishing.services;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.article.publish.singletopicpublishing.dto.AemSiteStpReferencesResponseDto;
import com.adobe.dxml.article.publish.singletopicpublishing.store.OutputReferenceStore;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.dao.OutputElementDao;
import com.adobe.guides.dto.PublishConditionsDto;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.LoginException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = AemSiteStpPublishOutputReferencesService.class)
public class AemSiteStpPublishOutputReferencesService {

    @Reference
    private OutputReferenceStore outputReferenceStore;

    private static final Logger logger = LoggerFactory.getLogger(AemSiteStpPublishOutputReferencesService.class);

    @Reference
    private ClosableResourceFactory resourceFactory;

    @Reference
    JsonUtils jsonUtils;

    public List<AemSiteStpReferencesResponseDto> getReferences(String key) {
        List<OutputElementDao> generatedStps = outputReferenceStore.getAllGeneratedOutputReferencesForTopic(key, "aemsite");
        // When the store holds no references for the key, this returns early and never opens a
        // resolver.
        if (generatedStps.isEmpty()) {
            return Collections.emptyList();
        }
        return getStpReferencesResponseDtos(generatedStps);
    }

    private List<AemSiteStpReferencesResponseDto> getStpReferencesResponseDtos(List<OutputElementDao> generatedStps) {
        List<AemSiteStpReferencesResponseDto> aemSiteReferencesResponseDtos;
        // Try-with-resources closes the resolver once every page has been read. A LoginException
        // becomes a GuidesException and fails the whole call, whereas errors on single pages are
        // only logged.
        try (ClosableResolver resolver = resourceFactory.getResolver("fmdita-serviceuser")) {
            Session jcrSession = resolver.getResolver().adaptTo(Session.class);
            aemSiteReferencesResponseDtos = getStpReferencesResponseDtos(generatedStps, jcrSession);
        } catch (LoginException e) {
            throw new GuidesException("Error in getting STP references", e);
        }
        return aemSiteReferencesResponseDtos;
    }

    public void storeStpReference(String topicPath, String pagePath, PublishConditionsDto publishConditionsDto) {
        // The type string is the enum constant's name, produced by String.valueOf. The last
        // argument is passed as null.
        outputReferenceStore.storeOutputReferencesForTopic(topicPath, pagePath, String.valueOf(SingleTopicOutputType.AEMSITE), publishConditionsDto, null);
    }

    /**
     * Builds one DTO for each reference whose node still exists. A missing node is skipped without
     * logging. Any exception while reading a page, such as a missing jcr:content child or
     * property, is logged and that page is left out, so the result can be shorter than the input.
     */
    private List<AemSiteStpReferencesResponseDto> getStpReferencesResponseDtos(List<OutputElementDao> generatedStps, Session jcrSession) {

        List<AemSiteStpReferencesResponseDto> StpReferencesResponseDtos = new ArrayList<>();
        for(OutputElementDao outputElementDao:generatedStps) {
            String generatedStp = outputElementDao.getReferencePath();
            try {
                if (!jcrSession.nodeExists(generatedStp)) {
                    continue;
                }
                Node stpNode = jcrSession.getNode(generatedStp);
                Node stpContentNode = stpNode.getNode(JcrConstants.JCR_CONTENT);
                AemSiteStpReferencesResponseDto aemSiteReferencesResponseDto = new AemSiteStpReferencesResponseDto();
                // The path is first set to the stored reference path and then replaced by the
                // targetPath property. The name still comes from the last segment of the stored
                // path, so a reference /content/site/en/topic-a gives the name "topic-a".
                aemSiteReferencesResponseDto.setPath(generatedStp)
                        .setTemplate(stpContentNode.getProperty("cq:template").getString())
                        .setPath(stpContentNode.getProperty("targetPath").getString())
                        .setTitle(stpContentNode.getProperty("jcr:title").getString())
                        .setName(Paths.get(generatedStp).getFileName().toString())
                        .setPublishConditions(outputElementDao.getGuidesTopicPublishConditions())
                        .setPublishTime(outputElementDao.getPublishTime());
                StpReferencesResponseDtos.add(aemSiteReferencesResponseDto);
            } catch (Exception e) {
                logger.error("Error while getting STP references {}", generatedStp, e);
            }
        }
        return StpReferencesResponseDtos;
    }
}
