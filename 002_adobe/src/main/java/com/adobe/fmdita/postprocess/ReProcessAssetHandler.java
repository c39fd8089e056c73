/*
 * Every workflow start goes through one private helper: it optionally stamps a user on the asset's
 * content and saves, then starts the named model on the asset's original rendition. A reprocessing
 * run is a node under PROCESSING_ROOT holding the path, exclusions, status, a counter and times.
 * processAssets writes that node, a single-thread executor walks the assets and updates it,
 * getProcessingStatus reads it, and cancelProcessing changes its status. Cancelling works only
 * through that stored status, which the walker rereads before each asset. The static instance is
 * set on activation so that code outside the component framework can reach the component.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.guides.assets.dto.AssetProcessingDetailsResponse;
import com.adobe.guides.assets.service.AssetProcessingService;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.event.jobs.Job.JobState;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the host's asset workflows on a file after the code changed it: the asset update
 * workflow (renditions, metadata), or the metadata write-back workflow. As the asset processing
 * service it reprocesses the assets under a path, one run at a time, each kept under
 * PROCESSING_ROOT by its id.
 */
@Component(service = {ReProcessAssetHandler.class, AssetProcessingService.class}, immediate = true)
public class ReProcessAssetHandler implements AssetProcessingService {
	private static final Logger log = LoggerFactory.getLogger(ReProcessAssetHandler.class);
	static final String DAM_UPDATE_ASSET = "/var/workflow/models/dam/update_asset";
	static final String DAM_XMP_WRITEBACK = "/var/workflow/models/dam-xmp-writeback";
	static final String PROCESSING_ROOT = "/var/dxml/assetprocessing";
	// Set on activation. It is cleared on deactivation only if it still points at this component,
	// so an older component's teardown does not wipe a newer activation.
	private static volatile ReProcessAssetHandler instance;
	// One thread means runs queue and execute one after another, so a second processAssets waits
	// until the first run finishes.
	private ExecutorService runs;

	@Reference
	WorkflowService workflowService;

	@Reference
	ResourceResolverFactory resolverFactory;

	// Null before activation and after deactivation.
	public static ReProcessAssetHandler getInstance() {
		return instance;
	}

	@Activate
	protected void activate() {
		instance = this;
		runs = Executors.newSingleThreadExecutor();
	}

	@Deactivate
	protected void deactivate() {
		if (instance == this) {
			instance = null;
		}
		// shutdownNow drops runs still queued; their nodes then stay ACTIVE with no completedAt.
		runs.shutdownNow();
	}

	public void triggerDamUpdateWorkflow(Session session, String path) {
		startWorkflow(session, DAM_UPDATE_ASSET, path, null);
	}

	/** userName is recorded on the asset as the one who changed it. */
	public void triggerDamUpdateWorkflowWithCustomModifiedBy(Session session, String path, String userName) {
		startWorkflow(session, DAM_UPDATE_ASSET, path, userName);
	}

	public void triggerDamXMPWritebackWorkflowWithCustomModifiedBy(Session session, String path, String userName) {
		startWorkflow(session, DAM_XMP_WRITEBACK, path, userName);
	}

	/** Reprocesses the asset (the asset update workflow) with the caller's session. */
	public void startReprocessHandler(Session session, String path) {
		// A null session fails at once with an exception instead of reaching the workflow call.
		if (session == null) {
			throw new IllegalStateException("No session to reprocess " + path);
		}
		triggerDamUpdateWorkflow(session, path);
	}

	public void startReprocessHandlerWithServiceUser(String path) {
		// The service resolver closes when the try block ends, so the workflow must be started
		// inside it. Any failure, including a login failure, is only logged.
		try (ResourceResolver resolver = resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams)) {
			triggerDamUpdateWorkflow(resolver.adaptTo(Session.class), path);
		} catch (Exception e) {
			log.warn("Unable to reprocess {}", path, e);
		}
	}

	private void startWorkflow(Session session, String model, String path, String userName) {
		try {
			// The user is written and saved before the workflow starts, so the workflow sees it.
			// If there is no content node, the user is dropped but the workflow still starts.
			if (userName != null && session.nodeExists(path + "/jcr:content")) {
				Node content = session.getNode(path + "/jcr:content");
				content.setProperty("guideslastModifiedBy", userName);
				session.save();
			}
			WorkflowSession wfSession = workflowService.getWorkflowSession(session);
			WorkflowModel wfModel = wfSession.getModel(model);
			// The payload is the original rendition: for /content/dam/a.png it is
			// /content/dam/a.png/jcr:content/renditions/original.
			WorkflowData data = wfSession.newWorkflowData("JCR_PATH", path + "/jcr:content/renditions/original");
			wfSession.startWorkflow(wfModel, data);
		} catch (RepositoryException | RuntimeException | com.day.cq.workflow.WorkflowException e) {
			log.warn("Unable to start workflow {} on {}", model, path, e);
		}
	}

	/** Starts a run over the assets under path but those under an excluded path; clearJcr is not read. */
	@Override
	public String processAssets(String path, List<String> excludedPaths, boolean clearJcr) {
		// This random UUID names the run node; callers pass it back to read the status or to
		// cancel.
		String id = UUID.randomUUID().toString();
		try (ResourceResolver resolver = resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams)) {
			Session session = resolver.adaptTo(Session.class);
			// The run node is saved before the walk is queued, so getProcessingStatus finds it at
			// once.
			Node run = JcrUtils.getOrCreateByPath(PROCESSING_ROOT + "/" + id, JcrConstants.NT_UNSTRUCTURED, session);
			run.setProperty("path", path);
			run.setProperty("excludedPaths", excludedPaths == null ? new String[0] : excludedPaths.toArray(new String[0]));
			run.setProperty("status", JobState.ACTIVE.name());
			run.setProperty("triggeredCount", 0L);
			run.setProperty("startedAt", System.currentTimeMillis());
			session.save();
		} catch (LoginException | RepositoryException e) {
			// If the run node cannot be created, this throws and no run is queued.
			throw new IllegalStateException("Unable to start asset processing of " + path, e);
		}
		// Exclusions reach the walker as one string joined with semicolons: [/a, /b] becomes
		// "/a;/b". Null stays null.
		runs.submit(() -> run(id, path, excludedPaths == null ? null : String.join(";", excludedPaths)));
		return id;
	}

	/** Triggers the asset update workflow on each asset while the run is not cancelled. */
	private void run(String id, String path, String excludedPaths) {
		try (ResourceResolver resolver = resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams)) {
			Session session = resolver.adaptTo(Session.class);
			Node run = session.getNode(PROCESSING_ROOT + "/" + id);
			String status = JobState.SUCCEEDED.name();
			try {
				// The asset list is read once, up front, as one semicolon-separated string, so
				// assets added later are not seen.
				for (String asset : StringUtils.split(FileUtils.findFilesWithExtension(path, "", excludedPaths, session), ";")) {
					// refresh(false) drops this session's cached state, so a STOPPED status saved
					// by cancelProcessing from another session is seen.
					session.refresh(false);
					if (!JobState.ACTIVE.name().equals(run.getProperty("status").getString())) {
						// Returning here skips the final status write, so a cancelled run keeps
						// the STOPPED status and completedAt that cancelProcessing set.
						return;
					}
					// triggerDamUpdateWorkflow logs its own failures, so an asset whose workflow
					// fails to start does not end the run and is still counted.
					triggerDamUpdateWorkflow(session, asset);
					run.setProperty("triggeredCount", run.getProperty("triggeredCount").getLong() + 1);
					// Saving after each asset lets status readers see the count grow while the run
					// advances.
					session.save();
				}
			} catch (RepositoryException | RuntimeException e) {
				log.warn("Asset processing {} of {} failed", id, path, e);
				// A failure part-way ends the run as ERROR; assets already triggered stay
				// triggered.
				status = JobState.ERROR.name();
			}
			// An empty asset list ends as SUCCEEDED with a count of 0.
			run.setProperty("status", status);
			run.setProperty("completedAt", System.currentTimeMillis());
			session.save();
		} catch (LoginException | RepositoryException e) {
			// If the final write fails, the run node stays ACTIVE.
			log.warn("Unable to record asset processing {} of {}", id, path, e);
		}
	}

	/** The run's state, or null for an id that names no run. */
	@Override
	public AssetProcessingDetailsResponse getProcessingStatus(Session session, String processingId) {
		try {
			// refresh(true) keeps the caller's pending changes while picking up what the walker
			// saved.
			session.refresh(true);
			if (!session.nodeExists(PROCESSING_ROOT + "/" + processingId)) {
				return null;
			}
			Node run = session.getNode(PROCESSING_ROOT + "/" + processingId);
			List<String> excludedPaths = new ArrayList<>();
			for (Value value : run.getProperty("excludedPaths").getValues()) {
				excludedPaths.add(value.getString());
			}
			// completedAt is null while the run is still ACTIVE. triggeredCount is cut down to an
			// int.
			return new AssetProcessingDetailsResponse(processingId, run.getProperty("path").getString(), excludedPaths,
					run.getProperty("status").getString(), (int) run.getProperty("triggeredCount").getLong(),
					run.getProperty("startedAt").getLong(), run.hasProperty("completedAt") ? run.getProperty("completedAt").getLong() : null);
		} catch (RepositoryException e) {
			throw new IllegalStateException("Unable to read asset processing " + processingId, e);
		}
	}

	/** Stops a run that is still going; the assets already triggered stay so. */
	@Override
	public void cancelProcessing(String processingId) {
		try (ResourceResolver resolver = resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams)) {
			Session session = resolver.adaptTo(Session.class);
			// An unknown id makes getNode throw, and that is rethrown as IllegalStateException.
			Node run = session.getNode(PROCESSING_ROOT + "/" + processingId);
			// Only an ACTIVE run is stopped; a finished run keeps its final status and times.
			if (JobState.ACTIVE.name().equals(run.getProperty("status").getString())) {
				run.setProperty("status", JobState.STOPPED.name());
				run.setProperty("completedAt", System.currentTimeMillis());
				session.save();
			}
		} catch (LoginException | RepositoryException e) {
			throw new IllegalStateException("Unable to cancel asset processing " + processingId, e);
		}
	}
}
