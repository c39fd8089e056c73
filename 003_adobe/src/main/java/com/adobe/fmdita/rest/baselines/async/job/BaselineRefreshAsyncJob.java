/*
 * Sling job consumer that runs a baseline operation. It reads the baseline name, ditamap path and
 * user id from the job, opens a resolver as the fmdita-serviceuser service user, and passes them
 * to BaselineAsyncJobService. A non-blank JSON reply becomes the message of a succeeded result. A
 * blank reply, or a login, repository or I/O failure, makes the job fail. The OSGi runtime sets
 * and clears the three referenced services through the bind and unbind methods.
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
 * Registered as a JobExecutor for the topic com/adobe/dxml/getbaselinejob, so the job manager
 * calls process for each job queued on that topic.
 */
@Component
@Service(value = { JobExecutor.class })
@Property(name = "job.topics", value = { "com/adobe/dxml/getbaselinejob" })
public class BaselineRefreshAsyncJob implements JobExecutor {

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
		String userid = "";
		try {
			// try-with-resources closes the service resolver when process returns, even from
			// inside the block, so the session taken from it is valid only within this block.
			try (ClosableResolver loggedInResolver =

					closableResourceFactory.getResolver("fmdita-serviceuser");) {
				ResourceResolver resolver = loggedInResolver.getResolver();
				Session session = resolver.adaptTo(Session.class);
				// Job properties replace the empty defaults above; getProperty yields null for a
				// property the job lacks, and that null is passed on to the service.
				baselineName = job.getProperty("baseline", String.class);
				sourcePath = job.getProperty("ditamap", String.class);
				userid = job.getProperty("userId", String.class);
				String responseJson = baselineAsyncJobService.getBaselineOperation(session, sourcePath, baselineName,
						true, userid);
				if (!StringUtils.isBlank(responseJson)) {
					return context.result().message(responseJson).succeeded();
				}
				// A blank reply fails the job with the ditamap path as its message, which
				// identifies the map that failed.
				return context.result().message(sourcePath).failed();
			}

		} catch (LoginException | RepositoryException | IOException e) {
			log.error("get baseline job Failed", e);
			return context.result().message(e.getMessage()).failed();
		}
	}

	protected void bindJobManager(final JobManager jobManager) {
		this.jobManager = jobManager;
	}

	// The field is cleared only when the same instance is being unbound, so a replacement that was
	// bound first is not lost.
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

	protected void unbindBaselineAsyncJobService(BaselineAsyncJobService baselineAsyncJobService) {
		if (this.baselineAsyncJobService == baselineAsyncJobService) {
			this.baselineAsyncJobService = null;
		}
	}

}
