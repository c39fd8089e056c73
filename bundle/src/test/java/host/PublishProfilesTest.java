package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.common.HttpUtil;
import java.net.http.HttpResponse;
import javax.jcr.Session;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Knowledge-base publish profiles: saved with the password encrypted, used to sign in and list knowledge bases. */
class PublishProfilesTest {

    private static final String JSON = "application/json";

    @BeforeAll
    static void start() throws Exception {
        TestHost.host();
    }

    private static String profile(String name, String password) {
        return "{\"type\":\"servicenow\",\"profileName\":\"" + name + "\",\"uri\":\"" + KnowledgeBaseServer.url()
                + "\",\"userName\":\"admin\"" + (password == null ? "" : ",\"password\":\"" + password + "\"") + "}";
    }

    @Test
    void savedProfileListsTheKnowledgeBases() throws Exception {
        HttpUtil http = new HttpUtil();
        http.post(KnowledgeBaseServer.url() + "/api/now/table/kb_knowledge_base", "{\"title\":\"Profiles Test KB\"}",
                http.getBasicAuthHeader("admin", "admin"));
        HttpResponse<String> saved = TestHost.send("POST", "/bin/guides/v1/thirdparty/profile", JSON, profile("Profiles test", "admin"));
        assertEquals(200, saved.statusCode());
        String id = saved.body().replace("\"", "");

        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        session.refresh(false);
        String stored = IOUtils.toString(session.getNode("/var/dxml/publishprofiles/servicenow/" + id)
                .getProperty("config").getBinary().getStream(), "UTF-8");
        assertTrue(stored.contains("\"profileName\":\"Profiles test\"") && !stored.contains("\"password\":\"admin\""));

        assertTrue(TestHost.send("GET", "/bin/guides/v1/getKnowledgeBases?profileId=" + id, null, null).body().contains("Profiles Test KB"));
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/thirdparty/servicenow/login", JSON,
                "{\"type\":\"servicenow\",\"profileId\":\"" + id + "\",\"userName\":\"admin\"}").statusCode());
    }

    @Test
    void missingPasswordOrWrongCredentialsAreRefused() throws Exception {
        HttpResponse<String> noPassword = TestHost.send("POST", "/bin/guides/v1/thirdparty/profile", JSON, profile("No password", null));
        assertEquals(401, noPassword.statusCode());
        assertEquals("{\"errorCode\":\"DXML_MESSAGE_0005\",\"errorMessage\":\"Invalid Details\"}", noPassword.body());
        assertEquals(401, TestHost.send("POST", "/bin/guides/v1/thirdparty/servicenow/login", JSON, profile("Wrong", "wrong")).statusCode());
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/thirdparty/servicenow/login", JSON, profile("Right", "admin")).statusCode());
    }
}
