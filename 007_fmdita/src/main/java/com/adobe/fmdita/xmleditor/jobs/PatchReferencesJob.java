/*
 * Consumes reference-patching jobs that follow an asset move or rename. process opens a resolver
 * for the job's user through the fmdita-serviceuser service user, asks the link manager to rewrite
 * links for the moved asset, and receives a map from referencing path to error message. saveLogs
 * then turns every forward and backward reference into a CSV row marked SUCCEED or FAILED from
 * that map, and stores the CSV as a DAM asset under /var/dxml/temp/patchreferences. After that,
 * sendNotification creates a task pointing the user at that report. All steps share one JCR
 * session, and the report path becomes the job's success message.
 */
package com.adobe.fmdita.xmleditor.jobs;

import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.xmleditor.dto.AssetMoveCopyDto;
import com.adobe.fmdita.xmleditor.dto.PatchReferencesReportRow;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerException;
import com.adobe.granite.taskmanagement.TaskManagerFactory;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(JobExecutor.class)
@Property(
        name = "job.topics",
        value = "guides/patchReferences"
)
/**
 * This is the job executor responsible for patching references after an asset is moved or renamed.
 * The component has the implementation for the consumer code of the job, patches the references, saves a CSV
 * report of the result and sends a task to notify that the patching of references has been done.
 * If the operation succeeds we create a message for it else a message saying the operation failed is set.
 * */
public class PatchReferencesJob implements JobExecutor {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    LinkManager linkManager;

    @Override
    public JobExecutionResult process(final Job job, final JobExecutionContext jobExecutionContext) {

        // The job's userId serves twice: it selects the user resolver below and becomes the
        // assignee of the notification task.
        final String userId =
                job.getProperty("userId", String.class);
        try (
                final ClosableUserResolver loggedInResolver = closableResourceFactory
                        .getUserResolver("fmdita-serviceuser", userId)) {
            // An empty Optional throws a GuidesException, which the catch block turns into a
            // failed result.
            final ResourceResolver loggedInResourceResolver = loggedInResolver.getUserResolver()
                    .orElseThrow(
                            () -> new GuidesException("Error in getting user resolver"));

            final AssetMoveCopyDto assetMoveCopyDto =
                    job.getProperty("assetMoveCopyDtoJson", AssetMoveCopyDto.class);
            final Session session = loggedInResourceResolver.adaptTo(Session.class);
            final String generatedFileName = assetMoveCopyDto.getCreatedFilePath();
            // The operation is passed as "move" whatever the request's operation type. The
            // returned map holds an error message for each reference path that could not be
            // patched, and the code below treats a null map as an overall failure.
            final Map<String, String> errorMap = linkManager.fixPathLinksImpl(session,
                    assetMoveCopyDto.getSrcPath(),
                    false, assetMoveCopyDto.getDestParentPath(), "move", generatedFileName,
                    assetMoveCopyDto.getAllAssets(), assetMoveCopyDto.getForwardRefsString(),
                    assetMoveCopyDto.getBackwardRefsString(),
                    assetMoveCopyDto.getUncheckedBackwardRefs());

            final String logFilePath;
            // An empty map still produces a report, with every row marked SUCCEED.
            if (errorMap != null) {
                logFilePath = saveLogs(assetMoveCopyDto, errorMap, session);
            } else {
                throw new ApplicationException("LinkManager failed to patch references");
            }
            // The notification comes after the report is stored so the task can point at it. If
            // storing failed, the path is empty. A failed notification is only logged, so neither
            // case stops the job from succeeding.
            sendNotification(loggedInResourceResolver, logFilePath, userId, assetMoveCopyDto.getOperationType());
            return jobExecutionContext.result().message(logFilePath).succeeded();
        } catch (Exception e) {
            log.error("Reference Patching failed {}", e.getMessage(), e);
            return jobExecutionContext.result().message(e.getMessage()).failed();
        }
    }


    /**
     * The report folder is named from the source's base name, so "/content/docs/intro.dita" gives
     * "/var/dxml/temp/patchreferences/intro". Sources sharing a base name share that folder, and
     * the later report replaces the earlier one.
     */
    public String saveLogs(AssetMoveCopyDto assetMoveCopyDto, Map<String, String> errorMap,
                           Session session) throws IOException {
        String operationSrcPath = assetMoveCopyDto.getSrcPath();
        String fileName = FilenameUtils.getBaseName(operationSrcPath);
        String logFilePath = PathUtils.appendPath("/var/dxml/temp/patchreferences", fileName);
        String logs = createLogs(assetMoveCopyDto, errorMap, session);
        return saveLogsToNode(logs, logFilePath, session);
    }

    /**
     * Forward references come first and backward references after, one row each in that order, so
     * a path present in both lists yields two rows with the same status.
     */
    public String createLogs(AssetMoveCopyDto assetMoveCopyDto, Map<String, String> errorMap, Session session) throws IOException {
        List<String> allReferences = new ArrayList<>();
        allReferences.addAll(assetMoveCopyDto.getReferences().getForwardRefs());
        allReferences.addAll(assetMoveCopyDto.getReferences().getBackwardRefs());
        List<PatchReferencesReportRow> patchReferencesReportRowList = new ArrayList<>();
        for (String ref : allReferences) {
            patchReferencesReportRowList.add(createReportRow(ref, errorMap, session));
        }
        return  convertIntoCSVString(patchReferencesReportRowList);
    }

    /**
     * A row is FAILED only when the error map holds a non-null message for exactly this path;
     * otherwise it is SUCCEED with an empty reason. A failed title lookup is logged and leaves the
     * title empty without affecting the status.
     */
    private PatchReferencesReportRow createReportRow(String path, Map<String, String> errorMap,
                                                     Session session) {
        String status = "SUCCEED";
        String reason = "";
        String title = "";
        try {
            title = MiscUtils.getTitle(path, session);
        } catch (ApplicationException e) {
            log.error(String.format("Failed to get title of %s", path), e);
        }
        if (errorMap.get(path) != null) {
            status = "FAILED";
            reason = errorMap.get(path);
        }
        return new PatchReferencesReportRow(path, title, status, reason);
    }


    /**
     * Writes the header record first and then one record per row, quoted in the Excel CSV format.
     * An IOException from the printer propagates to the caller.
     */
    private String convertIntoCSVString(List<PatchReferencesReportRow> csvReportList) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        try (final CSVPrinter csvPrinter = new CSVPrinter(stringBuilder, CSVFormat.EXCEL)) {
            csvPrinter.printRecord(PatchReferencesReportRow.getAllHeaders());
            for (PatchReferencesReportRow patchReferencesReportRowList : csvReportList) {
                csvPrinter.printRecord(patchReferencesReportRowList.getRecord());
            }
        } catch (IOException ex) {
            throw ex;
        }

        return stringBuilder.toString();
    }

    /**
     * Missing folders on the way are created as sling:OrderedFolder nodes. An existing logs.txt is
     * removed, and that removal saved, before the new one is added, so each folder keeps a single
     * report.
     */
    public String saveLogsToNode(String logs, String logFilePath, Session session) {
        String logFileName = "logs.txt";
        try {
            Node logHistoryNode = JcrUtils.getOrCreateByPath(logFilePath, "sling:OrderedFolder", session);
            if (logHistoryNode.hasNode(logFileName)) {
                Node logNode = logHistoryNode.getNode(logFileName);
                logNode.remove();
                session.save();
            }
            // The report is built as a minimal DAM asset: logs.txt with jcr:content, a renditions
            // folder, and an original file whose resource holds the CSV text as jcr:data with type
            // text/csv. The returned path is that of logs.txt, for example ".../intro/logs.txt".
            Node logNode = logHistoryNode.addNode(logFileName, "dam:Asset");
            Node jcrContent = logNode.addNode("jcr:content", "dam:AssetContent");
            Node renditionsFolder = jcrContent.addNode("renditions", "nt:folder");

            Node original = renditionsFolder.addNode("original", "nt:file");
            Node originalContent = original.addNode("jcr:content", "nt:resource");
            ValueFactory valueFactory = session.getValueFactory();
            originalContent.setProperty("jcr:data", valueFactory.createValue(logs));
            originalContent.setProperty("jcr:mimeType", "text/csv");
            session.save();
            return logNode.getPath();
        } catch (RepositoryException e) {
            log.warn("Unable to save logs ", e);
        }
        // A repository error ends here with an empty path, and a removal of the old report already
        // saved above is not undone.
        return "";
    }

    /**
     * Creates a task of type download-report-notification, assigned to userId, with the report
     * path as its content. MOVE is named "Move" and every other type "Rename", so a move gives the
     * name "Move Notification" and the description "Asset move with references is completed". A
     * TaskManagerException is logged and not rethrown.
     */
    public void sendNotification(ResourceResolver resolver, String filePath, String userId,
                                 AssetMoveCopyDto.OPERATION_TYPE operationType) {
        final TaskManager tm = resolver.adaptTo(TaskManager.class);
        final TaskManagerFactory tmf = tm.getTaskManagerFactory();
        Task newTask = null;
        String operationName = operationType == AssetMoveCopyDto.OPERATION_TYPE.MOVE ? "Move": "Rename";
        try {
            newTask = tmf.newTask("download-report-notification");
            newTask.setDescription(String.format("Asset %s with references is completed", operationName.toLowerCase()));
            newTask.setName(String.format("%s Notification", operationName));
            newTask.setContentPath(filePath);
            newTask.setCurrentAssignee(userId);
            tm.createTask(newTask);
        } catch (final TaskManagerException e) {
            log.warn("Error: Unable to  send notification", e);
        }

    }

    protected void bindClosableResourceFactory(final ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    /**
     * Clears the field only when the departing instance is the one held, so a late unbind does not
     * drop a newer binding; unbindLinkManager does the same.
     */
    protected void unbindClosableResourceFactory(final ClosableResourceFactory closableResourceFactory) {
        if (this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }

    protected void bindLinkManager(final LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    protected void unbindLinkManager(final LinkManager linkManager) {
        if (this.linkManager == linkManager) {
            this.linkManager = null;
        }
    }

}
