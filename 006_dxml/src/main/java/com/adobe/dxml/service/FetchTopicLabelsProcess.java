/*
 * Gathers every version label found on a map's paths and on the paths they reference, once for
 * static and once for dynamic baseline references, and stores the outcome in a temporary job node.
 * A caller sets the resolver, process id and map path before calling run, which closes the
 * resolver when it finishes. run resolves references with the latest version selector and merges
 * each reference list's labels into a case-insensitive sorted set. It then writes a SUCCESS
 * result, or a FAILURE result with a message, through saveTempNode under the same base path and
 * binary property list that TempNodeJobStatusFetcher reads.
 */
package com.adobe.dxml.service;

import com.adobe.dxml.Dao.BaselineReferenceDao;
import com.adobe.dxml.dto.BaselineReferenceDto;
import com.adobe.dxml.dto.BlStatusReponseDto;
import com.adobe.dxml.dto.TopicLabelsResultDto;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.guides.core.exception.GuidesException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Created through a component factory, so each instance carries its own resolver, process id and
 * map for a single run.
 */
@Component(factory = "getAllTopicLabelsFactory")
public class FetchTopicLabelsProcess implements Runnable {


    /**
     * Properties written and read as binary rather than plain strings; only the message is listed,
     * since it holds the whole serialized result.
     */
    public static final List<String> BINARY_PROPERTIES = Arrays.asList(
            "dxml-baseline-job-message"
    );

    @Reference
    BaselineReferenceService baselineReferenceService;

    @Reference
    BaselineUtils baselineUtils;
    private Gson gson;

    @Reference
    BaselineAsyncJobStatusService baselineAsyncJobStatusService;

    @Activate
    public void activate() {
        this.gson = new Gson();
    }

    public ResourceResolver getResolver() {
        return resolver;
    }

    /**
     * Setters return this for chaining; run closes the resolver, so an instance should not be run
     * again with the same resolver.
     */
    public FetchTopicLabelsProcess setResolver(ResourceResolver resolver) {
        this.resolver = resolver;
        return this;
    }

    private ResourceResolver resolver;

    public String getProcessId() {
        return processId;
    }

    public FetchTopicLabelsProcess setProcessId(String processId) {
        this.processId = processId;
        return this;
    }

    private String processId;

    public String getMap() {
        return map;
    }

    public FetchTopicLabelsProcess setMap(String map) {
        this.map = map;
        return this;
    }

    /**
     * Repository path of the map to scan; run records a failure and stops if no node exists there.
     */
    private String map;


    private static final Logger log = LoggerFactory.getLogger(FetchTopicLabelsProcess.class);

    @Override
    public void run() {

        // Declared outside the try so the catch block can still hand the session to handleFailure.
        Session session = resolver.adaptTo(Session.class);

        String path = getMap();

        try {
            session = resolver.adaptTo(Session.class);

            if (!session.nodeExists(path)) {
                handleFailure("Error: Path does not exist: " + path, session);
                return;
            }

            List<String> errorFiles = new ArrayList<>();
            VersionSelector selector = baselineReferenceService.getLatestVersionSelector(session);

            // Both calls share one errorFiles list and differ only in the last flag, so an error
            // from either lookup fails the whole job, but only after both have run.
            List<BaselineReferenceDao> baselineReferenceDaos = baselineReferenceService.prepareListOfPathsWithSelectorString(path, selector, session);

            List<BaselineReferenceDto> baselineReferenceDtoListStatic = baselineReferenceService.getReferencesForPaths(baselineReferenceDaos, errorFiles, session, resolver, false);
            List<BaselineReferenceDto> baselineReferenceDtoListDynamic = baselineReferenceService.getReferencesForPaths(baselineReferenceDaos, errorFiles, session, resolver, true);

            if (!errorFiles.isEmpty()) {
                handleFailure("baseline fetch all topic labels job failed, Error in given path, path does not exists : " + path, session);
                return;
            }

            Set<String> topicLabels = fetchTopicLabels(baselineReferenceDtoListStatic, session);
            Set<String> topicLabelsDynamic = fetchTopicLabels(baselineReferenceDtoListDynamic, session);

            TopicLabelsResultDto topicLabelsResultDto = new TopicLabelsResultDto().setStaticBLLabels(topicLabels).setDynamicBLLabels(topicLabelsDynamic);

            saveJobResult(topicLabelsResultDto, session);
        } catch (final Exception e) {
            handleFailure(e.getMessage(), session);
        } finally {
            // Closed in every outcome, which also ends use of the session adapted from it.
            if (resolver != null) {
                resolver.close();
            }
        }
    }

    /**
     * Logs and stores the message as a FAILURE result; a failure to store is only logged, so it
     * never replaces the original error.
     */
    private void handleFailure(String errorMsg, Session session) {
        log.error(errorMsg);
        try {
            BlStatusReponseDto jobResult = new BlStatusReponseDto()
                    .setStatus(BaselineNotificationUtils.Status.FAILURE)
                    .addResult(errorMsg);
            saveTempNode(jobResult, session, this.processId, this.resolver.getUserID());
        } catch (Exception e) {
            log.warn("Failed to save failure state", e);
        }
    }

    /**
     * Unlike handleFailure this rethrows, letting run's catch record a FAILURE result instead of
     * leaving no result at all.
     */
    private void saveJobResult(TopicLabelsResultDto topicLabelsResultDto, Session session) {
        try {
            BlStatusReponseDto jobResult = new BlStatusReponseDto()
                    .setStatus(BaselineNotificationUtils.Status.SUCCESS)
                    .addResult(topicLabelsResultDto);
            saveTempNode(jobResult, session, this.processId, this.resolver.getUserID());
        } catch (Exception e) {
            log.error("Failed to save job result", e);
            throw new GuidesException("Failed to save job result");
        }
    }


    /**
     * Builds one flat path list: each DTO's source path followed by its reference paths, with UUID
     * references turned into paths through UuidUtils. The labels of all paths go into a TreeSet
     * ordered case-insensitively, so "Final", "final" and "FINAL" collapse to whichever came first
     * and the result comes out sorted. Any RepositoryException from one path aborts the whole job.
     */
    private Set<String> fetchTopicLabels(List<BaselineReferenceDto> baselineReferenceDtoList, Session session) throws RepositoryException {
        List<String> sourcePaths = baselineReferenceDtoList.stream().flatMap(
                baselineReferenceDto ->
                        Stream.concat(
                                Stream.of(baselineReferenceDto.getSourcePath()),
                                baselineReferenceDto.getRefs().stream().map(ref -> (ref instanceof UuidReference) ?
                                        UuidUtils.getPathFromUUID(ref.getResourcePath(), session) :
                                        ref.getResourcePath())
                        )
        ).collect(Collectors.toList());

        Set<String> topicLabels = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String currentPath : sourcePaths) {
            log.debug("getting labels for {} ", currentPath);
            // Sorting is not requested here because the TreeSet already orders and deduplicates
            // the labels.
            topicLabels.addAll(getAllVersionLabels(currentPath, session, false));
        }
        return topicLabels;
    }

    /**
     * Delegates to NodeUtils, logging the failing path at debug level before rethrowing so the
     * caller still sees the error.
     */
    public List<String> getAllVersionLabels(String path, Session session, boolean toSort) throws RepositoryException {
        try {
            return NodeUtils.getAllVersionLabels(path, session, toSort);
        } catch (RepositoryException e) {
            log.debug("error occured while getting labels for path  {}", path);
            throw e;
        }
    }


   /*
    * Creates a temporary node at the hardcoded path with required properties.
    * @param jobResult The BlStatusReponseDto object containing job details.
    * @param session The JCR session.
    * @throws RepositoryException If a repository error occurs.
    */

    public static void saveTempNode(BlStatusReponseDto jobResult, Session session,String processId, String userId) throws RepositoryException {

        // With no session or result nothing is written, and the caller is not told.
        if (session == null || jobResult == null) {
            log.warn("Invalid inputs for saving temp node: jobResult={}, session={}", jobResult, session);
            return;
        }

        // The process id becomes the path tail, so an id such as "a/b" yields nested nodes.
        String path = "/var/dxml/temp/topiclabels/" + processId;

        Node node;
        if (!session.nodeExists(path)) {
            // Creates any missing nodes on the path as nt:unstructured; the creation time is
            // stamped only here, so later writes to an existing node keep the first timestamp.
            NodeUtils.prepareFolders(session, path, "nt:unstructured");
            node = session.getNode(path);
            node.setProperty("created", System.currentTimeMillis());
        } else {
            node = session.getNode(path);
        }

        if (!session.nodeExists(path)) {
            node.setProperty("created", System.currentTimeMillis());
        }
        // Status comes from getJobStatus and the message from getResultsAsString; the message key
        // is in BINARY_PROPERTIES and so is stored as binary.
        Map<String, String> properties = new HashMap<>();
        properties.put("dxml-baseline-job-id", processId);
        properties.put("dxml-baseline-job-status", jobResult.getJobStatus());
        properties.put("dxml-baseline-job-type", "baseline-fetch-topic-labels");
        properties.put("dxml-baseline-job-user", userId);
        properties.put("dxml-baseline-job-message", jobResult.getResultsAsString());

        updateStatusProperties(node, session, properties);
    }

    /**
     * Updates properties using NodeUtils for type safety
     */

    public static void updateStatusProperties(Node node, Session session, Map<String, String> properties) {
        // Writes each entry as binary or as a plain property, then saves once, only when something
        // changed, so all status properties land together. Any error becomes a GuidesException and
        // leaves the session's unsaved changes in place.
        try {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                if (BINARY_PROPERTIES.contains(entry.getKey())) {
                    NodeUtils.setBinaryProperty(node, entry.getKey(), entry.getValue(), session);
                } else {
                    NodeUtils.setPropertySafe(node, entry.getKey(), entry.getValue());
                }
            }
            if (session.hasPendingChanges()) {
                session.save();
            }
        } catch (Exception e) {
            log.warn("Failed to update properties for node  {} ", node, e);
            throw new GuidesException("Failed to update properties for node  " + node);
        }
    }

}
