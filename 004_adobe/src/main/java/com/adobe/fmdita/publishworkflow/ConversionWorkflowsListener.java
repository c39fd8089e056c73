/*
 * Watches resources added or changed under the DAM and the fmdita config folders and decides, per
 * change, whether to reload conversion configs or queue a conversion job. A change passes on only
 * if it lies outside the translation output folder and has an accepted input extension.
 * Config-folder changes reload ConversionConfigs; other added assets, and changed assets that
 * checkforReUpload treats as a re-upload, become jobs on JOB_TOPIC carrying path and user id. A
 * new job is queued only if no active or queued job with the same path and user id is found.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ConversionConfigs;
import com.adobe.fmdita.common.PathUtils;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.observation.ResourceChange;
import org.apache.sling.api.resource.observation.ResourceChange.ChangeType;
import org.apache.sling.api.resource.observation.ResourceChangeListener;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.JobManager.QueryType;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = ResourceChangeListener.class)
@Properties({
    // Only ADDED and CHANGED events reach this listener; removals are not delivered.
    @Property(name = "resource.change.types", value = {
        "ADDED", "CHANGED"}),
    @Property(name = "resource.paths", value = {"/content/dam", "/libs/fmdita/config", "/apps/fmdita/config/"})})
public class ConversionWorkflowsListener implements ResourceChangeListener {

  private final Logger LOG = LoggerFactory.getLogger(this.getClass());

  @Reference
  private JobManager jobManager;

  @Reference
  private SlingRepository repository;

  @Reference
  private ResourceResolverFactory resolverFactory;

  // Topic under which conversion jobs are queued and searched for duplicates; the job's consumer
  // must listen on the same topic.
  public static final String JOB_TOPIC = "com/sling/eventing/conversionworkflow/job";

  @Override
  public void onChange(List<ResourceChange> list) {
    LOG.debug("Resource change event received for {} elements", list.size());

    list.forEach(this::handleEvent);
  }

  @SneakyThrows
  private void handleEvent(ResourceChange resourceChange) {
    String propPath = resourceChange.getPath();
    // A fresh list is built per event, so the generic extensions added by
    // PathUtils.getGenericInputExts do not pile up across calls.
    List<String> inputExts =
        new ArrayList<String>(Arrays.asList("doc", "docx", "htm", "html", "idml", "zip"));
    PathUtils.getGenericInputExts(inputExts);

    if (!propPath.startsWith("/content/dam/projects/translation_output") && PathUtils.checkExtension(propPath, inputExts)) {
      LOG.debug("Resource change handler triggered for {}", resourceChange.getPath());
      try (ClosableResolver loggedInResolver =
          new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {

        ResourceResolver resourceResolver = loggedInResolver.getResolver();
        // Any accepted path containing /fmdita/config is treated as a config file and only reloads
        // the configs; no job is queued for it.
        if (propPath.contains("/fmdita/config")) {
          // propPath = "/libs/fmdita/config/*.xml" or "/apps/fmdita/config/*.xml"
          ConversionConfigs.updateConfigs(propPath, resourceResolver);

        } else {

          ChangeType changeType = resourceChange.getType();
          String userId = resourceChange.getUserId();
          // An ADDED event always leads on to the duplicate check. A CHANGED event does so only
          // when checkforReUpload returns true.
          if (changeType == ChangeType.ADDED || (changeType == ChangeType.CHANGED
              && checkforReUpload(resourceChange.getChangedPropertyNames(), resourceResolver, propPath, userId))) {

            LOG.debug("Prepare the Conversion Workflow Job, prop path: '{}'", propPath);
            final Map<String, Object> payload = new HashMap<String, Object>();
            payload.put("path", propPath);
            payload.put("userid", userId);

            // The same payload map is used as the property filter, so duplicate detection matches
            // on path and user id; the timestamp is added only to a job that is queued. Only the
            // first 10 jobs of each kind are checked.
            Collection<Job> activejobs =
                jobManager.findJobs(QueryType.ACTIVE, JOB_TOPIC, 10, payload);
            Collection<Job> queuedjobs =
                jobManager.findJobs(QueryType.QUEUED, JOB_TOPIC, 10, payload);

            // A job is added only when both searches come back empty, so a repeat event for a path
            // and user that already have a job adds nothing.
            if (activejobs.isEmpty() && queuedjobs.isEmpty()) {
              payload.put("dateAdded", System.currentTimeMillis());
              jobManager.addJob(JOB_TOPIC, payload);
              LOG.debug("Conversion Workflow Job Started {}", propPath);
            }
          }
        }
      } catch (LoginException ex) {
        LOG.warn("Error: Failed to launch Conversion Workflow Job", ex);
      }
    } else {
      LOG.debug("Ignoring resource change event for {}", resourceChange.getPath());
    }
  }

  // A change counts as a re-upload only when jcr:baseVersion is among the changed properties,
  // meaning a new version was made. The exception is a .xml asset with exactly one revision
  // changed by fmdita-serviceuser: that returns false, so no job is queued. With no
  // changed-property set, the result is false.
  public Boolean checkforReUpload(Set<String> propertyChanged, ResourceResolver resourceResolver, String xmlPath,
      String userId) {

      if (propertyChanged == null) {
          return false;
      }
      for (String property : propertyChanged) {

          if (property.equals("jcr:baseVersion")) {
              if (xmlPath.endsWith(".xml") && (countRevisions(resourceResolver, xmlPath) == 1)
                      && ("fmdita-serviceuser".equals(userId))) {
                  return false;
              }
              return true;
          }
      }

      return false;
  }

  // Returns 0 when the path has no resource or it does not adapt to an Asset. If reading the
  // revisions throws, the count reached so far is returned, so a count of 1 in checkforReUpload
  // depends on every revision being read.
  public int countRevisions(ResourceResolver resourceResolver, String xmlPath) {
      Resource resource = resourceResolver.getResource(xmlPath);

      //resource has the reference to the XML asset
      int no_rev = 0;
      if (resource != null) {
          Asset asset = resource.adaptTo(Asset.class);

          if (asset != null) {
              boolean setdefault = true;
              try {
                  Iterator < Revision > iter = asset.getRevisions(null).iterator();

                  while (iter.hasNext()) {
                      Revision revision = iter.next();
                      no_rev++;
                  }
              } catch (Exception e) {
                  LOG.info("Error: Error in counting revisions", e);
              }
          }
      }
      return no_rev;
  }


  protected void bindJobManager(JobManager jobMgr) {
    this.jobManager = jobMgr;
  }

  protected void unbindJobManager(JobManager jobMgr) {
    if (this.jobManager == jobMgr) {
      this.jobManager = null;
    }
  }

  protected void bindRepository(SlingRepository repository) {
    this.repository = repository;
  }

  protected void unbindRepository(SlingRepository repository) {
    if (this.repository == repository)
      this.repository = null;
  }

  protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
    this.resolverFactory = resolverFactory;
  }

  protected void unbindResolverFactory(ResourceResolverFactory factory) {
    if (this.resolverFactory == factory) {
      this.resolverFactory = null;
    }
  }
}
