/*
 * A Sling job consumer for the "com/adobe/dxml/postprocess" topic. For each job it reloads
 * configuration, stops early if post-processing is disabled, cancels jobs without a payload, and
 * skips filtered paths. It then builds a Command from the job's properties and the config flags
 * and runs a PostProcess synchronously on the job thread. The config fields are instance state,
 * reassigned by initConfig at the start of every process call.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.day.cq.workflow.WorkflowService;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = JobConsumer.class, property = { JobConsumer.PROPERTY_TOPICS
        + "=" + "com/adobe/dxml/postprocess"})
public class PostProcessJobConsumer implements JobConsumer {

	 private static final Logger LOG = LoggerFactory.getLogger(PostProcessJobConsumer.class);

	    @org.osgi.service.component.annotations.Reference
	    ResourceResolverFactory resolverFactory;

	    @org.osgi.service.component.annotations.Reference
		protected SlingRepository repository;

	    @org.osgi.service.component.annotations.Reference
	    PathFilteredPostProcess pathFilteredPostProcess;

	    @org.osgi.service.component.annotations.Reference
		PostProcessPathFilter postProcessPathFilter;

	    @org.osgi.service.component.annotations.Reference
		WorkflowService wfservice;

	    @org.osgi.service.component.annotations.Reference
        MimeTypeService mimeTypeService;

		@org.osgi.service.component.annotations.Reference
		ConfigManagerUtil cfgMgr;

		private Boolean isEnabled;
		private Boolean moveOldOnDuplicateUuid;
		private Boolean createInitialVersion;
		private Boolean overWriteCheckedOutFileOnUpload;
		private Boolean isParentMapsProcessingEnabled;
		private String defaultOveriteOption;

		Map<String, Object> config = null;

		public void initConfig() {
			// If getValues returns null, every flag keeps the value from an earlier call. Defaults
			// are: launchers enabled, move-old-on-duplicate off, initial version off, and
			// overwrite checked-out on.
			config=cfgMgr.getValues();
			if(config != null) {
				isEnabled=(Boolean) config.getOrDefault("postprocess.enablelaunchers", true);
				moveOldOnDuplicateUuid = PropertiesUtil.toBoolean(cfgMgr.getConfig("uuid.duplicate.move.old"), false);
				createInitialVersion = PropertiesUtil.toBoolean(cfgMgr.getConfig("create.ver.new.content"), false);
				overWriteCheckedOutFileOnUpload=PropertiesUtil.toBoolean(cfgMgr.getConfig("overwrite.checkout.onupload"), true);
				// Inverted, so parent-map processing stays enabled unless the disable flag is
				// true.
				isParentMapsProcessingEnabled=!PropertiesUtil.toBoolean(cfgMgr.getConfig("disable.guidesparentmaps.processing"), false);
				defaultOveriteOption ="OVERWRITENOVERSION";
				LOG.debug("DITA Post Processing is {}", isEnabled ? "Enabled" : "Disabled");
				LOG.debug("DITA Create Initial version is {}", createInitialVersion ? "Enabled" : "Disabled");
			}
		}

	    // OK tells Sling the job is done, even when it was skipped by config or path. CANCEL, used
	    // for a missing payload, ends it without retry.
	    public JobConsumer.JobResult process(Job job) {
	        String payload = job.getProperty("payload",
	                String.class);
	        String topic   = job.getProperty("topic", String.class);
	        String lastModifiedUser   = job.getProperty("last_modified_user", String.class);
	        LOG.info("[POSTPROCESSING] Got post process event for payload : {}, thread id : {}", payload, Thread.currentThread().getId());
	        initConfig();
			if (!isEnabled) {
				return JobResult.OK;
			}
	        if (payload == null || StringUtils.isEmpty(payload)) {
	            LOG.warn("Error: Post Processing payload unavailable for job {}", job.getId());
	            return JobResult.CANCEL;
	        }

	        // Removes the original-rendition suffix so filters see the asset path. For example,
	        // "/content/dam/a.dita/jcr:content/renditions/original/jcr:content" becomes
	        // "/content/dam/a.dita".
	        if (isPathIgnored(payload.replace("/jcr:content/renditions/original/jcr:content", ""))) {
	            LOG.info("[POSTPROCESSING] Ignoring post process event for payload : {}", payload);
	            return JobResult.OK;
	        }
	        PostProcess postProcess = new PostProcess(new Command()
	                .setPayload(payload)
	                .setOperation(topic)
					.setResourceResolverFactory(resolverFactory)
	                .setUserid(lastModifiedUser)
					.setWorkflowService(wfservice)
					.setMoveOldOnDuplicateUuid(moveOldOnDuplicateUuid)
					.setCreateInitialVersion(createInitialVersion)
					.setParentMapsProcessingEnabled(isParentMapsProcessingEnabled)
					.setOverWriteCheckedOutFileOnUpload(overWriteCheckedOutFileOnUpload)
					.setDefaultOverwriteFileOption(defaultOveriteOption)
					.setMimeTypeService(mimeTypeService));
			postProcess.run();
	        return JobResult.OK;
	    }

	// Returns true when the job should be skipped. A RepositoryException, including a missing
	// jcr:content node, yields false, which means the job is processed.
	@SneakyThrows
	boolean isPathIgnored(final String path) {
	       // The service-user session is closed when the block exits.
	       try(final ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
        	boolean isPathIgnoredInCache = pathFilteredPostProcess
			.getIgnoredPaths(loggedInState.getSession())
			.stream()
			.anyMatch(path::startsWith); // For folder
        	if (isPathIgnoredInCache) {
				LOG.info("Path ignored in cache {}", isPathIgnoredInCache);
        		return true;
        	} else {
				boolean isPathEnabledForPostProcessing = postProcessPathFilter.isPostProcessingEnabledForPath(path);
				if (!isPathEnabledForPostProcessing) {
					LOG.info("Path enabled for post processing in config {}", isPathEnabledForPostProcessing);
					return true;
				} else {
					final Session session = loggedInState.getSession();
					final Node assetJcrContentNode = session.getNode(path + "/" + "jcr:content");
					// A one-shot flag. It is removed and saved so that only the next event for
					// this asset is skipped.
					if (assetJcrContentNode.hasProperty("guidesSkipNextPostProcessing") && assetJcrContentNode.getProperty("guidesSkipNextPostProcessing").getBoolean()) {
						assetJcrContentNode.getProperty("guidesSkipNextPostProcessing").remove();
						session.save();
                        LOG.info("Path in post processing skip property {}", true);
						return true;
					}
	        		return false;
        		}
        	}
        } catch (RepositoryException e) {
	    	LOG.error("Error while checking ignored path", e);
        	return false;
        }
	}

	}
