/*
 * Runs the shipped conversion stylesheets through Saxon's TransformerFactoryImpl and checks, by
 * substring, that HTML, DocBook and Word XML come out as DITA topics and maps. The run helper
 * compiles a stylesheet and transforms an in-memory string into a string, so the HTML case chains
 * preprocess.xsl into h2d.xsl by feeding one result into the next call. The Word case builds its
 * transformer by hand because it must set parameters first. It then reads the files the stylesheet
 * writes into a temporary directory rather than its primary result.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import net.sf.saxon.TransformerFactoryImpl;
import org.junit.jupiter.api.Test;

/** The shipped conversion stylesheets run on Saxon-HE and give DITA. */
class ConversionStylesheetsTest {

    /**
     * The path is relative, so these tests only find the stylesheets when the working directory is
     * the bundle module.
     */
    private static final String ROOT = "src/main/content/jcr_root/libs/fmdita/";

    /**
     * A new Transformer is compiled on every call, and the result is whatever the stylesheet
     * writes to its primary output.
     */
    private static String run(String xsl, String input) throws Exception {
        Transformer t = new TransformerFactoryImpl().newTransformer(new StreamSource(new File(ROOT + xsl)));
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader(input)), new StreamResult(out));
        return out.toString();
    }

    @Test
    void htmlBecomesATopic() throws Exception {
        // The script inside head is there to check that script content is dropped: the assertion
        // requires that "x()" is absent from the output.
        String html = "<html><head><title>Guide</title><script>x()</script></head><body><h1>Guide</h1>"
                + "<p>Read <a href=\"b.html\">this</a> <b>now</b>.</p><ul><li>one</li></ul><img src=\"i.png\" alt=\"pic\"/></body></html>";
        // The output of preprocess.xsl is the input of h2d.xsl.
        String dita = run("html2dita/h2d.xsl", run("html2dita/preprocess.xsl", html));
        assertTrue(dita.contains("<title>Guide</title>") && dita.contains("<xref href=\"b.html\"")
                && dita.contains("<li>one</li>") && dita.contains("<image href=\"i.png\"") && !dita.contains("x()"), dita);
        // The nested list gives a second-level entry, and the expectations show that both .html
        // and .htm become .dita, with the #x fragment removed from the href.
        String map = run("html2dita/toc2map.xsl", "<html><body><ul><li><a href=\"a.html\">A</a><ul><li><a href=\"b.htm#x\">B</a></li></ul></li></ul></body></html>");
        assertTrue(map.contains("href=\"a.dita\"") && map.contains("href=\"b.dita\""), map);
    }

    @Test
    void docbookBecomesNestedTopics() throws Exception {
        // The DocBook 5 namespace is on the root element, and the section's own title and para are
        // expected as a title and a p.
        String dita = run("doc2dita/db2dita/docbook2dita.xsl", "<article xmlns=\"http://docbook.org/ns/docbook\"><title>Art</title>"
                + "<para>Intro</para><section><title>S1</title><para>Body</para></section></article>");
        assertTrue(dita.contains("<title>Art</title>") && dita.contains("<title>S1</title>") && dita.contains("<p>Body</p>"), dita);
    }

    @Test
    void wordSplitsAtHeadings() throws Exception {
        Path out = Files.createTempDirectory("w2d");
        Transformer t = new TransformerFactoryImpl().newTransformer(new StreamSource(new File(ROOT + "word2dita/xsl/w2d/xsl/docx2dita.xsl")));
        // outputDir is passed as a file URI, and the stylesheet writes the map and the topics
        // under it.
        t.setParameter("outputDir", out.toUri().toString());
        // The assertions read Report.ditamap from the output directory itself, so the sub/ part of
        // the name is not expected to become a subfolder.
        t.setParameter("rootMapName", "sub/Report");
        String w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
        // The two Heading1 paragraphs bound two topics: "First" with the following text paragraph,
        // and "Second" with no body. The primary result is discarded.
        t.transform(new StreamSource(new StringReader("<w:document xmlns:w=\"" + w + "\"><w:body>"
                + "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>First</w:t></w:r></w:p>"
                + "<w:p><w:r><w:t>Text one</w:t></w:r></w:p>"
                + "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>Second</w:t></w:r></w:p>"
                + "</w:body></w:document>")), new StreamResult(new StringWriter()));
        // Topics are numbered from 1 after the map name, so the second heading's topic is
        // Report_2.dita, and the map must refer to it.
        assertTrue(Files.readString(out.resolve("Report.ditamap")).contains("Report_2.dita"));
        assertTrue(Files.readString(out.resolve("Report_1.dita")).contains("<p>Text one</p>"));
    }
}
