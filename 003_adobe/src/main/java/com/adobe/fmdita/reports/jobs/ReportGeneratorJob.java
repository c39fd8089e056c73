/*
 * Runs as a Sling job executor for the topic "fmdita/report/generateCSV" and turns one DITA map's
 * report into a stored CSV file. process reads the map path and user id from the job, asks
 * DownloadReportService for the report rows, and has CSVReportUtils turn them into one CSV string.
 * createReportNode saves that text under /var/dxml/reports through a service-user session and
 * returns the new node's path. process then passes that path to the notification task and reports
 * it as the job result. The three service references are set and cleared by the bind and unbind
 * methods at the end.
 */
package com.adobe.fmdita.reports.jobs;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.MultiLevelTree;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.reports.DownloadReportService;
import com.adobe.fmdita.reports.pojo.CSVReportRow;
import com.adobe.fmdita.reports.utilities.CSVReportUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = { JobExecutor.class })
@Property(name = "job.topics", value = "fmdita/report/generateCSV")
public class ReportGeneratorJob implements JobExecutor {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    // Each reference is set by its bind method and cleared by its unbind method; process uses all
    // three.
    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    DownloadReportService downloadReportService;

    @Reference
    CSVReportUtils csvReportUtils;

    /**
     * Generate the Job for report creation
     */
    public JobExecutionResult process(Job job, JobExecutionContext context) {
        // Any Exception from the steps below, including the ApplicationException from
        // createReportNode, becomes a failed result carrying its message rather than being
        // rethrown.
        try {
            String ditamapPath = job.getProperty("ditamapPath", String.class);
            String userId = job.getProperty("userId", String.class);

            List<CSVReportRow> csvReportList = downloadReportService.fetchCSVReportList(ditamapPath);

            String reportListCsvString = csvReportUtils.convertIntoCSVString(csvReportList);

            // Only the last path segment names the report; for example, /content/dam/guide.ditamap
            // gives guide.ditamap.
            Path path = Paths.get(ditamapPath);
            String sourceFileName = path.getFileName().toString();

            String outputNodePath = createReportNode(reportListCsvString, sourceFileName);

            // Runs only after the node is saved, because the notification needs the stored node's
            // path.
            downloadReportService.createNotificationTask(sourceFileName, outputNodePath, userId);

            return context.result().message(outputNodePath).succeeded();
        } catch (Exception e) {
            log.error("Report Generation Failed", e);
            return context.result().message(e.getMessage()).failed();
        }
    }

    String createReportNode(String csvData, String sourceFileName) throws ApplicationException {
        // The service-user resolver is closed when this block ends, so every repository write must
        // be saved inside it.
        try (ClosableResolver closableResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            ResourceResolver resolver = closableResolver.getResolver();
            Session session = resolver.adaptTo(Session.class);
            // Creates the report folder, with any missing parents, the first time a report is
            // written.
            if (!session.itemExists("/var/dxml/reports")) {
                JcrUtil.createPath("/var/dxml/reports", "sling:OrderedFolder",
                        session);
            }
            Node rootNode = session.getNode("/var/dxml/reports");

            // The Timestamp wrapper returns the same milliseconds, so this is the current epoch
            // time in milliseconds. For example, guide.ditamap at 12345 ms gives guide_12345.csv;
            // the value is already a string, so MessageFormat adds no digit grouping.
            String timeStamp = Long.toString(new Timestamp(System.currentTimeMillis()).getTime());
            String fileNameWithoutExtention = removeFileExtention(sourceFileName);
            String fileName = MessageFormat.format("{0}_{1}.csv", fileNameWithoutExtention, timeStamp);

            // The CSV text is stored as UTF-8 bytes in jcr:data, with a mime type and encoding
            // that match.
            Node csvNode = createNode(rootNode, fileName);
            csvNode.setProperty("jcr:data", new ByteArrayInputStream(csvData.getBytes(StandardCharsets.UTF_8)));
            csvNode.setProperty("jcr:mimeType", "text/csv");
            csvNode.setProperty("jcr:encoding", "UTF-8");

            // Saving before returning is needed, because unsaved session changes are lost once the
            // resolver closes.
            session.save();
            return csvNode.getPath();
        } catch (Exception e) {
            throw new ApplicationException("failed to create report node", e);
        }
    }

    // MultiLevelTree decides where the new node goes under root. Callers read the path from the
    // returned node, so they need not know that placement.
    private Node createNode(Node root, String nodeName) {
        NodeHolder rootNodeHolder = new NodeHolder(root);
        MultiLevelTree multiLevelTree = new MultiLevelTree(rootNodeHolder, 3, 20);
        NodeHolder newNodeHolder = multiLevelTree.insert("path", nodeName);
        return newNodeHolder.getJcrNode();
    }

    // Strips from the last dot only when the first dot is past index 0. For example, a.b.ditamap
    // gives a.b, a name with no dot stays as it is, and .hidden is kept whole.
    private String removeFileExtention(String fileName) {
        if (fileName.indexOf(".") > 0) {
            return fileName.substring(0, fileName.lastIndexOf("."));
        } else {
            return fileName;
        }
    }

    @SuppressWarnings("unused")
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    @SuppressWarnings("unused")
    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        // Clears the field only when the instance being unbound is the one held, so a replacement
        // bound earlier is not lost.
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindDownloadReportService(DownloadReportService downloadReportService) {
        this.downloadReportService = downloadReportService;
    }

    @SuppressWarnings("unused")
    protected void unbindDownloadReportService(DownloadReportService downloadReportService) {
        if (this.downloadReportService == downloadReportService) {
            this.downloadReportService = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindCsvReportUtils(CSVReportUtils csvReportUtils) {
        this.csvReportUtils = csvReportUtils;
    }

    @SuppressWarnings("unused")
    protected void unbindCsvReportUtils(CSVReportUtils csvReportUtils) {
        if (this.csvReportUtils == csvReportUtils) {
            this.csvReportUtils = null;
        }
    }
}
