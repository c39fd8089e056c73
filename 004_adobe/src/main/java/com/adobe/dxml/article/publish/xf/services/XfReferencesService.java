/*
 * Reads and stores the xf output references of a topic. getReferences fetches the stored "xf"
 * entries for a key from OutputReferenceStore. It then opens a resolver for the
 * "fmdita-serviceuser" service user and, for each entry whose node still exists, copies properties
 * from the node's jcr:content and master/jcr:content children into an XfReferencesResponseDto.
 * Missing or unreadable entries are skipped, so the result can be shorter than the stored list.
 * storeXfReference writes a reference through the same store; all three fields are injected OSGi
 * references.
 */
package com.adobe.dxml.article.publish.xf.services;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.article.publish.singletopicpublishing.services.SingleTopicOutputType;
import com.adobe.dxml.article.publish.singletopicpublishing.store.OutputReferenceStore;
import com.adobe.dxml.article.publish.xf.dto.XfReferencesResponseDto;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.XUtils;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.dao.OutputElementDao;
import com.adobe.guides.dto.PublishConditionsDto;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import lombok.SneakyThrows;

import org.apache.sling.api.resource.LoginException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = XfReferencesService.class)
public class XfReferencesService {

    private static final Logger logger = LoggerFactory.getLogger(XfReferencesService.class);

    @Reference
    private OutputReferenceStore outputReferenceStore;

    @Reference
    private ClosableResourceFactory resourceFactory;

    @Reference
    JsonUtils jsonUtils;

    /**
     * Returns Collections.emptyList() without opening a resolver when the store has no xf entries
     * for key; otherwise one DTO per readable entry, in store order.
     */
    public List<XfReferencesResponseDto> getReferences(String key) {
        List<OutputElementDao> generatedXfs = outputReferenceStore
            .getAllGeneratedOutputReferencesForTopic(key, "xf");

        if (generatedXfs.isEmpty()) {
            return Collections.emptyList();
        }

        return getXfReferencesResponseDtos(generatedXfs);
    }

    @SneakyThrows
    private List<XfReferencesResponseDto> getXfReferencesResponseDtos(List<OutputElementDao> generatedXFs) {
        // The resolver closes when the block exits, so the session is only valid inside it; the
        // DTOs built here hold plain values read beforehand.
        try (ClosableResolver loggedInResolver = resourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = loggedInResolver.getResolver().adaptTo(Session.class);
            return getXfReferencesResponseDtos(generatedXFs, session);
        } catch (LoginException e) {
            // A failed service-user login is wrapped in a GuidesException.
            throw new GuidesException("Error in getting xf references", e);
        }
    }

    private List<XfReferencesResponseDto> getXfReferencesResponseDtos(List<OutputElementDao> generatedXFs,
            Session session) {
        List<XfReferencesResponseDto> xfReferencesResponseDtos = new ArrayList<>();
        for (OutputElementDao outputElementDao : generatedXFs) {
            String generatedXF = outputElementDao.getReferencePath();
            try {
                // References whose node no longer exists are skipped without logging.
                if (!session.nodeExists(generatedXF)) {
                    continue;
                }

                Node node = session.getNode(generatedXF);
                // getNode throws if jcr:content, master or master/jcr:content is absent; the catch
                // below then drops just this entry.
                Node jcrNode = node.getNode("jcr:content");
                Node master = node.getNode("master");
                Node masterJcrNode = master.getNode("jcr:content");


                XfReferencesResponseDto xfReferencesResponseDto = new XfReferencesResponseDto();
                // A missing folder profile becomes the empty string.
                String fpName = masterJcrNode.hasProperty("guidesSelectedFolderProfile") ?
                        masterJcrNode.getProperty("guidesSelectedFolderProfile").getString() : "";

                // Stays an empty PublishConditionsDto unless the master content stores the
                // conditions as a binary JSON property.
                PublishConditionsDto publishConditionsDto = new PublishConditionsDto();
                if (masterJcrNode.hasProperty("guidesTopicPublishConditions")) {
                    // The binary is read fully into a string and then parsed as JSON into the DTO.
                    InputStream is = masterJcrNode.getProperty("guidesTopicPublishConditions").getBinary().getStream();
                    String publishConditions = XUtils.convertStreamToString(is);
                     publishConditionsDto = jsonUtils.getObjectFromJsonString(publishConditions, PublishConditionsDto.class);
                }

                // guidesIsGlobalMapping, cq:template and jcr:title are read unguarded, so a
                // missing one drops the entry; the name is the last path segment, e.g.
                // /content/xf/foo yields foo.
                xfReferencesResponseDto.setPath(generatedXF)
                            .setSelectedFolderProfile(fpName)
                            .setGlobalMapping(masterJcrNode.getProperty("guidesIsGlobalMapping").getBoolean())
                            .setSelectedFolderProfile(fpName)
                            .setTemplate(masterJcrNode.getProperty("cq:template").getString())
                            .setTitle(jcrNode.getProperty("jcr:title").getString())
                            .setPublishConditions(publishConditionsDto)
                            .setName(Paths.get(generatedXF).getFileName().toString())
                            .setPublishTime(outputElementDao.getPublishTime());
                    xfReferencesResponseDtos.add(xfReferencesResponseDto);

            } catch (Exception e) {
                // Any failure for one entry is logged with its path, and the loop continues with
                // the next entry.
                logger.error("Error while getting xf references for xf {}",generatedXF, e);
            }
        }
        return xfReferencesResponseDtos;
    }

    /**
     * Delegates to the store, tagging the entry with String.valueOf(SingleTopicOutputType.XF) as
     * its type along with the conditions and mapping name.
     */
    public void storeXfReference(String topicPath, String xfReferences, PublishConditionsDto publishConditionsDto, String mappingName) {
        outputReferenceStore.storeOutputReferencesForTopic(topicPath, xfReferences, String.valueOf(SingleTopicOutputType.XF), publishConditionsDto, mappingName);
    }
}
