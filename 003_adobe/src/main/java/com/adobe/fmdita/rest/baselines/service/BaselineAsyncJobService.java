/*
 * OSGi service that queues Sling jobs for listing baseline topics and refreshing baselines,
 * reports their state by job id, and reads stored baselines from the JCR as JSON. activate stores
 * the component in a static field and creates the shared Gson that getBaselineTopics and
 * getBaselineOperation use, so activate or setInstance must run before those two methods. The job
 * creators copy their arguments into a property map with blank values turned into "", and
 * getJobStatus maps Sling job states onto the DTO status. The bind and unbind methods keep the two
 * referenced services current.
 */
package com.adobe.fmdita.rest.baselines.service;

import com.adobe.dxml.util.DynamicBaselineUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.rest.baselines.dto.BaselineAsyncJobDto;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(value= BaselineAsyncJobService.class)
@Properties({ @Property(name = "service.description", value= "Creates a job for get baseline topics"),
		@Property(name = "service.vendor", value="Adobe"), })
public class BaselineAsyncJobService {

	private static final Logger log = LoggerFactory.getLogger(BaselineAsyncJobService.class);
	// Static handle to the live component for callers outside the component framework; it stays
	// null until activate or setInstance runs.
	private static BaselineAsyncJobService instance = null;
	// Shared by every instance and created in activate or setInstance; the JSON-producing methods
	// depend on one of those having run.
	private static Gson gson;

	@Reference
	private JobManager jobManager;

	@Reference
	private DynamicBaselineUtils dynamicBaselineUtils;

	public static BaselineAsyncJobService getInstance() {
		return instance;
	}

	@VisibleForTesting
	public static void setInstance(BaselineAsyncJobService instanceToSet) {
		instance = instanceToSet;
		gson = new Gson();
	}
	
	@Activate
	protected void activate(ComponentContext ctx) {
		instance = this;
		gson = new Gson();
	}

	// Queues a job on the baselinetopics topic and returns at once with STARTED and the new job
	// id; the job's output is read later through getJobStatus. Each blank argument (null, empty or
	// whitespace) is stored as "", so all four keys are always present with non-null values.
	public BaselineAsyncJobDto createBaselineTopicJob(String ditamap, String baseline, String includeVersion, String userId) {

		Map<String, Object> props = new HashMap<>();

		props.put ("baseline",
				StringUtils.isBlank(baseline)
						? ""
						: baseline);
		props.put ("ditamap",
				StringUtils.isBlank(ditamap)
						? ""
						: ditamap);
		props.put ("includeVersion",
				StringUtils.isBlank(includeVersion)
						? ""
						: includeVersion);
	
		props.put ("userId",
						StringUtils.isBlank(userId)
										? ""
										: userId);

		Job job = jobManager.addJob("com/adobe/dxml/baselinetopics", props);
		return new BaselineAsyncJobDto(BaselineAsyncJobDto.Status.STARTED, job.getId(), null, null);
	}
	
	// Same pattern as createBaselineTopicJob, but on the getbaselinejob topic and with only
	// baseline, ditamap and userId as properties.
	public BaselineAsyncJobDto createBaselineRefreshJob(String ditamap, String baseline, String userId) {

		Map<String, Object> props = new HashMap<>();

		props.put ("baseline",
				StringUtils.isBlank(baseline)
						? ""
						: baseline);
		props.put ("ditamap",
				StringUtils.isBlank(ditamap)
						? ""
						: ditamap);
		
		props.put ("userId",
							StringUtils.isBlank(userId)
											? ""
											: userId);

		Job job = jobManager.addJob("com/adobe/dxml/getbaselinejob", props);
		return new BaselineAsyncJobDto(BaselineAsyncJobDto.Status.STARTED, job.getId(), null, null);
	}

	// Polls the job by id. ACTIVE, QUEUED and STOPPED count as INPROGRESS; ERROR, DROPPED and
	// GIVEN_UP count as FAILED, with the job's result message as errorMessage; any other state
	// counts as SUCCEED, with that message as result. An id the job manager does not return gives
	// MISSING. The session argument is not read.
	public BaselineAsyncJobDto getJobStatus(String jobId, Session session) {
		Job job = jobManager.getJobById(jobId);

		BaselineAsyncJobDto.Status status;
		String errorMessage = null;
		String result = null;

		if (job != null) {
			Job.JobState jobState = job.getJobState();
			if (jobState.equals(Job.JobState.ACTIVE) || jobState.equals(Job.JobState.QUEUED) ||
					jobState.equals(Job.JobState.STOPPED)) {
				status = BaselineAsyncJobDto.Status.INPROGRESS;
			} else if (jobState.equals(Job.JobState.ERROR) || jobState.equals(Job.JobState.DROPPED) ||
					jobState.equals(Job.JobState.GIVEN_UP)) {
				status = BaselineAsyncJobDto.Status.FAILED;
				errorMessage = job.getResultMessage();
			} else {
				status = BaselineAsyncJobDto.Status.SUCCEED;
				result = job.getResultMessage();
			}
		} else {
			status = BaselineAsyncJobDto.Status.MISSING;
		}

		return new BaselineAsyncJobDto(status, jobId, errorMessage, result);
	}

	// Builds JSON for the topics of the named baseline stored at
	// sourcePath/jcr:content/metadata/baselines/<name>; with allowAsync the dynamic baseline check
	// runs first. The result is "" when the name is blank, the node is absent, or any version is
	// "Latest". Otherwise, for a map {"/a.dita":"1.2"}, includeVersion "true" gives
	// {"/a.dita":"1.2"} and any other value gives {"paths":["/a.dita"]}.
	public String getBaselineTopics(Session session, String sourcePath, String includeVersion, String baselineName, boolean allowAsync) throws UnsupportedEncodingException, RepositoryException {
		long startTime = System.nanoTime();
		Node baselineNode = null;
		String responseJson = "";
		String publishConfigPath = sourcePath + "/jcr:content/metadata/baselines/"
				+ baselineName;
		if (allowAsync) {
			dynamicBaselineUtils.checkDynamicBaseline(sourcePath, baselineName, session);
		}

		// baselineName must be non-null; the trim test keeps a blank name from reaching the
		// repository lookup.
		if (baselineName.trim().length() > 0 && session.nodeExists(publishConfigPath)) {
			baselineNode = session.getNode(publishConfigPath);
			Map<String, String> versionMap = Baseline.getVersionMap(baselineNode, session);
			// A baseline with even one "Latest" entry yields no JSON, so the caller receives "".
			if (!versionMap.values().contains("Latest")) {
				if (StringUtils.isNotEmpty(includeVersion) && includeVersion.equals("true")) {
					responseJson = gson.toJson(versionMap);
				} else {
					Map<String, Object> result = new HashMap<>();
					result.put("paths", versionMap.keySet());
					responseJson = gson.toJson(result);
				}
			} 
		}
		long stopTime = System.nanoTime();
		// The elapsed time is logged in whole milliseconds: 25,000,000 ns divided by 1,000,000
		// logs 25.
		log.debug("time take to get all baseline topics {} {} {}", sourcePath, baselineName, (stopTime - startTime)/1000000);
		return responseJson;
	}
	
	// Returns the whole Baseline read from the node as JSON, or "" when the name is blank or the
	// node is absent. userID goes to the dynamic baseline check, which runs only when allowAsync
	// is set.
	public String getBaselineOperation(Session session, String sourcePath, String baselineName, boolean allowAsync, String userID) throws UnsupportedEncodingException, RepositoryException {
		long startTime = System.nanoTime();
		Node baselineNode = null;
		if (allowAsync) {
			dynamicBaselineUtils.checkDynamicBaseline(sourcePath, baselineName, session,userID);
		}
		String publishConfigPath = sourcePath + "/jcr:content/metadata/baselines/"
				+ baselineName;

		if (baselineName.trim().length() > 0 && session.nodeExists(publishConfigPath)) {
			baselineNode = session.getNode(publishConfigPath);
			Baseline baseline = Baseline.getFromNode(baselineNode, session);
			// This early return skips the timing log, so debug timing appears only when the result
			// is "".
			return gson.toJson(baseline);
		}
		long stopTime = System.nanoTime();
		log.debug("time take to get baseline object {} {} {}", sourcePath, baselineName, (stopTime - startTime)/1000000);
		return "";
	}

	@SuppressWarnings("unused")
	protected void bindJobManager(JobManager jobManager) {
		this.jobManager = jobManager;
	}

	@SuppressWarnings("unused")
	protected void unbindJobManager(JobManager manager) {
		// The reference is cleared only if the departing service is the one held, so an unbind
		// that arrives after a rebind to another service leaves the new one in place.
		if (this.jobManager == manager) {
			this.jobManager = null;
		}
	}
	
	@SuppressWarnings("unused")
	protected void bindDynamicBaselineUtils(DynamicBaselineUtils dynamicBaselineUtils) {
		this.dynamicBaselineUtils = dynamicBaselineUtils;
	}

	@SuppressWarnings("unused")
	protected void unbindDynamicBaselineUtils(DynamicBaselineUtils utils) {
		// Same identity check as unbindJobManager.
		if (this.dynamicBaselineUtils == utils) {
			this.dynamicBaselineUtils = null;
		}
	}
}
