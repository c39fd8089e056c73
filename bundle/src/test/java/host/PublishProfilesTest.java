/*
 * Checks the knowledge-base publishing servlets against KnowledgeBaseServer: the sign-in check,
 * saving a profile, and listing knowledge bases for a saved profile. profile builds the JSON body
 * each request sends, with the server's URL and a fixed admin user. The listing test first creates
 * two knowledge bases directly through the server's table API, then saves a profile and uses the
 * id it gets back to list them. Refusals are shown as status codes: 401 for a bad or absent
 * password, 404 for a listing with no profile id.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Knowledge-base publish profiles: sign-in check, saving a profile, and its knowledge bases, against the table stand-in. */
class PublishProfilesTest {

    /**
     * Only the password varies between tests; admin is accepted by the server and any other value
     * is refused, as the sign-in test shows.
     */
    private static JSONObject profile(String name, String password) {
        return new JSONObject().put("type", "servicenow").put("profileName", name).put("uri", KnowledgeBaseServer.url())
                .put("userName", "admin").put("password", password);
    }

    @Test
    void savedProfileListsTheKnowledgeBases() throws Exception {
        // Makes sure the host is up before the profile servlet is called.
        TestHost.host();
        for (String title : new String[] { "Profile Test KB A", "Profile Test KB B" }) {
            new com.adobe.fmdita.common.HttpUtil().post(KnowledgeBaseServer.url() + "/api/now/table/kb_knowledge_base",
                    new JSONObject().put("title", title).toString(),
                    new com.adobe.fmdita.common.HttpUtil().getBasicAuthHeader("admin", "admin"));
        }
        HttpResponse<String> saved = TestHost.send("POST", "/bin/guides/v1/thirdparty/profile", "application/json",
                profile("Test KB", "admin").toString());
        assertEquals(200, saved.statusCode(), saved.body());
        // The response body is the profile id as a JSON string, so stripping the quotes yields the
        // bare id.
        String id = saved.body().replace("\"", "");

        JSONArray kbs = new JSONArray(TestHost.send("GET", "/bin/guides/v1/getKnowledgeBases?profileId=" + id, null, null).body());
        // Both titles must be listed; other knowledge bases on the server may appear too.
        assertEquals(true, kbs.toList().contains("Profile Test KB A") && kbs.toList().contains("Profile Test KB B"));
        // Without a profileId parameter the listing answers 404.
        assertEquals(404, TestHost.send("GET", "/bin/guides/v1/getKnowledgeBases", null, null).statusCode());
    }

    @Test
    void signInIsCheckedAgainstTheService() throws Exception {
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/thirdparty/servicenow/login", "application/json",
                profile("x", "admin").toString()).statusCode());
        assertEquals(401, TestHost.send("POST", "/bin/guides/v1/thirdparty/servicenow/login", "application/json",
                profile("x", "wrong").toString()).statusCode());
    }

    @Test
    void profileWithoutPasswordIsRefused() throws Exception {
        JSONObject noPassword = profile("No password", "admin");
        // Removes the field entirely rather than blanking it; the save is then refused with 401.
        noPassword.remove("password");
        assertEquals(401, TestHost.send("POST", "/bin/guides/v1/thirdparty/profile", "application/json",
                noPassword.toString()).statusCode());
    }
}
