/*
 * Sling job consumer that fetches the topics of a baseline. It reads the baseline name, the
 * includeVersion value and the ditamap path from the job, opens a resolver as fmdita-serviceuser,
 * and asks BaselineAsyncJobService for the topics. A non-blank JSON reply becomes the message of a
 * succeeded result. A blank reply fails the job with the ditamap path as its message, and a login,
 * repository or I/O error fails it with the exception message. The OSGi runtime injects the three
 * services through the bind and unbind methods.
 */
package com.adobe.fmdita.rest.baselines.async.job;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.rest.baselines.service.BaselineAsyncJobService;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered for the topic com/adobe/dxml/baselinetopics, so the job manager invokes process once
 * per job on that topic.
 */
@Component
@Service(value = { JobExecutor.class })
@Property(name = "job.topics", value = { "com/adobe/dxml/baselinetopics" })
public class BaselineTopicsJob implements JobExecutor {

	@Reference
	private JobManager jobManager;

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Reference
	private ClosableResourceFactory closableResourceFactory;

	@Reference
	private BaselineAsyncJobService baselineAsyncJobService;

	@Override
	public JobExecutionResult process(Job job, JobExecutionContext context) {
		String sourcePath = "";
		String baselineName = "";
		String includeVersion = "";
		try {
			// The service resolver is closed when the block exits, including through either
			// return, so the session is valid only inside it.
			try (ClosableResolver loggedInResolver =

					closableResourceFactory.getResolver("fmdita-serviceuser");) {
				ResourceResolver resolver = loggedInResolver.getResolver();
				Session session = resolver.adaptTo(Session.class);
				baselineName = job.getProperty("baseline", String.class);
				// includeVersion is read as a String and handed on unchanged; it is null when the
				// job has no such property.
				includeVersion = job.getProperty("includeVersion", String.class);
				sourcePath = job.getProperty("ditamap", String.class);
				String property = job.getProperty("userId", String.class);
				// The service takes includeVersion before baselineName; both are Strings, so
				// swapping them would still compile but pass the wrong values.
				String responseJson = baselineAsyncJobService.getBaselineTopics(session, sourcePath, includeVersion,
						baselineName, true);
				if (!StringUtils.isBlank(responseJson)) {
					return context.result().message(responseJson).succeeded();
				}
				return context.result().message(sourcePath).failed();
			}

		} catch (LoginException | RepositoryException | IOException e) {
			log.error("get baseline topics job Failed", e);
			return context.result().message(e.getMessage()).failed();
		}
	}

	protected void bindJobManager(final JobManager jobManager) {
		this.jobManager = jobManager;
	}

	// The field is cleared only when the same instance is being unbound, so a newer binding made
	// first survives.
	protected void unbindJobManager(final JobManager jobManager) {
		if (this.jobManager == jobManager) {
			this.jobManager = null;
		}
	}

	protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		this.closableResourceFactory = closableResourceFactory;
	}

	protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		if (this.closableResourceFactory == closableResourceFactory) {
			this.closableResourceFactory = null;
		}
	}

	protected void bindBaselineAsyncJobService(BaselineAsyncJobService baselineAsyncJobService) {
		this.baselineAsyncJobService = baselineAsyncJobService;
	}

	// The same identity check applies here, so a newer service instance bound first is kept.
	protected void unbindBaselineAsyncJobService(BaselineAsyncJobService baselineAsyncJobService) {
		if (this.baselineAsyncJobService == baselineAsyncJobService) {
			this.baselineAsyncJobService = null;
		}
	}
}
