package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.dxml.article.publish.service.DoxTemplateService;
import io.swagger.model.Template;
import java.util.List;
import java.util.stream.Collectors;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The templates API lists the page templates under a path whose token component names a page type. */
class ArticleTemplatesTest {

    @Test
    void templatesWithATokenAreListed() throws Exception {
        Host host = TestHost.host();
        Session session = host.resourceResolver().adaptTo(Session.class);
        template(session, "article", "<p>$article.html$</p>");
        template(session, "section", "<p>$section.html$</p>");
        template(session, "plain", "<p>no token</p>");
        session.save();

        DoxTemplateService service = host.getService(DoxTemplateService.class);
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(host.resourceResolver(), host.bundleContext());
        List<Template.TypeEnum> types = service.findAllowedTemplatesByPath(request, "/conf/kbtest").stream()
                .map(Template::getType).sorted().collect(Collectors.toList());
        assertEquals(List.of(Template.TypeEnum.ARTICLE, Template.TypeEnum.SECTION), types);
        assertEquals(0, service.findAllowedTemplatesByPath(request, "/conf/kbtest/templates/plain").size());

        JSONObject listed = new JSONObject(TestHost.send("GET", "/bin/dxml/templates?path=/conf/kbtest", null, null).body());
        assertEquals(2, listed.getJSONArray("templates").length(), listed.toString());
        assertEquals("Template found", listed.getJSONObject("status").getString("message"));
        JSONObject missing = new JSONObject(TestHost.send("GET", "/bin/dxml/templates?path=/conf/none", null, null).body());
        assertEquals(412, missing.getJSONObject("status").getInt("status"));
    }

    private static void template(Session session, String name, String text) throws Exception {
        Node template = JcrUtils.getOrCreateByPath("/conf/kbtest/templates/" + name, "nt:unstructured", "cq:Template", session, false);
        Node content = JcrUtils.getOrCreateByPath(template, "jcr:content/root/text", false, "nt:unstructured", "nt:unstructured", false);
        content.setProperty("text", text);
    }
}
