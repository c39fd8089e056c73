package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.output.GenerationData;
import com.adobe.fmdita.output.GenerationDataStore;
import com.adobe.fmdita.output.GenerationMapper;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.Test;

/** Site generation data and the HTML conversion workflow, through the host. */
class PublishingConversionTest {

    @Test
    void generatedSitePathsResolveByTopicUuid() throws Exception {
        Host host = TestHost.host();
        Session session = host.resourceResolver().adaptTo(Session.class);
        Node map = JcrUtils.getOrCreateByPath("/content/dam/gen/site.ditamap/jcr:content", "nt:unstructured", session);
        map.setProperty("fmUuid", "GUID-map1.ditamap");
        session.save();
        Map<String, GenerationData> items = new LinkedHashMap<>();
        items.put("GUID-t1", new GenerationData("GUID-t1", "/content/site/en/one", "One"));
        items.put("GUID-t2", new GenerationData("GUID-t2", "/content/site/en/two", "Two"));
        GenerationMapper mapper = new GenerationMapper() {
            public boolean add(String key, GenerationData value) {
                return items.put(key, value) == null;
            }

            public Stream<Map.Entry<String, GenerationData>> fetch() {
                return items.entrySet().stream();
            }

            public String getContextID() {
                return "preset1";
            }
        };

        GenerationDataStore store = host.getService(GenerationDataStore.class);
        assertTrue(store.commitData("/content/dam/gen/site.ditamap", mapper));
        session.refresh(false);
        assertEquals("/content/site/en/two", store.resolvePath(session, "GUID-t2"));
        assertEquals("One", store.resolveTitle(session, "GUID-t1"));
        assertEquals("/content/site/en/one", store.resolvePath(session, "GUID-t1", "GUID-map1", "preset1"));
        // a topic never generated resolves to nothing
        assertEquals("", store.resolvePath(session, "GUID-none"));
    }

    @Test
    void importedHtmlRunsTheXsltConversionWorkflow() throws Exception {
        Host host = TestHost.host();
        Session session = host.resourceResolver().adaptTo(Session.class);
        JcrUtils.getOrCreateByPath("/etc/workflow/models/h2d-transform/jcr:content/model/nodes/step1/metaData", "nt:unstructured", session)
                .setProperty("PROCESS", "Apply h2d XSL Transformation");
        JcrUtils.getOrCreateByPath("/content/dam/htmlFiles/pc", "sling:Folder", session);
        session.save();
        String boundary = "b0undary";
        StringBuilder body = new StringBuilder("--" + boundary + "\r\nContent-Disposition: form-data; name=\"folder\"\r\n\r\n/content/dam/htmlFiles/pc\r\n");
        for (String name : new String[] {"one", "two"}) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name)
                    .append(".html\"; filename=\"").append(name).append(".html\"\r\nContent-Type: text/html\r\n\r\n<html><body><h1>")
                    .append(name).append("</h1><p>Text</p></body></html>\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        assertEquals(200, TestHost.send("POST", "/bin/fmdita/import", "multipart/form-data; boundary=" + boundary, body.toString()).statusCode());

        for (String name : new String[] {"one", "two"}) {
            String status = null;
            for (int i = 0; i < 100 && (status == null || "Queued".equals(status) || "Active".equals(status)); i++) {
                Thread.sleep(100);
                session.refresh(false);
                NodeIterator it = ConversionJobTest.entries(session, "/content/dam/htmlFiles/pc/" + name + ".html");
                status = it.hasNext() ? it.nextNode().getProperty("status").getString() : null;
            }
            assertTrue("Success".equals(status) || "Failed".equals(status), name + ": " + status);
        }
    }
}
