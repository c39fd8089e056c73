/*
 * Runs Sling jobs that bulk-edit tag and document-state metadata on a list of repository files as
 * a given user. The job properties give the user, the paths (plain or UUID references), the tags
 * to add, the tags to delete, an optional docstate and a map path used for titles. Each path is
 * resolved, checked for existence and for a drive lock, then has its cq:tags merged and filtered
 * against every tag ID in the tag tree. The file is then saved on its own and a writeback workflow
 * is triggered for it. Per-file outcomes are collected and written as JSON to one fixed node
 * through the service session.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.fmdita.xmleditor.dto.FailedFilesDTO;
import com.adobe.fmdita.xmleditor.dto.SuccessfulFilesDTO;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.utils.TitleUtils;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The job.topics property makes Sling hand every job posted on this topic to process.
 */
@Component
@Service(value = JobExecutor.class)
@Property(name = "job.topics", value = "com/adobe/guides/updateBulkMetadata")

public class BulkMetadataJobExecutor implements JobExecutor {

    private final Logger log = LoggerFactory.getLogger(BulkMetadataJobExecutor.class);

    /**
     * Used only by updateJobNode to turn the result lists into JSON strings stored as node
     * properties.
     */
    private final Gson gson = new Gson();

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private ReProcessAssetHandler reProcessAssetHandler;

    @Reference
    private SessionUtils sessionUtils;

    @Reference
    private TitleUtils titleUtils;

    @Reference
    MapUtilities mapUtilities;

    /**
     * The job is marked succeeded even if some or all files fail, because per-file errors are
     * caught inside the loop and recorded in the job node. Only a LoginException or a
     * RepositoryException from the outer steps, such as the final updateJobNode save, marks it
     * failed. SneakyThrows lets the GuidesException from orElseThrow escape undeclared. Both
     * resolvers are closed by try-with-resources on every exit path.
     */
    @SuppressWarnings("squid:S3776")
    @SneakyThrows
    @Override
    public JobExecutionResult process(Job job, JobExecutionContext jobExecutionContext) {

        JobExecutionResult result;

        String user = job.getProperty("user", String.class);

        // isEmpty treats both a missing (null) and an empty property as no user.
        if (StringUtils.isEmpty(user)) {
            log.error("User is empty!");
            result = jobExecutionContext.result().message("User retrieval error").failed();
            return result;
        }

        // The wrapper gives two resolvers: one scoped to the job's user, which does all file
        // edits, and a second one, whose session writes the job summary.
        try (ClosableUserResolver closableUserResolver = closableResourceFactory.getUserResolver("fmdita-serviceuser", user)) {
            ResourceResolver userResolver = closableUserResolver.getUserResolver()
                    .orElseThrow(() -> new GuidesException("Error in getting user resolver"));
            ResourceResolver adminResolver = closableUserResolver.getResolver();
            // Runs before the loop, so every later session.save in the loop goes through the
            // adjusted user session.
            sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(userResolver);
            TagManager tagManager = userResolver.adaptTo(TagManager.class);
            Session session = userResolver.adaptTo(Session.class);
            Session adminSession = adminResolver.adaptTo(Session.class);

            List<String> paths = job.getProperty("paths", List.class);
            List<String> tagsAdded = job.getProperty("tagsAdded", List.class);
            List<String> tagsDeleted = job.getProperty("tagsDeleted", List.class);
            String docState = job.getProperty("docstate", String.class);
            String mapPath = job.getProperty("mapPath", String.class);
            List<FailedFilesDTO> failedFilesDTOS = new ArrayList<>();
            List<SuccessfulFilesDTO> successfulFiles = new ArrayList<>();
            // Built once per job by walking the whole tag tree, so each file's lookup is a set
            // check rather than a tag manager call.
            Set<String> tagCache = fetchAllTags(tagManager);

            for (String nodePath : paths) {
                String title = "";
                String fileName = "";
                try {
                    // Fetched inside the try block so an ApplicationException marks only this file
                    // as failed; the keyspace feeds getTitle.
                    Map<String, String> keySpace = mapUtilities.getKeySpaceForAMap(mapPath, session);

                    // if uuid path, get the item path
                    String path = nodePath;
                    // Only UUID-style references are translated to a path; any other value is used
                    // as the repository path itself.
                    com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, nodePath);
                    if (ref instanceof UuidReference) {
                        path = getPathFromUUID(session, nodePath);
                    }

                    // A null path covers a UUID that resolves to nothing; both cases are reported
                    // with the original nodePath.
                    if (path == null || !session.nodeExists(path)) {
                        failedFilesDTOS.add(new FailedFilesDTO(title, fileName, nodePath, "File does not exist"));
                        log.error("Bulkmetadata operation: file {} can not be updated as it does nor exist", path);
                    } else {
                        Set<String> finalTagSet = new HashSet<>();
                        Node node = session.getNode(path);

                        title = titleUtils.getTitle(path, session, keySpace);
                        fileName = node.getName();
                        Node contentNode = node.getNode(JcrConstants.JCR_CONTENT);
                        // A file drive-locked by another user is skipped before any change is
                        // made. A file locked by the job's own user, or not locked at all, is
                        // edited. The continue skips the save and the success record.
                        if (contentNode.hasProperty("cq:drivelock") && !user.equals(contentNode.getProperty("cq:drivelock").getString())) {
                            failedFilesDTOS.add(new FailedFilesDTO(title, fileName, path, "File is checked out"));
                            log.error("Bulkmetadata operation: file {} will not be updated as it is checked out", path);
                            continue;
                        }
                        Node metadata = contentNode.getNode("metadata");
                        Set<String> existingTagIdSet = new HashSet<>();
                        if (metadata.hasProperty("cq:tags")) {
                            javax.jcr.Property prop = metadata.getProperty("cq:tags");
                            Value[] values = prop.getValues();
                            for (Value val : values) {
                                existingTagIdSet.add(val.getString());
                            }
                        }
                        // Deletions are applied after additions, so a tag listed in both is
                        // removed. Example: existing {a,b}, added {c}, deleted {b} gives {a,c}.
                        finalTagSet.addAll(existingTagIdSet);
                        finalTagSet.addAll(tagsAdded);
                        tagsDeleted.forEach(finalTagSet::remove);
                        // Drops any tag ID absent from the tag tree, existing ones included.
                        // Continuing the example, if c is not in the cache, cq:tags becomes [a].
                        String[] tagsToUpdate = getTagsFromCache(tagCache, finalTagSet);
                        metadata.setProperty("cq:tags", tagsToUpdate);
                        if (StringUtils.isNotBlank(docState)) {
                            metadata.setProperty("docstate", docState);
                        }

                        // Saving per file keeps earlier files' edits if a later file fails. The
                        // writeback is triggered only once this file's changes are persisted.
                        session.save();
                        successfulFiles.add(new SuccessfulFilesDTO(title, fileName, path));
                        reProcessAssetHandler.triggerDamXMPWritebackWorkflowWithCustomModifiedBy(session, path, user);
                    }
                } catch (ApplicationException appEx) {
                    // refresh(false) throws away this file's unsaved edits so the next file's save
                    // does not persist them.
                    session.refresh(false);
                    failedFilesDTOS.add(new FailedFilesDTO(title, fileName, nodePath, appEx.getMessage()));
                    log.error("Bulkmetadata operation: file {} cannot get keyspace for the map", nodePath, appEx);
                } catch (RepositoryException repoEx) {
                    session.refresh(false);
                    failedFilesDTOS.add(new FailedFilesDTO(title, fileName, nodePath, repoEx.getMessage()));
                    log.error("Bulkmetadata operation: file {} cannot be updated due to repository exception", nodePath, repoEx);
                } catch (Exception ex) {
                    session.refresh(false);
                    failedFilesDTOS.add(new FailedFilesDTO(title, fileName, nodePath, ex.getMessage()));
                    log.error("Bulkmetadata operation: file {} cannot be updated due to some exception", nodePath, ex);
                }
            }
            // Runs after every path has been tried; a RepositoryException here is caught below and
            // fails the job.
            this.updateJobNode(adminSession, job.getId(), user, successfulFiles, failedFilesDTOS);
        } catch (LoginException e) {
            log.error("login exception occurred", e);
            result = jobExecutionContext.result().message("Login Error").failed();
            return result;
        } catch (RepositoryException e) {
            log.error("Repository exception occurred", e);
            result = jobExecutionContext.result().message("Could not save job results").failed();
            return result;
        }
        result = jobExecutionContext.result().message("Success").succeeded();
        return result;

    }

    /**
     * process treats a null return as a file that does not exist.
     */
    String getPathFromUUID(Session session, String nodePath) {
        return UuidUtils.getPathFromUUID(nodePath, session);
    }

    /**
     * Writes to one fixed node, creating nt:unstructured nodes along the path if needed, so each
     * job overwrites the previous job's user, jobID and result lists.
     */
    private void updateJobNode(Session adminSession, String jobID, String userID, List<SuccessfulFilesDTO> successfulFiles, List<FailedFilesDTO> failedFiles) throws RepositoryException {
        Node node = JcrUtils.getOrCreateByPath("/var/dxml/bulkMetadataJob", JcrConstants.NT_UNSTRUCTURED, adminSession);
        node.setProperty("user", userID);
        node.setProperty("jobID", jobID);
        node.setProperty("successfulFiles", gson.toJson(successfulFiles));
        node.setProperty("failedFiles", gson.toJson(failedFiles));
        adminSession.save();
        log.debug("Job {} has been successfully saved", jobID);
    }

    /**
     * Starts from the tag namespaces and descends through all their children.
     */
    public Set<String> fetchAllTags(TagManager tagManager) {
        // Get tags
        Iterator<Tag> tagIterator = tagManager.getNamespacesIter();
        return readTags(tagIterator);
    }

    /**
     * Depth-first: each tag's ID is added, then its children are read recursively. A null iterator
     * yields an empty set. Example: namespace ns with child ns:a that has child ns:a/b yields
     * three IDs.
     */
    private Set<String> readTags(Iterator<Tag> tagIterator) {
        Set<String> results = new HashSet<>();
        if (tagIterator == null) {
            return results;
        }
        while (tagIterator.hasNext()) {
            Tag node = tagIterator.next();
            if (node != null) {
                results.add(node.getTagID());
                Iterator<Tag> children = node.listChildren();
                results.addAll(readTags(children));
            }
        }
        return results;
    }

    /**
     * Keeps only IDs present in both sets; the array order follows the HashSet iteration order of
     * tagSet.
     */
    private String[] getTagsFromCache(Set<String> cachedTagSet, Set<String> tagSet) {
        return tagSet.stream().filter(cachedTagSet::contains).toArray(String[]::new);
    }


    /**
     * SCR bind and unbind methods for the references; each unbind clears the field only when the
     * passed instance is the one currently held, so unbinding an already replaced service does not
     * null the newer one.
     */
    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        if (this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }

    protected void bindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
        this.reProcessAssetHandler = reProcessAssetHandler;
    }

    protected void unbindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
        if (this.reProcessAssetHandler == reProcessAssetHandler) {
            this.reProcessAssetHandler = null;
        }
    }

    protected void bindSessionUtils(SessionUtils sessionUtils) {
        this.sessionUtils = sessionUtils;
    }

    protected void unbindSessionUtils(SessionUtils sessionUtils) {
        if (this.sessionUtils == sessionUtils) {
            this.sessionUtils = null;
        }
    }

    protected void bindTitleUtils(TitleUtils titleUtils) {
        this.titleUtils = titleUtils;
    }

    protected void unbindTitleUtils(TitleUtils titleUtils) {
        if (this.titleUtils == titleUtils) {
            this.titleUtils = null;
        }
    }

    protected void bindMapUtilities(MapUtilities mapUtilities) {
        this.mapUtilities = mapUtilities;
    }

    protected void unbindMapUtilities(MapUtilities mapUtilities) {
        if (this.mapUtilities == mapUtilities) {
            this.mapUtilities = null;
        }
    }

}
