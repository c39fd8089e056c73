/*
 * Drives the upload servlets over HTTP and calls the conflict and move services directly, checking
 * both the results and the error messages for bad input. Small helpers build URL-encoded form
 * bodies, post uploads, and read back an asset's stored original rendition. Each test works in a
 * folder of its own under /content/dam. Rereferencing finishes after its servlet returns, so that
 * test polls the source rendition until the target's UUID shows up.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.dxml.upload.conflicts.FileConflictsService;
import com.adobe.dxml.upload.conflicts.dto.ConflictType;
import com.adobe.dxml.upload.conflicts.dto.ConflictedFileDto;
import com.adobe.dxml.upload.conflicts.dto.FileImportDetailsDto;
import com.adobe.dxml.upload.move.MoveService;
import com.adobe.dxml.upload.move.dto.FileMoveDto;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import javax.jcr.PathNotFoundException;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.Test;

/** Uploads: unique names, the upload wrapper, conflicts with existing files, moves and re-referencing. */
class UploadJobsTest {

    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Takes name/value pairs in turn and URL-encodes only the values, e.g. form("a", "x y") gives
     * a=x+y; a name may repeat, as the multi-file tests need, and an odd count of arguments throws
     * when pairs[i + 1] is read.
     */
    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(sb.length() == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static HttpResponse<String> upload(String folder, String name, String xml) throws Exception {
        // The XML goes in the fileData field, which is the file content itself.
        return TestHost.send("POST", "/bin/fmdita/asset/upload", FORM, form("folder", folder, "fileName", name, "fileData", xml));
    }

    /**
     * Refreshes first so the content the servlet saved is visible, then reads the original
     * rendition's binary as UTF-8 text.
     */
    private static String original(Session session, String path) throws Exception {
        session.refresh(false);
        return org.apache.commons.io.IOUtils.toString(JcrUtils.readFile(session.getNode(path + "/jcr:content/renditions/original")), StandardCharsets.UTF_8);
    }

    private static Session session() throws Exception {
        return TestHost.host().resourceResolver().adaptTo(Session.class);
    }

    @Test
    void uploadCreatesThenOverwritesAndChecksItsFields() throws Exception {
        JcrUtils.getOrCreateByPath("/content/dam/upload-test", "sling:Folder", session()).getSession().save();
        HttpResponse<String> created = upload("/content/dam/upload-test", "one.dita", "<topic id=\"one\"><title>One</title><body/></topic>");
        assertEquals(200, created.statusCode(), created.body());
        // On success the body is the path of the created asset.
        assertEquals("/content/dam/upload-test/one.dita", created.body().trim());
        assertEquals(200, upload("/content/dam/upload-test", "two.dita", "<topic id=\"two\"><title>Two</title><body/></topic>").statusCode());
        // A second upload under the same name overwrites the file in place rather than creating a
        // new name; the rendition then holds the new title.
        upload("/content/dam/upload-test", "one.dita", "<topic id=\"one\"><title>One again</title><body/></topic>");
        assertTrue(original(session(), "/content/dam/upload-test/one.dita").contains("One again"));
        // the folder comes URL-encoded, as the servlet decodes it
        JcrUtils.getOrCreateByPath("/content/dam/upload-test/sub folder", "sling:Folder", session()).getSession().save();
        assertEquals("/content/dam/upload-test/sub folder/three.dita",
                upload("/content/dam/upload-test/sub%20folder", "three.dita", "<topic id=\"three\"><title>Three</title><body/></topic>").body().trim());

        // A folder that does not exist gives an error code and message as JSON.
        assertEquals("{\"errorCode\":\"DXML_MESSAGE_0005\",\"errorMessage\":\"folder path does not exist\"}",
                upload("/content/dam/none", "x.dita", "<topic id=\"x\"/>").body());
        assertTrue(upload("/content/dam/upload-test", "", "<topic id=\"x\"/>").body().contains("fileName is empty"));
        // A name containing '*' is refused with HTTP 400.
        assertEquals(400, upload("/content/dam/upload-test", "bad*name.dita", "<topic id=\"x\"/>").statusCode());
        // The fileData field is left out entirely.
        HttpResponse<String> noData = TestHost.send("POST", "/bin/fmdita/asset/upload", FORM, form("folder", "/content/dam/upload-test", "fileName", "y.dita"));
        assertTrue(noData.body().contains("no data stream or file received"));
    }

    @Test
    void uniqueNamesAreGivenAgainstTheFolder() throws Exception {
        // Creates a.dita as a node so the name is taken; the last argument saves it at once.
        JcrUtils.getOrCreateByPath("/content/dam/names-test/a.dita", "sling:Folder", "nt:unstructured", session(), true);
        HttpResponse<String> names = TestHost.send("POST", "/bin/dxml/file/namegenerator", FORM,
                form("folder", "/content/dam/names-test", "file", "a.dita", "file", "b.dita"));
        // The taken a.dita becomes a0.dita, with the 0 placed before the extension, and the free
        // b.dita keeps its name; results keep the request order.
        assertEquals("{\"fileNames\":[{\"originalName\":\"a.dita\",\"newName\":\"a0.dita\"},{\"originalName\":\"b.dita\",\"newName\":\"b.dita\"}]}",
                names.body());
        // A folder without a leading slash is rejected.
        assertTrue(TestHost.send("POST", "/bin/dxml/file/namegenerator", FORM, form("folder", "content/dam", "file", "a.dita"))
                .body().contains("absolute path"));
        // No file parameters at all.
        assertTrue(TestHost.send("POST", "/bin/dxml/file/namegenerator", FORM, form("folder", "/content/dam/names-test"))
                .body().contains("File details missing"));
        // A folder that does not exist gives 400 with its own message, unlike the upload servlet's
        // JSON error.
        HttpResponse<String> missing = TestHost.send("POST", "/bin/dxml/file/namegenerator", FORM, form("folder", "/content/dam/none", "file", "a.dita"));
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("Folder missing"));
    }

    @Test
    void conflictsAreFoundByIdElseByName() throws Exception {
        JcrUtils.getOrCreateByPath("/content/dam/conflict-a", "sling:Folder", session()).getSession().save();
        JcrUtils.getOrCreateByPath("/content/dam/conflict-b", "sling:Folder", session()).getSession().save();
        upload("/content/dam/conflict-a", "same.dita", "<topic id=\"s\"><title>S</title><body/></topic>");
        // The UUID given at upload, used below to build a name that clashes by id.
        String uuid = session().getNode("/content/dam/conflict-a/same.dita/jcr:content").getProperty("fmUuid").getString();

        ResourceResolver resolver = TestHost.host().resourceResolver();
        // Three names: same.dita clashes by name, new.dita is free, and <uuid>.dita carries an
        // existing file's UUID; the conflicted list keeps the input order, name clash first.
        FileImportDetailsDto here = TestHost.host().component(FileConflictsService.class)
                .findConflicts("/content/dam/conflict-a", new String[] {"same.dita", "new.dita", uuid + ".dita"}, resolver);
        assertEquals(1, here.getNonConflictedFiles().size());
        assertEquals(2, here.getConflictedFiles().size());
        ConflictedFileDto byName = here.getConflictedFiles().get(0);
        assertEquals(ConflictType.NAME_CONFLICT, byName.getConflictType());
        // A name clash is reported as not movable.
        assertEquals(false, byName.isMovable());
        ConflictedFileDto byId = here.getConflictedFiles().get(1);
        assertEquals(ConflictType.UUID_CONFLICT, byId.getConflictType());
        // An id clash points to the file that already holds the UUID.
        assertEquals("/content/dam/conflict-a/same.dita", byId.getExistingFilePath());

        // The same UUID checked from another folder is reported as movable.
        FileImportDetailsDto there = TestHost.host().component(FileConflictsService.class)
                .findConflicts("/content/dam/conflict-b", new String[] {uuid + ".dita"}, resolver);
        assertEquals(true, there.getConflictedFiles().get(0).isMovable());
    }

    @Test
    void filesAreMovedUnderFreeNames() throws Exception {
        Session session = session();
        // Plain nodes without auto-save, saved once below; move-to already holds m.dita, so that
        // name is taken.
        for (String path : new String[] {"/content/dam/move-from/m.dita", "/content/dam/move-from/n.dita", "/content/dam/move-to/m.dita"}) {
            JcrUtils.getOrCreateByPath(path, "sling:Folder", "nt:unstructured", session, false);
        }
        session.save();
        ResourceResolver resolver = TestHost.host().resourceResolver();
        // m.dita clashes at the target and arrives as m0.dita, listed among the renamed moves;
        // n.dita is free and moves under its own name.
        FileMoveDto moved = TestHost.host().component(MoveService.class)
                .moveFiles("/content/dam/move-to", new String[] {"/content/dam/move-from/m.dita", "/content/dam/move-from/n.dita"}, resolver);
        session.refresh(false);
        assertTrue(session.nodeExists("/content/dam/move-to/m0.dita") && session.nodeExists("/content/dam/move-to/n.dita"));
        assertEquals("m0.dita", moved.getMovedWithNameChangeFiles().get(0).getNewName());
        assertEquals("n.dita", moved.getMovedFiles().get(0));
        // A source path that does not exist throws PathNotFoundException instead of being skipped.
        assertThrows(PathNotFoundException.class, () -> TestHost.host().component(MoveService.class)
                .moveFiles("/content/dam/move-to", new String[] {"/content/dam/move-from/none.dita"}, resolver));
    }

    @Test
    void rereferencingPatchesPathLinksToIds() throws Exception {
        Session session = session();
        JcrUtils.getOrCreateByPath("/content/dam/reref", "sling:Folder", session).getSession().save();
        upload("/content/dam/reref", "target.dita", "<topic id=\"t\"><title>T</title><body/></topic>");
        upload("/content/dam/reref", "source.dita", "<topic id=\"s\"><title>S</title><body/></topic>");
        // Overwrites the source's rendition with one that links to the target by relative path,
        // the form rereferencing rewrites.
        JcrUtils.putFile(session.getNode("/content/dam/reref/source.dita/jcr:content/renditions"), "original", "application/xml",
                new java.io.ByteArrayInputStream("<topic id=\"s\"><title>S</title><body><p><xref href=\"target.dita\"/></p></body></topic>"
                        .getBytes(StandardCharsets.UTF_8)));
        session.save();
        String uuid = session.getNode("/content/dam/reref/target.dita/jcr:content").getProperty("fmUuid").getString();

        // A path that does not exist is sent along with the real one and the request still returns
        // 200.
        assertEquals(200, TestHost.send("POST", "/bin/dxml/rereference", FORM,
                form("file", "/content/dam/reref/source.dita", "file", "/content/dam/reref/none.dita")).statusCode());
        // Rereferencing runs after the response, so the rendition is polled for up to about 10 s.
        for (int i = 0; i < 100 && !original(session, "/content/dam/reref/source.dita").contains(uuid); i++) {
            Thread.sleep(100);
        }
        // The path link is replaced with the target's UUID plus .dita.
        assertTrue(original(session, "/content/dam/reref/source.dita").contains("href=\"" + uuid + ".dita\""));
        // An empty form, with no file at all, gives 400.
        assertEquals(400, TestHost.send("POST", "/bin/dxml/rereference", FORM, "").statusCode());
    }
}
