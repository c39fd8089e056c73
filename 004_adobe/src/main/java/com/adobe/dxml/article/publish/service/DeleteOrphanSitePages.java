package com.adobe.dxml.article.publish.service;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.article.publish.dto.NativeAemSitePublishingContextDto;
import com.adobe.fmdita.common.ClosableQuery;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.service.BatchOperation;
import com.adobe.fmdita.service.BatchProcess;
import com.adobe.guides.core.exception.GuidesException;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.day.cq.wcm.api.PageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = DeleteOrphanSitePages.class)
public class DeleteOrphanSitePages { 
  private static final Logger log = LoggerFactory.getLogger(DeleteOrphanSitePages.class);

  @Reference
  private DoxPageService pageService;
  
  @Reference
  private ResourceResolverFactory resolverFactory;
  
  @Reference
  BatchProcess batchProcess;
  
  @Reference
  QueryBuilder queryBuilder;

  
  /**
   * This method is used to initialize map of existing pages.
   * 
   * @param existingPages
   * @return Map<String, Boolean>
   */
  public Map<String, Boolean> initVisitedExisitingPages(List<String> existingPages) {
    Map<String, Boolean> initalizedPages = new HashMap<String, Boolean>();
    if (existingPages != null && !existingPages.isEmpty()) {
      for (String page : existingPages) {
        // Each page starts as not yet republished (false); markPageAsPublished flips it to true
        // during the run.
        initalizedPages.put(page, Boolean.FALSE);
      }
    }
    return initalizedPages;
  }

  /**
   * This method is used to add the Existing page to the Existing page map.
   * 
   * @param outputPath
   * @param isPublished
   * @param nativeAemSitePublishingContextDto
   * @return
   */
  public NativeAemSitePublishingContextDto addPageToExistigPage(String outputPath, Boolean isPublished,
          NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto) {
    nativeAemSitePublishingContextDto.getExistingPages().put(outputPath, isPublished);
    return nativeAemSitePublishingContextDto;
  }

  /**
   * This method is used to update the Context with Visisted Existing Pages.
   * 
   * @param nativeAemSitePublishingContextDto
   * @param existingPages
   * @return
   */
  public NativeAemSitePublishingContextDto updateContextWithVisitedExisitingPages(
          NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto, List<String> existingPages) {
    if (nativeAemSitePublishingContextDto != null) {
      Map<String, Boolean> pages = initVisitedExisitingPages(existingPages);
      // This replaces any existing map instead of merging, so earlier marks are lost.
      return nativeAemSitePublishingContextDto.setExistingPages(pages);
    }
    return nativeAemSitePublishingContextDto;
  }

  /**
   * This method is used to Mark page as Published,
   * 
   * @param nativeAemSitePublishingContextDto
   * @param page
   * @return
   */
  public NativeAemSitePublishingContextDto markPageAsPublished(
          NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto, String page) {
    // Only pages already in the map are marked, so pages created during this run never enter the
    // map and are never deletion candidates.
    if (nativeAemSitePublishingContextDto.getExistingPages().containsKey(page)) {
      nativeAemSitePublishingContextDto.getExistingPages().put(page, true);
    }
    return nativeAemSitePublishingContextDto;
  }

  /**
   * This method is used to get All Orphan Pages.
   * 
   * @param nativeAemSitePublishingContextDto
   * @param peers
   * @return
   */
  public List<String> getAllOrphanPages(NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto,List<String> peers) {
    log.debug("Current state of marked pages  {} ", JsonUtils.getInstance().getJson(nativeAemSitePublishingContextDto.getExistingPages()));
    List<String> orphanPages = new ArrayList<String>();
    Map<String, Boolean> republishedPagesMap = nativeAemSitePublishingContextDto.getExistingPages();
    for (Map.Entry<String, Boolean> entry : republishedPagesMap.entrySet()) {
      String page = entry.getKey();
      // A null value becomes false here, so a page stored with a null flag counts as not
      // republished.
      boolean isRepublished = Boolean.valueOf(entry.getValue());
      // A page is an orphan only when it was not republished and has no peer link, for example
      // {a=false, b=true, c=false} with peers [c] yields [a].
      if (isRepublished == false && !peers.contains(page)) {
        orphanPages.add(page);
      }
    }
    log.debug("All orphan to be deleted are {} ", JsonUtils.getInstance().getJson(orphanPages));
    return orphanPages;
  }

  /**
   * This method is used to remove the Orphan Pages from the AEM.
   */
  public void removeOrphanPages(NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto) {
    // The service-user resolver is closed when this block ends, and any failure is only logged, so
    // no pages are removed on error.
    try(ClosableResolver resolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")){
      ResourceResolver resourceResolver = resolver.getResolver();
      Session session = resourceResolver.adaptTo(Session.class);
      PageManager pageManager = resourceResolver.adaptTo(PageManager.class);
      removeOrphanPages(nativeAemSitePublishingContextDto,session,pageManager,resourceResolver);
    } catch (Exception e) {
      log.warn("Error in getting orphan pages", e);
    } 
  }
  public void removeOrphanPages(NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto,Session session,PageManager pageManager, ResourceResolver resourceResolver) {
    // Peer-linked pages are gathered first so that getAllOrphanPages can exclude them even when
    // they were not republished.
    List<String> peers = findAllPeerLinks(nativeAemSitePublishingContextDto.getExistingPages(), session);
    List<String> orphanPages = getAllOrphanPages(nativeAemSitePublishingContextDto,peers);        
    // Orphans are deleted in batches of 500, with a commit after each batch.
    batchProcess.runBatchJob(getDeleteCandidates(orphanPages), getBatchDelete(pageManager, resourceResolver), 500L);
  }
  
  /**
   * Get Delete Candidates 
   * @param pages
   * @return
   */
  public static List<Pair<String, Boolean>> getDeleteCandidates(List<String> pages) {    
    // Every pair gets false because the anyMatch predicate never matches, so every sorted orphan
    // path is marked for deletion. The scan over the list is repeated for each item.
    return pages.stream().sorted().map(item -> new Pair<>(item, pages.stream().anyMatch(page -> false))).
            collect(Collectors.toList());
  }

  /**
   * Convert Orphan Pages to Batch Delete JOb
   * @param pageManager
   * @param resolver
   * @return
   */
  public BatchOperation<Pair<String, Boolean>> getBatchDelete(PageManager pageManager, ResourceResolver resolver) {
    AtomicLong numCommits = new AtomicLong(0);
    return new DeleteOrphanPagesBatchOperation(pageManager, resolver, numCommits);
  }
  
  /**
   * Find All Peer Links for the given Referrer Map
   * @param referrerMap
   * @param session
   * @return
   */
  public List<String> findAllPeerLinks(Map<String, Boolean> referrerMap, Session session) {
    List<String> peers = new ArrayList<String>();
    // Peer links are checked only in UUID mode; otherwise the list stays empty and every
    // unrepublished page is an orphan.
    if (!Environment.isUUID()) {
      return peers;
    }
    for (Map.Entry<String, Boolean> entry : referrerMap.entrySet()) {
      try {
        // Paths that no longer exist are skipped rather than failing.
        if (session.nodeExists(entry.getKey())) {
          if (isPeerLinked(session, PathUtils.appendPath(entry.getKey(), "jcr:content"))) {
            log.debug("Adding peer path {} ", entry.getKey());
            peers.add(entry.getKey());
          }
        }
      } catch (Exception e) {
        log.debug("Failed to check peer links for {} ", entry.getKey(), e);
        // A single failed check aborts the whole lookup, so nothing is deleted rather than risking
        // the deletion of a linked page.
        throw new GuidesException("Failed to check peer links");
      }
    }
    return peers;
  }

  /**
   * A given node path is peer linked path or not.
   * 
   * @param session
   * @param path
   * @return
   * @throws RepositoryException
   */
  public boolean isPeerLinked(Session session, String path) throws RepositoryException {
    Node node = session.getNode(path);
    Property uuid = NodeUtils.getPropertyIfExists(node, "topicUUID");
    // A missing topicUUID counts as not peer linked, with no query run.
    String uuidOfTopic = uuid != null ? uuid.getString() : "";
    List<Node> peerNodes = StringUtils.isNotEmpty(uuidOfTopic) ? isThisTopicPeerLinked(uuidOfTopic, session)
            : new ArrayList<Node>();
    if (peerNodes != null && !peerNodes.isEmpty()) {
      return true;
    }
    return false;
  }
  
  public ClosableQuery getClosableQuery(Query query) {
    return new ClosableQuery(query);
  }

  public List<Node> isThisTopicPeerLinked(String topicID, Session session) {
    Map<String, String> queryPredicates = getQueryForPeerLinks(topicID);
    PredicateGroup group = PredicateGroup.create(queryPredicates);
    List<Node> pages = new ArrayList<>();
    try (ClosableQuery query = getClosableQuery(queryBuilder.createQuery(group, session))){
      SearchResult result = query.getResults();
      for (Hit hit : result.getHits()) {
        if (null != hit && session.nodeExists(hit.getPath())) {
          pages.add(hit.getNode());
        } else {
          log.warn("Unable to locate node in repository");
        }
      }
    } catch (Exception e) {
      log.error("Repository exception occurred while fetching pages", e);
    }
    return pages;
  }

  public Map<String, String> getQueryForPeerLinks(String topicID) {
    Map<String, String> queryPredicates = new HashMap<>();
    queryPredicates.put("type", "nt:unstructured");
    queryPredicates.put("path", "/content");
    // Matches peerlinks nodes under /content whose direct peeruuid property equals the topic ID; a
    // limit of -1 returns all hits.
    queryPredicates.put("nodename", "peerlinks");
    queryPredicates.put("1_property", "peeruuid");
    queryPredicates.put("1_property.value", topicID);
    queryPredicates.put("1_property.depth", "1");
    queryPredicates.put("p.limit", "-1");
    return queryPredicates;
  }  
}
