/*
 * Calls the conversion utilities directly. Starting a conversion against an empty workflow model
 * should write a history entry that describes the file and the initiator, and a later notification
 * for that entry should reach an event handler with its status and path. A file that does not
 * exist makes the start throw.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.fmdita.conversionutils.ConversionUtils;
import java.util.Collections;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.Test;

/** Starting a conversion makes its history entry (which the reports list) and starts the model on the file. */
class ConversionStartTest {

    @Test
    void startMakesAQueuedHistoryEntry() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        JcrUtils.getOrCreateByPath("/content/dam/htmlFiles/conv/guide.html", "nt:unstructured", session);
        // The model node and its empty nodes child are the model path passed in below.
        JcrUtils.getOrCreateByPath("/var/workflow/models/test-empty/nodes", "nt:unstructured", session);
        session.save();

        // The arguments are the session, the initiator, a numeric value of 5, the file, the model
        // path, the file type, and a metadata map with createRev set to true.
        ConversionUtils.startConversionWorkflow(session, "writer", 5L, "/content/dam/htmlFiles/conv/guide.html",
                "/var/workflow/models/test-empty", "HTML", Collections.singletonMap("createRev", true));

        Query query = session.getWorkspace().getQueryManager().createQuery(
                "SELECT * FROM [nt:base] AS n WHERE ISDESCENDANTNODE(n, '/var/dxml/metadata/conversionHistory')"
                        + " AND n.filePath = '/content/dam/htmlFiles/conv/guide.html'", Query.JCR_SQL2);
        Node entry = query.execute().getNodes().nextNode();
        assertEquals("guide.html", entry.getProperty("fileName").getString());
        assertEquals("HTML", entry.getProperty("fileType").getString());
        assertEquals("writer", entry.getProperty("initiator").getString());
        // The entry's outputHistoryPath holds its own path.
        assertEquals(entry.getPath(), entry.getProperty("outputHistoryPath").getString());

        // the end of a conversion is posted with the entry's properties
        java.util.concurrent.BlockingQueue<org.osgi.service.event.Event> events = new java.util.concurrent.LinkedBlockingQueue<>();
        // This handler puts every event on the conversion topic into the queue so the test can
        // wait for it.
        TestHost.host().registerService(org.osgi.service.event.EventHandler.class, (org.osgi.service.event.EventHandler) events::add,
                org.osgi.service.event.EventConstants.EVENT_TOPIC, ConversionUtils.CONVERSION_EVENT_TOPIC);
        // Status is saved before the trigger, so the posted event carries Success.
        entry.setProperty("status", "Success");
        session.save();
        ConversionUtils.triggerNotificationEvent(entry);
        // The poll waits up to 60 seconds. A null result makes the next assertion fail with a
        // NullPointerException.
        org.osgi.service.event.Event event = events.poll(60, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Success", event.getProperty("status"));
        assertEquals(entry.getPath(), event.getProperty("path"));
    }

    @Test
    void aMissingFileStartsNothing() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // The file does not exist, so a RepositoryException is expected, even though the metadata
        // map is null.
        assertThrows(RepositoryException.class, () -> ConversionUtils.startConversionWorkflow(session, "writer", 5L,
                "/content/dam/htmlFiles/none.html", "/var/workflow/models/test-empty", "HTML", null));
    }
}
