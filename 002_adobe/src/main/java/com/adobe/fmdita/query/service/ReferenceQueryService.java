/*
 * Creates, tracks and computes the safe-delete reference report. createReferenceJob queues a job;
 * that job calls getFileReferenceDetailsForDeleteOperation, and getReferenceJobStatus maps the
 * job's Sling state to a DTO, parsing the stored JSON when the job has finished. The report is
 * built in three phases. First, each item's subtree is walked, sorting files into referenced (with
 * their referrer paths) or unreferenced DAM assets. Second, referenced files whose referrers are
 * all already marked deletable are moved across, repeatedly. Third, folders whose contents are all
 * deletable are collapsed into one folder entry.
 */
package com.adobe.fmdita.query.service;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.link.BackwardRefModel;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.query.dto.ReferenceInformation;
import com.adobe.fmdita.query.dto.ReferenceQueryJobDto;
import com.adobe.fmdita.service.TextAndTagCommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.framework.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = ReferenceQueryService.class)
@Properties({
        @Property(name = "service.description", value = "File Reference Search Service"),
        @Property(name = "service.vendor", value = "Adobe")
})
public class ReferenceQueryService {
	
	//max passes for moving referenced files to unreferenced
	private static final int MAX_CLEANUP_CYCLES = 10;
	
	@Reference
	private LinkManager linkManager;
	
	@Reference
	private TextAndTagCommands trigger;
	
	@Reference
	private JobManager jobManager;
	
	private static final Logger log = LoggerFactory.getLogger(ReferenceQueryService.class);
	
	// The job carries only these two properties. The returned DTO has the new job ID, status
	// STARTED and no report yet.
	public ReferenceQueryJobDto createReferenceJob(String itemString, String userId) {
		Map<String, Object> props = new HashMap<>();
		props.put("itemString", itemString);
		props.put("userId", userId);

        Job job = jobManager.addJob("guides/deleteReferences", props);
		return new ReferenceQueryJobDto(ReferenceQueryJobDto.Status.STARTED, job.getId(), null, null);
	}
	
	// States ACTIVE, QUEUED and STOPPED map to INPROGRESS. ERROR, DROPPED and GIVEN_UP map to
	// FAILED with the job's result message. Any other state parses the result message as the
	// report. An unknown ID gives MISSING.
	public ReferenceQueryJobDto getReferenceJobStatus(String jobId, Session session) {
		Job job =  jobManager.getJobById(jobId);
		String errorMessage = null;
		ReferenceInformation referenceInfo = null;
		ReferenceQueryJobDto.Status status;
		if (job != null) {
			Job.JobState jobState = job.getJobState();
			if (jobState.equals(Job.JobState.ACTIVE) ||
					jobState.equals(Job.JobState.QUEUED) ||
					jobState.equals(Job.JobState.STOPPED)) {
				status = ReferenceQueryJobDto.Status.INPROGRESS;
			} else if (jobState.equals(Job.JobState.ERROR) ||
					jobState.equals(Job.JobState.DROPPED) ||
					jobState.equals(Job.JobState.GIVEN_UP)) {
				status = ReferenceQueryJobDto.Status.FAILED;
				errorMessage = job.getResultMessage();
			} else {
				try {
					// A parse failure is logged only at debug and reported as FAILED with a null
					// error message.
					referenceInfo = JsonUtils.getInstance().getObjectFromJsonString(job.getResultMessage(), ReferenceInformation.class);
					status = ReferenceQueryJobDto.Status.SUCCEED;
				} catch (Exception e) {
					log.debug("Failed to convert ReferenceINfo String to object ", e);
					referenceInfo = null;
					status = ReferenceQueryJobDto.Status.FAILED;
				}
			}
		} else {
			status = ReferenceQueryJobDto.Status.MISSING;
		}
		return new ReferenceQueryJobDto(status, jobId, errorMessage, referenceInfo);
	}
	
	public ReferenceInformation getFileReferenceDetailsForDeleteOperation(String[] items, Session session) {
		ReferenceInformation cumulativeReferences = new ReferenceInformation();
		long startTime = System.currentTimeMillis();
		log.debug("Starting to generate references report");
		// Each item loses one trailing slash, is walked on its own, and is merged into the single
		// cumulative report.
		for (String item : items) {
			item = sanitizePath(item);
			log.debug("generating references report for path {}", item);
			ReferenceInformation referenceInfoForItem = filterReferencedAndUnreferencedFiles(item, session);
			mergeSubDetailsIntoCumulativeDetails(cumulativeReferences, referenceInfoForItem);
		}
		// Each pass can mark files deletable, which may free files referenced only by them.
		// Example: A is referenced by B, and B by an unreferenced asset X. If B is checked before
		// A in pass 1, only B moves; A moves in pass 2. The loop stops after a pass that moves
		// nothing, or after 10 passes.
		boolean cleaned = true;
		int cleanupItr = 0;
		while(cleaned && cleanupItr < MAX_CLEANUP_CYCLES) {
			cleaned = movePossibleRefFilesToUnrefFiles(cumulativeReferences);
			cleanupItr += 1;
		}
		// Folder collapsing needs the final deletable set, so it runs only after the cleanup
		// passes.
		for(String item : items) {
			item = sanitizePath(item);
			cleanupFolders(item, session, cumulativeReferences);
		}
		long endTime = System.currentTimeMillis();
		log.debug("Total time to generate the report is {} ms", (endTime - startTime));
		// Counts are taken last so they match the final lists.
		cumulativeReferences.updateReferencedFilesCount();
		cumulativeReferences.updateUnreferencedFilesCount();
		return cumulativeReferences;
	}
	
	// For a folder, recurses into each child and merges the results. For a file, it records the
	// path-to-UUID mapping and classifies the file by its back-references. Filtered or nonexistent
	// paths give an empty report. Any exception is wrapped in ServiceException, so one bad child
	// aborts the whole report.
	private ReferenceInformation filterReferencedAndUnreferencedFiles(String path, Session session) {
		ReferenceInformation referencesDetails = new ReferenceInformation();
		try {
			if (filterPath(path)) {
				return referencesDetails;
			}
			if (!session.nodeExists(path)) {
				return referencesDetails;
			}
			Node nodeToDelete = session.getNode(path);
			if (FileUtils.isFolder(nodeToDelete.getProperty("jcr:primaryType").getString())) {
				NodeIterator children = nodeToDelete.getNodes();
				while (children.hasNext()) {
					Node current = children.nextNode();
					ReferenceInformation subFolderDetails = filterReferencedAndUnreferencedFiles(current.getPath(),
							session);
					mergeSubDetailsIntoCumulativeDetails(referencesDetails, subFolderDetails);
				}
			} else {
				// Collected for every file, whether or not it is referenced.
				referencesDetails.getSmartSuggestAssets().putAll(trigger.getPathUuidMapping(path, session));
				List<BackwardRefModel> references = linkManager.getBackReferences(path, session);
				// A file with no back-references that is not a dam:Asset goes to the referenced
				// branch with an empty referrer list. The first cleanup pass then moves it,
				// because containsAll of an empty list is true.
				if (references.isEmpty() && nodeToDelete.isNodeType("dam:Asset")) {
					log.debug("{} is not referenced", path);
					referencesDetails.addUnreferencedFile(path);
				} else {
					log.debug("{} is referenced", path);
					// store only details required for smart parent analysis for optimised memory usage.
					Set<String> allRefs = new HashSet<>();
					for (BackwardRefModel reference : references) {
						// Referrer paths from all models are unioned in a set, so duplicates
						// collapse into one model per file.
						allRefs.addAll(reference.getRefs());
					}
					BackwardRefModel processedRefs = new BackwardRefModel(path, new ArrayList(allRefs));
					referencesDetails.addBackwardRef(processedRefs);
				}
			}
		} catch (Exception e) {
			log.warn("Error: in generating file references report");
			throw new ServiceException("Error in generating file references report", e);
		}
		log.debug("Returning delete file report for artefact {}", path);
		return referencesDetails;
	}
	
	// Returns whether the path is entirely deletable. A file counts when it is in the deletable
	// set; a folder counts when every child does; filtered or missing paths count. Example: /f
	// holds a.xml and sub/b.png, both deletable. Recursing into sub swaps /f/sub/b.png for /f/sub,
	// then /f swaps /f/a.xml and /f/sub for /f. An empty folder also counts and is added.
	private boolean cleanupFolders(String path, Session session, ReferenceInformation referenceInformation) {
		// special handling for folders
		log.debug("cleaning up folders for path {}", path);
		boolean cleanSubFolder = true;
		try {
			if (filterPath(path)) {
				return true;
			}
			if (!session.nodeExists(path)) {
				return true;
			}
			Node nodeToDelete = session.getNode(path);
			if(FileUtils.isFolder(nodeToDelete.getProperty("jcr:primaryType").getString())) {
				NodeIterator children = nodeToDelete.getNodes();
				// assume all subfolders can be deleted
				while(children.hasNext()) {
					Node current = children.nextNode();
					// The recursive call comes first, so every child is still visited and
					// collapsed after an earlier child fails; short-circuiting would skip them.
					cleanSubFolder = cleanupFolders(current.getPath(), session, referenceInformation) && cleanSubFolder;
				}
				if (cleanSubFolder) {
					// if all subfolders can be deleted then delete the current folder
					log.debug("all files under {} are marked for deletion, hence deleting complete folder", nodeToDelete.getPath());
					// A fresh iterator is needed because the first loop used the previous one up.
					children = nodeToDelete.getNodes();
					while(children.hasNext()) {
						Node current = children.nextNode();
						referenceInformation.getUnreferencedFiles().remove(current.getPath());
					}
					referenceInformation.getUnreferencedFiles().add(nodeToDelete.getPath());
				}
			} else {
				return referenceInformation.getUnreferencedFiles().contains(path);
			}
		} catch (Exception e) {
			throw new ServiceException("Error in generating delete file report", e);
		}
		return cleanSubFolder;
	}
	
	// Strips at most one trailing slash; "/" becomes "", which filterPath then skips.
	private String sanitizePath(String path) {
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
	
	/**
	 * Finds refs which can be assumed to be deleted, so that their parents can be deleted
	 */
	private boolean movePossibleRefFilesToUnrefFiles(ReferenceInformation referenceInformation) {
		// Returns true if any file moved. The list is rebuilt without the moved files, so later
		// passes only recheck files that are still blocked.
		log.debug("Finding referenced files which can be deleted");
		boolean updated = false;
		List<BackwardRefModel> updatedRefs = new ArrayList<>();
		for(BackwardRefModel backwardRefModel : referenceInformation.getBackwardRefs()) {
			if (referenceInformation.getUnreferencedFiles().containsAll(backwardRefModel.getRefs())) {
				log.debug("Moving {} from referenced to unreferenced", backwardRefModel.getPath());
				referenceInformation.getUnreferencedFiles().add(backwardRefModel.getPath());
				updated = true;
			} else {
				log.debug("{} will not be deleted", backwardRefModel.getPath());
				// since the reference still exists remove all smart suggestion of deletion of refs of this model
				backwardRefModel.getRefs().removeAll(referenceInformation.getUnreferencedFiles());
				// Only referrers not yet deletable remain in this list, which later passes compare
				// against a growing set.
				updatedRefs.add(backwardRefModel);
			}
		}
		referenceInformation.setBackwardRefs(updatedRefs);
		return updated;
	}
	
	// True means skip the path: it is null, empty, contains "jcr:content", or is excluded by
	// linkManager.filterItem. Skipped children count as deletable in cleanupFolders.
	private boolean filterPath(String path) {
		return path == null || path.isEmpty() || path.contains("jcr:content") || linkManager.filterItem(path);
	}
	
	// Referenced entries are appended, deletable paths are deduplicated by the set, and on a
	// duplicate path in the UUID map the sub-report's value wins.
	private void mergeSubDetailsIntoCumulativeDetails(ReferenceInformation cumulativeDetails, ReferenceInformation subDetails) {
		cumulativeDetails.addAllBackwardRefs(subDetails.getBackwardRefs());
		cumulativeDetails.addAllUnreferencedFiles(subDetails.getUnreferencedFiles());
		cumulativeDetails.getSmartSuggestAssets().putAll(subDetails.getSmartSuggestAssets());
	}
	
	protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}
	
	// Clears the field only when the instance being unbound is the one held, so a replacement that
	// was bound first is kept.
	protected void unbindLinkManager(LinkManager manager) {
		if (this.linkManager == manager) {
			this.linkManager = null;
		}
	}
	protected void bindTrigger(TextAndTagCommands trigger) {
		this.trigger = trigger;
	}
	
	protected void unbindTrigger(TextAndTagCommands commands) {
		if (this.trigger == commands) {
			this.trigger = null;
		}
	}

	protected void bindJobManager(JobManager jobManager) {
		this.jobManager = jobManager;
	}

	protected void unbindJobManager(JobManager manager) {
		if (this.jobManager == manager) {
			this.jobManager = null;
		}
	}
}
