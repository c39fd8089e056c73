/*
 * Checks a B-tree key-value store and the jobs that migrate older stores into it, using HTTP calls
 * to the host's servlets and a JCR session taken from the host's resource resolver. value() reads
 * one key back through a BTree lookup, and start() posts a job type to the script start servlet,
 * then waits for one chosen key to appear in the target tree. The migration tests seed data in an
 * old layout, start the job, and compare what the new tree holds. Two of them also wait for the
 * old store to be removed.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.postprocess.BTree;
import java.net.http.HttpResponse;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** B-tree debug servlet and the B-tree migrations started through the script servlet. */
class BtreeJobsTest {

    private static Session session() throws Exception {
        return TestHost.host().resourceResolver().adaptTo(Session.class);
    }

    /**
     * refresh(false) drops any pending local changes and picks up what the job's own session
     * saved. The result is null when the tree node is missing or the key is absent; otherwise the
     * binary value is read as UTF-8 text.
     */
    private static String value(String btree, String key) throws Exception {
        Session session = session();
        session.refresh(false);
        javax.jcr.Property p = session.nodeExists(btree) ? new BTree(session.getNode(btree)).getProperty(key) : null;
        return p == null ? null : IOUtils.toString(p.getBinary().getStream(), "UTF-8");
    }

    /**
     * The job must first answer SCHEDULED. Polling then runs up to 100 times at 100 ms, about 10
     * seconds. It ends quietly on timeout, so a job that is too slow shows up as a failed
     * assertion later in the caller.
     */
    private static void start(String jobType, String btree, String key) throws Exception {
        HttpResponse<String> started = TestHost.send("POST", "/bin/guides/script/start", "application/x-www-form-urlencoded", "jobType=" + jobType);
        assertEquals("SCHEDULED", new JSONObject(started.body()).getString("status"), started.body());
        for (int i = 0; i < 100 && value(btree, key) == null; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void debugServletReadsEveryKeySpelling() throws Exception {
        Session session = session();
        // One value is stored through addProperty with a JCR Value. The other is set directly on
        // the bucket node under its fixed key as a two-element multi-value, so the servlet is
        // checked against both ways of writing.
        BTree btree = new BTree(JcrUtils.getOrCreateByPath("/var/debug-btree", "nt:unstructured", session));
        btree.addProperty("/content/dam/d/one.dita", session.getValueFactory().createValue("first"));
        btree.getBTreeNodeForKey("/content/dam/d/two.dita").setProperty(BTree.fixKey("/content/dam/d/two.dita"), new String[] {"a", "b"});
        session.save();
        // The response lists the value under both the raw path and its underscore spelling. A
        // single value still comes back as a one-element array.
        JSONObject one = new JSONObject(TestHost.send("GET", "/bin/guides/v1/debugbtree?path=/content/dam/d/one.dita&btreepath=/var/debug-btree", null, null).body());
        assertEquals("first", one.getJSONArray("/content/dam/d/one.dita").getString(0));
        assertEquals("first", one.getJSONArray("_content_dam_d_one.dita").getString(0));
        JSONObject two = new JSONObject(TestHost.send("GET", "/bin/guides/v1/debugbtree?path=/content/dam/d/two.dita&btreepath=/var/debug-btree", null, null).body());
        assertEquals(java.util.List.of("a", "b"), two.getJSONArray("/content/dam/d/two.dita").toList());

        // A missing btreepath gives status 400 with a message. A missing path is checked by
        // message only, and a tree path that does not exist gives status 500.
        HttpResponse<String> noTree = TestHost.send("GET", "/bin/guides/v1/debugbtree?path=/content/dam/d/one.dita", null, null);
        assertEquals(400, noTree.statusCode());
        assertTrue(noTree.body().contains("Missing btreepath parameter"));
        assertTrue(TestHost.send("GET", "/bin/guides/v1/debugbtree?btreepath=/var/debug-btree", null, null).body().contains("Missing path parameter"));
        assertEquals(500, TestHost.send("GET", "/bin/guides/v1/debugbtree?path=/x&btreepath=/var/none", null, null).statusCode());
    }

    @Test
    void versionReferencesMoveToTheSecondTree() throws Exception {
        // The old store keeps each entry as a string property named by GUID directly on a bucket
        // node. The whitespace-only value is expected to be left out of the new tree.
        Node old = JcrUtils.getOrCreateByPath("/var/dxml/btree/version-references/b01", "nt:unstructured", session());
        old.setProperty("GUID-vr-1", "{\"refs\":1}");
        old.setProperty("GUID-vr-2", "{\"refs\":2}");
        old.setProperty("GUID-vr-blank", " ");
        session().save();
        // GUID-vr-2 is the key waited on before all three entries are checked.
        start("version-reference-btree-upgrade", "/var/dxml/btree/version-references-v2", "GUID-vr-2");
        assertEquals("{\"refs\":1}", value("/var/dxml/btree/version-references-v2", "GUID-vr-1"));
        assertEquals("{\"refs\":2}", value("/var/dxml/btree/version-references-v2", "GUID-vr-2"));
        assertEquals(null, value("/var/dxml/btree/version-references-v2", "GUID-vr-blank"));
    }

    @Test
    void publishingContextsMoveIntoTheDataStoreTree() throws Exception {
        Session session = session();
        // In the old store, each UUID is a child node. The migration writes that node's properties
        // as a JSON object, so GUID-ds-2, which has no properties, becomes "{}".
        Node uuids = JcrUtils.getOrCreateByPath("/var/dxml/metadata/datastore/uuids", "nt:unstructured", session);
        uuids.addNode("GUID-ds-1", "nt:unstructured").setProperty("latestContextPath", "/content/site/en");
        uuids.addNode("GUID-ds-2", "nt:unstructured");
        session.save();
        start("publishing-data-store-btree-migration", "/var/dxml/metadata/datastore/uuids_v2", "GUID-ds-2");
        assertEquals("{\"latestContextPath\":\"/content/site/en\"}", value("/var/dxml/metadata/datastore/uuids_v2", "GUID-ds-1"));
        assertEquals("{}", value("/var/dxml/metadata/datastore/uuids_v2", "GUID-ds-2"));
        // the old store goes once the job has moved every entry
        for (int i = 0; i < 50 && session.nodeExists("/var/dxml/metadata/datastore/uuids"); i++) {
            Thread.sleep(100);
            // Refreshing on every pass lets this session see the job's removal. There are 50 tries
            // at 100 ms, about 5 seconds.
            session.refresh(false);
        }
        assertEquals(false, session.nodeExists("/var/dxml/metadata/datastore/uuids"));
    }

    @Test
    void fragmentReferencesBecomeOutputReferences() throws Exception {
        Session session = session();
        // The topic asset carries fmUuid GUID-cf-topic and the fragment node exists, while
        // /content/dam/cf-test/none is never created.
        Node topic = JcrUtils.getOrCreateByPath("/content/dam/cf-test/topic.dita/jcr:content", "nt:unstructured", session);
        topic.setProperty("fmUuid", "GUID-cf-topic");
        JcrUtils.getOrCreateByPath("/content/dam/cf-test/frag/jcr:content", "nt:unstructured", session)
                .setProperty("jcr:lastModified", java.util.Calendar.getInstance());
        Node old = JcrUtils.getOrCreateByPath("/var/dxml/btree/cf-references/b02", "nt:unstructured", session);
        // Old keys end in ".dita" and the new tree is read by bare GUID. GUID-cf-gone matches no
        // asset's fmUuid here and is expected not to be migrated.
        old.setProperty("GUID-cf-topic.dita", "[\"/content/dam/cf-test/frag\",\"/content/dam/cf-test/none\"]");
        old.setProperty("GUID-cf-gone.dita", "[\"/content/dam/cf-test/frag\"]");
        session.save();
        // An unknown job type is rejected with status 400 before the real migration starts.
        HttpResponse<String> bad = TestHost.send("POST", "/bin/guides/script/start", "application/x-www-form-urlencoded", "jobType=none");
        assertEquals(400, bad.statusCode());

        start("cf-reference-store-btree-migration", "/var/dxml/btree/output-references", "GUID-cf-topic");
        String refs = value("/var/dxml/btree/output-references", "GUID-cf-topic");
        // Only the fragment that exists comes through as a referencePath. The path that does not
        // exist is dropped.
        assertTrue(refs.contains("\"referencePath\":\"/content/dam/cf-test/frag\"") && !refs.contains("none"), refs);
        assertEquals(null, value("/var/dxml/btree/output-references", "GUID-cf-gone"));
        for (int i = 0; i < 50 && session.nodeExists("/var/dxml/btree/cf-references"); i++) {
            Thread.sleep(100);
            session.refresh(false);
        }
        assertEquals(false, session.nodeExists("/var/dxml/btree/cf-references"));
    }
}
