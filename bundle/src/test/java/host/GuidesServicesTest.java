/*
 * Tests several host services, each obtained with component(), plus a few HTTP endpoints reached
 * through TestHost.send. Each test first builds the repository content it needs, then calls one
 * service and checks the result or the stored nodes. The areas covered are system status, requests
 * run inside the server, duplicate lookup by SHA-1, resumable job state kept encrypted, template
 * copying, and MIME type lookup. TestJob gives the job-state service its storage folder and
 * encryption flag.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.aem.guides.service.request.InternalServerRequestProvider.RequestException;
import com.adobe.aem.guides.service.KonnectResInstallService;
import com.adobe.dxml.upload.detectduplicate.DetectDuplicateService;
import com.adobe.guides.utils.dto.JobModel;
import com.adobe.guides.utils.service.JobResumeService;
import com.day.cq.dam.api.AssetManager;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.Test;

/** System status, requests made inside the server, duplicate detection, resumable job state, template resources. */
class GuidesServicesTest {

    @Test
    void systemStatusAnswersOnBothPathsAndOnlyToGet() throws Exception {
        HttpResponse<String> status = TestHost.send("GET", "/bin/guides/v1/system/status", null, null);
        assertEquals(200, status.statusCode());
        // These are substring checks on the raw body, so key order and spacing must match exactly.
        assertTrue(status.body().contains("\"buildDetails\":{\"name\":\"dita.cms.bundle\""));
        assertTrue(status.body().contains("\"activeBundles\":[\"com.adobe.fmdita\"],\"inactiveBundles\":[]"));
        assertTrue(status.body().contains("\"isCloud\":false"));
        // Both paths must return an identical body.
        assertEquals(status.body(), TestHost.send("GET", "/bin/dxml/pkgStatus", null, null).body());
        assertEquals(405, TestHost.send("POST", "/bin/dxml/pkgStatus", null, null).statusCode());
    }

    @Test
    void internalRequestIsServedInsideTheServer() throws Exception {
        InternalServerRequestProvider provider = TestHost.host().component(com.adobe.aem.guides.service.request.InternalServerRequestProviderService.class);
        ResourceResolver resolver = TestHost.host().resourceResolver();
        // create starts a request. verify checks that a resolver and a path are set, as the two
        // failing calls below show. call runs the request in the server and returns the body
        // bytes.
        byte[] body = provider.create().withResourceResolver(resolver).withPath("/bin/dxml/pkgStatus").verify().call();
        assertTrue(new String(body, StandardCharsets.UTF_8).contains("\"buildDetails\""));

        // withAcceptableResponse(200) makes any other status fail. Here POST answers 405, and that
        // code comes back through getApiStatus.
        RequestException refused = assertThrows(RequestException.class, () -> provider.create().withResourceResolver(resolver)
                .withPath("/bin/dxml/pkgStatus").withMethod("POST").withAcceptableResponse(200).call());
        assertEquals(405, refused.getApiStatus());
        assertThrows(RequestException.class, () -> provider.create().withPath("/x").verify());
        assertThrows(RequestException.class, () -> provider.create().withResourceResolver(resolver).verify());
    }

    @Test
    void duplicatesAreFoundByChecksum() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        for (String name : new String[] {"a.dita", "b.dita", "c.dita"}) {
            Node asset = JcrUtils.getOrCreateByPath("/content/dam/dup-test/" + name, "sling:Folder", "dam:Asset", session, false);
            Node metadata = JcrUtils.getOrAddNode(JcrUtils.getOrAddNode(asset, "jcr:content", "dam:AssetContent"), "metadata", "nt:unstructured");
            // a and b share a checksum that contains a single quote, which the lookup must still
            // match exactly. c has a different checksum.
            metadata.setProperty("dam:sha1", name.equals("c.dita") ? "other" : "abc'1");
        }
        session.save();
        DetectDuplicateService service = TestHost.host().component(DetectDuplicateService.class);
        assertEquals(List.of("/content/dam/dup-test/a.dita", "/content/dam/dup-test/b.dita"),
                service.duplicateDetect(session, "abc'1").stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals(List.of(), service.duplicateDetect(session, "none"));
        // an asset made by the host's asset manager has the SHA-1 of its original
        TestHost.host().resourceResolver().adaptTo(AssetManager.class)
                .createAsset("/content/dam/dup-test/d.png", new ByteArrayInputStream(new byte[] {1, 2}), "image/png", true);
        // The lookup key is the SHA-1 hex of the same two bytes that were uploaded.
        assertEquals(List.of("/content/dam/dup-test/d.png"), service.duplicateDetect(session, DigestUtils.sha1Hex(new byte[] {1, 2})));
        assertEquals(false, service.getDuplicateAssetConfig());
    }

    /** A resumable job's state, kept encrypted under /var/test-jobs. */
    public static class TestJob extends JobModel {
        public String step;

        @Override
        public String prepareAndFetchJobPersistenceNode(Session session) throws javax.jcr.RepositoryException {
            JcrUtils.getOrCreateByPath("/var/test-jobs", "nt:unstructured", session);
            return "/var/test-jobs";
        }

        @Override
        public boolean isEncrypted() {
            return true;
        }
    }

    @Test
    void jobStateIsSavedEncryptedReadBackAndCleanedUp() throws Exception {
        JobResumeService service = TestHost.host().component(JobResumeService.class);
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        TestJob job = new TestJob();
        job.step = "second";
        job.setExecutionId("exec-1");
        service.saveJobState(session, job);
        // The stored data property must not contain the plain step value.
        assertTrue(!session.getNode("/var/test-jobs/exec-1").getProperty("data").getString().contains("second"));

        // A fresh job carrying only the execution ID is enough to find the saved state, which
        // comes back as a TestJob.
        TestJob blank = new TestJob();
        blank.setExecutionId("exec-1");
        assertEquals("second", ((TestJob) service.fetchSavedJobState(blank).get()).step);
        service.cleanUpJobState(blank);
        // After clean-up, the same execution ID finds nothing.
        assertEquals(false, service.fetchSavedJobState(blank).isPresent());
    }

    @Test
    void konnectResourcesAreCopiedOnceWithNewIds() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        Node template = JcrUtils.getOrCreateByPath("/libs/fmdita/konnect/templates/card.vm", "sling:Folder", "dam:Asset", session, false);
        JcrUtils.getOrAddNode(JcrUtils.getOrAddNode(template, "jcr:content", "dam:AssetContent"), "metadata", "nt:unstructured");
        JcrUtils.getOrCreateByPath("/content/konnect-test", "sling:Folder", session);
        session.save();
        KonnectResInstallService service = TestHost.host().component(KonnectResInstallService.class);
        assertTrue(service.copyTemplateResources(session, "/content/konnect-test"));
        Node copied = session.getNode("/content/konnect-test/konnect/templates/card.vm/jcr:content");
        // The title is the file name without its extension: card.vm gives card.
        assertEquals("card", copied.getProperty("fmditaTitle").getString());
        assertEquals("card", copied.getProperty("metadata/dc:title").getString());
        // 36 characters, the length of a canonical UUID string.
        assertEquals(36, copied.getProperty("fmditaUniqueID").getString().length());
        // A second copy into the same target returns false.
        assertEquals(false, service.copyTemplateResources(session, "/content/konnect-test"));
    }

    @Test
    void ditaMimeTypeComesFromTheOriginalRenditionElseTheDefault() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // Only the original rendition's jcr:content with jcr:mimeType is built. No asset node
        // types are set.
        Node content = JcrUtils.getOrCreateByPath("/content/dam/mime-test/t.dita/jcr:content/renditions/original/jcr:content",
                "nt:unstructured", session);
        content.setProperty("jcr:mimeType", "application/dita+xml");
        session.save();
        assertEquals("application/dita+xml", com.adobe.aem.guides.common.NodeUtils.getMimeType(session, "/content/dam/mime-test/t.dita"));
        // A path with no node falls back to application/xml.
        assertEquals("application/xml", com.adobe.aem.guides.common.NodeUtils.getMimeType(session, "/content/dam/mime-test/new.dita"));
    }
}
