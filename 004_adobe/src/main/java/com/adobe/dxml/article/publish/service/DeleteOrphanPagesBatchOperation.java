/*
 * Deletes repository pages for a batch of path/flag pairs and commits the changes once per batch.
 * processItem removes the page at a pair's path, and afterBatch commits whatever is pending
 * through the resolver and counts the commit in a counter the caller shares. Because deletions are
 * made without auto-save, they stay pending until afterBatch runs.
 */
package com.adobe.dxml.article.publish.service;

import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.service.BatchOperation;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteOrphanPagesBatchOperation implements BatchOperation<Pair<String, Boolean>> {
  private static final Logger log = LoggerFactory.getLogger(DeleteOrphanPagesBatchOperation.class);
  private PageManager pageManager;
  private ResourceResolver resolver;
  private AtomicLong numCommits;

  public DeleteOrphanPagesBatchOperation(PageManager pageManager, ResourceResolver resolver, AtomicLong numCommits) {
    this.pageManager = pageManager;
    this.resolver = resolver;
    this.numCommits = numCommits;
  }

  @Override
  public boolean processItem(Pair<String, Boolean> pageData) {
    try {
      // Only pairs whose flag is exactly false are deleted; a true or null flag leaves the page
      // alone, and a path with no page is skipped without error.
      if (Boolean.FALSE.equals(pageData.getValue())) {
        if (pageManager.getPage(pageData.getKey()) != null) {
          Page page = pageManager.getPage(pageData.getKey());
          // This is a deep delete (shallow is false) with auto-save off, so the removal waits for
          // the commit in afterBatch.
          pageManager.delete(page, false, false);
        }
      }
      log.info("Deleting Orphan Page {}", pageData.getKey());
      return true;
    } catch (Exception e) {
      log.warn("Could not delete orphan pages", e);
    }
    return false;
  }

  public boolean afterBatch(int processed) {
    try {
      resolver.commit();
      // The counter is shared with the caller and rises only on a successful commit, so three
      // committed batches add 3.
      log.debug("Commited {} times orphan page deletion changes till now.", numCommits.incrementAndGet());
      return true;
    } catch (PersistenceException e) {
      log.warn("Failed commit page changes during orphan page ", e);
    }
    return false;
  }

  public PageManager getPageManager() {
    return pageManager;
  }

  public DeleteOrphanPagesBatchOperation setPageManager(PageManager pageManager) {
    this.pageManager = pageManager;
    return this;
  }

  public ResourceResolver getResolver() {
    return resolver;
  }

  public DeleteOrphanPagesBatchOperation setResolver(ResourceResolver resolver) {
    this.resolver = resolver;
    return this;
  }

}
