/*
 * Converts DocBook and IDML sources to DITA and checks the results by reading the repository
 * directly. DocBook files are imported into a folder and started one by one on a workflow model
 * whose only step names the conversion process. IDML packages are built in memory by para and idml
 * and created as DAM assets, and the tests never start a workflow for them. Every check first
 * calls status, which polls the file's conversion entry until it has left the Queued and Active
 * states. The output files are then read back as UTF-8 through text.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.conversionutils.ConversionUtils;
import com.day.cq.dam.api.AssetManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.Test;

/** DocBook and IDML files become DITA through their conversion workflow steps and the shipped settings. */
class DocbookIdmlConversionTest {

    @Test
    void docbookFilesConvertAndABrokenOneFails() throws Exception {
        // Each test adapts the shared resolver of TestHost to a JCR session, so nodes it saves are
        // visible to the conversion code running on the same host.
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // getOrCreateByPath reuses nodes that already exist, so a second run finds the same model.
        // The PROCESS value on step1's metaData picks the conversion step that the model path
        // passed below will run.
        JcrUtils.getOrCreateByPath("/var/workflow/models/test-docbook/nodes/step1/metaData", "nt:unstructured", session)
                .setProperty("PROCESS", "Convert Docbook To Dita");
        JcrUtils.getOrCreateByPath("/content/dam/docbooks/t", "sling:Folder", session);
        // The model and the target folder are saved before the import and the workflow start,
        // which read them.
        session.save();
        // Arguments after the folder alternate between file name and content. bad.xml closes its
        // title with a para end tag, so it is not well-formed XML.
        PublishingConversionTest.importFiles("/content/dam/docbooks/t",
                "a.xml", "<article><title>Alpha</title><para>One</para><section><title>Sub</title><para>Two</para></section></article>",
                "b.dbk", "<book><title>Beta</title><chapter><title>C</title><para>Three</para></chapter></book>",
                "bad.xml", "<article><title>Bad</para></article>");
        // Each file gets its own workflow start, so the broken file's failure is recorded against
        // that file alone.
        for (String name : new String[] {"a.xml", "b.dbk", "bad.xml"}) {
            ConversionUtils.startConversionWorkflow(session, "admin", null, "/content/dam/docbooks/t/" + name,
                    "/var/workflow/models/test-docbook", "DOCBOOK", null);
        }
        assertEquals("Success", status(session, "/content/dam/docbooks/t/a.xml"));
        assertEquals("Success", status(session, "/content/dam/docbooks/t/b.dbk"));
        assertEquals("Failed", status(session, "/content/dam/docbooks/t/bad.xml"));
        // Output mirrors the source folder under doc2dita, and the extension becomes .dita. For
        // example, docbooks/t/a.xml gives doc2dita/t/a.dita, and both the article title and the
        // nested section's title survive.
        String a = text(session, "/content/dam/doc2dita/t/a.dita");
        assertTrue(a.contains("<title>Alpha</title>") && a.contains("<title>Sub</title>") && a.contains("<p>Two</p>"), a);
        assertTrue(text(session, "/content/dam/doc2dita/t/b.dita").contains("<p>Three</p>"));
        // A failed conversion leaves no output file behind.
        assertFalse(session.nodeExists("/content/dam/doc2dita/t/bad.dita"));
    }

    @Test
    void idmlFilesBecomeMapsWithTopics() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        AssetManager assets = TestHost.host().resourceResolver().adaptTo(AssetManager.class);
        // The four paragraphs use the styles Heading 1, Body, Heading 2 and Bullet. The assertions
        // below expect the first heading as the map title, the body text as a p and the bullet as
        // a list item.
        assets.createAsset("/content/dam/idml/t/pumps.idml", new ByteArrayInputStream(idml(
                para("Heading 1", "Pumps") + para("Body", "Moves water.") + para("Heading 2", "Safety") + para("Bullet", "Gloves"))),
                "application/zip", true);
        // Without any heading style, the map title falls back to the file's base name, memo.
        assets.createAsset("/content/dam/idml/t/memo.idml", new ByteArrayInputStream(idml(para("Body", "No title here."))),
                "application/zip", true);
        // The MIME type claims a zip, but the bytes are plain text, so no package can be opened.
        assets.createAsset("/content/dam/idml/t/bad.idml", new ByteArrayInputStream("not a zip".getBytes(StandardCharsets.UTF_8)),
                "application/zip", true);

        assertEquals("Success", status(session, "/content/dam/idml/t/pumps.idml"));
        // IDML output goes to idml2dita/<base name>/<base name>.ditamap, with its topics in a
        // topics subfolder next to the map.
        String map = text(session, "/content/dam/idml2dita/pumps/pumps.ditamap");
        assertTrue(map.contains("<title>Pumps</title>") && map.contains("<topicref href=\"topics/"), map);
        // Topic file names are not fixed, so all topics are concatenated and searched as one
        // string.
        NodeIterator topics = session.getNode("/content/dam/idml2dita/pumps/topics").getNodes();
        StringBuilder all = new StringBuilder();
        while (topics.hasNext()) {
            all.append(text(session, topics.nextNode().getPath()));
        }
        assertTrue(all.toString().contains("<p>Moves water.</p>") && all.toString().contains("<ul><li>Gloves</li></ul>"), all.toString());
        assertEquals("Success", status(session, "/content/dam/idml/t/memo.idml"));
        assertTrue(text(session, "/content/dam/idml2dita/memo/memo.ditamap").contains("<title>memo</title>"));
        // Each conversion also stores a map style under idml2dita/map-styles/<base name>.
        assertTrue(session.nodeExists("/content/dam/idml2dita/map-styles/pumps/mapStyle.xml"));
        // a file that is no package gives no map (the step logs the stylesheet errors)
        status(session, "/content/dam/idml/t/bad.idml");
        assertFalse(session.nodeExists("/content/dam/idml2dita/bad/bad.ditamap"));
        // a file entry without content fails its conversion
        JcrUtils.getOrCreateByPath("/content/dam/idml/t/empty.idml", "nt:unstructured", session);
        session.save();
        assertEquals("Failed", status(session, "/content/dam/idml/t/empty.idml"));
    }

    @Test
    void idmlInAZipConvertsWithoutALinksFolder() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        AssetManager assets = TestHost.host().resourceResolver().adaptTo(AssetManager.class);
        // HostRenderers.zip wraps the package bytes as one entry with the given name inside an
        // outer zip.
        assets.createAsset("/content/dam/idml/z/kit.zip", new ByteArrayInputStream(HostRenderers.zip("kit.idml",
                idml(para("Heading 1", "Kit") + para("Body", "Parts.")))), "application/zip", true);
        assets.createAsset("/content/dam/idml/z/other.zip", new ByteArrayInputStream(HostRenderers.zip("notes.idml",
                idml(para("Body", "Notes.")))), "application/zip", true);

        // The entry kit.idml matches the zip's own base name, kit, so a map is produced under
        // idml2dita/kit.
        assertEquals("Success", status(session, "/content/dam/idml/z/kit.zip"));
        assertTrue(text(session, "/content/dam/idml2dita/kit/kit.ditamap").contains("<title>Kit</title>"));
        // a zip that holds no package of its own name converts nothing, and its run still ends
        assertEquals("Success", status(session, "/content/dam/idml/z/other.zip"));
        assertFalse(session.nodeExists("/content/dam/idml2dita/other/other.ditamap"));
    }

    /**
     * Builds one paragraph with the given paragraph style and the default character style. The
     * text goes into Content and is followed by a Br.
     */
    private static String para(String style, String text) {
        return "<ParagraphStyleRange AppliedParagraphStyle=\"ParagraphStyle/" + style + "\"><CharacterStyleRange"
                + " AppliedCharacterStyle=\"CharacterStyle/$ID/[No character style]\"><Content>" + text + "</Content><Br/>"
                + "</CharacterStyleRange></ParagraphStyleRange>";
    }

    /** A package holding designmap.xml and one story. */
    private static byte[] idml(String paragraphs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // designmap.xml points at the story through its src attribute. The next entry is given
            // exactly that name, so the reference resolves.
            zip.putNextEntry(new ZipEntry("designmap.xml"));
            zip.write("<Document xmlns:idPkg=\"urn:test\"><idPkg:Story src=\"Stories/Story_1.xml\"/></Document>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Stories/Story_1.xml"));
            zip.write(("<idPkg:Story xmlns:idPkg=\"urn:test\"><Story>" + paragraphs + "</Story></idPkg:Story>").getBytes(StandardCharsets.UTF_8));
        }
        // The bytes are read only after try-with-resources has closed the ZipOutputStream, because
        // closing writes the central directory that makes the archive readable.
        return bytes.toByteArray();
    }

    /**
     * Polls every 100 ms, up to 300 times (about 30 seconds). It returns the first status that is
     * neither Queued nor Active. It returns null if no entry ever appears, and the last status
     * seen if time runs out.
     */
    private static String status(Session session, String file) throws Exception {
        String status = null;
        for (int i = 0; i < 300 && (status == null || "Queued".equals(status) || "Active".equals(status)); i++) {
            Thread.sleep(100);
            // refresh(false) drops this session's pending changes and picks up saves made by the
            // conversion threads.
            session.refresh(false);
            NodeIterator it = ConversionJobTest.entries(session, file);
            // Only the first entry returned for the file is read.
            status = it.hasNext() ? it.nextNode().getProperty("status").getString() : null;
        }
        return status;
    }

    private static String text(Session session, String asset) throws Exception {
        // getNode throws PathNotFoundException when the asset has no original rendition, so a
        // missing output fails the calling test.
        Node content = session.getNode(asset + "/jcr:content/renditions/original/jcr:content");
        return IOUtils.toString(content.getProperty("jcr:data").getBinary().getStream(), StandardCharsets.UTF_8);
    }
}
