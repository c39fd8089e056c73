/*
 * Gathers per-file metadata (checkout lock, docstate, tags, UUID, title, edit permission) for a
 * map and the files it references, then queues and reports on one bulk metadata update job. Both
 * listing entry points funnel their paths into buildMetaDataDTOFromPaths and then mark direct
 * references with setDirectReferencesFlagToTrue. Updates go through processBulkUpdate, which
 * refuses while any job on the update topic exists and otherwise calls createJob. getJobResult
 * first checks the live job state and then reads file outcomes from a single repository node that
 * holds one job ID, so only the latest job's results can be read.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.aem.guides.utils.ReportUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ItemType;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.versioncontrol.VersionControlManager;
import com.adobe.fmdita.xmleditor.dto.BulkMetaDataDetailsDTO;
import com.adobe.fmdita.xmleditor.dto.BulkMetaDataJobResultDTO;
import com.adobe.fmdita.xmleditor.dto.BulkMetadataDiffInputDTO;
import com.adobe.fmdita.xmleditor.dto.BulkMetadataJobStatusResponseDTO;
import com.adobe.fmdita.xmleditor.dto.BulkMetadataUpdateInputDTO;
import com.adobe.fmdita.xmleditor.dto.FailedFilesDTO;
import com.adobe.fmdita.xmleditor.dto.SuccessfulFilesDTO;
import com.adobe.fmdita.xmleditor.dto.TagInfo;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.utils.TitleUtils;
import com.day.cq.search.QueryBuilder;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(BulkMetaDataService.class)
@Properties({ @Property(name = "service.description", value = "Service to handle bulk metadata operations"),
		@Property(name = "service.vendor", value = "Adobe")})
public class BulkMetaDataService {

	private static final Logger LOG = LoggerFactory.getLogger(BulkMetaDataService.class);

	@Reference
	ReportUtils reportUtils;

	@Reference
	private QueryBuilder queryBuilder;

	@Reference
	private JobManager jobManager;

	@Reference
	private ClosableResourceFactory closableResourceFactory;

	@Reference
	private TitleUtils titleUtils;

    @Reference
    MapUtilities mapUtilities;

    // Created here rather than injected, so each service instance keeps its own version control
    // helper.
    private VersionControlManager versionControl = new VersionControlManager();

    // Shared parser for the JSON strings stored on the job result node.
    private Gson gson = new Gson();

	// Returns DTOs for the map and every file reachable from it, each flagged when directly
	// referenced, sorted by title ignoring case (for example "alpha" comes before "Beta").
	public List<BulkMetaDataDetailsDTO> fetchRefsAndBuildDto(String path, ResourceResolver resolver)
			throws com.adobe.guides.core.exception.ApplicationException {
		Session session = resolver.adaptTo(Session.class);
		// The set from the true flag is used only for the direct flag; the set from the false flag
		// decides which files get DTOs.
		Set<String> directReferences = reportUtils.getReferences(path, session, true, ItemType.ALL);
		Set<String> allReferences = reportUtils.getReferences(path, session, false, ItemType.ALL);
		// The map itself goes into both sets so it appears in the result and is flagged as direct.
		directReferences.add(path);
		allReferences.add(path);
		List<BulkMetaDataDetailsDTO> result = buildMetaDataDTOFromPaths(allReferences, resolver, path);
		setDirectReferencesFlagToTrue(result, new HashSet<>(directReferences));
		result.sort(Comparator.comparing(BulkMetaDataDetailsDTO::getTitle, String.CASE_INSENSITIVE_ORDER));
		return result;
	}

	// Builds one DTO per path; any path whose node, jcr:content or metadata child is missing, or
	// that throws otherwise, is logged and skipped, so the list can be shorter than the input. The
	// key space of mapPath is computed once and reused to resolve every title.
	public List<BulkMetaDataDetailsDTO> buildMetaDataDTOFromPaths(Set<String> nodePaths, ResourceResolver resolver, String mapPath)
			throws com.adobe.guides.core.exception.ApplicationException
	{
		List<BulkMetaDataDetailsDTO> bulkMetaDataDetailsDTOS = new ArrayList<>();
		TagManager tagManager = resolver.adaptTo(TagManager.class);
	    Session session = resolver.adaptTo(Session.class);
	    Map<String,String> keySpace = mapUtilities.getKeySpaceForAMap(mapPath,session);
		for (String nodePath : nodePaths) {
			try {
				BulkMetaDataDetailsDTO dto = new BulkMetaDataDetailsDTO();
				Node node = session.getNode(nodePath);
				Node contentNode = node.getNode("jcr:content");
				String path = node.getPath();
				// A drivelock property marks the file as checked out, and its value is recorded as
				// the holder.
				if (contentNode.hasProperty("cq:drivelock")) {
					dto.setCheckedOut(true);
					String user = contentNode.getProperty("cq:drivelock").getString();
					dto.setCheckedOutBy(user);
				}
				// Docstate and tags are read from the metadata child of jcr:content.
				Node metadata = contentNode.getNode("metadata");
				if (metadata.hasProperty("docstate")) {
					String docstate = metadata.getProperty("docstate").getString();
					dto.setDocstate(docstate);
				}
				if (metadata.hasProperty("cq:tags")) {
					// Tags are resolved through the TagManager on the metadata resource and sorted
					// by tag ID so their order does not depend on how they are stored.
					Tag[] tags = tagManager.getTags(resolver.getResource(metadata.getPath()));
					List<TagInfo> tagsInfo = Arrays.stream(tags)
							.map(tag -> new TagInfo(tag.getTagID(), tag.getTitlePath()))
							.sorted(Comparator.comparing(TagInfo::getId))
							.collect(Collectors.toList());
					dto.setTags(tagsInfo);
				}
				dto.setUuid(UuidUtils.getUUID(path, session));
				dto.setPath(path);
				dto.setType(reportUtils.getType(path));
				dto.setTitle(titleUtils.getTitle(path, contentNode.getSession(), keySpace));
				dto.setName(node.getName());
				// Edit permission is judged with the caller's session, so it reflects the
				// requesting user's rights.
				dto.setEditAllowed(versionControl.hasEditPermission(path, session.getAccessControlManager()));
				bulkMetaDataDetailsDTOS.add(dto);
			} catch (RepositoryException e) {
				LOG.error("Repository exception while fetching metadata", e);
			} catch (Exception e) {
				LOG.error("Some Exception while fetching metadata", e);
			}
		}
		return bulkMetaDataDetailsDTOS;
	}

	// Only sets the flag to true; DTOs whose path is not in directPaths keep whatever value the
	// DTO starts with.
	private void setDirectReferencesFlagToTrue(List<BulkMetaDataDetailsDTO> results, Set<String> directPaths) {
		for (BulkMetaDataDetailsDTO result : results) {
			if (directPaths.contains(result.getPath())) {
				result.setIsDirect(true);
			}
		}
	}

	// Packs the request into job properties on the update topic and returns the job ID, or null
	// when the job manager returns no job.
	public String createJob(BulkMetadataUpdateInputDTO dao, Session session) {
		HashMap<String, Object> properties = new HashMap<>();
		properties.put("user", session.getUserID());
		properties.put("mapPath", dao.getMapPath());
		properties.put("paths", dao.getFilePaths());
		properties.put("tagsAdded",dao.getTagsAdded());
		properties.put("tagsDeleted", dao.getTagsDeleted());
		String docState = dao.getDocstate();
		// A docstate of "None" in any letter case is stored as an empty string.
		if (docState.equalsIgnoreCase("None")) {
			docState = "";
		}
		properties.put("docstate", docState);
		Job job = jobManager.addJob("com/adobe/guides/updateBulkMetadata", properties);
		if (job == null) {
			LOG.error("Not able to create bulk metadata update job");
			return null;
		}
		return job.getId();
	}

	// Synchronized so that two calls on this instance cannot both find no job and both create one.
	// SUCCEEDED here only means the job was queued, not that the update ran.
	public synchronized BulkMetadataJobStatusResponseDTO processBulkUpdate(
			BulkMetadataUpdateInputDTO bulkMetadataUpdateInputDTO, Session session) {
		BulkMetadataJobStatusResponseDTO result = new BulkMetadataJobStatusResponseDTO();
		String topicName = "com/adobe/guides/updateBulkMetadata";
		if (doesActiveJobsExist(topicName)) {
			result.setStatus(Job.JobState.ERROR.toString());
			result.setErrorMessage("An update request is already running");
		} else {
			String jobID = createJob(bulkMetadataUpdateInputDTO, session);
			if (StringUtils.isBlank(jobID)) {
				result.setErrorMessage("Update job cannot be created due to some error");
				result.setStatus(Job.JobState.ERROR.toString());
			} else {
				result.setStatus(Job.JobState.SUCCEEDED.toString());
				result.setJobID(jobID);
			}
		}
		return result;
	}

	// QueryType.ALL with a limit of zero returns every job on the topic whatever its state, so a
	// single matching job is enough to return true.
	public boolean doesActiveJobsExist(String topic) {
		Collection<Job> allActiveJobs = jobManager.findJobs(JobManager.QueryType.ALL, topic, 0);
		if (allActiveJobs.isEmpty()) {
			return false;
		}
		return true;
	}

	// A missing job, or one in a state other than ACTIVE, QUEUED or ERROR, falls through to the
	// stored result node.
	@SneakyThrows
	public BulkMetaDataJobResultDTO getJobResult(String jobID) throws RepositoryException, LoginException {
		Job job = jobManager.getJobById(jobID);
		BulkMetaDataJobResultDTO resultDTO = new BulkMetaDataJobResultDTO();
		if (job == null) {
			LOG.debug("Job {} does not exist in active jobs", jobID);
		} else {
			// Queued jobs are reported as ACTIVE, so callers see one "running" state for both.
			if (job.getJobState() == Job.JobState.ACTIVE || job.getJobState() == Job.JobState.QUEUED) {
				resultDTO.setMessage("Job is running");
				resultDTO.setStatus(Job.JobState.ACTIVE.toString());
				return resultDTO;
			} else if (job.getJobState() == Job.JobState.ERROR) {
				resultDTO.setMessage("Job has failed due to some exception");
				resultDTO.setStatus(Job.JobState.ERROR.toString());
				return resultDTO;
			}

		}
		// Reads the result node with the service user resolver, which try-with-resources closes on
		// every exit path.
		try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
			ResourceResolver resolver = loggedInResolver.getResolver();
			Session adminSession = resolver.adaptTo(Session.class);
			Node jobNode = adminSession.getNode("/var/dxml/bulkMetadataJob");
			String storedJobId = jobNode.getProperty("jobID").getString();
			// The node holds only one job ID, compared ignoring case; an ID that differs means
			// these results belong to another job, so an error is returned instead.
			if (!storedJobId.equalsIgnoreCase(jobID)) {
				resultDTO = new BulkMetaDataJobResultDTO();
				resultDTO.setStatus(Job.JobState.ERROR.toString());
				resultDTO.setMessage("The current job does not exists");
				return resultDTO;
			}

			String successfulFiles = jobNode.getProperty("successfulFiles").getString();
			String failedFiles = jobNode.getProperty("failedFiles").getString();

			List<SuccessfulFilesDTO> succeededFiles = gson.fromJson(successfulFiles, List.class);

			// The TypeToken gives Gson the element type, so each entry is built as a
			// FailedFilesDTO.
			List<FailedFilesDTO> failedFilesDTOS = gson.fromJson(failedFiles, (Type) new TypeToken<ArrayList<FailedFilesDTO>>() {
			}.getType());
			resultDTO = new BulkMetaDataJobResultDTO(succeededFiles, failedFilesDTOS);
		}
		// Reached only after results were read from the node, so SUCCEEDED is set on that DTO.
		resultDTO.setStatus(Job.JobState.SUCCEEDED.toString());
		return resultDTO;
	}

	// On entry each DTO's path field holds a UUID; it is replaced in place with the repository
	// path the UUID resolves to.
	public void convertUUIDToPath(List<BulkMetadataDiffInputDTO> inputDTOs, Session session) {
		for (BulkMetadataDiffInputDTO dto : inputDTOs) {
			dto.setPath(UuidUtils.getPathFromUUID(dto.getPath(), session));
		}
	}

	// Duplicate input paths collapse in the sets, so each file yields at most one DTO; the direct
	// flag comes from the input rather than a fresh reference lookup, and the result is not
	// sorted.
	public List<BulkMetaDataDetailsDTO> getBulkMetaDataDetailsDTO(List<BulkMetadataDiffInputDTO> inputDTO, ResourceResolver resolver, String mapPath)
            throws com.adobe.guides.core.exception.ApplicationException {
		Set<String> paths = new HashSet<>();
		Set<String> directPaths = new HashSet<>();
		for (BulkMetadataDiffInputDTO dto : inputDTO) {
			paths.add(dto.getPath());
			if (dto.getIsDirect()) {
				directPaths.add(dto.getPath());
			}
		}
		List<BulkMetaDataDetailsDTO> result = buildMetaDataDTOFromPaths(paths, resolver, mapPath);
		setDirectReferencesFlagToTrue(result, directPaths);
		return result;
	}

	// Each unbind clears its field only when the passed instance is the one currently bound, so
	// unbinding an old reference after a new one is bound keeps the new one.
	protected void bindReportUtils(ReportUtils reportUtils) {
		this.reportUtils = reportUtils;
	}

	protected void unbindReportUtils(ReportUtils reportUtils) {
		if (this.reportUtils == reportUtils) {
			this.reportUtils = null;
		}
	}

	protected void bindQueryBuilder(QueryBuilder queryBuilder) {
		this.queryBuilder = queryBuilder;
	}

	protected void unbindQueryBuilder(QueryBuilder queryBuilder) {
		if (this.queryBuilder == queryBuilder) {
			this.queryBuilder = null;
		}
	}

	protected void bindJobManager(JobManager jobManager) {
		this.jobManager = jobManager;
	}

	protected void unbindJobManager(JobManager jobManager) {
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

	protected void bindTitleUtils(TitleUtils titleUtils) {
		this.titleUtils = titleUtils;
	}

	protected void unbindTitleUtils(TitleUtils titleUtils) {
		if (this.titleUtils == titleUtils) {
			this.titleUtils = null;
		}
	}

    protected void bindMapUtilities(MapUtilities mapUtilities) {
        this.mapUtilities = mapUtilities;
    }

    // Same identity check as the other unbind methods, applied to the map utilities used to build
    // key spaces.
    protected void unbindMapUtilities(MapUtilities mapUtilities) {
        if (this.mapUtilities == mapUtilities) {
            this.mapUtilities = null;
        }
    }

}
