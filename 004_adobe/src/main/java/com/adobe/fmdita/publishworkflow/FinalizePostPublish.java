/*
 * Marks a publish run's output-history node as cancelled or finished at the end of a generation
 * workflow. It reads outputHistoryPath and jobId from the work item's metadata and looks the job
 * up through the OutputJobManager service. It then opens a service-user session on the injected
 * repository, sets the status and saves. Repository errors are logged and not rethrown, so the
 * step never fails the workflow.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service
@Properties({ @Property(name = Constants.SERVICE_DESCRIPTION, value = "Finalize a post generation workflow."),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
		@Property(name = "process.label", value = "Finalize Post Generation") })
public class FinalizePostPublish implements WorkflowProcess {

	@Reference
	protected SlingRepository repository;

	Logger log = LoggerFactory.getLogger(FinalizePostPublish.class);

	@Override
	public void execute(WorkItem item, WorkflowSession session, MetaDataMap args) throws WorkflowException {

		if (item.getWorkflowData() != null && item.getWorkflowData().getMetaDataMap() != null) {
			MetaDataMap metadata = item.getWorkflowData().getMetaDataMap();
			String outputHistoryPath = metadata.get("outputHistoryPath", String.class);
			String jobId = metadata.get("jobId", String.class);
			// With no history path there is nothing to update, so the step returns before any job
			// lookup or session is opened.
			if (StringUtils.isEmpty(outputHistoryPath)) {
				log.warn("Output history path not set for {}", item.getWorkflow().getId());
				return;
			}
			OutputJobManager outputJobManager = OSGIServiceUtil.getService(FinalizePostPublish.class,
					OutputJobManager.class);
			// A null job is handled in setOuputStatus and is treated as a plain finish.
			OutputJob job = outputJobManager.getJob(jobId);
			Session jcrSession = null;
			try (ClosableState state = new ClosableState("fmdita-serviceuser", repository, null)) {
				jcrSession = state.getSession();
				Node historyNode = jcrSession.getNode(outputHistoryPath);
				setOuputStatus(job, historyNode);
				// Persists the status properties written on historyNode in this session.
				jcrSession.save();
			} catch (RepositoryException e) {
				log.info("Failed to change output status: {}", e.getMessage());
				log.debug("Failed to change output status: ", e);
			}
		}
	}

	// A job that is cancelled or has a cancellation requested gets Cancelled and cancelledBy. A
	// null or non-failed job gets Finished and is marked done. A failed job is left untouched.
	private void setOuputStatus(OutputJob job, Node historyNode) {
		if (job != null && (job.isCancelled() || job.isCancellationRequested())) {
			Preset.setOutputHistoryStatus(historyNode, "Cancelled", false);
			NodeUtils.setPropertySafe(historyNode, "cancelledBy", job.getCancelledBy());
		} else if (job == null || !job.isFailed()) {
			Preset.setOutputHistoryStatus(historyNode, "Finished", false);
			if (job != null) {
				job.setDone(true);
			}
		}
	}

	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(SlingRepository repository) {
		// Clears the field only for the instance that was bound, so a stale unbind cannot drop a
		// newer binding.
		if (this.repository == repository) {
			this.repository = null;
		}
	}

}
