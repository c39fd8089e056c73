package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.baselines.VersionSelectorFactory;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.jcr.Session;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.Test;

/** Baseline version selectors pick a file's version by label, falling back to the latest one. */
class VersionSelectorsTest {

    private static final String LABEL_THEN_LATEST = "{\"operation\":\"COMBINED\",\"subop\":["
            + "{\"operation\":\"LABEL\",\"data\":{\"label\":\"approved\",\"fail\":false}},{\"operation\":\"LATEST\"}]}";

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
        session.getWorkspace().getVersionManager().getVersionHistory(labelled).addVersionLabel("1.0", "approved", false);

        VersionSelector selector = VersionSelectorFactory.getVersionSelector(LABEL_THEN_LATEST, labelled, session);
        assertEquals("1.0", selector.select(labelled).selectedVersion);
        assertEquals("1.1", selector.select(plain).selectedVersion);
        assertNull(selector.select(none));

        VersionSelector strict = VersionSelectorFactory.getVersionSelector(
                "{\"operation\":\"LABEL\",\"data\":{\"label\":\"approved\",\"fail\":true}}", plain, session);
        assertThrows(ApplicationException.class, () -> strict.select(plain));
        assertNull(VersionSelectorFactory.getVersionSelector("{\"operation\":\"LABEL\"}", plain, session));
    }
}
