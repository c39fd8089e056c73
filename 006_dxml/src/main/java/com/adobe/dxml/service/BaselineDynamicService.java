package com.adobe.dxml.service;

import com.adobe.dxml.Dao.BaselineAsyncJobResultDao;
import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.async.dynamic.BaselineCreateJobProgress;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.dto.BaselineCreationInfoDto;
import com.adobe.dxml.dto.BaselineDto;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.dxml.util.common.JsonArrayUtil;
import com.adobe.fmdita.baselines.enums.BaselineType;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.RetriableRepoOps;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for creating and refreshing dynamic baselines.
 */
@Component(
    service = BaselineDynamicService.class,
    property = {
            "service.description=Baseline dynamic handler",
            "service.vendor=Adobe"
    })
public class BaselineDynamicService {

    private final Logger log =  LoggerFactory.getLogger(BaselineDynamicService.class);

    @Reference
    private ExecutorService executorService;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private BaselineUtils baselineUtils;

    @Reference
    private BaselineObjectService baselineObjectService;

    @Reference
    private BaselineCreateService baselineCreateService;

    @Reference
    private JsonArrayUtil jsonArrayUtil;

    @Reference
    private BaselineAsyncJobStatusService baselineAsyncJobStatusService;

    public BaselineDynamicService() {
        // not to be used
    }

    /**
     * Returns the baseline name for the given baseline title
     * @param mapPath
     * @param baselineTitle
     * @param session
     * @return
     */
    public String getBaselineName(String mapPath, String baselineTitle, Session session)  throws RepositoryException {

        // The title goes in the second position and the name is left empty, so the lookup resolves
        // a name from a title.
        BaselineDao baselineDao = new BaselineDao(mapPath, baselineTitle,"");
        String baselineName =  baselineObjectService.getBaselineNameOrTitle(baselineDao, session, false);

    return baselineName;
    }

    /**
     * This method is to validate if the path is valid
     * @param mapPath
     * @param session
     * @return
     * @throws RepositoryException
     */
    public synchronized boolean isValidMapPath(String mapPath, Session session) throws RepositoryException {

        // Never returns false: a missing path always throws, so callers can call this purely for
        // its check.
        if (!session.nodeExists(mapPath)) {
            String error = String.format( "Baseline source map node path %s does not exist ", mapPath);
            log.debug("Error {}", error);
            throw new DxmlResourceNotFoundException(mapPath, "Baseline", error);
        }
        return true;
    }

    /**
     * This method is to validate if the Path for the baselines node is valid.
     * @param mapPath
     * @param baselineName
     * @param session
     * @return
     * @throws RepositoryException
     */
    public synchronized boolean isBaselinePathValid(String mapPath, String baselineName, Session session) throws RepositoryException {

        String baselineNodePath = baselineUtils.getBaselineNodePath(mapPath, baselineName);

        // Same contract as isValidMapPath: true or an exception, never false.
        if (!session.nodeExists(baselineNodePath)) {
            String error = String.format( "Baselines node path %s does not exist ", baselineNodePath);
            log.debug("Error {}", error);
            throw new DxmlResourceNotFoundException(baselineNodePath, "Baseline", error);
        }
        return true;
    }

    /**
     * This method is used to used to check if baseline is dynamic
     * @param mapPath
     * @param baselineName
     * @param session
     * @return
     * @throws RepositoryException
     */
    public synchronized boolean doesBaselineExistAndIsDynamic(String mapPath, String baselineName, Session session) throws RepositoryException {

        log.debug("checking if dynamic baseline exists for map {} with name {}", mapPath, baselineName);

        isValidMapPath(mapPath, session);

        String baselineNodePath = baselineUtils.getBaselineNodePath(mapPath, baselineName);

        isBaselinePathValid(mapPath, baselineName, session);

        Node baselineNode = session.getNode(baselineNodePath);

        // A baseline without the type property is treated as not dynamic rather than as an error.
        if (baselineNode.hasProperty("dxml-baseline-type") && baselineNode.getProperty("dxml-baseline-type") != null) {

            String baselineType = baselineNode.getProperty("dxml-baseline-type").getString();

            return baselineType.equals(BaselineType.DXML_BASELINE_DYNAMIC.toString());

        }

        return false;

    }
    /**
     * This method is to process mapping for validating if baseline is getting processed
     * @param mapPath
     * @param checkagainst
     * @return
     */
    public synchronized Map getMapOfValuesOfIsProcessing(String mapPath, boolean checkagainst)
    {
        // Builds the marker stored on the baseline node, e.g. {sourcePath=/content/map.ditamap,
        // isProcessing=true}; the flag is kept as a string so it matches the stored JSON.
        Map<String, String> nodeString = new HashMap<>();
        nodeString.put("sourcePath", mapPath);
        nodeString.put("isProcessing", checkagainst ? "true" : "false");
        return nodeString;
    }

    /**
     * This method is to validate if baseline is already under process
     * @param nodeString
     * @param checkAgainst
     * @return
     */
    public synchronized boolean isProcessingAndMapSame(String nodeString, String checkAgainst) {
        Map nodeMap = jsonArrayUtil.convertJsonToMap(nodeString);
        Map checkAgainstMap = jsonArrayUtil.convertJsonToMap(checkAgainst);
        return isProcessingAndMapSame(nodeMap, checkAgainstMap);
    }


    /**
     * This method is to validate if baseline is already under process
     * @param nodeString
     * @param checkagainst
     * @return
     */
    public synchronized boolean isProcessingAndMapSame(Map nodeString, Map checkagainst) {

        // Maps of different size never match, so an extra key in the stored marker counts as not
        // processing.
        if (nodeString == null || checkagainst == null || nodeString.size() != checkagainst.size()) {
           return false;
        } else if (!(nodeString.containsKey("sourcePath") &&
                checkagainst.containsKey("sourcePath") &&
                nodeString.containsKey("isProcessing") &&
                checkagainst.containsKey("isProcessing") &&
                nodeString.get("sourcePath").equals(checkagainst.get("sourcePath")) &&
                nodeString.get("isProcessing").equals(checkagainst.get("isProcessing")) && nodeString.get("isProcessing").equals("true"))) {
            log.debug("not processing {}", nodeString);
            return false;
        }
        log.debug("already processing {}", nodeString);
        // both are the same
        return true;
    }

    /**
     * This method is used to validate if baseline under process
     * @param mapPath
     * @param baselineName
     * @param session
     * @return
     * @throws RepositoryException
     */
    public synchronized boolean isBaselineMarkedForProcessing(String mapPath, String baselineName, Session session) throws RepositoryException {

        isValidMapPath(mapPath, session);

        String baselineNodePath = baselineUtils.getBaselineNodePath(mapPath, baselineName);

        isBaselinePathValid(mapPath, baselineName, session);

        Node baselineNode = session.getNode(baselineNodePath);


        // A missing or blank marker property means the baseline is free to process.
        if (baselineNode.hasProperty("dxml-baseline-under-processing") && baselineNode.getProperty("dxml-baseline-under-processing") != null) {

            String baselineType = baselineNode.getProperty("dxml-baseline-under-processing").getString();

            baselineType = StringUtils.isBlank(baselineType) ? "" : baselineType;

            // The expected marker is the "true" form for this map, so only an active lock for the
            // same map is reported.
            String checkAgainstMap = jsonArrayUtil.convertMapToJson(getMapOfValuesOfIsProcessing(mapPath, true));

            return isProcessingAndMapSame(baselineType, checkAgainstMap);

        }

        return false;
    }

    /**
     * This method is to mark a baseline for processing. So that we can prevent multiple users from trying to process the
     * same baseline. This is to avoid multiple processing criteria from getting mixed up into a single baseline.
     * @param mapPath
     * @param baselineName
     * @param session
     * @return
     * @throws RepositoryException
     */
    public synchronized boolean markBaselineForProcessing(String mapPath, String baselineName, Session session) throws RepositoryException {

        isValidMapPath(mapPath, session);

        isBaselinePathValid(mapPath, baselineName, session);

        log.debug("getting node {} under {} : {}", "jcr:content/metadata/baselines/", session, mapPath);
        //Get the Baseline node under the original map node
        baselineUtils.createBaseBaselineNode(session, mapPath, "jcr:content/metadata/baselines/");

        log.debug("getting node {} under {}", baselineName, baselineUtils.getBaselineRootNodeUnderMap(mapPath));

        // The baseline node already passed validation above, so this returns the existing node
        // rather than creating one.
        Node baselineNode = baselineUtils.createBaseBaselineNode(session, baselineUtils.getBaselineRootNodeUnderMap(mapPath), baselineName);

        String markProcessingValue = jsonArrayUtil.convertMapToJson(getMapOfValuesOfIsProcessing(mapPath, true));

        //store the processing marker on the baseline node
        baselineUtils.setPropertyforNode(baselineNode, "dxml-baseline-under-processing", markProcessingValue);

        // Saved immediately so the marker is persisted before the long-running creation starts.
        session.save();

        return true;
    }

    /**
     * This method is to unmark a baseline for processing once the processing is done, so that the baseline can be
     * processed again.
     * @param mapPath
     * @param baselineName
     * @param session
     * @return
     * @throws RepositoryException
     */
    public synchronized boolean unMarkBaselineForProcessing(String mapPath, String baselineName, Session session) throws RepositoryException {

        isValidMapPath(mapPath, session);

        isBaselinePathValid(mapPath, baselineName, session);

        log.debug("getting node {} under {} : {}", "jcr:content/metadata/baselines/", session, mapPath);

        //Get the Baseline node under the original map node
        baselineUtils.createBaseBaselineNode(session, mapPath, "jcr:content/metadata/baselines/");

        log.debug("getting node {} under {}", baselineName, baselineUtils.getBaselineRootNodeUnderMap(mapPath));

        Node baselineNode = baselineUtils.createBaseBaselineNode(session, baselineUtils.getBaselineRootNodeUnderMap(mapPath), baselineName);

        // Writes the "false" form instead of removing the property, so later checks see a
        // non-matching marker.
        String markProcessingValue =jsonArrayUtil.convertMapToJson( getMapOfValuesOfIsProcessing(mapPath, false));

        //store the processing marker on the baseline node
        baselineUtils.setPropertyforNode(baselineNode, "dxml-baseline-under-processing", markProcessingValue);

        session.save();

        return true;
    }

    /**
     *
     * @param baselineDao
     * @param session
     * @param userid
     * @return
     * @throws RepositoryException
     * @throws DxmlInvalidResourceException
     * @throws JSONException
     */
    public synchronized BaselineAsyncJobResultDto getDynamicBaseline(BaselineDao baselineDao, Session session, String userid, boolean isSync)
            throws RepositoryException, DxmlInvalidResourceException, JSONException {

        // Used only for the debug timing below, converted from nanoseconds to milliseconds by
        // dividing by 1000000.
        long startTime = System.nanoTime();
        BaselineAsyncJobResultDto baselineAsyncJobResultDto;

        String baselineName = baselineDao.getBaselineName();
        log.debug("Checking if the sourcepath {} and baseline name is valid {}", baselineDao.getSourcePath(), baselineName);

        // A baseline that exists but is not dynamic is reported with the same not-found error as a
        // missing map.
        if (!doesBaselineExistAndIsDynamic(baselineDao.getSourcePath(), baselineName, session)) {
            String error = String.format("Baseline source map node path %s does not exist ", baselineDao.getSourcePath());
            log.debug("Error {}", error);
            throw new DxmlResourceNotFoundException(baselineDao.getSourcePath(), "Baseline", error);
        }

        log.debug("getting baseline node {} {}", baselineDao.getSourcePath(), baselineName);
        String baselineNodePath = baselineUtils.getBaselineNodePath(baselineDao.getSourcePath(), baselineName);
        Node baselineNode = session.getNode(baselineNodePath);

        // The name is passed in the third position here, the opposite of getBaselineName, so the
        // lookup goes name to title.
        BaselineDao baselineDaoToGetTitle = new BaselineDao(baselineDao.getSourcePath(), "", baselineName);
        log.debug("fetching the baseline title from the node {} {} ", baselineDao.getSourcePath(), baselineName);

        String baselineTitle  = baselineObjectService.getBaselineTitleForBaselineName(baselineDaoToGetTitle, session);

        log.debug(" baseline title  {} is  the node {} {} ", baselineTitle, baselineDao.getSourcePath(), baselineName);

        // A refresh always overwrites the existing baseline.
        boolean overwrite = true;

        log.debug(" getting creation criteria {} {} ", baselineDao.getSourcePath(), baselineName);

        // Reuses the selector and indirect-reference options stored when the baseline was first
        // created, so a refresh repeats the same criteria.
        BaselineCreationInfoDto baselineCreationInfoDto = baselineAsyncJobStatusService.readBaselineCreationCriteriaFromNode(session, "dxml-baseline-create-criteria",baselineNode);

        log.debug(" for path {}, baseline {}, selector string is {} and pick auto for indirect is {}  ", baselineDao.getSourcePath(), baselineName, baselineCreationInfoDto.getBaselineCreationSelector(), baselineCreationInfoDto.getPickAutoInDirectRefs());

        baselineAsyncJobResultDto = createDynamicBaseline(baselineDao.getSourcePath(), baselineCreationInfoDto.getBaselineCreationSelector(), baselineTitle,  baselineName, overwrite, baselineCreationInfoDto.getPickAutoInDirectRefs(), true , baselineCreationInfoDto.getOptionPickLabelIndirectRefs(), session,userid, isSync);
        long stopTime = System.nanoTime();
        log.debug("time take to create baseline {} {} {}", baselineDao.getSourcePath(), baselineName, (stopTime - startTime) /  1000000);

        return baselineAsyncJobResultDto;
    }

    /**
     *
     * @param sourcePath
     * @param selector
     * @param baselineTitle
     * @param overwrite
     * @param indirectPickAuto
     * @param session
     * @param userId
     * @return
     * @throws DxmlInvalidResourceException
     * @throws RepositoryException
     * @throws JSONException
     */
    public synchronized BaselineAsyncJobResultDto createDynamicBaseline(String sourcePath, String selector, String baselineTitle, String baselineName, boolean overwrite, boolean indirectPickAuto, boolean isDyanmic, boolean indirectPickLabel, Session session,String userId, boolean isSync)
            throws DxmlInvalidResourceException, RepositoryException, JSONException {
        RetriableRepoOps<BaselineAsyncJobResultDto> retriableRepoOps = new RetriableRepoOps<>(session);
        // The whole check, mark, process, unmark sequence runs inside one retried commit; any
        // exception is wrapped so the retry helper sees a RepositoryException.
        Optional<BaselineAsyncJobResultDto> dynamicBaselineCreateResult = retriableRepoOps.commitWithRetry(
                () -> {
                    try {
                        log.debug(" starting to create the dynamic baseline {} {}  ", sourcePath, baselineName);

                        // Refuses to start while another run holds the marker for this map and
                        // baseline.
                        if (isBaselineMarkedForProcessing(sourcePath, baselineName, session)) {
                            String error = String.format("Baseline is already marked for processing %s for map path and baselinename %s", sourcePath, baselineName);
                            log.debug("Error {}", error);
                            throw new DxmlResourceNotFoundException(sourcePath, "Baseline", error);
                        }

                        log.debug(" marking the baseline as processing {} {}  ", sourcePath, baselineName);

                        markBaselineForProcessing(sourcePath, baselineName, session);

                        log.debug(" process the creation {} {}  ", sourcePath, baselineName);

                        BaselineAsyncJobResultDto baselineAsyncJobResultDto;
                        try {
                            baselineAsyncJobResultDto = processCreateBaselineJob(sourcePath, selector, baselineTitle, baselineName, overwrite, indirectPickAuto, true, indirectPickLabel,  session, userId, isSync);
                        } finally {
                            // Unmarking runs even if processing throws, so the marker is not left
                            // set to "true" blocking later runs of this baseline.
                            unMarkBaselineForProcessing(sourcePath, baselineName, session);
                        }

                        return baselineAsyncJobResultDto;
                    } catch (Exception e) {
                        throw new RepositoryException("Failed to create dynamic baseline", e);
                    }
                }
        );
        // Null when the retried commit yields no result.
        return dynamicBaselineCreateResult.isPresent() ? dynamicBaselineCreateResult.get() : null;
    }

    /**
     * Get the future(s)
     * @param jobid
     * @return
     */
    public CompletableFuture<?>[] getListOfFutures(String jobid){
        List<Runnable> tasks = new ArrayList<>();
        // A single progress task is queued for the job; the array form lets callers join on all
        // futures together.
        tasks.add(new BaselineCreateJobProgress (jobid, closableResourceFactory, baselineAsyncJobStatusService, true));

        CompletableFuture<?>[] futures = tasks.stream()
                .map(task -> CompletableFuture.runAsync(task, executorService))
                .toArray(CompletableFuture[]::new);

        return futures;
    }

    /**
     * Wait until all spawned threads complete
     * @param futures
     */
    public void joinAllThreads(CompletableFuture<?>[] futures){
        // Blocks the calling thread until every task finishes; a task failure is rethrown by join.
        CompletableFuture.allOf(futures).join();
    }


    /**
     * Function to process create baseline job.
     * @param sourcePath
     * @param selector
     * @param baselineTitle
     * @param baselineNameFromRequest
     * @param overwrite
     * @param indirectPickAuto
     * @param isDyanmic
     * @param session
     * @param userId
     * @return
     * @throws DxmlInvalidResourceException
     * @throws JSONException
     * @throws RepositoryException
     */
    public synchronized BaselineAsyncJobResultDto processCreateBaselineJob(String sourcePath, String selector, String baselineTitle, String baselineNameFromRequest,
                                                              boolean overwrite, boolean indirectPickAuto, boolean isDyanmic, boolean indirectPickLabel,  Session session,String userId, boolean isSync)
            throws DxmlInvalidResourceException, JSONException, RepositoryException {

        //Will give a create baseline message DTO, payload for the Async handler
        BaselineAsyncJobResultDto createJobMessage = baselineCreateService.createBaselineJob(sourcePath, selector, baselineTitle, baselineNameFromRequest,
                overwrite, indirectPickAuto, true, indirectPickLabel, session, userId);

        // In sync mode the caller waits for the job and gets the stored status with the built
        // baseline; otherwise the queued job message is returned at once.
        if (isSync) {
            log.debug(" waiting for process to complete  ");

            //Wait for the job progress task to finish before reading the job status.
            CompletableFuture<?>[] futures = getListOfFutures(createJobMessage.getJobId());
            joinAllThreads(futures);

            log.debug(" completed waiting for process to complete  ");
            List<String> jobids = new ArrayList<>(Arrays.asList(createJobMessage.getJobId()));
            new BaselineAsyncJobResultDao(null, jobids, false);

            QueryManager queryManager = session.getWorkspace().getQueryManager();
            // Save and refresh so the query below sees status written by the progress task through
            // other sessions.
            session.save();
            session.refresh(true);
            List<BaselineAsyncJobResultDto> baselineCreateDtos = baselineAsyncJobStatusService.getBaselineJobStatus(jobids, session, queryManager);

            // Only the first status entry is used, since a single job id was queried.
            if (baselineCreateDtos.size() > 0) {
                BaselineAsyncJobResultDto baselineAsyncJobResultDto = baselineCreateDtos.get(0);

                BaselineDao baselineDao = new BaselineDao(sourcePath, baselineNameFromRequest, false);
                baselineDao.setCreateIfMissing(true);
                baselineDao.setBaselineName(baselineNameFromRequest);

                BaselineDto baselineDto = baselineObjectService.getBaselineObject(baselineDao, session);

                // A missing baseline object after the job completed is reported as invalid rather
                // than returned empty.
                if (baselineDto.getBaseline() != null) {

                    baselineAsyncJobResultDto.setBaselineName(baselineNameFromRequest);
                    baselineAsyncJobResultDto.setBaseline(baselineDto.getBaseline());
                    return baselineAsyncJobResultDto;
                } else {
                    log.debug("baseline is invalid for source {} and baseline {}", sourcePath, baselineNameFromRequest);
                    throw  new DxmlInvalidResourceException(" baseline is invalid  for " + sourcePath + " source and baseline {}" + baselineNameFromRequest);
                }

            } else {
                log.debug("No status object found for {} source and baseline {}", sourcePath, baselineNameFromRequest);
                throw  new DxmlInvalidResourceException("No status object found for " + sourcePath + " source and baseline " + baselineNameFromRequest);
            }

        } else {
            log.debug("sending create job message with stat {}", createJobMessage.getJobStatus());
            return  createJobMessage;
        }

    }
}
