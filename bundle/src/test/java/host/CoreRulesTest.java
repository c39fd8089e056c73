/*
 * Checks, by direct calls rather than HTTP, the rules the core jobs rest on. Repository content is
 * taken from the shared host's session where a class needs one. ApprovalManager derives a numeric
 * status and a source topic from node properties, and ReviewManager stores review comments per
 * topic path. The attribute service reports a missing file, and TitleParser extracts the root
 * title during a SAX parse. The shipped serialization config and Lucene analyzer are also read,
 * along with the default profile nodes installed with the package.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.fmdita.common.TitleParser;
import com.adobe.fmdita.dita.serialization.CustomLuceneAnalyzer;
import com.adobe.fmdita.dita.serialization.SerializationConfig;
import com.adobe.fmdita.dita.serialization.SerializationConfigParser;
import com.adobe.fmdita.service.ApprovalManager;
import com.adobe.fmdita.service.FetchCondAttrListService;
import com.adobe.fmdita.service.ReviewManager;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Session;
import javax.xml.parsers.SAXParserFactory;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.junit.jupiter.api.Test;

/** Rules the core jobs rest on: approval and review state, the attribute file, titles, serialization rules. */
class CoreRulesTest {

    /**
     * Status 0 means no approval workflows. Of "/wf/1;/wf/2" only _wf_2_tasks is set, and status
     * becomes 1, so the last workflow's tasks are looked up. Setting _tasks_9_approvedTopicVersion
     * for task /tasks/9 raises it to 2.
     */
    @Test
    void approvalStateFollowsTheLatestWorkflow() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        Node content = JcrUtils.getOrCreateByPath("/content/dam/approval/t.dita/jcr:content", "nt:unstructured", session);
        ApprovalManager approvals = new ApprovalManager();
        assertEquals(0L, approvals.getApprovalStatusForNode(content));
        content.setProperty("approvalWorkflows", "/wf/1;/wf/2");
        content.setProperty("_wf_2_tasks", "/tasks/9");
        assertEquals(1L, approvals.getApprovalStatusForNode(content));
        content.setProperty("_tasks_9_approvedTopicVersion", "1.2");
        assertEquals(2L, approvals.getApprovalStatusForNode(content));

        Node task = JcrUtils.getOrCreateByPath("/var/test/tasks/9", "nt:unstructured", session);
        // orgTopics is a pipe-separated list with a trailing separator, and GetSourceTopicPath
        // takes a zero-based index. Index 1 gives b.dita, while index 2 and a task path that does
        // not exist both give null.
        task.setProperty("orgTopics", "/content/dam/a.dita|/content/dam/b.dita|");
        assertEquals("/content/dam/b.dita", approvals.GetSourceTopicPath(1, "/var/test/tasks/9", session));
        assertNull(approvals.GetSourceTopicPath(2, "/var/test/tasks/9", session));
        assertNull(approvals.GetSourceTopicPath(0, "/var/test/tasks/none", session));
        // Nothing here was saved, and refresh(false) drops these changes so other tests never see
        // them.
        session.refresh(false);
    }

    @Test
    void reviewCommentsAreKeptPerTopic() throws Exception {
        // A topic with no stored comments gives "{}". After an update, GetComments(0, path, false)
        // returns the stored JSON string unchanged, and other topics stay at "{}".
        ReviewManager reviews = TestHost.host().component(ReviewManager.class);
        assertEquals("{}", reviews.GetLatestReviewComments("/content/dam/r/one.dita"));
        reviews.UpdateLatestReviewComments("/content/dam/r/one.dita", "{\"/content/dam/r/one.dita\":{\"comments\":[]}}");
        assertEquals("{\"/content/dam/r/one.dita\":{\"comments\":[]}}", reviews.GetComments(0, "/content/dam/r/one.dita", false));
        assertEquals("{}", reviews.GetLatestReviewComments("/content/dam/r/two.dita"));
    }

    @Test
    void missingAttributeFileIsAnError() throws Exception {
        // The anonymous subclass calls activate from its instance initializer with a configuration
        // map, pointing the service at an attribute file node that does not exist.
        FetchCondAttrListService service = new FetchCondAttrListService() {
            {
                activate(Map.of("condattr.csv.path", "/libs/fmdita/config/none.csv"));
            }
        };
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // getAttrData lets the repository's PathNotFoundException propagate instead of returning
        // empty data.
        assertThrows(PathNotFoundException.class, () -> service.getAttrData(session));
    }

    @Test
    void titleIsTheRootsTitleOnly() throws Exception {
        TitleParser parser = new TitleParser();
        // The root title mixes text with an inline b element, and a section carries its own title.
        // The expected result joins the root title's text and ignores the nested title.
        String xml = "<topic id=\"t\"><title>Install <b>the</b> tool</title><body><section><title>Other</title></section></body></topic>";
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), parser);
        assertEquals("Install the tool", parser.getTitle());
    }

    @Test
    void shippedSerializationRulesAreReadAndTextAnalyzed() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // The rules are grouped by file extension. The first dita rule fills the title field, the
        // fifth xml rule uses the attribute set "conditions", and an extension with no rules gives
        // null, not an empty list.
        SerializationConfig config = new SerializationConfigParser().parse(session.getNode("/libs/fmdita/config/serializationconfig.xml"));
        assertEquals("title", config.getRules("dita").get(0).getFieldName());
        assertEquals("conditions", config.getRules("xml").get(4).getAttributeSet().getId());
        assertNull(config.getRules("png"));
        StringBuilder words = new StringBuilder();
        // The analyzer lowercases and drops the stop words "The", "and" and "a", leaving three
        // tokens.
        try (TokenStream stream = new CustomLuceneAnalyzer().tokenStream("default", "The Quick Fox and a Dog")) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            // Lucene's TokenStream contract requires reset before the first incrementToken.
            stream.reset();
            while (stream.incrementToken()) {
                // The attribute instance is reused for every token, so each append copies the
                // current term's text.
                words.append(term).append(' ');
            }
        }
        assertEquals("quick fox dog", words.toString().trim());
    }

    @Test
    void defaultProfilesShipAsNodes() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // The default profiles are nodes with fixed ids. The states profile stores seven
        // transitions as JSON strings, the first being Draft to In-Review.
        Node states = session.getNode("/libs/fmdita/profiles/config/b3aad0a7-9079-e56c-1ed8-6fcababe8166");
        assertEquals(7, states.getProperty("transitions").getValues().length);
        assertEquals("{\"from\":\"Draft\",\"to\":\"In-Review\"}", states.getProperty("transitions").getValues()[0].getString());
        Node conditions = session.getNode("/libs/fmdita/profiles/config/b2aad0a7-9079-e56c-1ed8-6fcababe8166");
        assertEquals(2, new org.json.JSONArray(conditions.getProperty("attributes").getString()).length());
        // The package's .content.xml descriptor must become node data and must not appear as a
        // node of that name.
        assertEquals(false, session.nodeExists("/libs/fmdita/profiles/config/.content.xml"));
    }
}
