/*
 * Reports DITA files whose post-processing is queued or has failed, and starts reprocessing for
 * chosen files. A report works either for a map, through its references, or for a folder, through
 * QueryBuilder queries. Queued files come from pending Sling jobs, from assets marked unProcessed,
 * and from the last reprocess batch. That batch is tracked in the single node
 * /var/dxml/postprocessReport. runPostProcessing writes the batch's paths and queue times there
 * with an ACTIVE status, and getUpdatedPathsFromPostProcessJob later removes the finished files,
 * rewriting the list or marking the batch SUCCEEDED once none remain.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.aem.guides.utils.ReportUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.ItemType;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.postprocess.PathFilteredPostProcess;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.xmleditor.dto.PostProcessReportDto;
import com.adobe.fmdita.xmleditor.dto.PostProcessResultDto;
import com.adobe.fmdita.xmleditor.enums.ReportType;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.search.PredicateGroup;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.Job.JobState;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = PostProcessReportService.class, property = {
	    Constants.SERVICE_DESCRIPTION + "=Fetches post process status of files pending/failed",
	    Constants.SERVICE_VENDOR + "=Adobe"
		})
public class PostProcessReportService {
    // Property names on the tracking node: the JSON list of tracked files, the batch status and
    // the batch start time.
    private static final String FILES_INFO = "filesInfo";
    private static final String JOB_STATUS = "jobStatus";
    private static final String JOB_START_TIME = "jobStartTime";

    @Reference
    private ReportUtils utils;

    @Reference
    private JsonUtils jsonUtils;

    @Reference
    private ReProcessAssetHandler reProcessAssetHandler;

    @Reference
    JobManager jobManager;

    @Reference
    private PathFilteredPostProcess pathFilteredPostProcess;

    @Reference
    private ReportUtils reportUtils;
	
	private static final Logger log = LoggerFactory.getLogger(PostProcessReportService.class);
	
	// A non-blank mapPath selects map mode, and folderPath, startTime and reportType are then not
	// used. A repository error is logged and the rows built so far are returned.
	public List<PostProcessReportDto> getPostProcessReport(String mapPath, String folderPath, String startTime, ReportType reportType, Session session) {
        log.debug("Fetching post processed report for folder: {} startTime {}", folderPath, startTime);
        List<PostProcessReportDto> dtos = new ArrayList<>();
        Set<String> paths = new HashSet<>();
		try {
            if(StringUtils.isNotBlank(mapPath)) {
               buildDTOForMapReferences(mapPath, session, dtos, paths);
            } else 
               buildDTOForPathReferences(folderPath, startTime, reportType, session, dtos);
		} catch (RepositoryException e) {
			log.error("Error while fetching post processed report for folder: {} startTime {}",folderPath,startTime,e);
		}
		return dtos;
	}

    private void buildDTOForPathReferences(String folderPath, String startTime, ReportType reportType, Session session, List<PostProcessReportDto> dtos) throws RepositoryException {
        // With ALL, the queued rows are added before the failed rows.
        if (reportType.equals(ReportType.ALL)|| reportType.equals(ReportType.QUEUED) ) {
            // Paths taken from jobs and from the tracked batch are not limited to folderPath. Only
            // the unProcessed query adds the folder bound.
            Set<String> paths = getQueuedFilesFromJobs(session);
            Map<String, String> queryPredicates = getQueryPredicatesForPendingPostProcessed(folderPath);
            PredicateGroup group = PredicateGroup.create(queryPredicates);
            paths.addAll(utils.executeQueryAndReturnPathResult(group, session));
            dtos.addAll(buildPostProcessReport(paths, ReportType.QUEUED, false, session));
        }
        if (reportType.equals(ReportType.ALL)|| reportType.equals(ReportType.FAILED) ) {
            Map<String, String> queryPredicates = getQueryPredicatesForFailedPostProcessed(folderPath, startTime);
            PredicateGroup group = PredicateGroup.create(queryPredicates);
             Set<String> paths = utils.executeQueryAndReturnPathResult(group, session);
            Set<String> ignoredPaths = pathFilteredPostProcess.getIgnoredPaths(session);
            // Failed paths that start with any ignored prefix are dropped. For example, the
            // ignored prefix "/content/dam/a" removes "/content/dam/a/t.dita".
            paths=paths.stream().filter(path -> ignoredPaths.stream().noneMatch(path::startsWith)).collect(Collectors.toSet());
            dtos.addAll(buildPostProcessReport(paths, ReportType.FAILED, false, session));
        }
    }

    // The map and everything it references are checked with isMapReference set, so only nodes that
    // are unProcessed or carry fmErrors become rows. Job and batch paths inside that set are then
    // added as QUEUED rows.
    private void buildDTOForMapReferences(String mapPath, Session session, List<PostProcessReportDto> dtos, Set<String> paths) {
        Set<String> mapReferences = reportUtils.getReferences(mapPath, session, false, new ItemType[]{ItemType.DITAMAP, ItemType.DITATOPIC});
        mapReferences.add(mapPath);
        dtos.addAll(buildPostProcessReport(mapReferences, ReportType.FAILED, true, session));
        getQueuedFilesFromJobs(session).stream().filter(mapReferences::contains).forEach(paths::add);
        dtos.addAll(buildPostProcessReport(paths, ReportType.QUEUED, false, session));
    }

    private Set<String> getQueuedFilesFromJobs(Session session) {
        Set<String> pendingPaths = new HashSet<>();
        // Post-process job payloads point at the original rendition's content node, so the suffix
        // is cut off to get the asset path. For example,
        // "/content/dam/t.dita/jcr:content/renditions/original/jcr:content" becomes
        // "/content/dam/t.dita".
        getPendingJobFromEventTopic("com/adobe/dxml/postprocess").stream().map(job -> job.getProperty("payload").toString().replace("/jcr:content/renditions/original/jcr:content", "")).forEach(pendingPaths::add);
        // Update-asset workflow jobs carry their target in a different property, ending at the
        // original rendition, so a shorter suffix is removed.
        getPendingJobFromEventTopic("com/adobe/granite/workflow/transient/job/var/workflow/models/dam/update_asset").stream().map(job -> job.getProperty("transient.workflowDataPayload").toString().replace("/jcr:content/renditions/original", "")).forEach(pendingPaths::add);
        // This call can rewrite or close the tracking node as a side effect.
        pendingPaths.addAll(getUpdatedPathsFromPostProcessJob(session));
        return pendingPaths;
    }

    // True only when dam:assetState exists and equals "unProcessed" exactly. A missing property
    // gives false.
    private boolean isUnprocessedNode(Node contentNode) throws RepositoryException {
        if(contentNode.hasProperty("dam:assetState") && StringUtils.equals(contentNode.getProperty("dam:assetState").getString(), "unProcessed")) {
            return true;
        }
        return false;
    }

    // In map mode, a row is reported as QUEUED when its node is unProcessed. Other rows keep the
    // given reportType.
    public List<PostProcessReportDto> buildPostProcessReport(Set<String> pathList, ReportType reportType, boolean isMapReference, Session session){
        List<PostProcessReportDto> results = new ArrayList<>();
        log.debug("Fetching post processed report for path size: {}", pathList.size());
        for(String path : pathList){
           
            try {
                Node node = session.getNode(path);
                // A node with no jcr:content throws here, and the path is logged and skipped.
                Node contentNode = node.getNode("jcr:content");
                ReportType rowType = reportType;
                if (isMapReference) {
                    if (isUnprocessedNode(contentNode))
                        rowType = ReportType.QUEUED;
                    else if (!contentNode.hasProperty("fmErrors"))
                        continue;
                }
                PostProcessReportDto dto = new PostProcessReportDto();
                dto.setPath(path).setFileName(node.getName());
                // The title lookup can throw ApplicationException, which is caught below and skips
                // this row.
                dto.setTitle(MiscUtils.getTitle(node));
                if(contentNode.hasProperty("jcr:lastModifiedBy")) {
                    dto.setLastModifiedBy(contentNode.getProperty("jcr:lastModifiedBy").getString());
                }
                if(contentNode.hasProperty("fmErrors")) {
                    dto.setErrorInfo(contentNode.getProperty("fmErrors").getString());
                }
                // jcr:lastModified is read without a check, so a node without it throws and
                // produces no row.
                dto.setLastModifiedTime(contentNode.getProperty("jcr:lastModified").getString());
                dto.setReportType(rowType);
                results.add(dto);
            } catch (RepositoryException | ApplicationException e) {
               log.error("Exception occurred while fetching node details for post process report", e);
            }

        }
        return results;
    }

    // The query matches dam:Asset nodes under the folder whose names end in .dita, .xml or
    // .ditamap and whose content has fmErrors. A p.limit of -1 lifts the QueryBuilder result
    // limit. The modification-date lower bound is added only when startTime is non-empty.
    private Map<String, String> getQueryPredicatesForFailedPostProcessed(String folderPath, String startTime) {
        Map<String, String> queryPredicates = new HashMap<>();
        queryPredicates.put("path", folderPath);
        queryPredicates.put("p.limit", "-1");
        queryPredicates.put("type", "dam:Asset");
        queryPredicates.put("group.p.or", "true");
        queryPredicates.put("group.1_nodename", "*.dita");
        queryPredicates.put("group.2_nodename", "*.xml");
        queryPredicates.put("group.3_nodename", "*.ditamap");
        queryPredicates.put("property", "jcr:content/fmErrors");
        queryPredicates.put("property.operation", "exists");
        if (StringUtils.isNotEmpty(startTime)) {
            queryPredicates.put("daterange.property", "jcr:content/jcr:lastModified");
            queryPredicates.put("daterange.lowerBound", startTime);
        }
        return queryPredicates;
    }

    // Uses the same file-name filter as the failed query, but matches dam:assetState equal to
    // unProcessed and has no date bound.
    private Map<String, String> getQueryPredicatesForPendingPostProcessed(String folderPath) {
        Map<String, String> queryPredicates = new HashMap<>();
        queryPredicates.put("path", folderPath);
        queryPredicates.put("p.limit", "-1");
        queryPredicates.put("type", "dam:Asset");
        queryPredicates.put("property", "jcr:content/dam:assetState");
        queryPredicates.put("property.value", "unProcessed");
        queryPredicates.put("group.p.or", "true");
        queryPredicates.put("group.1_nodename", "*.dita");
        queryPredicates.put("group.2_nodename", "*.xml");
        queryPredicates.put("group.3_nodename", "*.ditamap");
        return queryPredicates;
    }
    
    // Missing nodes are skipped with a warning. Cloud environments use the reprocess handler, and
    // other environments start the DAM update workflow.
    public void runPostProcessing(List<String> paths, Session session) {
        List<PostProcessResultDto> dtoList = new ArrayList<>();
        for(String path : paths) {
            try {
                if(!session.nodeExists(path)) {
                    log.warn("Node does not exist for path: {}",path);
                    continue;
                }
                // The queue time is taken before the trigger. A later jcr:lastModified on the file
                // then signals that processing finished.
                PostProcessResultDto dto = new PostProcessResultDto(path, System.currentTimeMillis());
                if(Environment.isCLOUD()){
                    reProcessAssetHandler.startReprocessHandler(session,path);
                }else{
                    reProcessAssetHandler.triggerDamUpdateWorkflow(session, path);
                }
                dtoList.add(dto);
            }catch (RepositoryException e) {
                log.error("RepositoryException occurred while adding post process job info", e);
            }
            // This runs after every path, so the tracking node is rewritten with the list so far
            // and its status and start time are reset each time. An empty paths list writes
            // nothing.
            addJobStartInfo(dtoList,session);
        }
    }

    // Overwrites any earlier batch on the node, creating the node if needed. The start time is
    // written with milliseconds and a zone offset.
    private void addJobStartInfo(List<PostProcessResultDto> resultDto, Session session) {
        try {
            Node node = JcrUtils.getOrCreateByPath("/var/dxml/postprocessReport", JcrConstants.NT_UNSTRUCTURED, session);
            node.setProperty(FILES_INFO, jsonUtils.getJson(resultDto));
            node.setProperty(JOB_STATUS, JobState.ACTIVE.toString());
            node.setProperty("userId", session.getUserID());
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            Date date = new Date();
            node.setProperty(JOB_START_TIME, dateFormat.format(date));
            session.save();
        } catch (RepositoryException e) {
            log.error("Exception occurred while adding post process job info", e);
        }
    }

    // Replaces only the file list. The status keeps its current value.
    private void updateJobStartInfo(String jobInfo, Session session) {
        try {
            Node node = session.getNode("/var/dxml/postprocessReport");
            node.setProperty(FILES_INFO, jobInfo);
            session.save();
        } catch (RepositoryException e) {
            log.error("Exception occurred while updating post process job info", e);
        }
    }

    // The empty list together with SUCCEEDED makes later reads return at once.
    private void markJobComplete(Session session){
        try {
            Node node = session.getNode("/var/dxml/postprocessReport");
            node.setProperty(JOB_STATUS, JobState.SUCCEEDED.toString());
            node.setProperty(FILES_INFO, "");
            session.save();
        } catch (RepositoryException e) {
            log.error("Exception occurred while marking post process job", e);
        }
    }

    // False when the node or the status property is missing, when the node cannot be read, or when
    // the status is anything other than SUCCEEDED, such as ACTIVE.
    public boolean checkIfJobIsCompleted(Session session) {
        try {
            Node node = session.getNode("/var/dxml/postprocessReport");
            if(!node.hasProperty(JOB_STATUS)){
                return false;
            }
            return node.getProperty(JOB_STATUS).getString().equals(JobState.SUCCEEDED.toString());
        } catch (RepositoryException e) {
            log.error("Exception occurred while fetching post process job status", e);
            return false;
        }
    }

    // A file counts as still pending while its queue time is not earlier than its last
    // modification. For example, a queue time of 1000 ms with lastModified 1500 ms is finished and
    // dropped, while lastModified 800 ms keeps the file pending. A missing tracking node makes
    // getNode throw, and the error is logged, so an empty set is returned.
    public Set<String> getUpdatedPathsFromPostProcessJob(Session session) {
        Set<String> paths = new HashSet<>();
        if(checkIfJobIsCompleted(session)){
            return paths;
        }
        try {
            Node node = session.getNode("/var/dxml/postprocessReport");
            if (node.hasProperty(FILES_INFO)) {
                String fileInfo = node.getProperty(FILES_INFO).getValue().getString();
                // A blank list means nothing is left to track, so the batch is closed.
                if(StringUtils.isBlank(fileInfo)){
                    markJobComplete(session);
                    return paths;
                }
                List<PostProcessResultDto> dtoList = jsonUtils.getObjectFromJsonString(fileInfo, new TypeReference<ArrayList<PostProcessResultDto>>() { });
                List<PostProcessResultDto> unProcessedDto = new ArrayList<>();
                for(PostProcessResultDto postProcessResultDto: dtoList) {
                    String path = postProcessResultDto.getPath();
                    long time = postProcessResultDto.getQueuedTime();
                    // A tracked file that was deleted or has no last-modified time is dropped
                    // from the list.
                    if(!session.nodeExists(path) || !session.getNode(path).hasProperty("jcr:content/jcr:lastModified")) {
                        log.debug("File {} is no longer tracked for post processing",path);
                        continue;
                    }
                    long lastModifiedTime = session.getNode(path).getProperty("jcr:content/jcr:lastModified").getDate().getTimeInMillis();
                    if(time < lastModifiedTime) {
                        log.debug("Post processing for file {} is completed",path);
                        continue;
                    }
                    paths.add(path);
                    unProcessedDto.add(postProcessResultDto);
                }
                // The batch is closed when no file is left. Otherwise only the still-pending
                // entries are written back, so the next call rechecks fewer files.
                if(paths.isEmpty()){
                    markJobComplete(session);
                } else {
                    updateJobStartInfo(jsonUtils.getJson(unProcessedDto), session);
                }
            }
            session.save();
        } catch (RepositoryException e) {
            log.error("Exception occurred while adding post process job info", e);
        } catch (JsonProcessingException e) {
            log.error("Parsing exception",e);
        }
        return paths;
    }


    // Package-private lookup of every job of a topic with the ALL query type. A limit of 0 asks
    // JobManager for all matching jobs.
    Collection<Job> getPendingJobFromEventTopic(String topicPath) {
        return jobManager.findJobs(JobManager.QueryType.ALL, topicPath, 0L);
    }
}
