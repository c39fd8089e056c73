/*
 * Tests which paths post-processing accepts, through two components. One is a service that keeps a
 * list of ignored paths in the repository and reads and changes it through a session. The other is
 * a filter that decides for each path from configured sets of ignored and enabled paths. An
 * enabled subfolder overrides an ignored parent, and with nothing configured every path passes.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.postprocess.PathFilteredPostProcess;
import com.adobe.fmdita.postprocess.PostProcessPathFilter;
import java.util.Collections;
import javax.jcr.Session;
import org.junit.jupiter.api.Test;

/** Which paths post-processing takes: the configured path filter and the ignored paths kept in the repository. */
class PostProcessPathsTest {

    @Test
    void ignoredPathsAreKeptAndGiven() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        PathFilteredPostProcess ignored = TestHost.host().getService(PathFilteredPostProcess.class);
        // The stored list already holds the translation output folder. An added path appears on
        // the next read and is gone after it is removed.
        assertTrue(ignored.getIgnoredPaths(session).contains("/content/dam/projects/translation_output"));
        ignored.addIgnoredPath(session, "/content/dam/i3/skip");
        assertTrue(ignored.getIgnoredPaths(session).contains("/content/dam/i3/skip"));
        ignored.removeIgnoredPath(session, "/content/dam/i3/skip");
        assertFalse(ignored.getIgnoredPaths(session).contains("/content/dam/i3/skip"));
    }

    @Test
    void withNothingConfiguredEveryPathIsPostProcessed() throws Exception {
        // Taken from the host, so it carries the host's configuration, which sets no paths.
        PostProcessPathFilter filter = TestHost.host().component(PostProcessPathFilter.class);
        assertTrue(filter.isPostProcessingEnabledForPath("/content/dam/a/b.dita"));
    }

    @Test
    void anIgnoredFolderIsLeftOutUnlessASubfolderIsEnabled() {
        // Built directly with the no-argument constructor and configured through setters, without
        // the host.
        PostProcessPathFilter filter = new PostProcessPathFilter();
        filter.setIgnoredPathSet(Collections.singleton("/content/dam/out"));
        filter.setEnabledPathSet(Collections.singleton("/content/dam/out/in"));
        // A file directly in the ignored folder is left out, one under the enabled subfolder is
        // taken, and one outside both folders is taken.
        assertFalse(filter.isPostProcessingEnabledForPath("/content/dam/out/x.dita"));
        assertTrue(filter.isPostProcessingEnabledForPath("/content/dam/out/in/x.dita"));
        assertTrue(filter.isPostProcessingEnabledForPath("/content/dam/other/x.dita"));
    }
}
