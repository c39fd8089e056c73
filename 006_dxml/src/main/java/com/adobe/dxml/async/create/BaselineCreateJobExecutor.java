/*
 * Runs queued baseline-creation jobs: process opens a user-scoped resolver for the requesting
 * user, checks once for cancellation, then hands off to createBaseline. createBaseline resolves a
 * version selector and picks one of two flows, label based or selector based. Both flows end in
 * setBaslineStatus, which stores a result record and writes SUCCESS or FAILURE into the shared job
 * options. process reads that value back as the status it notifies. The notification goes out
 * through a separate service resolver, so a notification failure never changes the Sling job
 * result.
 */
package com.adobe.dxml.async.create;

import com.adobe.dxml.Dao.BaselineCreateGenericDao;
import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.async.base.BaselineAsyncJobOptions;
import com.adobe.dxml.async.base.BaselineJobNotifier;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.dto.BaselineCreationInfoDto;
import com.adobe.dxml.dto.BaselineDto;
import com.adobe.dxml.dto.BaselineJobErrorDetailsDto;
import com.adobe.dxml.enums.BaselineJobErrorCodes;
import com.adobe.dxml.enums.BaselineSelectorEnum;
import com.adobe.dxml.service.BaselineAsyncJobStatusService;
import com.adobe.dxml.service.BaselineCreateService;
import com.adobe.dxml.service.BaselineObjectService;
import com.adobe.dxml.service.BaselineReferenceService;
import com.adobe.dxml.util.BaselineNotificationUtils.Status;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.dxml.util.common.JobUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.LabelVersionSelector;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.baselines.enums.BaselineType;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DitaException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.adobe.guides.core.exception.GuidesException;
import com.google.gson.Gson;

import java.text.MessageFormat;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sling hands every job queued under this topic to process; jobs on other topics never reach this
 * executor.
 */
@Component(service = JobExecutor.class, property = {
		"job.topics=com/adobe/dxml/baselinecreate" })

public class BaselineCreateJobExecutor implements JobExecutor {
	private final Logger log = LoggerFactory.getLogger(BaselineCreateJobExecutor.class);


	@Reference
	private BaselineObjectService baselineObjectService;


	@Reference
	private BaselineAsyncJobStatusService baselineAsyncJobStatusService;

	@Reference
	private ClosableResourceFactory closableResourceFactory;

	@Reference
	private BaselineReferenceService baselineReferenceService;

	@Reference
	private BaselineJobNotifier baselineJobNotifier;

	@Reference
	private BaselineUtils baselineUtils;

	@Reference
	private BaselineCreateService baselineCreateService;
	
	@Reference
	private ConfigManagerUtil cfgMgr;

	// Built in activate and used only for debug JSON dumps, so each method that logs through it
	// needs the component to be activated first.
	private transient Gson gson;

	@Activate
	public void activate() {
		gson = new Gson();
	}
	// Returns a succeeded result whenever createBaseline throws nothing, even if the baseline
	// could not be saved; the notified status comes from jobOptions instead, where
	// setBaslineStatus writes SUCCESS or FAILURE.
	@Override
	public JobExecutionResult process(Job job, JobExecutionContext context) {

		context.initProgress(0, -1L);
		context.log("Job initialized");
		log.debug("Job initialized");
		JobExecutionResult result = null;
		BaselineAsyncJobOptions jobOptions = new BaselineAsyncJobOptions(JobUtils.getOptionsFromJobForCreateTask(job));
		// Start Status update
		Status currentStatus = Status.PENDING;
		// The user resolver is closed when this block exits, so the final sendNotification below
		// runs after it is closed and relies on its own service resolver.
		try (ClosableUserResolver loggedInResolver = closableResourceFactory
				.getUserResolver("fmdita-serviceuser", jobOptions.getUser())) {
			context.incrementProgressCount(2);
			context.log("2 steps completed. Getting baseline Job Options");
			log.debug("2 steps completed. Getting baseline Job Options");
			ResourceResolver resolver = loggedInResolver.getUserResolver()
					.orElseThrow(() -> new GuidesException("Error in getting user resolver"));
			Session session = resolver.adaptTo(Session.class);
			// stop here if the job was cancelled
			if (context.isStopped()) {
				context.log("Job Stopped after 4 steps. i.e Before createing baseline");
				log.debug("Job Stopped after 4 steps. i.e Before createing baseline");
				result = context.result().message("Canceled").cancelled();
				currentStatus = Status.CANCELLED;
				// This early return skips the notification after the catch blocks, so the
				// cancelled status has to be sent here.
				sendNotification(job, context, currentStatus);
				return result;
			}

			// create Baseline
			jobOptions.setJobResult(Status.FAILURE);
			createBaseline(jobOptions, context, session, resolver);
			// Persists whatever the creation flow changed in the user session; an exception here
			// lands in the catch blocks and turns the job into a failure.
			session.save();

			// baseline creation was successful
			context.incrementProgressCount(5);
			context.log("sending notification for baseline creation success");
			log.debug("sending notification for baseline creation success");

			result = context.result().message("Baseline Creation Success").succeeded();
			// Takes SUCCESS or FAILURE from setBaslineStatus, which reflects the baseline's save
			// result rather than the Sling outcome.
			currentStatus = jobOptions.getJobResult();

			context.log("Job finished.");
		} catch (RepositoryException e) {
			context.log("baseline creation failed");
			log.warn("Error: Baseline Creation Failed", e);
			result = context.result().message(e.getMessage()).failed();
			currentStatus = Status.FAILURE;
		} catch (Exception e) {
			context.log("baseline creation failed");
			log.warn("Error: Baseline Creation Failed", e);

			result = context.result().message(e.getMessage()).failed();
			currentStatus = Status.FAILURE;

		}

		// notify about the final job status
		sendNotification(job, context, currentStatus);

		return result;

	}

	// Exceptions are only logged, so a failed notification never changes the result process has
	// already built.
	public void sendNotification(Job job, JobExecutionContext context, Status currentStatus) {
		try (ClosableResolver loggedInResolver = closableResourceFactory
				.getResolver("fmdita-serviceuser")) {
			ResourceResolver resolver = loggedInResolver.getResolver();
			baselineJobNotifier.baselineSendNotificationTask(resolver, job, currentStatus);
		} catch (Exception e) {

			context.log("sendiing notification failed");
			log.warn("Error: sendiing notification faile", e);

		}
	}

	/*
	 * create the baseline using the version selector; static, non-duplicate
	 * baselines with a label selector use the label based flow
	 */
	public void createBaseline(BaselineAsyncJobOptions jobOptions, JobExecutionContext context, Session session,
			ResourceResolver resolver) throws ApplicationException {
		// Every exception, including the null-selector one thrown inside this block, is wrapped
		// again, so that message reaches the job as "Failed to create baseline selector for
		// creating baseline was null".
		try {

			long startTime = System.nanoTime();

			context.log("Getting version selector");
			VersionSelector selector = baselineReferenceService.getVersionSelector(jobOptions.getSelectorString(),
					jobOptions.getSourcePath(), session);
			if (selector == null) {
				context.log("selector for creating baseline was null. exiting");
				log.debug("elector for creating baseline was null. exiting");
				throw new ApplicationException("selector for creating baseline was null");
			}

			// The label flow runs only for a label selector on a static baseline that is not a
			// duplicate job; a dynamic or duplicate job with a label selector takes the generic
			// flow.
			if (isThePrimarySelectorLabel(selector) && !jobOptions.isBaselineDynamic() && !jobOptions.getJobCategory().equals("baseline-duplicate-async-job")) {
				createBaselineForLabelOptions(jobOptions, context, selector, session, resolver);
			} else {
				createBaselineAsPerOptions(jobOptions, context, selector, session, resolver);
			}

			long stopTime = System.nanoTime();
			// Elapsed time in milliseconds, for example 2,500,000,000 ns / 1,000,000 gives 2500.
			log.debug("time take to create baseline {} {}", jobOptions.getSourcePath(),
					(stopTime - startTime) / 1000000);

		} catch (Exception e) {
			throw new ApplicationException("Failed to create baseline " + e.getMessage(), e);
		}

	}
	
	private Boolean getAutoCreateConfig() {
		// Falls back to false when the config value is null.
		return PropertiesUtil.toBoolean(cfgMgr.getConfig("fm2dita.auocreateversion"), false);

	}

	// A failed creation call is caught and not rethrown: a DTO with a null baseline and the error
	// message is still saved, and setBaslineStatus then reports the save result.
	public void createBaselineAsPerOptions(BaselineAsyncJobOptions jobOptions, JobExecutionContext context,
			VersionSelector versionSelector, Session session, ResourceResolver resolver)
			throws RepositoryException, DitaException {
		context.log("creating baseline for path " + jobOptions.getSourcePath() + " with name "
				+ jobOptions.getBaselineName());
		
		log.debug("creating baseline for path {} with name {}", jobOptions.getSourcePath(),
				jobOptions.getBaselineName());

		
		BaselineDto baselineDto = new BaselineDto();
		BaselineDao baselineDao = getBaselineDao(jobOptions);
		Baseline baseline;
		try {
			// The auto-create config flag and the dynamic option are passed straight to the
			// service; the baseline type set next follows the same dynamic option.
			baseline = baselineCreateService.createBaselineForVersionSelector(session, jobOptions.getSourcePath(), jobOptions.getBaselineName(), jobOptions.getBaselineTitle(),
					versionSelector, getAutoCreateConfig(), jobOptions.isBaselineDynamic(), resolver);
			baseline.setBaselineType(jobOptions.isBaselineDynamic() ? BaselineType.DXML_BASELINE_DYNAMIC : BaselineType.DXML_BASELINE_STATIC);
			baselineDto.setBaselineSaveResultMessage("");
		} catch (Exception e) {
			baseline = null;
			baselineDto.setBaselineSaveResultMessage(e.getMessage());
			context.log("creating baseline for path failed" + jobOptions.getSourcePath() + " with name "
					+ jobOptions.getBaselineName());
			log.debug("creating baseline for path failed {} with name {}", jobOptions.getSourcePath(),
					jobOptions.getBaselineName());
					
			log.warn("creating baseline for path failed {} with name {}", jobOptions.getSourcePath(),
					jobOptions.getBaselineName(), e);
					
		}
		

		// save the baseline to the jcr
		baselineDto.setBaseline(baseline);
		context.log("saving baseline for path " + jobOptions.getSourcePath() + " with name "
				+ jobOptions.getBaselineName());
		log.debug("saving baseline for path {} with name {}", jobOptions.getSourcePath(),
				jobOptions.getBaselineName());
		
		// The returned DTO replaces the local one, so its save result is what setBaslineStatus
		// reads at the end.
		baselineDto = baselineObjectService.saveBaseline(baselineDao, session, baselineDto);

		// update pick automatically indirect references and save the baseline
		if (jobOptions.usePickAutoForIndirectRef() && !jobOptions.usePickLabelForIndirectRef()
				&& jobOptions.isBaselineDynamic()) {
			baseline = baselineUtils.modifyIndirectRefsForPickAutomatically(session, jobOptions.getSourcePath(),
					jobOptions.getBaselineName(), true);
			context.log("updating pic automatic indirect references");
			baselineDto.setBaseline(baseline);
			context.log("saving baseline for path " + jobOptions.getSourcePath() + " with name "
					+ jobOptions.getBaselineName());
			log.debug("saving baseline for path {} with name {}", jobOptions.getSourcePath(),
					jobOptions.getBaselineName());
			
			baselineDto = baselineObjectService.saveBaseline(baselineDao, session, baselineDto);

		}

		// update pick latest references and save the baseline
		if (!jobOptions.usePickAutoForIndirectRef() && !jobOptions.usePickLabelForIndirectRef()
				&& jobOptions.isBaselineDynamic()) {
			baseline = baselineUtils.modifyIndirectRefsForPickLatest(session, jobOptions.getSourcePath(),
					jobOptions.getBaselineName(), true);
			context.log("updating pic latest indirect references");
			baselineDto.setBaseline(baseline);
			context.log("saving baseline for path " + jobOptions.getSourcePath() + " with name "
					+ jobOptions.getBaselineName());
			log.debug("saving baseline for path {} with name {}", jobOptions.getSourcePath(),
					jobOptions.getBaselineName());
			baselineDto = baselineObjectService.saveBaseline(baselineDao, session, baselineDto);

		}

		context.log("saved baseline for path " + jobOptions.getSourcePath() + " with name "
				+ jobOptions.getBaselineName());
		log.debug("saved baseline for path {} with name {}", jobOptions.getSourcePath(),
				jobOptions.getBaselineName());
		
		log.debug(gson.toJson(baselineDto));

		// The selector is passed on only so the stored record can describe how the baseline was
		// selected.
		setBaslineStatus(jobOptions, baselineDto, session, context, versionSelector);

	}

	/**
	 * checks if the primary selector is label
	 */
	public boolean isThePrimarySelectorLabel(VersionSelector selector) {
		// Also false for a null selector, since instanceof never matches null.
		return (selector instanceof LabelVersionSelector);
	}

	// The service receives the label and fail flag from the selector. The baseline is then read
	// back by name, and the outcome decides the save result: it is true only when creation did not
	// throw, a name came back and the loaded DTO holds a baseline.
	public void createBaselineForLabelOptions(BaselineAsyncJobOptions jobOptions, JobExecutionContext context,
			VersionSelector versionSelector, Session session, ResourceResolver resolver) throws ApplicationException {

		String message = String.format("creating baseline for path %s with name %s", jobOptions.getSourcePath(),
				jobOptions.getBaselineName());
		context.log(message);
		log.debug(message);

		// The cast is guarded by createBaseline, which calls this method only when
		// isThePrimarySelectorLabel is true.
		LabelVersionSelector labelVersionSelector = (LabelVersionSelector) versionSelector;
		
		message = String.format("saving baseline for path %s with name %s", jobOptions.getSourcePath(),
				jobOptions.getBaselineName());
		context.log(message);
		log.debug(message);

		// On edit the existing name identifies the baseline; otherwise the title is sent in the
		// name position. For example, title "Rel 1" and name "b1" with edit false sends "Rel 1".
		String baselineTileOrName = jobOptions.isBaselineEdit() ? jobOptions.getBaselineName()
				: jobOptions.getBaselineTitle();
		// A blank title falls back to the name, so title "" and name "b1" give "b1".
		String baselineTitle = (StringUtils.isBlank(jobOptions.getBaselineTitle()) ? jobOptions.getBaselineName()
				: jobOptions.getBaselineTitle());

		BaselineCreateGenericDao baselineCreateGenericDao = new BaselineCreateGenericDao();
		boolean createFailed = false;
		try {
			baselineCreateGenericDao = baselineCreateService.createBaseline(session, jobOptions.getSourcePath(),
					baselineTileOrName, baselineTitle, labelVersionSelector.getAppliedLabel(),
					labelVersionSelector.isFail(), jobOptions.usePickAutoForIndirectRef(), jobOptions.isBaselineEdit(),
					jobOptions.isBaselineDynamic(), resolver, jobOptions.getUser());
		} catch (Exception e) {
			// On failure the freshly constructed DAO keeps only the requested name, so the lookup
			// below still runs; it finds nothing, or the baseline that a failed edit kept, and
			// either way leads to the failure path.
			baselineCreateGenericDao.setBaselineName(baselineTileOrName);
			createFailed = true;
			context.log("creating baseline for path failed" + jobOptions.getSourcePath() + " with name "
					+ jobOptions.getBaselineName());
			log.debug("creating baseline for path {} failed with name {}", jobOptions.getSourcePath(),
					jobOptions.getBaselineName());
			
			log.warn("creating baseline for path failed {} with name {}", jobOptions.getSourcePath(),
					jobOptions.getBaselineName(), e);
		}

		// get the created baseline name from the response
		
		String baselineName = baselineCreateGenericDao != null ? baselineCreateGenericDao.getBaselineName() : "";

		// build the baselineDao object to load the created/updated baseline
		BaselineDao baselineDao = new BaselineDao(jobOptions.getSourcePath(), baselineTileOrName, true);
		// The name passed to the constructor is replaced on the next line by the name the service
		// returned, which drives the lookup.
		baselineDao.setCreateIfMissing(jobOptions.isCreateIfMissing());
		baselineDao.setBaselineName(baselineName);

		BaselineDto baselineDto;
		
		// If the lookup finds no baseline, an empty DTO is saved so that a record of the failed
		// attempt still exists.
		try {
			baselineDto = baselineObjectService.getBaselineObject(baselineDao, session);
		} catch (RepositoryException | DxmlResourceNotFoundException e) {
			baselineDto = new BaselineDto();
			try {
				// If this save throws, the assignment never happens and the empty DTO built above
				// is kept, so the message can still be set on it.
				baselineDto = baselineObjectService.saveBaseline(baselineDao, session, baselineDto);
			} catch (Exception ex) {
				log.info(" Error in saving failed baseline object name {} with name {}", jobOptions.getSourcePath(),
						jobOptions.getBaselineName());
				log.debug("Error in saving failed baseline object name " + jobOptions.getSourcePath() + " with name "
						+ jobOptions.getBaselineName(), ex);
			}
			// The lookup error, not the save error, becomes the message shown to the user.
			baselineDto.setBaselineSaveResultMessage(e.getMessage());
			context.log("creating baseline for path failed" + jobOptions.getSourcePath() + " with name "
					+ jobOptions.getBaselineName());
			
			log.debug("creating baseline for path failed {} with name {}", jobOptions.getSourcePath(),
					jobOptions.getBaselineName());
					
			log.warn("creating baseline for path failed {} with name {}", jobOptions.getSourcePath(),
					jobOptions.getBaselineName(), e);
		}

		

		// record whether the baseline object was created
		if (!StringUtils.isBlank(baselineName)) {
			if (!createFailed && baselineDto.getBaseline() != null) {
				baselineDto.setBaselineSaveResult(true);
			} else {
				// make the save result to false and record as to create object creation failed
				log.debug("could not create baseline for path {} with name {}", jobOptions.getSourcePath(),
						jobOptions.getBaselineName());
				
				message = String.format("could not create baseline for path %s with name %s", jobOptions.getSourcePath(),
						jobOptions.getBaselineName());
				context.log(message);
				baselineDto.setBaselineSaveResult(false);
			}

		} else {
			log.debug("could not create baseline for path {} with name {}", jobOptions.getSourcePath(),
					jobOptions.getBaselineName());
			message = String.format("could not create baseline for path %s with name %s", jobOptions.getSourcePath(),
					jobOptions.getBaselineName());
			context.log(message);
			baselineDto.setBaselineSaveResult(false);

		}

		log.debug(gson.toJson(baselineDto));
		setBaslineStatus(jobOptions, baselineDto, session, context, versionSelector);

	}

	// Turns the DTO's save result into SUCCESS or FAILURE with the matching error code, builds the
	// job result record and stores it through the status service. It also writes the status into
	// jobOptions, which process later reads for the notification.
	public void setBaslineStatus(BaselineAsyncJobOptions jobOptions, BaselineDto baselineDto, Session session,
			JobExecutionContext context, VersionSelector versionSelector) {

		BaselineJobErrorDetailsDto errorMessage = new BaselineJobErrorDetailsDto();
		Status status = Status.PENDING;

		// A null job id is stored as an empty string, so the record and the log lines never carry
		// null.
		String jobid = jobOptions.getJobId() == null ? "" : jobOptions.getJobId();
		if (baselineDto.getBaselineSaveResult()) {
			status = Status.SUCCESS;
			String errorMessageString = MessageFormat.format(
					"Result of saving baseline {0} under map {1} is success ",
					jobOptions.getBaselineName(), jobOptions.getSourcePath());

			context.log(errorMessageString);
			log.debug(errorMessageString);
			
			errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_SUCCESS);
			errorMessage.setPath(jobOptions.getSourcePath());
			errorMessage.setBaseline(jobOptions.getBaselineName());

		} else {
			status = Status.FAILURE;
			String errorMessageString = MessageFormat.format(
					"Result of saving baseline {0} under map {1} is failed ",
					jobOptions.getBaselineName(), jobOptions.getSourcePath());
			
			context.log(errorMessageString);
			log.debug(errorMessageString);
			
			errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_FAILURE);
			errorMessage.setPath(jobOptions.getSourcePath());
			errorMessage.setBaseline(jobOptions.getBaselineName());

		}

		BaselineAsyncJobResultDto baselineCreateDto = new BaselineAsyncJobResultDto(status, jobid,
				jobOptions.getSourcePath());
		baselineCreateDto.setBaselineName(jobOptions.getBaselineName());
		baselineCreateDto.setErrorDetails(errorMessage);
		baselineCreateDto.setUserId(jobOptions.getUser());
		baselineCreateDto.setBaselineCreationSelector(getBaselineCreationInfo(versionSelector, jobOptions));
		// Duplicate jobs are tagged with their own job type and the duplicate flag; every other
		// category is recorded as a create job.
		if (jobOptions.getJobCategory().equals("baseline-duplicate-async-job")) {
			baselineCreateDto.setBaselineJobType("baseline-duplicate");
			baselineCreateDto.setDuplicate(true);
		} else {
			baselineCreateDto.setBaselineJobType("baseline-create");
		}

		log.debug(gson.toJson(baselineCreateDto));
		// Set before persisting, so a failed status write below still leaves the right status for
		// the notification.
		jobOptions.setJobResult(status);

		// A false return is only logged; the job's own outcome does not change.
		if (baselineAsyncJobStatusService.setBaselineJobDetails(baselineCreateDto, session)) {
			log.info(" successfully updated the status of the baseline {} under map {} with status {} for job id {}",
					jobOptions.getBaselineName(), jobOptions.getSourcePath(), status.name(), jobid);
		} else {
			log.info(" failed to update the status of the baseline {} under map {} with status {} for job id {}",
					jobOptions.getBaselineName(), jobOptions.getSourcePath(), status.name(), jobid);
		}

	}

	// Records which selector kind was used and the indirect-reference options, so the stored
	// result shows how the baseline was built.
	public BaselineCreationInfoDto getBaselineCreationInfo(VersionSelector versionSelector,
			BaselineAsyncJobOptions jobOptions) {
		BaselineSelectorEnum baselineSelectorEnum = baselineUtils.getTypeOfSelector(versionSelector);
		LabelVersionSelector labelVersionSelector = (isThePrimarySelectorLabel(versionSelector)
				? (LabelVersionSelector) versionSelector
				: null);
		// The fail flag comes only from a label selector; every other selector kind records false.
		boolean isfail = (labelVersionSelector != null ? labelVersionSelector.isFail() : false);
		boolean pickAuto = jobOptions.usePickAutoForIndirectRef();
		BaselineCreationInfoDto baselineCreationInfoDto = new BaselineCreationInfoDto(jobOptions.getSelectorString(),
				baselineSelectorEnum, isfail, pickAuto);
		baselineCreationInfoDto.setDynamic(jobOptions.isBaselineDynamic());
		baselineCreationInfoDto.setOptionPickLabelIndirectRefs(jobOptions.usePickLabelForIndirectRef());

		log.debug(gson.toJson(baselineCreationInfoDto));
		return baselineCreationInfoDto;

	}

	// Copies the target identity and options from the job into a fresh DAO;
	// createBaselineAsPerOptions uses it for each of its saves.
	public BaselineDao getBaselineDao(BaselineAsyncJobOptions jobOptions) {
		BaselineDao baselineDao = new BaselineDao();
		baselineDao.setBaselineTitle(jobOptions.getBaselineTitle());
		baselineDao.setBaselineName(jobOptions.getBaselineName());
		baselineDao.setSourcePath(jobOptions.getSourcePath());
		baselineDao.setCreateIfMissing(jobOptions.isCreateIfMissing());
		baselineDao.setUser(jobOptions.getUser());

		log.debug(gson.toJson(baselineDao));
		return baselineDao;
	}

}
