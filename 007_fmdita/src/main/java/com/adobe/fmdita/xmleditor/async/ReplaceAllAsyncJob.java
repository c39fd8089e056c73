/*
 * Runs a queued find-and-replace-all request as a Sling job. process() reads the job options and
 * opens a resolver for the requesting user. It then builds a ReplaceAllDao that carries the search
 * settings, the ignore list and an HTML logger, and writes those inputs onto the log node. Next it
 * finds the matching files and replaces them one at a time in processReplaceAll, checking between
 * files whether the job was stopped. The file counts and per-file error texts then decide the job
 * result and status, which are saved with the final logs and sent as a notification. The regexes
 * field is rebuilt at the start of each process() call and read by the logging helpers; gson is
 * created only in activate().
 */
package com.adobe.fmdita.xmleditor.async;

import com.adobe.aem.guides.service.logging.GuidesHtmlLogRegexes;
import com.adobe.aem.guides.service.logging.GuidesHtmlLogger;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.dita.replace.FindResult;
import com.adobe.fmdita.dita.replace.FindResults;
import com.adobe.fmdita.dita.replace.ReplaceAllFileResultDao;
import com.adobe.fmdita.dita.replace.ReplaceResult;
import com.adobe.fmdita.xmleditor.async.ReplaceAllNotificationUtils.Status;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllAsyncJobOptions;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllDao;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllFilesResultDao;
import com.adobe.fmdita.xmleditor.services.ReplaceAllService;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.customannotations.FunctionDelayForAutomationConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.osgi.service.component.annotations.Activate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the executor for jobs on the "com/adobe/guides/replaceallqueue" topic.
 */
@Component
@Service(value = JobExecutor.class)
@Property(name = JobConsumer.PROPERTY_TOPICS, value = "com/adobe/guides/replaceallqueue")
public class ReplaceAllAsyncJob implements JobExecutor {

	private final Logger log = LoggerFactory.getLogger(ReplaceAllAsyncJob.class);
	
	/**
	 * ERROR is the counter key updated in regexes whenever the DAO logger's exception count
	 * changes; REPLACE_ALL is the message on normal job results; FALSE is the string written for
	 * false flags on the log node.
	 */
	public final static String ERROR = "Error";
	public final static String REPLACE_ALL="Replace All";
	public final static String FALSE="false";
	
	@Reference
	ReplaceAllNotifier replaceAllNotifier;

	@Reference
	ClosableResourceFactory closableResourceFactory;

	@Reference
	ReplaceAllContextPrinter replaceAllContextPrinter;

	

	@Reference
	ReplaceAllService replaceAllService;

	/**
	 * Recreated at the top of process(); the printInLog helpers keep its Error count equal to the
	 * DAO logger's exception count, and it is serialized into saveFinalLogs at the end.
	 */
	private GuidesHtmlLogRegexes regexes;

	@Activate
	public void activate() {
		this.gson = new Gson();
	}
	
	/**
	 * Null until activate() runs, so getListOfIgnoredFiles and the final saveFinalLogs call depend
	 * on activation having happened.
	 */
	private transient Gson gson;
	
	@Override
	public JobExecutionResult process(Job job, JobExecutionContext context) {
		long startTime = System.nanoTime();
		// Every later incrementProgressCount call adds its argument to the running count, so 2, 3,
		// 4, … are increments, not absolute step numbers.
		context.initProgress(0, -1);
		// Never reassigned, so the final notification is called with an empty result string; the
		// early cancel path passes the path instead.
		String results = "";
		ReplaceAllAsyncJobOptions jobOptions;
		Status currentStatus;
		JobExecutionResult jobresult = null;
		// Stays null until getReplaceAllObject runs, so an exception raised before that point
		// reaches saveFinalLogs with a null DAO.
		ReplaceAllDao replaceAllDao=null;
		regexes = new GuidesHtmlLogRegexes(ReplaceAllService.initializeListOfRegexes());
		long totalOccurence = 0;
		long replacedOccurrences = 0;
		int filesReplaced = 0;

		String message = "";
		printInLog(context, "Job initialized", null);

		// Called outside the try, so an exception here leaves process() without the catch
		// handling, final logs or notification.
		jobOptions = getJobOptions(job);
		currentStatus = Status.PENDING;
		// The user resolver is closed when the block exits, including the early return on
		// cancellation.
		try (ClosableUserResolver loggedInResolver = closableResourceFactory.getUserResolver("fmdita-serviceuser",
				jobOptions.getUser())) {

			context.incrementProgressCount(2);
			printInLog(context, "2 steps completed. Getting replace all Job Options", null);

			// A missing user resolver becomes a GuidesException, which the generic catch reports
			// as FAILURE.
			ResourceResolver resourceResolver = loggedInResolver.getUserResolver()
					.orElseThrow(() -> new GuidesException("Error in getting user resolver"));
			Session session = resourceResolver.adaptTo(Session.class);

			context.incrementProgressCount(3);

			// This stop check runs before any DAO exists, so this path returns early and skips
			// saveFinalLogs; only the notification is sent.
			if (context.isStopped()) {
				message = "Job Stopped after 4 steps. i.e Before starting replace all";
				printInLogError(context, message, null);
				jobresult = context.result().message("Canceled").cancelled();
				currentStatus = Status.CANCELLED;
				sendNotification(job, context, currentStatus, jobOptions.getPath(), totalOccurence, replacedOccurrences,
						filesReplaced);
				return jobresult;
			}

			context.incrementProgressCount(4);
			jobOptions.setJobResult(Status.FAILURE);
			context.incrementProgressCount(5);
			
			
			// The DAO is built first because the log node path and the logger both come from it.
			replaceAllDao = getReplaceAllObject(jobOptions);
			// This runs before any replacement, so the totalReplacedOccurrences written here is
			// the DAO's value before the counts are set below.
			setPropertiesInTheOutputLogNode(replaceAllDao,jobOptions,session);
			
			
			context.incrementProgressCount(6);
			message = "";
			FindResults findResults = findResult(replaceAllDao, session, context);
			totalOccurence = findResults.totalCount;
			printInitialLogs(context, replaceAllDao, totalOccurence);

			context.incrementProgressCount(7);

			// No hits is reported through DxmlInvalidResourceException, which the first catch maps
			// to SUCCESS: having nothing to replace is not treated as an error.
			if (findResults.hits == null || findResults.hits.isEmpty()) {
				message = "Find results is empty";
				printInLogError(context, message, replaceAllDao);
				throw new DxmlInvalidResourceException(message);
			}
			ReplaceAllFilesResultDao replaceAllResults=processReplaceAll(findResults, context, replaceAllDao,resourceResolver);
			
			// The file counter counts only files that returned no error text and had at least one
			// occurrence replaced.
			filesReplaced=replaceAllResults.getCounter();
			Map<String, String> allresults =replaceAllResults.getAllresults();
			
			replacedOccurrences = replaceAllResults.getTotalOccurences();
			replaceAllDao.setTotalOccurrences(replaceAllResults.getTotalOccurences());
			replaceAllDao.setTotalReplaced(replacedOccurrences);
			replaceAllDao.setTotalFilesReplaced(filesReplaced);

			totalOccurence = findResults.totalCount;

			// Example: 12 files found and 30 occurrences replaced across 9 files gives "12 Files,
			// 30 occurrences replaced in 9 files".
			message = String.format("%d Files, %d occurrences replaced in %d files", findResults.totalCount,
					replacedOccurrences, filesReplaced);

			printInLog(context, message, replaceAllDao);
			long endTime = System.nanoTime();
			// Nanoseconds are divided by 1,000,000 to get milliseconds; 2,500,000,000 ns prints as
			// 2500 ms.
			message = String.format("Total Time Taken %d ms ", ((endTime - startTime) / 1000000));
			printInLog(context, message, replaceAllDao);
			// Saved with the job id here, whereas the per-file saves in replaceAllInAFile pass
			// null.
			replaceAllService.saveLogsAndStatus(replaceAllDao, session, job.getId());
			
			Pair<Boolean, String> pairData= printErrorMessagesInUserLogs(allresults,context,replaceAllDao);
			
			context.incrementProgressCount(10);
			message = "Job finished.";
			
			// The result and the status are derived from the same inputs. A stop wins over errors,
			// so a job stopped mid-loop is reported as cancelled even if some files failed.
			jobresult=updateJobResult(context,pairData.getKey(),pairData.getValue());
			currentStatus= updateJobStatus(context,pairData.getKey(),pairData.getValue());
			
			printInLog(context, message, null);

		} catch (DxmlInvalidResourceException ce) {
			message = String.format("find results for  is empty %s nothing to replace",
					ce.getMessage());
			Pair<JobExecutionResult, Status> pair=
			printLogAndSetJobStatus(context,message,Status.SUCCESS,ce);	
			jobresult=pair.getKey();
			currentStatus=pair.getValue();

		}

		catch (Exception e) {
			message = String.format("Error: exception while trying to execute replace all  %s", e.getMessage());
			Pair<JobExecutionResult, Status> pair=
			printLogAndSetJobStatus(context,message,Status.FAILURE,e);	
			jobresult=pair.getKey();
			currentStatus=pair.getValue();

		}

		// Runs after the success, empty-result and exception paths alike. It stores the status
		// together with the JSON of the regex counters.
		replaceAllService.saveFinalLogs(replaceAllDao, currentStatus, gson.toJson(regexes.regexes), true);

		sendNotification(job, context, currentStatus, results, totalOccurence, replacedOccurrences, filesReplaced);

		return jobresult;

	}
	

	/**
	 * Extract job properties from the job
	 *
	 * @param job
	 * @return
	 */
	public ReplaceAllAsyncJobOptions getJobOptions(Job job) {
		// A fresh options instance from the service reads the job's properties into a map and then
		// converts that map into the typed options object.
		ReplaceAllAsyncJobOptions replaceAllAsyncJobOptionsTemp = replaceAllService
				.getReplaceAllAsyncJobOptionsInstance();
		HashMap<String, Object> jobProperties = replaceAllAsyncJobOptionsTemp.getOptionsFromJob(job);
		return replaceAllAsyncJobOptionsTemp.convertMapToJson(jobProperties);
	}
	
	
	/**
	 * Logs with a null DAO, so the message goes only to the job context and logger, not the user's
	 * HTML log. SUCCESS yields a succeeded result and any other status a failed one; both carry
	 * the exception's message.
	 */
	public Pair<JobExecutionResult, Status> printLogAndSetJobStatus(JobExecutionContext context, String message,
			Status status, Exception e) {
		printInLogError(context,message,null);
		log.debug("Error: ",e);
		JobExecutionResult jobresult= Status.SUCCESS.equals(status)?
				context.result().message(e.getMessage()).succeeded():
				context.result().message(e.getMessage()).failed();
				
		Status currentStatus=status;
		return new Pair(jobresult,currentStatus);
		
	}
	
	/**
	 * ReplaceResult turns the path-to-result map into one error string; a non-empty string sets
	 * hasErrors. The pair (hasErrors, errorMsg) feeds updateJobResult and updateJobStatus.
	 */
	public Pair<Boolean,String> printErrorMessagesInUserLogs(Map<String,String> allresults,
			JobExecutionContext context, ReplaceAllDao replaceAllDao) {
		ReplaceResult finalResult = new ReplaceResult(allresults);
		String errorMsg = finalResult.getErrorString();
		boolean hasErrors = false;
		if (!StringUtils.isEmpty(errorMsg)) {
			String message = String.format("Replace all errors :%s",
					errorMsg);
			hasErrors = true;
			printInLogError(context, message, replaceAllDao);

		}
		return new Pair(hasErrors,errorMsg);

	}

	/**
	 * The IgnoreCase label prints getIgnoreVersion(), the same value
	 * setPropertiesInTheOutputLogNode stores as "ignorecase".
	 */
	public void printInitialLogs(JobExecutionContext context, ReplaceAllDao replaceAllDao, long totalOccurence) {
		String message = "";
		message = "Find and Replace All Request";
		printInLog(context, message, replaceAllDao);
		message = String.format("Path: %s", replaceAllDao.getPath());
		printInLog(context, message, replaceAllDao);
		message = String.format(
				"Parameters: FindText - %s,To Replace with - %s, Exact - %s, Type - %s, IgnoreCase - %s, CheckOutFile - %s, Direct - %s, VersionComment -%s,  ",
				replaceAllDao.getFindText(), replaceAllDao.getReplacetext(), replaceAllDao.getExact(),
				replaceAllDao.getType(), replaceAllDao.getIgnoreVersion(), replaceAllDao.getCheckoutFile(),
				replaceAllDao.getDirect(), replaceAllDao.getVersionComment());
		printInLog(context, message, replaceAllDao);
	}

	/**
	 * Always prints to the job context and logger. Only when a DAO with a logger exists does it
	 * append to the HTML log and copy the logger's exception count into the Error counter.
	 */
	public void printInLog(JobExecutionContext context, String message, ReplaceAllDao replaceAllDao) {
		replaceAllContextPrinter.printLog(context, message, log);
		if (replaceAllDao != null && replaceAllDao.getLogger() != null) {
			replaceAllDao.getLogger().appendMessage(message);
			regexes.updateNumberByType(ERROR, replaceAllDao.getLogger().getExceptionCount());
		}
	}

	/**
	 * Same as printInLog, but the message is appended as an error entry.
	 */
	public void printInLogError(JobExecutionContext context, String message, ReplaceAllDao replaceAllDao) {
		replaceAllContextPrinter.printLog(context, message, log);
		if (replaceAllDao != null && replaceAllDao.getLogger() != null) {
			replaceAllDao.getLogger().appendMessageErrorMessage(message);
			regexes.updateNumberByType(ERROR, replaceAllDao.getLogger().getExceptionCount());
		}
	}
	
	/**
	 * These overloads skip the job context and require a non-null DAO and logger. Only the error
	 * variant updates the Error counter.
	 */
	public void printInLog(String message, ReplaceAllDao replaceAllDao) {
			replaceAllDao.getLogger().appendMessage(message);
	}

	public void printInLogError(String message, ReplaceAllDao replaceAllDao) {
			replaceAllDao.getLogger().appendMessageErrorMessage(message);
			regexes.updateNumberByType(ERROR, replaceAllDao.getLogger().getExceptionCount());
	}

	/**
	 * The ignore string is stored before it is parsed. The logger is created last, from the DAO's
	 * path and log file fields.
	 */
	public ReplaceAllDao getReplaceAllObject(ReplaceAllAsyncJobOptions jobOptions) {
		ReplaceAllDao replaceAllDao = ReplaceAllDao.getReplaceAllDaoFromJobOptions(jobOptions, null);
		replaceAllDao.setIgnoreFilesString(jobOptions.getIgnoredfiles());
		replaceAllDao.setIgnoreFiles(getListOfIgnoredFiles(replaceAllDao.getIgnoreFilesString()));
		replaceAllDao.setLogger(new GuidesHtmlLogger(replaceAllDao.getPath(), replaceAllDao.getLogFilePath(),
				replaceAllDao.getLogFileName()));
		return replaceAllDao;
	}
	

	/**
	 * Order of checks: stopped gives cancelled, then errors give failed, otherwise succeeded.
	 */
	public JobExecutionResult updateJobResult(JobExecutionContext context, boolean hasErrors, String errorMessage) {
		return context.isStopped() ? context.result().message(REPLACE_ALL).cancelled()
				: hasErrors ? context.result().message(REPLACE_ALL).failed()
						: context.result().message(REPLACE_ALL).succeeded();
	}
	
	/**
	 * Uses the same precedence as updateJobResult, so the status always matches the returned
	 * result.
	 */
	public Status updateJobStatus(JobExecutionContext context, boolean hasErrors, String errorMessage) {
		return context.isStopped() ? Status.CANCELLED
				: hasErrors ? Status.FAILURE
						: Status.SUCCESS;
	}

	/**
	 *
	 * @param ignoreJsonList
	 * @return list of string
	 */
	public List<String> getListOfIgnoredFiles(String ignoreJsonList) {
		// Null or empty input returns an empty list. Otherwise the input is parsed as a JSON
		// string array, so '["/a.dita","/b.dita"]' gives two paths.
		List<String> ignoreList = new ArrayList<String>();
		log.debug("getting list of ignore file list from {} ", ignoreJsonList);
		if (!StringUtils.isEmpty(ignoreJsonList)) {
			ignoreList = gson.fromJson(ignoreJsonList, new TypeToken<List<String>>() {
			}.getType());
			log.debug("successfully converted into list");
			return ignoreList;
		}
		log.debug("could not convert into list or the list is empty");
		return ignoreList;
	}

	/**
	 * The logged totalCount is the number of files with matches, not the number of occurrences.
	 */
	public FindResults findResult(ReplaceAllDao replaceAllDao, Session session, JobExecutionContext context) {
		FindResults findResults = replaceAllService.findResults(replaceAllDao, session);
		String message = String.format("Find Results for path  %s and FindText %s : total files to modify %d",
				replaceAllDao.getPath(), replaceAllDao.getFindText(), findResults.totalCount);
		printInLog(context, message, replaceAllDao);
		return findResults;
	}

	/**
	 * Each flag is written as the string "true" or "false". Every property goes to the node at the
	 * DAO's log file path.
	 */
	public void setPropertiesInTheOutputLogNode(ReplaceAllDao replaceAllDao, ReplaceAllAsyncJobOptions jobOptions, Session session) {
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "inputpath", replaceAllDao.getPath());
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "jobid", jobOptions.getEventId());
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "findtext", replaceAllDao.getFindText());
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "replacetext",
				replaceAllDao.getReplacetext());
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "exact",
				replaceAllDao.getExact() ? "true" : FALSE);
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "type", replaceAllDao.getType());
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "ignorecase",
				replaceAllDao.getIgnoreVersion() ? "true" : FALSE);
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "createversion",
				replaceAllDao.getCreateVersion() ? "true" : FALSE);
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "checkoutfile",
				replaceAllDao.getCheckoutFile() ? "true" : FALSE);
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "direct",
				replaceAllDao.getDirect() ? "true" : FALSE);
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "versioncomment",
				replaceAllDao.getVersionComment());
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "user",
				replaceAllDao.getUser());
		NodeUtils.setNodePropertySafe(session, replaceAllDao.getLogFilePath(), "totalReplacedOccurrences",String.valueOf(replaceAllDao.getTotalOccurrences()));
	}

	/**
	 * Uses a service resolver rather than the user's. Any failure is caught and logged, so a
	 * notification error never changes the job result already computed.
	 */
	public void sendNotification(Job job, JobExecutionContext context, Status currentStatus, String result,
			Long totalOccurence, Long replacedOccurrences, int filesReplaced) {
		try (ClosableResolver loggedInResolver = closableResourceFactory
				.getResolver("fmdita-serviceuser")) {
			ResourceResolver resourceResolver = loggedInResolver.getResolver();
			replaceAllNotifier.sendNotificationForReplaceAll(resourceResolver, job, currentStatus, totalOccurence,
					replacedOccurrences, filesReplaced);
		} catch (Exception e) {
			String	message = String.format("Error: sendiing notification failed %s", e.getMessage());
			replaceAllContextPrinter.printLog(context,false,message, e, log);
		}

	}
	@FunctionDelayForAutomationConfig(delayTime = 10000)
	public ReplaceAllFilesResultDao processReplaceAll(FindResults findResults, JobExecutionContext context,ReplaceAllDao replaceAllDao,
			ResourceResolver resourceResolver) throws RepositoryException {
		String message = "";
			// The stop flag is checked only between files, so a file already being processed
			// finishes first.
			Iterator<FindResult> hitItertor = findResults.hits.iterator();
			long totalOcurrencesReplaces = 0;
			Map<String, String> allresults = new ConcurrentHashMap<String, String>();
			int filesReplacedCounter=0;

		while (!context.isStopped() && hitItertor.hasNext()) {
				
				FindResult currentResult = hitItertor.next();
				if (currentResult != null) {
					// Ignored files are matched by exact path against the parsed ignore list.
					if (replaceAllDao.getIgnoreFiles().contains(currentResult.path)) {
						message = String.format("Ignored by user %s", currentResult.path);
						printInLog(context, message, replaceAllDao);
						continue;
					}
					message = String.format("Processing %s", currentResult.path);
					printInLog(context, message, replaceAllDao);
					// Each file works on a clone, so setting the per-file path leaves the shared
					// DAO's path and settings untouched.
					ReplaceAllDao replaceAllFileResult = replaceAllDao.clone();
					replaceAllFileResult.setPath(currentResult.path);
					ReplaceAllFileResultDao result = replaceAllInAFile(replaceAllFileResult, resourceResolver, context);
					// Occurrences from every processed file are summed, including files that also
					// returned error text.
					totalOcurrencesReplaces += result.noOfOccurencesReplaced;
					// Non-blank result text counts as that file's error and is kept by path;
					// otherwise the file counts as replaced only if more than zero occurrences
					// changed. Example: results 3/"", 0/"", 2/"err" give a total of 5, one counted
					// file and one error entry.
					if (result != null && StringUtils.isNotBlank(result.result)) {
						allresults.put(result.path, result.result);
					} else {
						// success count
						if (result != null && result.noOfOccurencesReplaced > 0) {
							filesReplacedCounter++;
						}
					}
					// refresh(false) discards any unsaved changes pending in the session, so each
					// file starts from the persisted repository state.
					resourceResolver.adaptTo(Session.class).refresh(false);
				}
			}
		return new ReplaceAllFilesResultDao(totalOcurrencesReplaces,allresults,filesReplacedCounter);

	}

	/**
	 * Replaces in one file through the service, logs the outcome to the job context, then saves
	 * that file's logs with no job id.
	 */
	public ReplaceAllFileResultDao replaceAllInAFile(ReplaceAllDao resultFiles, ResourceResolver resourceResolver,
			JobExecutionContext context) {
		ReplaceAllFileResultDao result = replaceAllService.replaceAll(resultFiles, resourceResolver);
		String message = String.format("current processing result for  %s is %s with totalOccurrences replaced %d",
				resultFiles.getPath(), result.result, result.noOfOccurencesReplaced);
		replaceAllContextPrinter.printLog(context, message, log);
		replaceAllService.saveLogsAndStatus(resultFiles, resourceResolver.adaptTo(Session.class), null);
		return result;
	}

	/**
	 * Each unbind clears the reference only if it still holds the instance being unbound, so a
	 * newer binding is not cleared.
	 */
	protected void bindReplaceAllNotifier(final ReplaceAllNotifier service) {
		this.replaceAllNotifier = service;
	}

	protected void unbindReplaceAllNotifier(final ReplaceAllNotifier service) {
		if (this.replaceAllNotifier == service) {
			this.replaceAllNotifier = null;
		}
	}

	protected void bindClosableResourceFactory(final ClosableResourceFactory service) {
		this.closableResourceFactory = service;
	}

	protected void unbindClosableResourceFactory(final ClosableResourceFactory service) {
		if (this.closableResourceFactory == service) {
			this.closableResourceFactory = null;
		}
	}

	protected void bindReplaceAllContextPrinter(final ReplaceAllContextPrinter service) {
		this.replaceAllContextPrinter = service;
	}

	protected void unbindReplaceAllContextPrinter(final ReplaceAllContextPrinter service) {
		if (this.replaceAllContextPrinter == service) {
			this.replaceAllContextPrinter = null;
		}
	}

	protected void bindReplaceAllService(final ReplaceAllService service) {
		this.replaceAllService = service;
	}

	protected void unbindReplaceAllService(final ReplaceAllService service) {
		if (this.replaceAllService == service) {
			this.replaceAllService = null;
		}
	}

	
}
