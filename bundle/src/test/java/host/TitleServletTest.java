package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Titles of topics: metadata title before the stored title, else the file name; missing paths are marked deleted. */
class TitleServletTest {

    @Test
    void titlesComeFromMetadataThenTheFileName() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        Node a = JcrUtils.getOrCreateByPath("/content/dam/titles/a.dita/jcr:content", "nt:unstructured", session);
        a.setProperty("fmditaTitle", "Stored A");
        JcrUtils.getOrAddNode(a, "metadata").setProperty("dc:title", "Meta A");
        JcrUtils.getOrCreateByPath("/content/dam/titles/b.dita/jcr:content", "nt:unstructured", session).setProperty("fmditaTitle", "Stored B");
        JcrUtils.getOrCreateByPath("/content/dam/titles/c.dita/jcr:content", "nt:unstructured", session);
        session.save();

        JSONObject titles = new JSONObject(TestHost.send("POST", "/bin/guides/title", "application/json",
                "{\"rootMapPath\":\"\",\"topics\":[{\"path\":\"/content/dam/titles/a.dita\"},{\"path\":\"/content/dam/titles/b.dita\"},"
                        + "{\"path\":\"/content/dam/titles/c.dita\"},{\"path\":\"/content/dam/titles/gone.dita\"},{\"path\":\"rel/d.dita\"}]}").body());
        assertEquals("Meta A", titles.getJSONObject("/content/dam/titles/a.dita").getString("title"));
        assertEquals("Stored B", titles.getJSONObject("/content/dam/titles/b.dita").getString("title"));
        assertEquals("c.dita", titles.getJSONObject("/content/dam/titles/c.dita").getString("title"));
        assertEquals(true, titles.getJSONObject("/content/dam/titles/gone.dita").getBoolean("isDeleted"));
        assertEquals(true, titles.getJSONObject("rel/d.dita").getBoolean("isDeleted"));
        assertEquals(false, titles.getJSONObject("/content/dam/titles/a.dita").getBoolean("isDeleted"));
    }
}
