package com.adobe.fmdita.reports;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.datasources.ReportsDataSource;
import com.adobe.fmdita.reports.pojo.CSVReportRow;
import com.adobe.fmdita.reports.pojo.ReportsTable;
import com.adobe.fmdita.reports.utilities.CSVReportUtils;
import com.adobe.fmdita.reports.utilities.FilePathUtils;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and tracks background jobs that generate reports in CSV format, and
 * creates notification tasks for generated reports.
 *
 */
@Component
@Service(value = { DownloadReportService.class })
@Properties({ @Property(name = "service.description", value = "Generate Report in CSV Format"),
		@Property(name = "service.vendor", value = "Adobe") })
public class DownloadReportService {

	/** For adding and looking up report generation jobs. */
	@Reference
	private JobManager jobManager;

	/** For fetching Resource Resolvers. */
	@Reference
	private ResourceResolverFactory resolverFactory;
	
	/** For fetching Closable Resource Resolvers. */
	@Reference
	private ClosableResourceFactory closableResourceFactory;

	/** For fetching the topic lists and report data. */
	@Reference
	private ReportsDataSource dataSource;

	/** For converting the report data into CSV report rows. */
	@Reference
	private CSVReportUtils csvReportUtils;

	/** For filtering the list of topic path. */
	@Reference
	private FilePathUtils filePathUtils;

	private static final Logger log = LoggerFactory.getLogger(DownloadReportService.class);

	/**
	 * Adds a background job that generates a CSV report for the given ditamap.
	 * The job properties are the ditamap path and the user id.
	 *
	 * @param ditamapPath Dita Map Path for which the report is generated.
	 * @param userId Id of the User currently logged in.
	 * @return Status of the Download Report
	 */
	public DownloadReportDto startCSVReportGeneration(String ditamapPath, String userId) {

		Map<String, Object> props = new HashMap<String, Object>();
		props.put("ditamapPath", ditamapPath);
		props.put("userId", userId);
		// The job topic "fmdita/report/generateCSV" must match the topic the processing consumer
		// listens on.
		Job job = jobManager.addJob("fmdita/report/generateCSV", props);

		// The job is only queued here, so the status is STARTED with no path. Callers poll
		// getCSVGenerationStatus using the returned id.
		return new DownloadReportDto(DownloadReportDto.Status.STARTED, job.getId(), null, null);
	}

	/**
	 * Fetches the Download Report status of a job started in
	 * startCSVReportGeneration(). On success the job's result message is the
	 * file path, on failure it is the error message.
	 *
	 * @param jobId Id of the job for which status is to be fetched.
	 * @return Status of the Download Report
	 */
	public DownloadReportDto getCSVGenerationStatus(final String jobId) {

		DownloadReportDto.Status status;
		Job job = this.jobManager.getJobById(jobId);
		String errorMessage = null;
		String filePath = null;
		
		if (job != null) {
			Job.JobState jobState = job.getJobState();
			// STOPPED counts as in progress. Any state not listed here, such as SUCCEEDED, is
			// reported as success, and its result message is taken as the file path.
			if (jobState.equals(Job.JobState.ACTIVE) || jobState.equals(Job.JobState.QUEUED) || jobState.equals(Job.JobState.STOPPED)) {
				status = DownloadReportDto.Status.INPROGRESS;
			} else if (jobState.equals(Job.JobState.ERROR) || jobState.equals(Job.JobState.DROPPED) || jobState.equals(Job.JobState.GIVEN_UP)) {
				status = DownloadReportDto.Status.FAILED;
				errorMessage = job.getResultMessage();
			} else {
				status = DownloadReportDto.Status.SUCCEED;
				filePath = job.getResultMessage();
			}
		} else {
			// An unknown id, or a job no longer kept by the job manager, is reported as MISSING
			// rather than FAILED.
			status = DownloadReportDto.Status.MISSING;
		}

		return new DownloadReportDto(status, jobId, errorMessage, filePath);
	}

	/**
	 * To create a Notification task for a generated report. To create a
	 * notification the resource resolver is taken as per Service User 
	 *
	 * @param sourceFileName Name of the file the report was generated for.
	 * @param contentPath Path where the generated report is stored.
	 * @param assignee Id of the User the task is assigned to.
	 */
	public void createNotificationTask(String sourceFileName, String contentPath, String assignee) {
		// The task is created with the service user's resolver, not the caller's, and that
		// resolver is closed when the try block ends. Failures are logged and never reach the
		// caller.
		try (ClosableResolver serviceResourceResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
			ResourceResolver resolver = serviceResourceResolver.getResolver();
			TaskManager taskManager = resolver.adaptTo(TaskManager.class);
			final Task task = taskManager.createTask(taskManager.getTaskManagerFactory().newTask("download-report-notification")); 
																
			task.setName("Report Generated");
			task.setDescription(MessageFormat.format("Report Generated for {0}", sourceFileName));
			task.setContentPath(contentPath);
			task.setCurrentAssignee(assignee);
			taskManager.saveTask(task);
		} catch (Exception e) {
			log.error("PublishWorkflowStep.createNotificationTask(): {}. Args: {}", e.getMessage(), contentPath, e);
		}
	}

	/**
	 * Get the redirection URI for a task: the report path if it still exists,
	 * otherwise the inbox details page of the task.
	 *
	 * @param taskId assigned to the notification.
	 * @param resolver Resource resolver used to look up the task and the report.
	 * @return Redirection URI for that task.
	 */
	public String getNotificationRedirectionURI(String taskId, ResourceResolver resolver) {
		try 
		{
			Session session = resolver.adaptTo(Session.class);
			TaskManager taskManager = resolver.adaptTo(TaskManager.class);
			Task task = taskManager.getTask(taskId);
			String filePath = task.getContentPath();
			// When the report has been deleted, the task's content path is cleared and its
			// description is changed, so later clicks go straight to the inbox page.
			Boolean isNodeExist = session.itemExists(filePath);
			if (isNodeExist)
			{
				return filePath;
			}
			else {
				task.setDescription("File Not Found. Please generate the Report Again");
				task.setContentPath(null);
				taskManager.saveTask(task);
				return "/libs/cq/inbox/content/inbox/details/task.html?item=" + taskId;
			}
		} catch (Exception e) {
			log.error("File Not Found", e);
		}
		// This is also the fallback when the task or session lookup throws.
		return "/libs/cq/inbox/content/inbox/details/task.html?item=" + taskId;
	}

	/**
	 * Fetches the list of topics of the Dita Map from the datasource.
	 * Fetches the Report Data of those paths from datasource and Converts into List Of CSV Report Row
	 *
	 * @param ditaMapPath Dita Map Path for which the report is generated.
	 * @return List<CSVReportRow> Contains the List of Available and Missing Topic/Keyref used by the Ditamap.
	 */
	public List<CSVReportRow> fetchCSVReportList(String ditaMapPath) throws Exception {
		
		Map<String, List<String>> topicMap = dataSource.fetchTopicList(ditaMapPath);

		// The "paths" entries are the topics that exist and have report rows. The "missing"
		// entries only get rows marking them as missing.
		List<String> availablePathList = filePathUtils.getValidDitaTopics(topicMap.get("paths"));
		List<String> missingPathList = filePathUtils.getValidDitaTopics(topicMap.get("missing"));
		String concatenatedPaths = filePathUtils.concatPaths(availablePathList);

		ReportsTable reportsTable = dataSource.fetchReportData(concatenatedPaths);
		return csvReportUtils.convertIntoCSVReportList(missingPathList, reportsTable);
	}

	// -------------- Bind Dependencies --------------- //

	protected void bindJobManager(JobManager jobManager) {
		this.jobManager = jobManager;
	}

	protected void unbindJobManager(JobManager jobManager) {
		if (this.jobManager == jobManager) {
			this.jobManager = null;
		}
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	protected void bindClosableResourceFactory(ClosableResourceFactory factory) {
		this.closableResourceFactory = factory;
	}

	protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
		if (this.closableResourceFactory == factory) {
			this.closableResourceFactory = null;
		}
	}

	protected void bindDataSource(ReportsDataSource ds) {
		this.dataSource = ds;
	}

	protected void unbindDataSource(ReportsDataSource ds) {
		if (this.dataSource == ds) {
			this.dataSource = null;
		}
	}

	protected void bindCsvReportUtils(CSVReportUtils util) {
		this.csvReportUtils = util;
	}

	protected void unbindCsvReportUtils(CSVReportUtils util) {
		if (this.csvReportUtils == util) {
			this.csvReportUtils = null;
		}
	}

	protected void bindFilePathUtils(FilePathUtils util) {
		this.filePathUtils = util;
	}

	protected void unbindFilePathUtils(FilePathUtils util) {
		if (this.filePathUtils == util) {
			this.filePathUtils = null;
		}
	}
}
