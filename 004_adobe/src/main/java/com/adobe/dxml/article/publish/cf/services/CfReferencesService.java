/*
 * Looks up content fragments recorded as generated output for a topic, turns each into a
 * CfReferencesResponseDto, and records new fragment references for a topic. Both lookups read
 * stored OutputElementDao entries from OutputReferenceStore, then read each fragment's nodes under
 * jcr:content/data/master through a JCR Session. getReferences opens its own session from the
 * service-user resolver, while getReference uses the caller's session; both feed the same
 * per-entry conversion loop.
 */
package com.adobe.dxml.article.publish.cf.services;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.article.publish.cf.dto.CfReferencesResponseDto;
import com.adobe.dxml.article.publish.singletopicpublishing.services.SingleTopicOutputType;
import com.adobe.dxml.article.publish.singletopicpublishing.store.OutputReferenceStore;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.dao.OutputElementDao;
import com.adobe.guides.dto.PublishConditionsDto;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.LoginException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = CfReferencesService.class)
public class CfReferencesService {

  private static final Logger logger = LoggerFactory.getLogger(CfReferencesService.class);

  @Reference
  private OutputReferenceStore outputReferenceStore;

  @Reference
  private ClosableResourceFactory resourceFactory;

  @Reference
  private JsonUtils jsonUtils;

  /**
   * Returns an immutable empty list when the store holds no cf entries for the key, and opens no
   * resolver in that case.
   */
  public List<CfReferencesResponseDto> getReferences(String key) {

    List<OutputElementDao> generatedCfs = outputReferenceStore.getAllGeneratedOutputReferencesForTopic(key,
        "cf");

    if (generatedCfs.isEmpty()) {
      return Collections.emptyList();
    }
    return getCfReferencesResponseDtos(generatedCfs);
  }

  /**
   * Never returns null: when the store has no entry for the path, or the entry's node is missing
   * or unreadable, the result is a bare DTO whose only field set is publish conditions marked as
   * none applied.
   */
  public CfReferencesResponseDto getReference(String key, String cfPath, Session session) {
    OutputElementDao outputElementDao = outputReferenceStore.getOutputReferenceForTopic(key, SingleTopicOutputType.CF,
        cfPath, session);
    PublishConditionsDto publishConditionsDto = new PublishConditionsDto().setNoneApplied(true);
    CfReferencesResponseDto cfReferencesResponseDto = new CfReferencesResponseDto()
        .setPublishConditions(publishConditionsDto);

    if (outputElementDao != null) {
      List<CfReferencesResponseDto> cfReferencesResponseDtos = getCfReferencesResponseDtos(
          Arrays.asList(outputElementDao), session);
      if (!cfReferencesResponseDtos.isEmpty()) {
        cfReferencesResponseDto = cfReferencesResponseDtos.get(0);
      }
    }
    return cfReferencesResponseDto;
  }

  private List<CfReferencesResponseDto> getCfReferencesResponseDtos(List<OutputElementDao> generatedCfs) {
    // Try-with-resources closes the resolver once the conversion finishes, so the session taken
    // from it is used only inside this block; a login failure is rethrown as an unchecked
    // GuidesException.
    try (ClosableResolver loggedInResolver = resourceFactory
        .getResolver("fmdita-serviceuser")) {
      Session session = loggedInResolver.getResolver().adaptTo(Session.class);
      return getCfReferencesResponseDtos(generatedCfs, session);
    } catch (LoginException e) {
      throw new GuidesException("Error in getting cf references", e);
    }

  }

  /**
   * Only single-valued STRING properties are kept. Multi-valued ones and other types are
   * dropped.
   */
  public Map<String, String> createCfMapping(Node masterNode) throws RepositoryException {
    Map<String, String> cf = new HashMap<>();
    PropertyIterator itr = masterNode.getProperties();
    // The null check guards against a node that yields no iterator; properties of other types,
    // such as dates or longs, are skipped.
    while (itr != null && itr.hasNext()) {
      Property prop = itr.nextProperty();
      if (prop.getType() == PropertyType.STRING && !prop.isMultiple()) {
        cf.put(prop.getName(), prop.getValue().getString());
      }
    }

    return cf;
  }

  private List<CfReferencesResponseDto> getCfReferencesResponseDtos(List<OutputElementDao> generatedCfs,
      Session session) {
    List<CfReferencesResponseDto> cfReferencesResponseDtos = new ArrayList<>();

    for (OutputElementDao outputElementDao : generatedCfs) {
      String generatedCf = outputElementDao.getReferencePath();
      try {
        // Entries whose fragment node no longer exists are skipped silently rather than logged.
        if (!session.nodeExists(generatedCf)) {
          continue;
        }

        // Assumes the layout node/jcr:content/data/master, with cq:model on data and jcr:title on
        // jcr:content; if any of these is absent the exception is caught below and only that entry
        // is dropped.
        Node node = session.getNode(generatedCf);
        Node jcrNode = node.getNode("jcr:content");
        Node dataNode = jcrNode.getNode("data");
        Node masterNode = dataNode.getNode("master");

        CfReferencesResponseDto cfReferencesResponseDto = new CfReferencesResponseDto();
        // The name is the last path segment, so /content/dam/site/faq-cf gives faq-cf.
        cfReferencesResponseDto.setPath(generatedCf).setModel(dataNode.getProperty("cq:model").getString())
            .setTitle(jcrNode.getProperty("jcr:title").getString())
            .setName(Paths.get(generatedCf).getFileName().toString())
            .setPublishTime(outputElementDao.getPublishTime())
            .setPublishConditions(outputElementDao.getGuidesTopicPublishConditions())
            .setMapping(createCfMapping(masterNode));
        cfReferencesResponseDtos.add(cfReferencesResponseDto);
      } catch (Exception e) {
        logger.error("Error while getting cf references for cf {}", generatedCf, e);
      }
    }
    return cfReferencesResponseDtos;
  }

  public void storeCfReference(String topicPath, String cfReferences, PublishConditionsDto publishConditionsDto) {
    // The output type is passed as the string form of SingleTopicOutputType.CF, and the last
    // argument is always an empty string.
    outputReferenceStore.storeOutputReferencesForTopic(topicPath, cfReferences,
        String.valueOf(SingleTopicOutputType.CF), publishConditionsDto, "");
  }

}
