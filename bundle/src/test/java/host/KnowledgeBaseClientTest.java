/*
 * Runs the knowledge-base client against the local KnowledgeBaseServer. With valid credentials it
 * lists knowledge bases, resolves their ids, creates a category once per parent, and creates,
 * finds and patches an article. It also uploads, lists and deletes attachments. The server is
 * started and two knowledge bases are seeded once before all tests, so each test relies on that
 * shared state but not on the other tests' order.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.fmdita.common.HttpUtil;
import com.adobe.guides.client.ServicenowClient;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.dao.ArticleDao;
import com.adobe.guides.dto.PublishProfileDto;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The knowledge-base client against the knowledge-base stand-in on 127.0.0.1. */
class KnowledgeBaseClientTest {

    /**
     * Shared by all tests. It is built in start with the admin password, after the server is
     * running.
     */
    private static ServicenowClient client;

    @BeforeAll
    static void start() throws Exception {
        KnowledgeBaseServer.start();
        client = ServicenowClient.getInstance(profile("admin"));
        HttpUtil http = new HttpUtil();
        // Seeds the two knowledge bases with a plain HTTP POST using basic auth, so the name
        // lookups below do not depend on the client under test.
        for (String title : new String[] {"Client Test KB One", "Client Test KB Two"}) {
            http.post(KnowledgeBaseServer.url() + "/api/now/table/kb_knowledge_base",
                    new JSONObject().put("title", title).toString(), http.getBasicAuthHeader("admin", "admin"));
        }
    }

    /**
     * The URI adds a path beyond the server's root, and the client is still expected to reach the
     * server's table API through it.
     */
    private static PublishProfileDto profile(String password) {
        return new PublishProfileDto().setType("servicenow").setURI(KnowledgeBaseServer.url() + "/some/path")
                .setUserName("admin").setPassword(password);
    }

    @Test
    void findsKnowledgeBasesByName() {
        List<String> names = client.getAllKnowledgeBases();
        assertEquals(true, names.contains("Client Test KB One") && names.contains("Client Test KB Two"));
        // An id is 32 characters long, and an unknown name gives an empty string rather than null
        // or an exception.
        assertEquals(32, client.getKbId("Client Test KB Two").length());
        assertEquals("", client.getKbId("No Such KB"));
    }

    @Test
    void categoryIsCreatedOnceUnderItsParent() {
        String first = client.getOrCreateCategoryId("parent1", "Guides");
        assertEquals(first, client.getOrCreateCategoryId("parent1", "Guides"));
        // The same name under another parent must give a different category, so the lookup key is
        // the parent and the name together.
        assertEquals(false, first.equals(client.getOrCreateCategoryId("parent2", "Guides")));
    }

    @Test
    void articleIsCreatedFoundPatchedAndGetsAttachments() throws Exception {
        String kb = client.getKbId("Client Test KB One");
        String category = client.getOrCreateCategoryId("root", "Articles");
        ArticleDao article = new ArticleDao().setKbId(kb).setSubCategoryId(category).setArticleUuid("uuid-1")
                .setArticleTitle("Title").setArticleBody("<p>one</p>");
        String id = client.publishEmptyArticle(article);
        // Articles are found by category and article UUID, and a UUID never published gives null.
        assertEquals(id, client.getExistingArticleId(category, "uuid-1"));
        assertNull(client.getExistingArticleId(category, "uuid-2"));
        // Patching needs the id returned by publishEmptyArticle set on the article first.
        client.publishPatchedArticle(article.setArticleId(id).setArticleBody("<p>two</p>"));

        Path image = Files.createTempFile("kb", ".png");
        Files.write(image, "png".getBytes(StandardCharsets.UTF_8));
        String attachment = client.uploadAttachment(id, image.toString());
        assertNotNull(attachment);
        assertEquals(List.of(attachment), client.getAttachments(id));
        // After the delete the list is empty, so the next upload can be checked as the only
        // attachment.
        client.deleteAttachment(attachment);
        assertEquals(List.of(), client.getAttachments(id));
        // a file name with a space is uploaded too
        Path spaced = Files.write(image.resolveSibling("kb image " + image.getFileName()), "png".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of(client.uploadAttachment(id, spaced.toString())), client.getAttachments(id));
    }

    @Test
    void wrongPasswordIsReportedAsAnError() {
        GuidesException e = assertThrows(GuidesException.class,
                () -> ServicenowClient.getInstance(profile("wrong")).getAllKnowledgeBases());
        // The client wraps the server's authentication failure in a GuidesException, and the
        // server's text is in the cause's message.
        assertEquals(true, e.getCause().getMessage().contains("User Not Authenticated"));
    }
}
