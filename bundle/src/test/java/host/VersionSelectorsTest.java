/*
 * Tests two things against the shared test host. The first builds baseline version selectors from
 * JSON specs and checks which version each one picks for assets with and without labels or
 * revisions, or whether it yields null or throws. The second posts a selector to the baseline
 * references endpoint and checks the reported reference and its version. Both tests use one
 * repository, so they keep their assets under separate folders.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.baselines.VersionSelectorFactory;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import javax.jcr.Session;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.Test;

/** Baseline version selectors pick a file's version by label, falling back to the latest one; baseline references read it. */
class VersionSelectorsTest {

    /**
     * Tries the "approved" label with fail set to false, and falls back to the latest version when
     * the label is absent.
     */
    private static final String LABEL_THEN_LATEST = "{\"operation\":\"COMBINED\",\"subop\":["
            + "{\"operation\":\"LABEL\",\"data\":{\"label\":\"approved\",\"fail\":false}},{\"operation\":\"LATEST\"}]}";

    /**
     * Creates or overwrites an XML asset and makes the given number of revisions. As the
     * assertions show, two revisions yield versions 1.0 and 1.1, and zero leaves the node without
     * any versions.
     */
    private static String asset(ResourceResolver resolver, String path, int revisions) throws Exception {
        resolver.adaptTo(AssetManager.class).createAsset(path,
                new ByteArrayInputStream("<topic id=\"t\"><title>t</title></topic>".getBytes(StandardCharsets.UTF_8)), "application/xml", true);
        for (int i = 0; i < revisions; i++) {
            resolver.getResource(path).adaptTo(Asset.class).createRevision("", "r" + i);
        }
        return path;
    }

    @Test
    void aLabelledVersionIsTakenElseTheLatest() throws Exception {
        ResourceResolver resolver = TestHost.host().resourceResolver();
        Session session = resolver.adaptTo(Session.class);
        String labelled = asset(resolver, "/content/dam/vs/labelled.dita", 2);
        String plain = asset(resolver, "/content/dam/vs/plain.dita", 2);
        String none = asset(resolver, "/content/dam/vs/none.dita", 0);
        // Only version 1.0 of the labelled asset carries the label, so a later 1.1 still exists to
        // prove that the label wins over the latest version.
        session.getWorkspace().getVersionManager().getVersionHistory(labelled).addVersionLabel("1.0", "approved", false);

        VersionSelector selector = VersionSelectorFactory.getVersionSelector(LABEL_THEN_LATEST, labelled, session);
        assertEquals("1.0", selector.select(labelled).selectedVersion);
        // The plain asset has no label, so the LATEST fallback picks 1.1.
        assertEquals("1.1", selector.select(plain).selectedVersion);
        assertNull(selector.select(none));
        // With the mixin added but no versions created, a DATE selector at epoch 0 still finds
        // nothing and yields null.
        session.getNode(none).addMixin("mix:versionable");
        session.save();
        assertNull(VersionSelectorFactory.getVersionSelector("{\"operation\":\"DATE\",\"epoch\":0}", none, session).select(none));

        VersionSelector strict = VersionSelectorFactory.getVersionSelector(
                "{\"operation\":\"LABEL\",\"data\":{\"label\":\"approved\",\"fail\":true}}", plain, session);
        // With fail set to true, a missing label makes select throw instead of passing on to a
        // fallback.
        assertThrows(ApplicationException.class, () -> strict.select(plain));
        // A LABEL spec without data gives no selector at all.
        assertNull(VersionSelectorFactory.getVersionSelector("{\"operation\":\"LABEL\"}", plain, session));
    }

    @Test
    void baselineReferencesReadTheSelectedVersions() throws Exception {
        ResourceResolver resolver = TestHost.host().resourceResolver();
        String topic = "<?xml version=\"1.0\"?><!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">"
                + "<topic id=\"a\"><title>a</title><body><p><xref href=\"b.dita\"/></p></body></topic>";
        resolver.adaptTo(AssetManager.class).createAsset("/content/dam/vs2/a.dita",
                new ByteArrayInputStream(topic.getBytes(StandardCharsets.UTF_8)), "application/xml", true);
        asset(resolver, "/content/dam/vs2/b.dita", 1);
        resolver.getResource("/content/dam/vs2/a.dita").adaptTo(Asset.class).createRevision("", "r");
        // The selector is a JSON string nested inside the JSON body, so its quotes are escaped
        // twice.
        String json = "{\"selector\":\"{\\\"operation\\\":\\\"LATEST\\\"}\",\"paths\":[\"/content/dam/vs2/a.dita\"]}";
        HttpResponse<String> answer = TestHost.send("POST", "/bin/dxml/baseline/references",
                "application/x-www-form-urlencoded", "json=" + URLEncoder.encode(json, StandardCharsets.UTF_8));
        assertEquals(200, answer.statusCode(), answer.body());
        // The xref in a.dita resolves to b.dita in the same folder. Because b.dita has one
        // revision, LATEST reports 1.0.
        assertTrue(answer.body().contains("\"refs\":[\"/content/dam/vs2/b.dita\"]"), answer.body());
        assertTrue(answer.body().contains("\"selectedversion\":\"1.0\""), answer.body());
    }
}
