/*
 * Checks how conversion jobs for files in an input folder are queued and run. One test adds jobs
 * straight to the JobManager and polls a JCR-SQL2 query over the conversion history until an entry
 * for the file appears. Another puts in a blocking job consumer, so that a conversion stays
 * running while the listener sees the same asset change again, and counts the jobs for that path.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.common.ConversionConfigs;
import com.adobe.fmdita.publishworkflow.ConversionWorkflowsListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.query.Query;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.observation.ResourceChange;
import org.apache.sling.api.resource.observation.ResourceChange.ChangeType;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/** A conversion job (added directly, or by the listener when the file is added) for an HTML file in a configured input folder starts the HTML model with a queued history entry. */
class ConversionJobTest {

    @Test
    void htmlInInputFolderStartsItsConversion() throws Exception {
        Host host = TestHost.host();
        Session session = host.resourceResolver().adaptTo(Session.class);
        // the conversion settings shipped under /libs, loaded as a publish run loads them
        ConversionConfigs.initializeAllConfigs(host.resourceResolver());
        // The .html and .txt files sit in the same folder, so file type alone decides which one
        // gets converted.
        JcrUtils.getOrCreateByPath("/content/dam/htmlFiles/job/page.html", "nt:unstructured", session);
        JcrUtils.getOrCreateByPath("/content/dam/htmlFiles/job/page.txt", "nt:unstructured", session);
        session.save();

        JobManager jobs = host.getService(JobManager.class);
        jobs.addJob("com/sling/eventing/conversionworkflow/job", payload("/content/dam/htmlFiles/job/page.html"));
        jobs.addJob("com/sling/eventing/conversionworkflow/job", payload("/content/dam/htmlFiles/job/page.txt"));

        Node entry = null;
        // A history entry is searched for up to 50 times at 100 ms, with a refresh each time so
        // the job's saves are seen. If none appears, entry stays null and the next line fails.
        for (int i = 0; i < 50 && entry == null; i++) {
            Thread.sleep(100);
            session.refresh(false);
            NodeIterator it = entries(session, "/content/dam/htmlFiles/job/page.html");
            entry = it.hasNext() ? it.nextNode() : null;
        }
        assertEquals("HTML", entry.getProperty("fileType").getString());
        // The .txt job leaves no history entry.
        assertTrue(!entries(session, "/content/dam/htmlFiles/job/page.txt").hasNext(), "other files are not converted");
    }

    @Test
    void anAssetChangedTwiceWhileItsConversionRunsQueuesOneJob() throws Exception {
        Host host = TestHost.host();
        String path = "/content/dam/twice/guide.html";
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // the asset's conversion is still running while it changes again (other conversions are left for later)
        Hashtable<String, Object> props = new Hashtable<>(Map.of(JobConsumer.PROPERTY_TOPICS, ConversionWorkflowsListener.JOB_TOPIC,
                Constants.SERVICE_RANKING, Integer.MAX_VALUE));
        ServiceRegistration<JobConsumer> consumer = host.bundleContext().registerService(JobConsumer.class, job -> {
            if (!path.equals(job.getProperty("path"))) {
                return JobConsumer.JobResult.FAILED;
            }
            running.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return JobConsumer.JobResult.OK;
        }, props);
        try {
            ConversionWorkflowsListener listener = host.component(ConversionWorkflowsListener.class);
            // The ADDED change queues the job. Waiting on running makes sure it is in progress
            // before the second change comes in.
            listener.onChange(List.of(new ResourceChange(ChangeType.ADDED, path, false)));
            assertTrue(running.await(30, TimeUnit.SECONDS));
            // A CHANGED event on jcr:baseVersion arrives while the first job is still blocked.
            listener.onChange(List.of(new ResourceChange(ChangeType.CHANGED, path, false, null, Set.of("jcr:baseVersion"), null)));
            JobManager jobs = host.getService(JobManager.class);
            // Querying ALL job states, exactly one job for the path is expected.
            assertEquals(1, jobs.findJobs(JobManager.QueryType.ALL, ConversionWorkflowsListener.JOB_TOPIC, 0, Map.of("path", path)).size());
        } finally {
            // The consumer is released before it is unregistered, so its blocked thread returns.
            release.countDown();
            consumer.unregister();
        }
    }

    /**
     * Builds the job properties the conversion job reads: path, userid and dateAdded.
     */
    private static Map<String, Object> payload(String path) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("path", path);
        payload.put("userid", "writer");
        payload.put("dateAdded", 7L);
        return payload;
    }

    /**
     * Binding $file as a query value keeps the path out of the query text. The search covers every
     * node under conversionHistory whose filePath matches.
     */
    static NodeIterator entries(Session session, String file) throws Exception {
        Query query = session.getWorkspace().getQueryManager().createQuery(
                "SELECT * FROM [nt:base] AS n WHERE ISDESCENDANTNODE(n, '/var/dxml/metadata/conversionHistory') AND n.filePath = $file",
                Query.JCR_SQL2);
        query.bindValue("file", session.getValueFactory().createValue(file));
        return query.execute().getNodes();
    }
}
