package com.adobe.fmdita.translationv2;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.FileUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.apache.jackrabbit.oak.commons.PathUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a Sling job consumer for the cleanup topic. Every outcome returns OK or CANCEL, never
 * FAILED, so a failed cleanup is not retried by the job manager.
 */
@Component(service = JobConsumer.class, property = "job.topics=com/adobe/guides/translation/cleanup")
public class TranslationCleanupJob implements JobConsumer {
    private static final Logger logger = LoggerFactory.getLogger(TranslationCleanupJob.class);
    private static final String CONTENT_PROJECT_ENDPOINT = "/content/projects";
    @Reference
    private ResourceResolverFactory resolverFactory;
    @Reference
    TranslationUtils translationUtils;
    @Reference
    InternalServerRequestProvider internalServerRequestProvider;

    /**
     * Stored in an instance field so getJobLog can add it to every log line. The component
     * instance is shared, so jobs processed at the same time can overwrite each other's value.
     */
    private String jobId;

    @Override
    @SneakyThrows
    public JobResult process(Job job) {
        // May be null. getJobLog then logs the text "null" and nothing else depends on it.
        jobId = job.getProperty("jobId",String.class);

        // Both sets are read without a null check. If a property is missing, the loop over it
        // throws, and the job falls to CANCEL.
        Set<String> translationOutputSrcBufferSet = job.getProperty("translationOutputSrcBufferSet", Set.class);
        Set<String> translationOutputBufferPathSet = job.getProperty("translationOutputBufferPathSet", Set.class);
        String jobPath = job.getProperty("jobPath", String.class);
        String jobNodePath = null;
        Node jobNode, projectFolderNode;
        jobNode = projectFolderNode = null;

        logger.info("Translation cleanup job started for translation job path {} {}",
                jobPath, getJobLog());
        
        try (ClosableResolver closableResolver = new ClosableResolver(resolverFactory,
                "fmdita-serviceuser")) {
            ResourceResolver loggedInResolver = closableResolver.getResolver();
            Session session = loggedInResolver.adaptTo(Session.class);
            jobNode = session.getNode(jobPath);
            jobNodePath = jobPath;
            //this node path will be used for disabling or deleting the project if required
            jobNodePath = jobNodePath.replace("/dashboard/gadgets/" + jobNode.getName(), "");
            projectFolderNode = translationUtils.getProjectFolderNodeFromJob(jobPath, session);

            //Source file nodes from translation buffer cleanup
            cleanSrcBufferNodes(translationOutputSrcBufferSet, session);

            //Output file nodes from translation buffer cleanup
            if(areAllBufferFoldersEmpty(translationOutputBufferPathSet, session)) {
                cleanOutputBufferNodes(translationOutputBufferPathSet, session);
            } else {
                logger.warn(
                        "Translation output buffer folder(s) is not empty for translation project {} {}",
                        jobNodePath, getJobLog());
            }

            // The delete flag is checked first, so when both flags are set the project is deleted
            // and never disabled.
            boolean disableProjectAfterCompletion = checkIfDisableProject(projectFolderNode);
            boolean deleteProjectAfterCompletion = checkIfDeleteProject(projectFolderNode);

            logger.info("Translation project {} with flag disableProjectAfterCompletion={} {}",
                    jobNodePath, disableProjectAfterCompletion,
                    getJobLog());

            logger.info("Translation project {} with flag deleteProjectAfterCompletion={} {}",
                    jobNodePath, deleteProjectAfterCompletion,
                    getJobLog());
            if (deleteProjectAfterCompletion) {
                // If the project is marked for deletion, delete the project.
                deleteTranslationProject(jobNodePath,session,loggedInResolver);
            } else if (disableProjectAfterCompletion) {
                // If the project is marked for disabling, disable the project.
                disableTranslationProject(jobNodePath, session);
            }
            //cleanup is completed successfully
            session.save();
            return JobResult.OK;
        } catch (RepositoryException re) {
            logger.error("Repository error while cleaning up translation project for job {} {}", jobPath, getJobLog() , re);
        } catch (Exception e) {
            logger.error("Error while cleaning up translation project {} {}", jobPath , getJobLog(), e);
        }
        return JobResult.CANCEL;

    }

    /**
     * This method removes nodes created for source buffer from translation output folder.
     * @param translationOutputSrcBufferSet  Set of source buffer paths to be removed
     * @param session Session of the user
     */
    void cleanSrcBufferNodes(Set<String> translationOutputSrcBufferSet, Session session) {
        try {
            for (String srcPath : translationOutputSrcBufferSet) {
                if(session.nodeExists(srcPath)) {
                    Node srcNode = session.getNode(srcPath);
                    srcNode.remove();
                }
            }
        } catch (RepositoryException re) {
            logger.error("Repository error while deleting source buffer files from translation output folder: {} {}", re.getMessage(), getJobLog());
            logger.debug("Repository error while deleting source buffer files from translation output folder: {} {}", re.getMessage(), getJobLog(), re);
        }
    }
    /**
     * Deletes a translation project after translation job.
     *
     * @param projectNodePath     The node in session to be deleted.
     * @param session             JCR session
     * @throws RepositoryException
     */
    void deleteTranslationProject(final String projectNodePath, final Session session, final ResourceResolver resolver)
            throws RepositoryException {
        // Removes every "/jcr:content" occurrence to get the project path posted to the projects
        // endpoint. The parent of that path is the project folder that may be removed afterwards.
        String projectPath = projectNodePath.replace("/jcr:content", "");
        logger.info("Project deletion started for path : {} {}", projectPath, getJobLog());
        Map<String, Object> params = new HashMap<>();
        params.put("path",projectPath);
        params.put("removeGroups",true);
        // Keys ending in "@Delete" follow the Sling POST convention. They let the flag be cleared
        // when the boolean is not sent.
        params.put("removeGroups@Delete","");
        params.put("deleteProjectAssetFolder",true);
        params.put("deleteProjectAssetFolder@Delete","");
        params.put("terminateProjectWorkflows",true);
        params.put("terminateProjectWorkflows@Delete","");
        params.put("_charset_","utf-8");
        params.put(":operation","projectdelete");
        // first: delete project
        try {
            InternalServerRequestProvider.InternalServerRequest request = internalServerRequestProvider.create()
                    .withResourceResolver(resolver)
                    .withPath(CONTENT_PROJECT_ENDPOINT)
                    .withParam(params)
                    .withMethod("POST")
                    .withCharacterEncoding(Charset.defaultCharset().name())
                    .withAcceptableResponse(HttpServletResponse.SC_OK);
            byte[] responseBody = request.call();
            String responseString = new String(responseBody, StandardCharsets.UTF_8);
            logger.info("Project deletion done for path {} {}", projectPath , getJobLog());
            logger.debug("Translation project {} deletion call response = {} {}",projectPath,responseString,getJobLog());
            //second: delete the folder, only if folder is empty
            String parentProjectFolderPath = PathUtils.getParentPath(projectPath);
            Node parentFolderNode = session.getNode(parentProjectFolderPath);
            // Removal only happens if nothing but a jcr:content child is left. Other projects in
            // the same folder keep the folder in place.
            if (isNodeEmpty(parentFolderNode)) {
                parentFolderNode.remove();
                logger.info("Deleted empty project folder {} {}", parentProjectFolderPath , getJobLog());
            }
        } catch (InternalServerRequestProvider.RequestException re) {
            logger.error("Translation project {} deletion failed with status code {} {}", projectPath,re.getApiStatus(),getJobLog(),re);
        }
    }

    /**
     * Disable a Translation project.
     *
     * @param projectNodePath The node path to be disabled
     * @param session         JCR Session
     * @throws RepositoryException
     */
    void disableTranslationProject(final String projectNodePath, final Session session)
            throws RepositoryException {

        //Disable the project
        logger.info("Disabling translation project {} {}", projectNodePath , getJobLog());
        Node projectNode = session.getNode(projectNodePath);
        projectNode.setProperty("active", false);
        logger.info("Project is disabled for path {} {}", projectNodePath , getJobLog());
    }

    /**
     * This method removes nodes created for output buffer from translation output folder.
     * @param translationOutputBufferPathSet  Set of output paths of folders in output buffer
     * @param session Session of the user
     * @throws RepositoryException Repository exception
     */
    void cleanOutputBufferNodes(Set<String> translationOutputBufferPathSet, Session session) throws RepositoryException {
        // Refreshes the session before removing buffers. Pending changes such as the source buffer
        // removals made earlier in process are kept, so they are persisted by the later
        // save.
        session.refresh(true);
        for (String buffer : translationOutputBufferPathSet) {
            if (session.nodeExists(buffer)) {
                Node bufferNode = session.getNode(buffer);
                // delete the empty folders of output buffer
                bufferNode.remove();
                logger.info("Deleted empty folders from translation output folder for path: {} {}", buffer, getJobLog());
            }
        }
    }

    /**
     * This method checks if all the output buffer folders are empty or not empty.
     * @param translationOutputBufferPathSet Set of output paths of folders in output buffer
     * @param session Session of the user
     * @return boolean return true if all the translation output buffers are empty else return false.
     * @throws RepositoryException
     */
    boolean areAllBufferFoldersEmpty(Set<String> translationOutputBufferPathSet, Session session)
            throws RepositoryException {
        // Missing buffers count as empty, so an empty set or a set of missing paths returns true.
        for (String buffer : translationOutputBufferPathSet) {
            if (session.nodeExists(buffer)) {
                Node bufferPathNode = session.getNode(buffer);
                if(isFolderNonEmpty(bufferPathNode)) {
                    logger.error("Translation output buffer folder {} is not empty {}", buffer,getJobLog());
                    return false;
                }
            } else {
                logger.warn("Translation output buffer folder {} does not exist {}", buffer,getJobLog());
            }
        }
        return true;
    }

    /**
     * This method checks if a node in the output buffer holds any file other than jcr:content.
     * @param bufferNode Node in output buffer folder path
     * @return true if the buffer folder is not empty else returns false.
     * @throws RepositoryException
     */
    private boolean isFolderNonEmpty(Node bufferNode) throws RepositoryException {
        // Recurses through folders. A folder tree that holds only jcr:content leaves, or nothing,
        // counts as empty. Any other non-folder node makes the tree non-empty.
        String bufferNodeType = bufferNode.getPrimaryNodeType().getName();
        if(FileUtils.isFolder(bufferNodeType)) {
            NodeIterator bufferNodeIterator = bufferNode.getNodes();
            //check if the child node of buffer path is a folder and iterate to check for folder is empty or not.
            while (bufferNodeIterator.hasNext()) {
                Node childNode = bufferNodeIterator.nextNode();
                if (isFolderNonEmpty(childNode)) {
                    return true;
                }
            }
        } else {
            // buffer path is a file node
            String titleString = getTitleFromNode(bufferNode);
            // file node is not a jcr:content
            if (!Objects.equals(titleString, "jcr:content")) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method checks if the node is empty or not.
     * @param node Node to be checked
     * @return true if the node is empty else false.
     * @throws RepositoryException
     */
    private boolean isNodeEmpty(Node node) throws RepositoryException {
        NodeIterator nodeIterator = node.getNodes();
        // The null check is defensive. getNodes returns an iterator, which may be empty.
        if (Objects.isNull(nodeIterator)) {
            return true;
        }
        while (nodeIterator.hasNext()) {
            Node childNode = nodeIterator.nextNode();
            String nodeTitle = getTitleFromNode(childNode);
            if (!Objects.equals(nodeTitle, "jcr:content")) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method reads DisableProjectAfterCompletion property to check if the project should be disabled.
     * @param projectFolderNode Project Folder Node
     * @return true if DisableProjectAfterCompletion property exists and is true else false.
     * @throws RepositoryException
     */
    private Boolean checkIfDisableProject(Node projectFolderNode) throws RepositoryException {
        if (projectFolderNode.hasProperty("disableProjectAfterCompletion")) {
            return projectFolderNode.getProperty("disableProjectAfterCompletion").getBoolean();
        }
        return false;
    }

    /**
     * This method reads DeleteProjectAfterCompletion property to check if the project should be deleted.
     * @param projectFolderNode Project Folder Node
     * @return true if DeleteProjectAfterCompletion property exists and is true else false.
     * @throws RepositoryException
     */
    private Boolean checkIfDeleteProject(Node projectFolderNode) throws RepositoryException {
        if (projectFolderNode.hasProperty("deleteProjectAfterCompletion")) {
            return projectFolderNode.getProperty("deleteProjectAfterCompletion").getBoolean();
        }
        return false;
    }

    /**
     * Returns the last path segment, i.e. the node name. For "/a/b/jcr:content" this gives
     * "jcr:content".
     */
    private String getTitleFromNode(Node node) throws RepositoryException {
        String path = node.getPath();
        return path.substring(path.lastIndexOf("/")+1);
    }

    /**
     * Adds the thread id and job id to log lines so that concurrent cleanups can be told apart.
     */
    private String getJobLog() {
        return new StringBuilder(", Thread ID : ").append(Thread.currentThread().getId())
                .append(", jobId : ").append(jobId).toString();
    }
}
