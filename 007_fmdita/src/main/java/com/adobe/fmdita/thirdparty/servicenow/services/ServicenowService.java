/*
 * Lists the knowledge bases available through a ServiceNow publish profile. The profile is looked
 * up by id with the type servicenow through PublishProfileService, a client is built from it, and
 * the client's knowledge base list is returned as is.
 */
package com.adobe.fmdita.thirdparty.servicenow.services;

import com.adobe.granite.crypto.CryptoException;
import com.adobe.guides.client.ServicenowClient;
import com.adobe.guides.dto.PublishProfileDto;
import com.adobe.guides.service.PublishProfileService;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = ServicenowService.class)
public class ServicenowService {

    @Reference
    private PublishProfileService publishProfileService;

    public List<String> getAllKnowledgeBase(Session session, String profileId)
            throws RepositoryException, IOException, CryptoException {
        PublishProfileDto publishProfileDto = publishProfileService
                .getPublishProfileByProfileId(session, profileId, "servicenow");
        ServicenowClient servicenowClient = getServiceNowClient(publishProfileDto);
        return servicenowClient.getAllKnowledgeBases();
    }

    /**
     * Package-private so a test in the same package can override it and supply its own client
     * instead of the one from ServicenowClient.getInstance.
     */
    @VisibleForTesting
    ServicenowClient getServiceNowClient(PublishProfileDto publishProfileDto) {
        return ServicenowClient.getInstance(publishProfileDto);
    }
}
