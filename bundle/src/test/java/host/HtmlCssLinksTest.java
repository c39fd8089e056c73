/*
 * Checks that the HTML and CSS parsers, taken as singletons once the host is up, return only
 * relative link targets and leave out absolute URLs and fragment links.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.guides.css.CssParser;
import com.adobe.guides.html.HTMLParser;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Relative links of HTML pages and style sheets, through the parsers the host registers. */
class HtmlCssLinksTest {

    @Test
    void htmlLinksComeFromAttributesThenInlineStyles() throws Exception {
        // This call only starts the host, which the parser getInstance lookups below depend on.
        TestHost.host();
        HTMLParser parser = HTMLParser.getInstance();
        String html = "<html><head><meta name=\"page-style\" content=\"background:url(bg.png)\"></head><body>"
                + "<a href=\"b.html\">b</a><a href=\"http://example.com/x\">x</a><a href=\"#top\">t</a>"
                + "<img src=\"img/c.png\"></body></html>";
        List<String> links = parser.getLinks(parser.loadFromString(html));
        // Links from attributes come first, and the url() inside the meta content is expected
        // last, so inline styles are read after the attributes.
        assertTrue(links.containsAll(List.of("b.html", "img/c.png")) && links.get(links.size() - 1).equals("bg.png"));
        assertEquals(false, links.contains("http://example.com/x") || links.contains("#top"));
    }

    @Test
    void styleSheetLinksKeepOnlyRelativeOnes() throws Exception {
        TestHost.host();
        CssParser parser = CssParser.getInstance();
        assertEquals(List.of("a.css", "img/b.png"), parser.getLinks(
                "@import url(a.css); p { background: url(img/b.png) } q { background: url(http://example.com/c.png) }"));
        assertEquals(List.of("d.png"), parser.getLinksFromInlineStyle("background:url(d.png)"));
        // A null style sheet gives an empty list rather than an exception. The cast selects the
        // overload that takes a parsed style sheet over the one that takes a string.
        assertEquals(List.of(), parser.getLinks((com.helger.css.decl.CascadingStyleSheet) null));
    }
}
