/*
 * Drives core jobs through the shared running host, both over HTTP with TestHost.send and by
 * calling components fetched from TestHost.host(). Repository content is written through a JCR
 * Session adapted from the host's resource resolver and saved before the servlet or component
 * reads it. The tests cover several things: the project-template check, the conditional attribute
 * list, activation collections with their maps and history, folder-based AI indexing, the
 * rendition map, and tag creation. Each test works under its own paths because the repository is
 * shared between tests.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.common.RenditionMapping;
import com.adobe.fmdita.service.TextAndTagCommands;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Jobs of the core packages through the host: project check, conditional attributes, activation collections, indexing. */
class CoreJobsTest {

    /**
     * The servlet takes selectors such as .maps, .history, .history.quick, .history.delete and
     * .delete between this base and .json. The collection's repository path is appended as a
     * suffix.
     */
    private static final String COLLECTIONS = "/bin/dxml/bulkactivationcollections";

    private static Session session() throws Exception {
        return TestHost.host().resourceResolver().adaptTo(Session.class);
    }

    /**
     * Only the cq:template property tells the two projects apart: one uses the fmdita default
     * template and the other a core project template.
     */
    @Test
    void projectIsDitaProjectByItsTemplate() throws Exception {
        Session session = session();
        JcrUtils.getOrCreateByPath("/content/projects/docs/jcr:content", "nt:unstructured", session)
                .setProperty("cq:template", "/libs/fmdita/projects/templates/default");
        JcrUtils.getOrCreateByPath("/content/projects/web/jcr:content", "nt:unstructured", session)
                .setProperty("cq:template", "/libs/cq/core/content/projects/templates/default");
        // Saved so that the servlet, which answers through its own request, reads the persisted
        // nodes.
        session.save();
        assertEquals("true", TestHost.send("GET", "/bin/fmdita/isDitaProject?item=/content/projects/docs", null, null).body());
        assertEquals("false", TestHost.send("GET", "/bin/fmdita/isDitaProject?item=/content/projects/web", null, null).body());
        // Without an item parameter the servlet answers 400 but still sends a "false" body, which
        // is trimmed before comparing.
        HttpResponse<String> none = TestHost.send("GET", "/bin/fmdita/isDitaProject", null, null);
        assertEquals(400, none.statusCode());
        assertEquals("false", none.body().trim());
    }

    /**
     * The attribute list comes from the configured attribute file: audience has exactly two values
     * in that order, and product has none.
     */
    @Test
    void conditionalAttributesListTheirValues() throws Exception {
        JSONObject attrs = new JSONObject(TestHost.send("GET", "/bin/fmdita/xmleditor/condattr", null, null).body());
        assertEquals(List.of("novice", "expert"), attrs.getJSONArray("audience").toList());
        assertEquals(0, attrs.getJSONArray("product").length());
    }

    @Test
    void collectionGetsMapsAndHistory() throws Exception {
        // Creating a collection with a title answers 201 with the new path in Location. The check
        // uses startsWith because the name is derived from the title, and only its
        // "spring-release" start is fixed.
        HttpResponse<String> created = TestHost.send("POST", COLLECTIONS + ".json", "application/json", "{\"title\":\"Spring Release\"}");
        assertEquals(201, created.statusCode());
        String path = created.headers().firstValue("Location").get();
        assertTrue(path.startsWith("/var/dxml/bulkactivationcollections/spring-release"));

        // The blank " " entry is skipped when maps are stored, so two maps remain in posted order
        // and b.ditamap is at index 1.
        TestHost.send("POST", COLLECTIONS + ".maps.json" + path, "application/json", "[\"/content/dam/a.ditamap\",\" \",\"/content/dam/b.ditamap\"]");
        JSONArray maps = new JSONArray(TestHost.send("GET", COLLECTIONS + ".maps.json" + path, null, null).body());
        assertEquals(2, maps.length());
        assertEquals("/content/dam/b.ditamap", maps.getJSONObject(1).getString("path"));

        // The first history entry carries activationTarget plus a data object, while the second
        // post is a bare object. The quick view's count is 2, and its latest entry exposes note as
        // a top-level field.
        HttpResponse<String> entry = TestHost.send("POST", COLLECTIONS + ".history.json" + path, "application/json",
                "{\"activationTarget\":\"preview\",\"data\":{\"note\":\"first\"}}");
        assertEquals(201, entry.statusCode());
        TestHost.send("POST", COLLECTIONS + ".history.json" + path, "application/json", "{\"note\":\"second\"}");
        JSONObject quick = new JSONObject(TestHost.send("GET", COLLECTIONS + ".history.quick.json" + path, null, null).body());
        assertEquals(2, quick.getInt("count"));
        assertEquals("second", quick.getJSONObject("latest").getString("note"));
        // An entry's Location is its path, which the history.delete selector takes inside a JSON
        // array.
        String first = entry.headers().firstValue("Location").get();
        TestHost.send("POST", COLLECTIONS + ".history.delete.json" + path, "application/json", "[\"" + first + "\"]");
        JSONObject history = new JSONObject(TestHost.send("GET", COLLECTIONS + ".history.json" + path, null, null).body());
        assertEquals(1, history.getJSONArray("history").length());

        // After deletion the listing must not contain the path followed by a quote. The quote
        // stops a match on longer paths that merely start with it.
        TestHost.send("POST", COLLECTIONS + ".delete.json", "application/json", "[\"" + path + "\"]");
        assertFalse(TestHost.send("GET", COLLECTIONS + ".json", null, null).body().contains(path + "\""));
    }

    @Test
    void collectionRequestsWithBadInputAreRefused() throws Exception {
        assertEquals(400, TestHost.send("POST", COLLECTIONS + ".json", "application/json", "{\"name\":\"no title\"}").statusCode());
        assertEquals(400, TestHost.send("GET", COLLECTIONS + ".maps.json/var/dxml/bulkactivationcollections/none", null, null).statusCode());
        assertEquals(400, TestHost.send("GET", COLLECTIONS + ".maps.json/content/dam", null, null).statusCode());
        assertEquals(400, TestHost.send("POST", COLLECTIONS + ".maps.json/var/dxml/bulkactivationcollections/none", "application/json", "not json").statusCode());
    }

    @Test
    void foldersGivenToTheAiServiceAreIndexedAndDropped() throws Exception {
        Session session = session();
        asset(session, "/content/dam/ai/one.dita", "uuid-ai-1");
        asset(session, "/content/dam/ai/sub/two.dita", "uuid-ai-2");
        asset(session, "/content/dam/other/three.dita", "uuid-ai-3");
        session.save();
        TextAndTagCommands commands = TestHost.host().component(TextAndTagCommands.class);

        // The first list adds folders and the second removes them. The nested two.dita being
        // mapped shows that a folder covers its subfolders.
        commands.folderProfileIndexing(List.of("/content/dam/ai"), List.of());
        // Discards this session's pending state and picks up what the component saved.
        session.refresh(false);
        assertEquals(Map.of("/content/dam/ai/sub/two.dita", "uuid-ai-2"), commands.getPathUuidMapping("/content/dam/ai/sub/two.dita", session));
        assertEquals("/content/dam/ai/one.dita", AiIndexServer.INDEXED.get("uuid-ai-1"));

        // Postprocessing an asset outside every configured folder neither maps nor indexes it.
        commands.postprocessing("uuid-ai-3", false);
        session.refresh(false);
        assertEquals(Map.of(), commands.getPathUuidMapping("/content/dam/other/three.dita", session));
        assertNull(AiIndexServer.INDEXED.get("uuid-ai-3"));

        // Removing the folder drops both the path/uuid mapping and the index entry of its assets.
        commands.folderProfileIndexing(List.of(), List.of("/content/dam/ai"));
        session.refresh(false);
        assertEquals(Map.of(), commands.getPathUuidMapping("/content/dam/ai/one.dita", session));
        assertNull(AiIndexServer.INDEXED.get("uuid-ai-1"));

        // Once its folder is configured, postprocessing the same uuid does index it.
        commands.folderProfileIndexing(List.of("/content/dam/other"), List.of());
        commands.postprocessing("uuid-ai-3", false);
        assertEquals("/content/dam/other/three.dita", AiIndexServer.INDEXED.get("uuid-ai-3"));
    }

    @Test
    void renditionMapIsReadFromItsFile() throws Exception {
        // initializeMap fills static maps from the rendition file in the repository. The libs map
        // gives the AEMSITE rendition for image/png, while the apps map stays empty here.
        RenditionMapping.initializeMap(session());
        assertEquals("cq5dam.web.1280.1280.jpeg", RenditionMapping.remditionMapLibs.get("image/png").get("AEMSITE"));
        assertTrue(RenditionMapping.remditionMapApps.isEmpty());
    }

    @Test
    void tagsAreCreatedAndListed() throws Exception {
        // The boundary string must not occur inside the JSON part.
        String boundary = "b0undary";
        // The second tag has no title, and the listing then shows its name in the title's place.
        String json = "{\"tags\":[{\"namespace\":\"products\",\"name\":\"phone\",\"title\":\"Phone\"},"
                + "{\"namespace\":\"products\",\"name\":\"tablet\"}]}";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n" + json + "\r\n--" + boundary + "--\r\n";
        HttpResponse<String> created = TestHost.send("POST", "/bin/dxml/tags", "multipart/form-data; boundary=" + boundary, body);
        assertEquals(200, created.statusCode(), created.body());
        JSONObject tags = new JSONObject(TestHost.send("GET", "/bin/dxml/tags", null, null).body()).getJSONObject("tagsList");
        assertEquals("Phone", tags.getString("products:phone"));
        assertEquals("tablet", tags.getString("products:tablet"));
        // The same JSON sent as a plain application/json body is refused, because the servlet
        // reads it only from the multipart part named json.
        assertEquals(400, TestHost.send("POST", "/bin/dxml/tags", "application/json", json).statusCode());
    }

    /**
     * Creates the dam:Asset, with sling:Folder for missing parents, and does not save it, so
     * callers save once after all assets. An existing jcr:content is reused, and fmUuid is simply
     * overwritten.
     */
    private static void asset(Session session, String path, String uuid) throws Exception {
        Node asset = JcrUtils.getOrCreateByPath(path, false, "sling:Folder", "dam:Asset", session, false);
        Node content = asset.hasNode("jcr:content") ? asset.getNode("jcr:content") : asset.addNode("jcr:content", "dam:AssetContent");
        content.setProperty("fmUuid", uuid);
    }
}
