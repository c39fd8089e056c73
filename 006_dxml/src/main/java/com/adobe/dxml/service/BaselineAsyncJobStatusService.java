/*
 * Reports the progress of asynchronous baseline jobs and records that progress on baseline nodes
 * in the repository. A caller asks for status either by job id, which is answered first from the
 * Sling job queue and otherwise from the repository node holding that id, or by map path plus
 * baseline name, which goes straight to the node. getStatusOfBaselineForANode is the common
 * reader: it turns stored job properties into a result DTO, with error details and creation
 * criteria stored as JSON. setBaselineJobDetails and resetBaselineStatus write and clear those
 * same properties, so the property names must match on both sides. The Gson instance is created in
 * activate, so every method that serialises or logs JSON needs the component to be activated
 * first.
 */
package com.adobe.dxml.service;

import com.adobe.dxml.Dao.BaselineAsyncJobResultDao;
import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.async.base.BaselineAsyncJobOptions;
import com.adobe.dxml.constants.BaselineConstants;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.dto.BaselineCreationInfoDto;
import com.adobe.dxml.dto.BaselineJobErrorDetailsDto;
import com.adobe.dxml.dto.BlStatusReponseDto;
import com.adobe.dxml.enums.BaselineJobErrorCodes;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.dxml.util.common.JobUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.XUtils;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFormatException;
import javax.jcr.query.QueryManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = BaselineAsyncJobStatusService.class, property = { Constants.SERVICE_DESCRIPTION + "=Baseline create Job Handler",
    Constants.SERVICE_VENDOR + "=Adobe" })
    public class BaselineAsyncJobStatusService {

    // Logger shared by all status lookups and writes; debug output includes full result DTOs as
    // JSON.
    private final Logger log = LoggerFactory.getLogger(BaselineAsyncJobStatusService.class);

    // Set only in activate and used for every JSON read and write of job messages and creation
    // criteria, so the stored format is plain Gson output of the DTO classes.
    private Gson gson;

    @Reference
    private BaselineUtils baselineUtils;

    @Reference
    private JobManager jobManager;

    @Reference
    private BaselineObjectService baselineObjectService;

    // Accepts four digits, two digits and two digits separated by slashes, then an optional
    // "guid-" prefix before a lowercase hex UUID, a slash, and a second lowercase hex UUID;
    // anchors at both ends force a whole-string match, and uppercase hex does not match.
    public static final String TOPIC_LABELS_JOB_REGEX = "^\\d{4}/\\d{2}/\\d{2}/(guid-)?[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$";

    @Activate
    public void activate() {
        // Gson is built here rather than at field declaration, so it exists only once the
        // component is active.
        this.gson = new Gson();
    }

    // Compiled once when the class loads, so each isTopicLabelsJobId call reuses the same pattern.
    private static final Pattern TOPIC_LABELS_PATTERN = Pattern.compile(TOPIC_LABELS_JOB_REGEX);
    
    // to pass all the ids and fetch the status and send it as a list of json
    public List<BaselineAsyncJobResultDto> getBaselineJobStatus(List<String> jobIds, Session session,
        QueryManager queryManager) {
        // Results are appended in the order of the input ids; an empty input list returns this
        // empty list.
        List<BaselineAsyncJobResultDto> listOfResults = new ArrayList<>();
        if (jobIds.size() > 0) {
            for (String jobId : jobIds) {
                List<Node> nodes = new ArrayList<>();
                BaselineNotificationUtils.Status status = null;
                BaselineJobErrorDetailsDto errorMessage = new BaselineJobErrorDetailsDto();
                String sourcePath = "";
                BaselineCreationInfoDto baselineCreationInfoDto = new BaselineCreationInfoDto();
                BaselineAsyncJobResultDto baselineCreateDto = null;
                String baselineName = "";

                // The job manager is asked twice, here and in getJobStatusFromJobManager, so the
                // job can finish between the calls; the null check below covers that window.
                if (doesJobExistInJobQueue(jobId)) {
                    // A queued or running job reports its status from the Sling job and its
                    // options, not from the repository node.
                    BaselineAsyncJobResultDto resultDto = getJobStatusFromJobManager(jobId, session);
                    if (resultDto != null) {
                        log.info(" finding job status using job manager job status for job id {}", jobId);
                        listOfResults.add(resultDto);
                    } else {
                        // With a null node, getStatusOfBaselineForANode takes its not-found path
                        // and reports MISSING for this id.
                        baselineCreateDto = getStatusOfBaselineForANode(null, session, jobId);
                        listOfResults.add(baselineCreateDto);
                    }
                } else {
                    // look up the baseline nodes carrying this job id
                    try {
                        // Only consulted when the job is no longer in the queue, so finished jobs
                        // are answered from the status stored on their baseline node.
                        nodes = baselineUtils.lookUpByJobId(jobId, queryManager);
                    } catch (RepositoryException e) {
                        // if any error occurred while looking for the nodes
                        log.warn(" error in finding baseline nodes with job id {} ", jobId);
                        status = BaselineNotificationUtils.Status.INVALID;
                        errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_NODES_NOT_FOUND);
                        errorMessage.setProperty(jobId);
                        baselineCreateDto = new BaselineAsyncJobResultDto(status, jobId, sourcePath);
                        baselineCreateDto.setBaselineName(baselineName);
                        baselineCreateDto.setErrorDetails(errorMessage);
                        baselineCreateDto.setBaselineCreationSelector(baselineCreationInfoDto);
                        listOfResults.add(baselineCreateDto);
                        // Returns at once with the results gathered so far plus this INVALID
                        // entry, so ids after this one in the list get no entry.
                        return listOfResults;
                    }

                    // more than one node found
                    if (nodes.size() > 1) {
                        log.warn(" more than 1 baseline nodes found with job id {} ", jobId);
                        status = BaselineNotificationUtils.Status.INVALID;
                        errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_MORE_THAN_1_NODES_NOT_FOUND);
                        errorMessage.setProperty(jobId);
                        baselineCreateDto = new BaselineAsyncJobResultDto(status, jobId, sourcePath);
                        baselineCreateDto.setBaselineName(baselineName);
                        baselineCreateDto.setErrorDetails(errorMessage);
                        baselineCreateDto.setBaselineCreationSelector(baselineCreationInfoDto);
                        listOfResults.add(baselineCreateDto);
                    }

                    // proceed if one node is found
                    else if (nodes.size() == 1) {
                        log.info(" found node to get the baseline create job status for job id {}", jobId);
                        Node currentNode = nodes.get(0);
                        baselineCreateDto = getStatusOfBaselineForANode(currentNode, session, jobId);
                        log.debug("adding status to list of status {}", gson.toJson(baselineCreateDto));
                        listOfResults.add(baselineCreateDto);
                    }
                }
            }
            return listOfResults;
        } else {
            return listOfResults;
        }
    }

    // True while the Sling job manager still knows the id, which decides whether status comes from
    // the queue or from the repository.
    public boolean doesJobExistInJobQueue(String jobId) {
        return jobManager.getJobById(jobId) != null;
    }

    // Returns null when the job is unknown to the job manager; callers treat null as a signal to
    // fall back to the repository.
    public BaselineAsyncJobResultDto getJobStatusFromJobManager(String jobId, Session session) {
        BaselineAsyncJobResultDto baselineCreateDto = null;
        Job job = jobManager.getJobById(jobId);
        if (job != null) {
           // Source path and baseline name come from the job's own options, picked by job category
           // through JobUtils.
           BaselineAsyncJobOptions jobOptions = new BaselineAsyncJobOptions(JobUtils.returnJobOptionsBasedOnCategory(job));

            BaselineNotificationUtils.Status status = BaselineNotificationUtils.getJobStatus(job);
            BaselineJobErrorDetailsDto errorMessage = new BaselineJobErrorDetailsDto();
            // The Sling result message is passed through as the error message, with a code marking
            // that the status came from the job itself; no creation selector is set here.
            errorMessage.setMessage(job.getResultMessage());
            errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_STATUS_FOUND_FROM_SLING_JOB);
            errorMessage.setProperty(jobId);
            baselineCreateDto = new BaselineAsyncJobResultDto(status, jobId, jobOptions.getSourcePath());
            baselineCreateDto.setBaselineName(jobOptions.getBaselineName());
            baselineCreateDto.setErrorDetails(errorMessage);
        }

        return baselineCreateDto;
    }

    public List<BaselineAsyncJobResultDto> getBaselineJobStatusForPathOfJob(BaselineAsyncJobResultDao baselineAsyncJobResultDao,
                                                                            Session session) throws DxmlInvalidResourceException, RepositoryException {
        List<BaselineAsyncJobResultDto> baselineCreateDtos;

        long startTime = System.nanoTime();
        // The request's usePaths flag selects between map-path plus baseline-name lookup and
        // job-id lookup; the id lookup gets its QueryManager from this session's workspace.
        baselineCreateDtos = baselineAsyncJobResultDao.getUsePaths()
            ? getBaselineJobStatusByPath(baselineAsyncJobResultDao.getBaselineDaos(), session)
            : getBaselineJobStatus(baselineAsyncJobResultDao.getJobIdArray(), session, session.getWorkspace().getQueryManager());

        long stopTime = System.nanoTime();
        // Elapsed nanoseconds divided by one million gives milliseconds, for example 25,000,000 ns
        // logs as 25.
        log.debug("time take to get status {} ", (stopTime - startTime) / (1000 * 1000));
        return baselineCreateDtos;
    }

    /*
     List of paths passed as input.
     returns a list of baseline json status.
     */
    public List<BaselineAsyncJobResultDto> getBaselineJobStatusByPath(List<BaselineDao> paths, Session session) throws DxmlInvalidResourceException {
        List<BaselineAsyncJobResultDto> listOfResults = new ArrayList<>();
        if (paths.size() > 0) {
            for (BaselineDao currentPath : paths) {
                // A single entry with a null name or path throws and aborts the whole batch, so no
                // partial list is returned.
                if(currentPath.getBaselineName() == null || currentPath.getSourcePath() == null) {
                    throw new DxmlInvalidResourceException(" invalid baseline name or source path");
                }
                List<Node> nodes = new ArrayList<>();
                BaselineNotificationUtils.Status status = null;
                BaselineJobErrorDetailsDto errorMessage = new BaselineJobErrorDetailsDto();
                String sourcePath = "";
                BaselineAsyncJobResultDto baselineCreateDto = null;
                BaselineCreationInfoDto baselineCreationInfoDto = new BaselineCreationInfoDto();

                try {
                    // check if the source map exist
                    if (session.nodeExists(currentPath.getSourcePath())) {
                        // check if baseline exists under the map
                        log.info("source path {} is present in the repo ", currentPath.getSourcePath());
                        String baselinePath = "";
                        // The baseline must exist under the existing map before its node path is
                        // built and fetched.
                        if (baselineUtils.doesBaselineExistUnderMap(currentPath.getSourcePath(), currentPath.getBaselineName(), session)) {
                            baselinePath = baselineUtils.getBaselineNodePath(currentPath.getSourcePath(), currentPath.getBaselineName());
                            log.info("baseline path {} is present in the repo ", baselinePath);
                            Node baselineNode = session.getNode(baselinePath);
                            // No job id is known on this path, so an empty id is passed; name and
                            // source path are then overwritten with the caller's values.
                            baselineCreateDto = getStatusOfBaselineForANode(baselineNode, session, "");
                            baselineCreateDto.setBaselineName(currentPath.getBaselineName());
                            baselineCreateDto.setSourcePath(currentPath.getSourcePath());
                            log.debug("adding status to list of status {}", gson.toJson(baselineCreateDto));
                            listOfResults.add(baselineCreateDto);
                            // Skips the shared error-result construction below, which is reached
                            // only by the missing-map, missing-baseline and repository-error
                            // cases.
                            continue;
                        } else {
                            errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_BASELINE_PATH_NOT_FOUND);
                            errorMessage.setPath(currentPath.getSourcePath());
                            errorMessage.setBaseline(baselinePath);
                            status = BaselineNotificationUtils.Status.INVALID;
                        }
                    } else {
                        errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_SOURCE_MAP_NOT_FOUND);
                        errorMessage.setPath(currentPath.getSourcePath());
                        status = BaselineNotificationUtils.Status.INVALID;
                    }
                } catch (RepositoryException e) {
                    errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_SOURCE_MAP_NOT_FOUND);
                    errorMessage.setPath(currentPath.getSourcePath());
                    status = BaselineNotificationUtils.Status.INVALID;
                }
                // Built with an empty path and then given the caller's source path, so error
                // entries still say which map and baseline they refer to.
                baselineCreateDto = new BaselineAsyncJobResultDto(status, "", sourcePath);
                baselineCreateDto.setErrorDetails(errorMessage);
                baselineCreateDto.setBaselineCreationSelector(baselineCreationInfoDto);
                baselineCreateDto.setBaselineName(currentPath.getBaselineName());
                baselineCreateDto.setSourcePath(currentPath.getSourcePath());

                log.debug("adding status to list of status {}", gson.toJson(baselineCreateDto));
                listOfResults.add(baselineCreateDto);
            }
            return listOfResults;
        } else {
            return listOfResults;
        }
    }

    // Reads the job status properties of one baseline node into a result DTO: a null or vanished
    // node gives MISSING, an error while checking existence gives INVALID, and a found node gives
    // its stored status, or FAILURE if reading or converting it fails.
    public BaselineAsyncJobResultDto getStatusOfBaselineForANode(Node currentNode, Session session, String jobId) {
        String jobStatus = "";
        BaselineNotificationUtils.Status status = null;
        BaselineJobErrorDetailsDto errorMessage = new BaselineJobErrorDetailsDto();
        String sourcePath = "";
        BaselineAsyncJobResultDto baselineCreateDto = null;
        String baselineName = "";
        BaselineCreationInfoDto baselineCreationInfoDto = new BaselineCreationInfoDto();
        String userId = "";

        Boolean isNodeFound = true;
        try {
            // The null check comes first, so a null node never reaches getPath and goes straight
            // to the MISSING branch.
            if (currentNode != null && session.nodeExists(currentNode.getPath())) {
                isNodeFound = true;
                sourcePath = currentNode.getPath();
            } else {
                isNodeFound = false;
            }
        } catch (RepositoryException e) {
            // if any error occurred while looking for the nodes
            isNodeFound = false;
            log.warn(" error in finding node to get the baseline create job status");
            status = BaselineNotificationUtils.Status.INVALID;
            errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_SOURCE_MAP_NOT_FOUND);
            errorMessage.setPath(sourcePath);
            baselineCreateDto = new BaselineAsyncJobResultDto(status, jobId, sourcePath);
            baselineCreateDto.setErrorDetails(errorMessage);
            baselineCreateDto.setUserId(userId);
            baselineCreateDto.setBaselineCreationSelector(baselineCreationInfoDto);
            log.debug("current  status {}", gson.toJson(baselineCreateDto));
            return baselineCreateDto;
        }

        if (isNodeFound) {
            log.info(" found node to get the baseline create job status for path {}", sourcePath);
            Property nodeProperty = null;
            try {
                baselineName = currentNode.getName();
                sourcePath = currentNode.getPath();
                // The user property is looked up twice, once for the null test and once for its
                // value; an absent property yields an empty user id.
                userId = baselineUtils.getPropertyforNode(currentNode, "dxml-baseline-job-user") != null ? baselineUtils
                    .getPropertyforNode(currentNode, "dxml-baseline-job-user").getString() : "";

                nodeProperty = baselineUtils.getPropertyforNode(currentNode, "dxml-baseline-job-status");

                // Returns the stored status string and error message, or a default status when the
                // status property is absent, depending on whether the baseline is of the old
                // format.
                Pair<String, BaselineJobErrorDetailsDto> result
                    = getJobStatusForBaseline(nodeProperty, session, currentNode);

                jobStatus = result.getKey();
                // errorMessage is replaced by the one read from the node. Parsing an empty message
                // gives null; the status catch below then starts from an empty DTO.
                errorMessage = result.getValue();
                // Creation criteria failures are caught here on their own, so a broken criteria
                // value leaves the default DTO and does not change the job status.
                try {
                    baselineCreationInfoDto = readBaselineCreationCriteriaFromNode(session, "dxml-baseline-create-criteria", currentNode);
                } catch (Exception e) {
                    log.info(" Error: could not get creation details {} ", currentNode.getPath());
                }
                // Status.get returns an optional; when no constant matches the stored string, its
                // get() throws NoSuchElementException, which is handled below as FAILURE.
                status = BaselineNotificationUtils.Status.get(jobStatus).get();

            } catch (ValueFormatException e) {
                // if the property is accessed with the wrong value format
                log.info(" Error: error in fetching property from baseline node ", e);
                status = BaselineNotificationUtils.Status.FAILURE;
                // On a repository failure raised inside getJobStatusForBaseline, errorMessage is
                // still the fresh DTO created above, so only the code and path are set.
                errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_EXCEPTION_OCCURRED);
                errorMessage.setPath(sourcePath);
            } catch (RepositoryException e) {
                // if any error occurred fetching the property
                status = BaselineNotificationUtils.Status.FAILURE;
                log.info(" Error: error in fetching property from baseline node ", e);
                errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_EXCEPTION_OCCURRED);
                errorMessage.setPath(sourcePath);
            } catch (NoSuchElementException e) {
                // if value is not being set for enums
                status = BaselineNotificationUtils.Status.FAILURE;
                log.info(" Error: error in converting status to enum from baseline node ", e);
                if (errorMessage == null) {
                    errorMessage = new BaselineJobErrorDetailsDto();
                }
                errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_EXCEPTION_OCCURRED);
                errorMessage.setPath(sourcePath);
            }
        } else {
            // Reached for a null node or one that no longer exists; sourcePath is still unset at
            // this point, so the log and error path carry no location.
            log.info(" Error: could not find node for job id {}", sourcePath);
            status = BaselineNotificationUtils.Status.MISSING;
            errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_EXCEPTION_OCCURRED);
            errorMessage.setPath(sourcePath);
        }
        // Every path except the early INVALID return ends here, so each result carries the same
        // set of fields whether or not the read succeeded.
        baselineCreateDto = new BaselineAsyncJobResultDto(status, jobId, sourcePath);
        baselineCreateDto.setBaselineName(baselineName);
        baselineCreateDto.setErrorDetails(errorMessage);
        baselineCreateDto.setUserId(userId);
        baselineCreateDto.setBaselineCreationSelector(baselineCreationInfoDto);
        log.debug("current status {}", gson.toJson(baselineCreateDto));
        return baselineCreateDto;
    }

    // Reuses the path-based lookup for one map and baseline and answers true only when its status
    // is PENDING; INVALID, MISSING, FAILURE or SUCCESS all give false.
    public Boolean isCurrentBaselineNodeInProcessingState(String sourcePath, String baselineName, Session session) throws DxmlInvalidResourceException {
        boolean isCurrentNodeProcessing = false;
        BaselineDao baselineDao = new BaselineDao();
        baselineDao.setSourcePath(sourcePath);
        baselineDao.setBaselineName(baselineName);
        ArrayList<BaselineDao> baselineDaos = new ArrayList<>(Arrays.asList(baselineDao));
        // May throw DxmlInvalidResourceException when the source path or baseline name is null, as
        // getBaselineJobStatusByPath rejects those.
        List<BaselineAsyncJobResultDto> baselineCreateDtos = getBaselineJobStatusByPath(baselineDaos, session);
        if (baselineCreateDtos.size() == 1) {
            BaselineAsyncJobResultDto baselineCreateDto = baselineCreateDtos.get(0);
            if (baselineCreateDto.getStatus().equals(BaselineNotificationUtils.Status.PENDING)) {
                isCurrentNodeProcessing = true;
            }
        }
        return isCurrentNodeProcessing;
    }


    // given job id and path of node set the job id and job status
    public boolean setBaselineJobDetails(BaselineAsyncJobResultDto baselineCreateDto, Session session) {
        // Returns false without writing anything when the map is missing, the name is blank or no
        // such baseline exists under the map; true means all properties were set and saved.
        long startTime = System.nanoTime();
        try {
            // check if the map and the baseline under it exist
            if (!session.nodeExists(baselineCreateDto.getFilePath())
                || StringUtils.isBlank(baselineCreateDto.getBaselineName())
                || !baselineUtils.doesBaselineExistUnderMap(baselineCreateDto.getFilePath(), baselineCreateDto.getBaselineName(), session)) {
                return false;
            } else {
                // map and baseline exist
                log.debug("saving  status {}", gson.toJson(baselineCreateDto));
                String baselineNodePath = baselineUtils.getBaselineNodePath(baselineCreateDto.getFilePath(), baselineCreateDto.getBaselineName());
                log.info("fetching the node for the map {} with baseline {} with path {}", baselineCreateDto.getFilePath(), baselineCreateDto.getBaselineName(), baselineNodePath);
                Node baselineNode = session.getNode(baselineNodePath);
                // These writes are not persisted until the single session.save below, so a
                // repository error before it leaves none of them saved by this method.
                baselineUtils.setPropertyforNode(baselineNode, "dxml-baseline-job-id", baselineCreateDto.getJobId());
                baselineUtils.setPropertyforNode(baselineNode, "dxml-baseline-job-status", baselineCreateDto.getStatus().name());
                // The error details are stored as JSON so readMessagePropertyFromRepo can parse
                // them back; a failed write here is only logged and the save still goes ahead.
                saveObjectToNodeProperty(session, "dxml-baseline-job-message", baselineNode, baselineCreateDto.getErrorDetails());
                baselineUtils.setPropertyforNode(baselineNode, "dxml-baseline-job-type", baselineCreateDto.getBaselineJobType());
                baselineUtils.setPropertyforNode(baselineNode, "dxml-baseline-job-user", baselineCreateDto.getUserId());
                // Creation criteria are recorded only for create jobs or duplicates that carry a
                // selector, which is what readBaselineCreationCriteriaFromNode later returns.
                if ((baselineCreateDto.getBaselineJobType().equals("baseline-create") || baselineCreateDto.isDuplicate())
                    && baselineCreateDto.getBaselineCreationSelector() != null) {
                    saveCreationCriteriaOfBaselineToNode(session, "dxml-baseline-create-criteria",
                        baselineNode, gson, baselineCreateDto.getBaselineCreationSelector());
                }
                session.save();
            }

        } catch (RepositoryException e) {
            log.warn("the source path or the baseline under the sourcepath is invalid setting the status to be failed", e);
            return false;
        } finally {
            // Runs on every exit, including the early false return, so the elapsed milliseconds
            // are always logged.
            long stopTime = System.nanoTime();
            log.debug("time take to save baseline job details {}", (stopTime - startTime) / (1000 * 1000));
        }
        return true;
    }

    // Serialises the DTO with the shared Gson and writes it under the given key; a write error is
    // logged with the JSON and not rethrown.
    public void saveObjectToNodeProperty(Session session, String propertyKey, Node baseNode, BaselineJobErrorDetailsDto errorMessage)
        throws RepositoryException {
        String baselineErrorMessageString = gson.toJson(errorMessage);
        try {
            baselineUtils.writeStringToNode(session, propertyKey, baseNode, baselineErrorMessageString);
        } catch (RepositoryException e) {
            log.warn(" unable to save string {} to property {}", baselineErrorMessageString, propertyKey, e);
        }
    }

    public BaselineJobErrorDetailsDto readMessagePropertyFromRepo(Session session,
                                                                  String propertyKey, Node baseNode) throws RepositoryException {
        // Both a missing property and a missing binary give a DTO carrying DXML_PROP_NOT_FOUND, so
        // callers can tell a missing message from a stored one.
        if (baseNode.hasProperty(propertyKey)) {
            InputStream is = baseNode.getProperty(propertyKey).getBinary() != null ? baseNode.getProperty(propertyKey)
                .getBinary().getStream() : null;
            if (is == null) {
                return new BaselineJobErrorDetailsDto(BaselineJobErrorCodes.DXML_PROP_NOT_FOUND);
            }
            String baselineErrorMessageString = XUtils.convertStreamToString(is);
            // The binary content is read whole into a string and parsed with Gson; the result is
            // null when that string is empty.
            return gson.fromJson(baselineErrorMessageString, BaselineJobErrorDetailsDto.class);
        }
        return new BaselineJobErrorDetailsDto(BaselineJobErrorCodes.DXML_PROP_NOT_FOUND);
    }

    // Uses the Gson passed by the caller instead of the field, and like saveObjectToNodeProperty
    // only logs a failed write.
    public void saveCreationCriteriaOfBaselineToNode(Session session, String propertyKey, Node baseNode, Gson gson, BaselineCreationInfoDto baselineCreateInfo) {
        String baselineCreationInfoString = gson.toJson(baselineCreateInfo);
        try {
            baselineUtils.writeStringToNode(session, propertyKey, baseNode, baselineCreationInfoString);
        } catch (RepositoryException e) {
            log.warn(" unable to save string {} to property {}", baselineCreationInfoString, propertyKey, e);
        }
    }

    // A node counts as old format only if it has a baselineObj property, it can be loaded, and its
    // schema version is at most the allowed old version; any load error makes it count as new.
    public boolean isBaselineOfOldFormat(Node baselineNode, Session session) {
        Baseline baseline = null;
        try {
            if (baselineNode.hasProperty("baselineObj")) {
                // Loading can fail while a baseline is still being created, which the catch below
                // absorbs and treats as not old.
                baseline = baselineObjectService.getBaselineAfterAdjusting(baselineNode, session, false);
            }
        } catch (Exception e) {
            log.warn("Error: unable to get baseline from node. probably it is still in pending state");
        }
        if (baseline != null && baseline.getSchemaVersion() <= BaselineConstants.ALLOWED_SCHEMA_VERSION_AS_OLD_BASELINE) {
            return true;
        }
        return false;
    }


    // Chooses the status by whether the status property exists and whether the baseline is old: a
    // present property always wins with its stored string and message; an absent one gives SUCCESS
    // for old baselines and FAILURE with DXML_PROP_NOT_FOUND for new ones.
    public Pair<String, BaselineJobErrorDetailsDto> getJobStatusForBaseline(Property nodeProperty, Session session, Node currentNode) throws RepositoryException {
        BaselineJobErrorDetailsDto errorMessage;
        // Computed before the status check, so every call may load the full baseline object even
        // when the status property alone decides.
        boolean isBaselineOfOldFormat = isBaselineOfOldFormat(currentNode, session);
        if (nodeProperty != null && !isBaselineOfOldFormat) {
            log.debug(" baseline has schema version set and the property for status is not null");
            errorMessage = readMessagePropertyFromRepo(session, "dxml-baseline-job-message", currentNode);
            return new Pair<String, BaselineJobErrorDetailsDto>(nodeProperty.getString(), errorMessage);
        } else if (nodeProperty != null && isBaselineOfOldFormat) {
            log.debug(" baseline does not have schema version set and the property for status is not null. it is an upgrade and status is set");
            errorMessage = readMessagePropertyFromRepo(session, "dxml-baseline-job-message", currentNode);
            return new Pair<String, BaselineJobErrorDetailsDto>(nodeProperty.getString(), errorMessage);
        } else if (nodeProperty == null && isBaselineOfOldFormat) {
            // Old baselines were never given a job status, so a missing property is read as a
            // completed baseline and marked with the old-baseline code.
            log.debug(" baseline does not have schema version set and the property for status is null. No new create job is run on older baseline. set default success");
            errorMessage = new BaselineJobErrorDetailsDto(BaselineJobErrorCodes.DXML_BASELINE_OLD_BASELINE);
            return new Pair<String, BaselineJobErrorDetailsDto>(BaselineNotificationUtils.Status.SUCCESS.name(), errorMessage);
        } else if (nodeProperty == null && !isBaselineOfOldFormat) {
            log.debug(" baseline does has schema version set and the property for status is null. Failure to set status.");
            errorMessage = new BaselineJobErrorDetailsDto(BaselineJobErrorCodes.DXML_PROP_NOT_FOUND);
            return new Pair<String, BaselineJobErrorDetailsDto>(BaselineNotificationUtils.Status.FAILURE.name(), errorMessage);
        }
        return new Pair<String, BaselineJobErrorDetailsDto>(BaselineNotificationUtils.Status.FAILURE.name(), new BaselineJobErrorDetailsDto(BaselineJobErrorCodes.DXML_PROP_NOT_FOUND));
    }

    // Mirrors readMessagePropertyFromRepo for the creation criteria: a missing property or missing
    // binary returns a DTO marked DXML_PROP_NOT_FOUND, otherwise the stored JSON is parsed.
    public BaselineCreationInfoDto readBaselineCreationCriteriaFromNode(Session session,
                                                                        String propertyKey, Node baseNode) throws RepositoryException {
        if (baseNode.hasProperty(propertyKey)) {
            InputStream is = baseNode.getProperty(propertyKey).getBinary() != null ? baseNode.getProperty(propertyKey)
                .getBinary().getStream() : null;
            if (is == null) {
                return new BaselineCreationInfoDto(BaselineJobErrorCodes.DXML_PROP_NOT_FOUND);
            }
            String baselineCreationInfoString = XUtils.convertStreamToString(is);
            BaselineCreationInfoDto baselinecreationInfoDto =
                gson.fromJson(baselineCreationInfoString, BaselineCreationInfoDto.class);
            return baselinecreationInfoDto;
        }
        return new BaselineCreationInfoDto(BaselineJobErrorCodes.DXML_PROP_NOT_FOUND);
    }

    // given path of node and name of baseline reset the job id and job status
    public void resetBaselineStatus(Session session, String sourcePath, String baselineName) {
        // Silently does nothing for a missing map, blank name or missing baseline, and repository
        // errors are only logged, so callers get no signal either way.
        try {
            // check if the map and the baseline under it exist
            if (!session.nodeExists(sourcePath) || StringUtils.isBlank(baselineName)
                || !baselineUtils.doesBaselineExistUnderMap(sourcePath, baselineName, session)) {
                return;
            }
            String baselineNodePath = baselineUtils.getBaselineNodePath(sourcePath, baselineName);
            Node baselineNode = session.getNode(baselineNodePath);
            // Job id, status, message and processing flag are written as empty strings; job type,
            // user and creation criteria are left as they are.
            baselineUtils.setPropertyforNode(baselineNode, "dxml-baseline-job-id", "");
            baselineUtils.setPropertyforNode(baselineNode, "dxml-baseline-job-status", "");
            baselineUtils.setPropertyforNode(baselineNode, "dxml-baseline-job-message", "");
            baselineUtils.setPropertyforNode(baselineNode, "dxml-baseline-under-processing", "");

            // Empty status written here is later read back as a present property, so
            // getStatusOfBaselineForANode finds no matching constant and reports FAILURE.
            session.save();
        } catch (RepositoryException e) {
            log.warn("the source path or the baseline under the sourcepath is invalid setting the status to be failed", e);
        }
    }

    // Returns an empty string when the baseline cannot be found or reading fails, so an empty
    // result does not tell a missing baseline from an unset user.
    public String getBaselineUser(Session session, String sourcePath, String baselineName) {
        try {
            // check if the map and the baseline under it exist
            if (!session.nodeExists(sourcePath) || StringUtils.isBlank(baselineName)
                || !baselineUtils.doesBaselineExistUnderMap(sourcePath, baselineName, session)) {
                return "";
            }
            String baselineNodePath = baselineUtils.getBaselineNodePath(sourcePath, baselineName);
            Node baselineNode = session.getNode(baselineNodePath);
            // Reuses the full status read only to get the user property; the job id is null
            // because none is known here.
            BaselineAsyncJobResultDto baselineStatus = getStatusOfBaselineForANode(baselineNode, session, null);
            return baselineStatus.getUserId() == null ? "" : baselineStatus.getUserId();

        } catch (RepositoryException e) {
            log.warn("the source path or the baseline under the sourcepath is invalid setting the status to be failed", e);
            return "";
        }
    }

    /**
     * Gets the status for a topic labels job ID
     * @param jobId The topic labels job ID
     * @return BlStatusReponseDto containing the status information
     */
    public BlStatusReponseDto getJobStatusForTopicLabels(String jobId, Session session) {
        // Ids that do not match the topic labels pattern are answered with INVALID before any
        // repository access.
        if (!isTopicLabelsJobId(jobId)) {
            log.debug("Job ID {} does not match topic labels format", jobId);
            return new BlStatusReponseDto().setStatus(BaselineNotificationUtils.Status.INVALID);
        }

        // Use the TempNodeJobStatusFetcher to get the status
        TempNodeJobStatusFetcher statusFetcher = new TempNodeJobStatusFetcher();
        return statusFetcher.fetchStatus(jobId, session);
    }

    /**
     * Checks if a job ID is in the format of a topic labels job
     * @param jobId The job ID to check
     * @return true if the job ID is in the format of a topic labels job, false otherwise
     */
    public boolean isTopicLabelsJobId(String jobId) {
        // matches() needs the whole id to fit the pattern, so extra leading or trailing text makes
        // it false.
        return TOPIC_LABELS_PATTERN.matcher(jobId).matches();
    }
}
