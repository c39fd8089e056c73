/*
 * Writes conversion history entries under /var/dxml/metadata/conversionHistory and reads them back
 * through the getConversionLogs operation of the generatereports servlet. The outputs helper
 * requires status 200 and returns the outputs array from the JSON body. Other entries may already
 * exist in the shared repository. So the test only requires at least its own two entries and
 * checks that every entry returned by the status filter is Failed.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The generate-reports servlet lists conversion history entries, filtered by a property when asked. */
class GenerateReportsTest {

    @Test
    void conversionLogsAreListedAndFiltered() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        entry(session, "srcA/e1", "a.html", "Success");
        entry(session, "srcB/e2", "b.docx", "Failed");
        session.save();

        JSONArray all = outputs("/bin/generatereports?operation=getConversionLogs");
        assertTrue(all.length() >= 2);
        JSONArray failed = outputs("/bin/generatereports?operation=getConversionLogs&filterType=status&filterValue=Failed");
        boolean found = false;
        for (int i = 0; i < failed.length(); i++) {
            assertEquals("Failed", failed.getJSONObject(i).getString("status"));
            // The loop passes only if the test's own failed entry, b.docx, is among the filtered
            // results.
            found |= "b.docx".equals(failed.getJSONObject(i).getString("fileName"));
        }
        assertTrue(found);
        // filePath points under /content/dam/in, where this test creates nothing, so fileExists is
        // false.
        assertEquals(false, failed.getJSONObject(0).getBoolean("fileExists"));
        // a filter without a value matches nothing
        assertEquals(0, outputs("/bin/generatereports?operation=getConversionLogs&filterType=status").length());
    }

    private static void entry(Session session, String path, String file, String status) throws Exception {
        // Nodes are left unsaved here, and the caller saves once after adding both entries.
        Node node = JcrUtils.getOrCreateByPath("/var/dxml/metadata/conversionHistory/" + path, "nt:unstructured", session);
        node.setProperty("fileName", file);
        node.setProperty("filePath", "/content/dam/in/" + file);
        node.setProperty("status", status);
    }

    private static JSONArray outputs(String uri) throws Exception {
        HttpResponse<String> response = TestHost.send("GET", uri, null, null);
        assertEquals(200, response.statusCode());
        return new JSONObject(response.body()).getJSONArray("outputs");
    }
}
