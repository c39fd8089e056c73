/*
 * Creates a DITA map from a template, either within the caller's request or as a Sling job when
 * the template pulls in many topic templates. startDitamapCreation validates the template path and
 * counts the distinct topic-template dependencies reachable from it. It compares that count with a
 * configured threshold to choose between createDitamap and startCreateDitamapJob. On the job path,
 * CreateDitamapJobConsumer later runs createDitamap with the stored properties, and
 * getDitamapCreationJobStatus maps the job's state and result message back into a response the
 * client can poll.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.fmdita.common.DxmlUtilityService;
import com.adobe.fmdita.ditamaputils.MapTemplateInitialiser;
import com.adobe.fmdita.profiles.states.Profile;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.service.XmlEditorConfigService;
import com.adobe.fmdita.xmleditor.dto.CreateDitamapRequestDTO;
import com.adobe.fmdita.xmleditor.dto.CreateDitamapResponseAndStatusCodeDTO;
import com.adobe.fmdita.xmleditor.dto.CreateDitamapResponseDTO;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.core.exception.UUIDExistsException;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = CreateDitamapService.class)
public class CreateDitamapService {

    @Reference
    private JobManager jobManager;

    @Reference
    MapTemplateInitialiser mapTemplateInitialiser;

    @Reference
    DxmlUtilityService dxmlUtilityService;

    @Reference
    XmlEditorConfigService xmleditorutil;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Returns status 201 with the edit path when the map was built in this request, or 202 with
     * only a job id when the work was queued. A missing session, or a blank or absent template
     * path, stops the method before any map is built.
     */
    public CreateDitamapResponseAndStatusCodeDTO startDitamapCreation(CreateDitamapRequestDTO createDitamapRequestDTO, ResourceResolver resourceResolver) throws RepositoryException, UUIDExistsException, ApplicationException, UnsupportedEncodingException {
        Session session = resourceResolver.adaptTo(Session.class);
        String name = createDitamapRequestDTO.getName();
        String title = createDitamapRequestDTO.getTitle();
        String parentPath = createDitamapRequestDTO.getParent();
        String templatePath = createDitamapRequestDTO.getTemplate();
        String redirectPath = createDitamapRequestDTO.getRedirectPath();
        if (session == null){
            logger.warn("Error while creating new ditamap, could not obtain Session object.");
            throw new RepositoryException("Error while creating new ditamap, could not obtain Session object.");
        }

        // isBlank is checked first so nodeExists is never called with a null or empty path.
        if (StringUtils.isBlank(templatePath) || !session.nodeExists(templatePath)){
            logger.error("Invalid template path: {}", templatePath);
            throw new GuidesException(String.format("Invalid template path %s", templatePath));
        }

        CreateDitamapResponseDTO responseDTO;
        int statusCode;
        if (isAsyncOperation(templatePath, session)) {
            logger.debug("starting ditamap creation job for {}", name);
            responseDTO = startCreateDitamapJob(name, title, parentPath, templatePath, redirectPath);
            statusCode = 202;
        } else {
            logger.debug("creating ditamap {} as it is a synchronous operation", name);
            responseDTO = createDitamap(name, title, parentPath, templatePath, redirectPath, resourceResolver, session);
            statusCode = 201;
        }
        return new CreateDitamapResponseAndStatusCodeDTO(responseDTO, statusCode);
    }

    public CreateDitamapResponseDTO createDitamap(String name, String title, String parentPath, String templatePath, String redirectPath, ResourceResolver resourceResolver, Session session) throws RepositoryException, UUIDExistsException, ApplicationException, UnsupportedEncodingException {
        String newTopicPath = mapTemplateInitialiser.createMapWithDependencies(name, title, parentPath, templatePath, resourceResolver);
        // The new map's path is URL-encoded into the src query parameter. For example,
        // /content/dam/maps/a b.ditamap becomes %2Fcontent%2Fdam%2Fmaps%2Fa+b.ditamap after src=.
        String editPath = (new StringBuilder("/libs/fmdita/clientlibs/xmleditor/page.html?src=")).append(URLEncoder.encode(newTopicPath, "UTF-8")).toString();
        setDocStates(newTopicPath, parentPath, session);
        return new CreateDitamapResponseDTO(editPath, redirectPath);
    }

    /**
     * Looks up the profile governing parentPath and sets the new map's document state to that
     * profile's start state.
     */
    public void setDocStates(String newTopicPath, String parentPath, Session session) throws RepositoryException {
        Profile ownProfile = ProfileService.getProfileByPath(parentPath, session);
        ProfileService.setdocstates(new String[] {newTopicPath}, ownProfile.start, session, true);
    }

    private boolean isAsyncOperation(String templatePath, Session session) throws RepositoryException {
        Node mapTemplateNode = session.getNode(templatePath);
        Set<String> referredAssetsSet = getDependenciesToBeCreated(session, mapTemplateNode);
        logger.debug("number of dependencies to be created are {}", referredAssetsSet.size());
        // The threshold comes from the xmleditor.asyncmapcreation setting and falls back to 5 when
        // that setting is missing or not an integer. With the default, 4 dependencies run
        // synchronously and 5 or more go to a job.
        Integer maxDependencies = PropertiesUtil.toInteger(xmleditorutil.getConfig("xmleditor.asyncmapcreation"), 5);
        if (referredAssetsSet.size() >= maxDependencies){
            return true;
        }
        return false;
    }

    /**
     * Walks the template with the initialiser's own node filter and visitor, which fill
     * dependantMapTemplates with lists of referenced paths, and keeps only the paths that are
     * topic templates. The set counts each path once: two map templates both referring to t1, plus
     * one referring to t2, give a count of 2.
     */
    private Set<String> getDependenciesToBeCreated(Session session, Node mapTemplateNode) {
        logger.debug("checking number of dependencies to be created for ditamap");
        Map<String, List<String>> dependantMapTemplates = new HashMap<>();
        dxmlUtilityService.getdependencies(mapTemplateInitialiser.getNodeFilter(), mapTemplateInitialiser.getNodeVisitor(dependantMapTemplates), mapTemplateNode);
        Set<String> referredAssetsSet = new HashSet<>();
        for(Map.Entry<String, List<String>> dependantMapTemplate : dependantMapTemplates.entrySet()) {
            List<String> dependencies = dependantMapTemplate.getValue();
            for (String dependency : dependencies) {
                if (mapTemplateInitialiser.isTopicTemplatePath(dependency, session) && !referredAssetsSet.contains(dependency)){
                    referredAssetsSet.add(dependency);
                }
            }
        }
        return referredAssetsSet;
    }

    /**
     * The property keys and the topic guides/createditamap must match what
     * CreateDitamapJobConsumer reads and listens on. Otherwise the job is not picked up, or it
     * runs with null fields.
     */
    public CreateDitamapResponseDTO startCreateDitamapJob(String name, String title, String parentPath, String templatePath, String redirectPath) {
        Map<String, Object> props = new HashMap<>();
        props.put("name", name);
        props.put("title", title);
        props.put("parentPath", parentPath);
        props.put("templatePath", templatePath);
        props.put("redirectPath", redirectPath);
        Job job = jobManager.addJob("guides/createditamap", props);
        logger.debug("started ditamap creation job {}", job.getId());
        // The immediate response carries only the STARTED status and the job id. The edit and
        // redirect paths are filled in later by getDitamapCreationJobStatus.
        return new CreateDitamapResponseDTO(CreateDitamapResponseDTO.Status.STARTED, job.getId(), null, null, null);
    }

    /**
     * Translates a job id into a polling response. Queued, active and stopped jobs report
     * INPROGRESS. Error, dropped and given-up jobs report ERROR with the job's result message, and
     * an unknown id reports MISSING.
     */
    public CreateDitamapResponseDTO getDitamapCreationJobStatus(String jobId) {
        Job job = jobManager.getJobById(jobId);
        CreateDitamapResponseDTO.Status status;
        String errorMessage = null;
        String editPath = null;
        String redirectPath = null;
        if (job != null) {
            Job.JobState jobState = job.getJobState();
            if (jobState.equals(Job.JobState.ACTIVE)
                    || jobState.equals(Job.JobState.QUEUED)
                    || jobState.equals(Job.JobState.STOPPED)) {
                status = CreateDitamapResponseDTO.Status.INPROGRESS;
            } else if (jobState.equals(Job.JobState.ERROR)
                    || jobState.equals(Job.JobState.DROPPED)
                    || jobState.equals(Job.JobState.GIVEN_UP)) {
                status = CreateDitamapResponseDTO.Status.ERROR;
                errorMessage = job.getResultMessage();
            } else {
                // Any other state is treated as success. The result message is parsed as the JSON
                // written by CreateDitamapJobConsumer to recover editPath and redirectPath.
                status = CreateDitamapResponseDTO.Status.SUCCEED;
                CreateDitamapResponseDTO resp = new Gson().fromJson(job.getResultMessage(), CreateDitamapResponseDTO.class);
                editPath = resp.getEditPath();
                redirectPath = resp.getRedirectPath();
            }
        } else {
            status = CreateDitamapResponseDTO.Status.MISSING;
        }
        return new CreateDitamapResponseDTO(status, jobId, errorMessage, editPath, redirectPath);
    }
}
