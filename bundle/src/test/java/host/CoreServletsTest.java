/*
 * Exercises core servlets, an asynchronous job and a workflow process step end to end over HTTP
 * against the shared host. Most tests start from docs, which creates a DAM folder and imports a
 * map and two topics through the import servlet. Topic one conrefs a paragraph in topic two, so
 * each test gets fresh assets with generated uuids and one cross-file reference. The multipart and
 * form helpers build request bodies by hand. Asynchronous outcomes, namely smart suggestions, the
 * reference job, activation progress and the workflow step, are polled with fixed sleeps and a
 * bounded number of tries.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipInputStream;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Servlets, job and workflow step of the core packages, on a map with two topics put in through the import servlet. */
class CoreServletsTest {

    /**
     * Multipart boundary, which must never occur in any posted value.
     */
    private static final String B = "c0re";
    /**
     * Both topics use the DITA topic public id, and the export test expects topic.dtd to be packed
     * alongside them.
     */
    private static final String DOCTYPE = "<?xml version=\"1.0\"?><!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">";
    private static final String MAP = "<?xml version=\"1.0\"?><!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">"
            + "<map><title>Guide</title><topicref href=\"one.dita\"/><topicref href=\"two.dita\"/></map>";
    /**
     * The only paragraph of one.dita conrefs p2 inside topic two of two.dita, the single reference
     * that the reference and validation tests look for.
     */
    private static final String ONE = DOCTYPE + "<topic id=\"one\"><title>One</title><body><p conref=\"two.dita#two/p2\"/></body></topic>";
    private static final String TWO = DOCTYPE + "<topic id=\"two\"><title>Two</title><body><p id=\"p2\">Shared</p></body></topic>";

    private static Session session() throws Exception {
        return TestHost.host().resourceResolver().adaptTo(Session.class);
    }

    /** Imports the map and its two topics into a new folder. */
    private static String docs(String name) throws Exception {
        // The '@' prefix makes each of the three a file part.
        return docs(name, "@guide.ditamap", MAP, "@one.dita", ONE, "@two.dita", TWO);
    }

    /** A new folder with the given files (name, content pairs) imported into it. */
    private static String docs(String name, String... files) throws Exception {
        // The folder is created and saved before the import, and its path is sent as the first
        // form field ahead of the files.
        String folder = "/content/dam/" + name;
        JcrUtils.getOrCreateByPath(folder, "sling:Folder", session());
        session().save();
        HttpResponse<String> imported = multipart("/bin/fmdita/import",
                java.util.stream.Stream.concat(java.util.stream.Stream.of("folder", folder), java.util.Arrays.stream(files)).toArray(String[]::new));
        // A failed import stops the test with the servlet's body as the message.
        assertEquals(200, imported.statusCode(), imported.body());
        return folder;
    }

    /** Posts name/value pairs as multipart form data; a name starting with '@' is a file of that name. */
    private static HttpResponse<String> multipart(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        // The pairs alternate name and value, so an odd count would throw when pairs[i + 1] is
        // read.
        for (int i = 0; i < pairs.length; i += 2) {
            // Every '@' is removed, not only the leading one.
            String name = pairs[i].replace("@", "");
            body.append("--").append(B).append("\r\nContent-Disposition: form-data; name=\"").append(name).append('"');
            if (pairs[i].startsWith("@")) {
                // Only file parts get a filename and an XML content type, while the rest are plain
                // fields.
                body.append("; filename=\"").append(name).append("\"\r\nContent-Type: application/xml");
            }
            // Values are written raw between CRLF framing, with no escaping.
            body.append("\r\n\r\n").append(pairs[i + 1]).append("\r\n");
        }
        // The closing delimiter is the boundary followed by "--".
        body.append("--").append(B).append("--\r\n");
        return TestHost.send("POST", path, "multipart/form-data; boundary=" + B, body.toString());
    }

    private static HttpResponse<String> form(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Values are URL-encoded as UTF-8, while names are written as they are. The i == 0
            // check keeps the body from starting with '&'.
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return TestHost.send("POST", path, "application/x-www-form-urlencoded", body.toString());
    }

    @Test
    void importedFilesBecomeAssetsAndASecondImportIsAConflict() throws Exception {
        String folder = docs("imported");
        for (String name : new String[] {"guide.ditamap", "one.dita", "two.dita"}) {
            Node asset = session().getNode(folder + "/" + name);
            assertTrue(asset.isNodeType("dam:Asset"));
            // Every imported asset carries an fmUuid starting with "GUID-".
            assertTrue(asset.getProperty("jcr:content/fmUuid").getString().startsWith("GUID-"));
        }
        // Importing a name the folder already holds answers 409, and the JSON array names the
        // existing asset in otherpath.
        HttpResponse<String> again = multipart("/bin/fmdita/import", "folder", folder, "@one.dita", ONE);
        assertEquals(409, again.statusCode());
        assertEquals(folder + "/one.dita", new JSONArray(again.body()).getJSONObject(0).getString("otherpath"));
        // Without a folder field the reported path is built from a null folder, giving
        // "null/one.dita".
        HttpResponse<String> noFolder = multipart("/bin/fmdita/import", "@one.dita", ONE);
        assertEquals("null/one.dita", new JSONArray(noFolder.body()).getJSONObject(0).getString("path"));
        // A truncated topic is still reported under its target path, and only that path is
        // asserted.
        HttpResponse<String> broken = multipart("/bin/fmdita/import", "folder", folder, "@broken.dita", DOCTYPE + "<topic id=\"b\"><title>B");
        assertEquals(folder + "/broken.dita", new JSONArray(broken.body()).getJSONObject(0).getString("path"), broken.body());
    }

    @Test
    void referenceJobTellsWhichFilesOthersLinkTo() throws Exception {
        JcrUtils.getOrCreateByPath("/content/dam/referenced", "sling:Folder", session());
        session().save();
        // the folder is indexed for smart suggestions while empty; the files are added after
        form("/bin/fmdita/folderprofiles", "operation", "createfolderprofile", "profile",
                "{\"id\":\"referenced\",\"name\":\"Referenced\",\"paths\":[\"/content/dam/referenced\"],\"ai_config_content\":[\"/content/dam/referenced\"]}");
        String folder = docs("referenced");
        // The same uuid is used to wait for the smart-suggest node and as the value expected in
        // smartSuggestAssets.
        String uuid = session().getProperty(folder + "/two.dita/jcr:content/fmUuid").getString();
        // Tries up to 50 times 100 ms for the node to answer 200, and simply falls through on
        // timeout. The later assertion then fails instead.
        for (int i = 0; i < 50 && TestHost.send("GET", "/var/dxml/smartsuggest/" + uuid + ".json", null, null).statusCode() != 200; i++) {
            Thread.sleep(100);
        }
        String query = "/bin/guides/v1/assets/query/references";
        // Starting the job returns a jobId and a first status, which is then polled up to 100
        // times until SUCCEED.
        JSONObject started = new JSONObject(TestHost.send("POST", query, "application/json",
                "{\"items\":[\"" + folder + "/two.dita\",\"" + folder + "/guide.ditamap\"]}").body());
        String jobId = started.getString("jobId");
        JSONObject status = started;
        for (int i = 0; i < 100 && !"SUCCEED".equals(status.getString("status")); i++) {
            Thread.sleep(100);
            status = new JSONObject(TestHost.send("GET", query + "?jobId=" + jobId, null, null).body());
        }
        // Nothing refers to guide.ditamap, so it is the first unreferenced file. The only backward
        // reference to two.dita comes from one.dita, compared as a set so order does not matter.
        // optString gives "" when the uuid is absent, and the message prints the whole result.
        JSONObject info = status.getJSONObject("referenceInformation");
        assertEquals(folder + "/guide.ditamap", info.getJSONArray("unreferencedFiles").getString(0));
        JSONObject two = info.getJSONArray("backwardRefs").getJSONObject(0);
        assertEquals(folder + "/two.dita", two.getString("path"));
        Set<Object> from = new HashSet<>(two.getJSONArray("refs").toList());
        assertEquals(Set.of(folder + "/one.dita"), from);
        assertEquals(uuid, info.getJSONObject("smartSuggestAssets").optString(folder + "/two.dita"), info.toString());
        // A GET without a jobId is refused with 400.
        assertEquals(400, TestHost.send("GET", query, null, null).statusCode());
    }

    @Test
    void validationReportsGrammarErrorsAndGuardsReferencedIds() throws Exception {
        String folder = docs("validated");
        // With validate=1 the grammar is checked: the valid topic gives "[]", and a topic without
        // its required title yields an entry of type "Validation Error".
        assertEquals("[]", form("/bin/validatexml", "file", folder + "/one.dita", "data", ONE, "validate", "1").body());
        JSONArray errors = new JSONArray(form("/bin/validatexml", "file", folder + "/one.dita", "validate", "1",
                "data", DOCTYPE + "<topic id=\"one\"><body/></topic>").body());
        assertEquals("Validation Error", errors.getJSONObject(0).getString("type"));
        // Without validate, saving two.dita with p2 gone is still refused with a message naming
        // the referring file. The message text is matched exactly as the servlet writes it.
        String removed = form("/bin/validatexml", "file", folder + "/two.dita",
                "data", DOCTYPE + "<topic id=\"two\"><title>Two</title><body><p>Gone</p></body></topic>").body();
        assertTrue(removed.contains("two/p2 is being referrred from " + folder + "/one.dita"), removed);
        // Without a file parameter the body explains that it is missing.
        assertTrue(form("/bin/validatexml", "data", ONE).body().contains("missing file parameter"));
    }

    @Test
    void validationGuardsAReferencedIdInOneOfTwoSubtopics() throws Exception {
        // Both subtopics hold a paragraph with id "warning", so only the topic/element pair tells
        // them apart, and only install/warning is conreffed.
        String sub = "<topic id=\"%s\"><title>%s</title><body><p id=\"warning\">Switch it off.</p></body></topic>";
        String install = String.format(sub, "install", "Install"), remove = String.format(sub, "remove", "Remove");
        String one = DOCTYPE + "<topic id=\"one\"><title>One</title><body><p conref=\"two.dita#install/warning\"/></body></topic>";
        // The opening of two is left unclosed, and the subtopics are appended before "</topic>".
        String two = DOCTYPE + "<topic id=\"two\"><title>Two</title>";
        String folder = docs("validated-subtopics", "@one.dita", one, "@two.dita", two + install + remove + "</topic>");
        // The warning is removed from install only, so the guard must still fire although remove
        // still has a "warning" paragraph.
        String removed = form("/bin/validatexml", "file", folder + "/two.dita",
                "data", two + install.replace("<p id=\"warning\">Switch it off.</p>", "") + remove + "</topic>").body();
        assertTrue(removed.contains("install/warning is being referrred from " + folder + "/one.dita"), removed);
    }

    @Test
    void exportZipsTheMapItsTopicsAndTheirGrammar() throws Exception {
        // The zip holds three entries under content/ (the map and both topics), plus the topic DTD
        // under dtd/ with its repository path. A map that does not exist gives 400.
        String folder = docs("exported");
        Set<String> names = exportedNames(folder);
        assertEquals(3, names.stream().filter(n -> n.startsWith("content/")).count(), names.toString());
        assertTrue(names.contains("dtd/libs/fmdita/dita_resources/dtd/topic.dtd"), names.toString());
        assertEquals(400, TestHost.send("GET", "/bin/fmdita/exportditamap?ditamap=/content/dam/none.ditamap", null, null).statusCode());
    }

    @Test
    void exportKeepsATopicWhoseDoctypeHasOnlyASystemId() throws Exception {
        // The topic's doctype has only a SYSTEM id, and the map refers to one.dita alone, so two
        // content entries are expected.
        String topic = "<?xml version=\"1.0\"?><!DOCTYPE topic SYSTEM \"topic.dtd\"><topic id=\"s\"><title>S</title><body><p>x</p></body></topic>";
        String folder = docs("exportedsystem", "@guide.ditamap", MAP.replace("<topicref href=\"two.dita\"/>", ""), "@one.dita", topic);
        Set<String> names = exportedNames(folder);
        assertEquals(2, names.stream().filter(n -> n.startsWith("content/")).count(), names.toString());
    }

    /** The entry names of the zip that exporting the folder's guide.ditamap gives. */
    private static Set<String> exportedNames(String folder) throws Exception {
        // A separate HttpClient with a byte-array handler is used because the zip is binary. The
        // request carries a fixed Basic Authorization header.
        HttpResponse<byte[]> zip = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + TestHost.port() + "/bin/fmdita/exportditamap?ditamap=" + folder + "/guide.ditamap"))
                .header("Authorization", "Basic YWRtaW46YWRtaW4=").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            // Only the entry names are collected, and the contents are not read.
            for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    void activationPackagesTheRootsAndWritesItsProgress() throws Exception {
        String folder = docs("activated");
        // The node named by trackProgress is created and saved first, and the job writes its log
        // into that node's jcr:data.
        JcrUtils.getOrCreateByPath("/var/dxml/test/activation", "nt:unstructured", session());
        session().save();
        // Two rules, each with a rootPath; the second also sets mode to merge.
        String rules = "{\"activate\":true,\"rules\":[{\"rootPath\":\"" + folder + "/one.dita\"},{\"rootPath\":\"" + folder
                + "/two.dita\",\"mode\":\"merge\"}]}";
        HttpResponse<String> started = TestHost.send("POST", "/bin/fmdita/activate?trackProgress=/var/dxml/test/activation",
                "application/json", rules);
        assertEquals(200, started.statusCode(), started.body());
        // The job id is returned at once, and completion is seen only through the log.
        assertFalse(new JSONObject(started.body()).getString("jobid").isEmpty());
        assertTrue(progress("/var/dxml/test/activation", "Package created and assembled"));
        // A request with no rules must also end in a failure line in the same log.
        TestHost.send("POST", "/bin/fmdita/activate?trackProgress=/var/dxml/test/activation", "application/json", "{\"activate\":true}");
        assertTrue(progress("/var/dxml/test/activation", "Bulk Activation : FAILURE"));
    }

    /** Whether the activation log at path comes to hold the text. */
    private static boolean progress(String path, String text) throws Exception {
        Session session = session();
        // Tries up to 100 times 100 ms, refreshing each time so the job's saves become visible.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            session.refresh(false);
            Node node = session.getNode(path);
            // The node exists from the start, but jcr:data may be absent until the job first
            // writes.
            if (node.hasProperty("jcr:data") && node.getProperty("jcr:data").getString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void tempNodesWithWorkflowStatesAreDeleted() throws Exception {
        Session session = session();
        // Children with a workflow-states property are deleted whatever its value, and others are
        // kept.
        JcrUtils.getOrCreateByPath("/var/dxml/temp/job-a", "nt:unstructured", session).setProperty("workflow-states", "done");
        JcrUtils.getOrCreateByPath("/var/dxml/temp/job-b", "nt:unstructured", session).setProperty("workflow-states", "running");
        JcrUtils.getOrCreateByPath("/var/dxml/temp/kept", "nt:unstructured", session).setProperty("other", "x");
        session.save();
        assertEquals(200, TestHost.send("POST", "/bin/fmdita/deleteTempNodes", null, null).statusCode());
        session.refresh(false);
        assertFalse(session.nodeExists("/var/dxml/temp/job-a"));
        assertFalse(session.nodeExists("/var/dxml/temp/job-b"));
        assertTrue(session.nodeExists("/var/dxml/temp/kept"));
    }

    @Test
    void schematronCheckAnswersFalse() throws Exception {
        // The servlet answers the literal "false" whether the file part is named after the topic
        // or "file".
        assertEquals("false", multipart("/bin/fmdita/schematron", "path", "/content/dam/rules.sch", "@one.dita", ONE).body());
        assertEquals("false", multipart("/bin/fmdita/schematron", "path", "/content/dam/rules.sch", "@file", ONE).body());
    }

    @Test
    void documentStatesAreSetByServletAndWorkflowStep() throws Exception {
        String folder = docs("states");
        // setdocstates takes comma-separated paths. getdocstateinfo answers per path with
        // currentstate, and an unknown path gives 432.
        form("/bin/fmdita/states", "operation", "setdocstates", "paths", folder + "/one.dita," + folder + "/two.dita", "docstate", "Reviewed");
        JSONObject info = new JSONObject(TestHost.send("GET", "/bin/fmdita/states?operation=getdocstateinfo&paths=" + folder + "/one.dita,"
                + folder + "/two.dita", null, null).body());
        assertEquals("Reviewed", info.getJSONObject(folder + "/two.dita").getString("currentstate"));
        assertEquals(432, TestHost.send("GET", "/bin/fmdita/states?operation=getdocstateinfo&paths=/content/dam/none.dita", null, null).statusCode());

        Host host = TestHost.host();
        Session session = session();
        // A hand-built model: the step's metaData names the process by its title and passes the
        // target state as PROCESS_ARGS.
        Node step = JcrUtils.getOrCreateByPath("/var/workflow/models/doc-state/nodes/step1/metaData", "nt:unstructured", session);
        step.setProperty("PROCESS", "Set Document State for any DAM asset");
        step.setProperty("PROCESS_ARGS", "Approved");
        session.save();
        WorkflowSession wf = host.getService(WorkflowService.class).getWorkflowSession(session);
        wf.startWorkflow(wf.getModel("/var/workflow/models/doc-state"), wf.newWorkflowData("JCR_PATH", folder + "/one.dita"));
        Node metadata = session.getNode(folder + "/one.dita/jcr:content/metadata");
        // The servlet call above already set docstate, so reading it before the step runs does not
        // throw. The loop waits up to 100 tries for "Approved".
        for (int i = 0; i < 100 && !"Approved".equals(metadata.getProperty("docstate").getString()); i++) {
            Thread.sleep(100);
            session.refresh(false);
        }
        assertEquals("Approved", metadata.getProperty("docstate").getString());
    }

    @Test
    void profilesAreListedAndAdded() throws Exception {
        JSONArray dita = new JSONArray(TestHost.send("GET", "/bin/fmdita/profiles?operation=getallprofiles", null, null).body());
        // The first listed profile has a fixed id, and its schema reports an empty errors string.
        assertEquals("b1aad0a7-9079-e56c-1ed8-6fcababe8166", dita.getJSONObject(0).getString("id"));
        assertEquals("", dita.getJSONObject(0).getJSONObject("schema").getString("errors"));

        // Creating profile c-test for the states folder answers a JSON array, and the test expects
        // two entries.
        JSONArray conditions = new JSONArray(form("/bin/fmdita/conditionalprofiles", "operation", "updateprofile", "mode", "create",
                "data", "{\"id\":\"c-test\",\"name\":\"Test\",\"paths\":[\"/content/dam/states\"],\"attributes\":[{\"name\":\"product\","
                        + "\"values\":[{\"value\":\"a\",\"label\":\"A\"},{\"value\":\"b\",\"label\":\"B\"}]}]}").body());
        assertEquals(2, conditions.length());
        // Editing a profile id that does not exist answers 432.
        assertEquals(432, form("/bin/fmdita/conditionalprofiles", "operation", "updateprofile", "mode", "edit",
                "data", "{\"id\":\"c-none\",\"name\":\"None\"}").statusCode());
        // the publish step's activation creates the real global folder profile: set aside while the test's one is read
        Node real = session().nodeExists("/var/dxml/folderprofiles/global-profile") ? session().getNode("/var/dxml/folderprofiles/global-profile") : null;
        if (real != null) {
            real.setProperty("id", "global-profile-aside");
        }
        JcrUtils.getOrCreateByPath("/var/dxml/folderprofiles/global-test", "nt:unstructured", session()).setProperty("id", "global-profile");
        session().getNode("/var/dxml/folderprofiles/global-test").setProperty("name", "Global");
        session().getNode("/var/dxml/folderprofiles/global-test").setProperty("conditionalprofiles",
                "[{\"name\":\"platform\",\"values\":[{\"value\":\"linux\",\"label\":\"Linux\"},{\"value\":\"mac\",\"label\":\"Mac\"}]}]");
        session().save();
        // For a path outside c-test's folder, the merged result starts with the global platform
        // attribute and its two values.
        JSONArray merged = new JSONArray(TestHost.send("GET", "/bin/fmdita/conditionalprofiles?operation=getmergedprofile&path=/content/dam/x.dita"
                + "&docpath=/content/dam/x.ditamap", null, null).body());
        assertEquals("platform", merged.getJSONObject(0).getString("name"));
        assertEquals(2, merged.getJSONObject(0).getJSONArray("values").length());
        session().getNode("/var/dxml/folderprofiles/global-test").remove();
        if (real != null) {
            real.setProperty("id", "global-profile");
        }
        session().save();
        // A non-numeric limit with paginate=true answers 432.
        assertEquals(432, TestHost.send("GET", "/bin/fmdita/conditionalprofiles?operation=getprofileforditamap&path=/content/dam/x.ditamap"
                + "&paginate=true&limit=x", null, null).statusCode());
    }

    @Test
    void schemaOfAnElementComesFromTheProfileGrammar() throws Exception {
        String folder = docs("schema");
        // With publicId, systemId and file, the servlet lists the grammar's elements. The same
        // file without the ids gives 400.
        JSONArray elements = new JSONArray(TestHost.send("GET", "/bin/xsd2json?publicId=" + URLEncoder.encode("-//OASIS//DTD DITA Topic//EN",
                StandardCharsets.UTF_8) + "&systemId=topic.dtd&file=" + folder + "/one.dita", null, null).body());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < elements.length(); i++) {
            names.add(elements.getJSONObject(i).getString("name"));
        }
        assertTrue(names.containsAll(Set.of("topic", "title", "body", "p")), names.toString());
        assertEquals(400, TestHost.send("GET", "/bin/xsd2json?file=" + folder + "/one.dita", null, null).statusCode());
    }

    @Test
    void userVariablesAreAddedAndReadBySet() throws Exception {
        // Variables are grouped by userDefinedVariableSetName, and data=product returns that set
        // keyed by variable name. An unknown set, or a variable without a set name, is refused
        // with 400.
        String api = "/bin/guides/v1/user-defined-variables";
        HttpResponse<String> added = TestHost.send("POST", api, "application/json", "{\"variables\":[{\"userDefinedVariableSetName\":\"product\","
                + "\"variableName\":\"name\",\"variableValue\":\"Widget\"},{\"userDefinedVariableSetName\":\"product\",\"variableName\":\"version\","
                + "\"variableValue\":\"2.0\"}]}");
        assertEquals(200, added.statusCode(), added.body());
        JSONObject product = new JSONObject(TestHost.send("GET", api + "?data=product", null, null).body()).getJSONObject("product");
        assertEquals("Widget", product.getString("name"));
        assertEquals("2.0", product.getString("version"));
        assertEquals(400, TestHost.send("GET", api + "?data=none", null, null).statusCode());
        assertEquals(400, TestHost.send("POST", api, "application/json", "{\"variables\":[{\"variableName\":\"x\"}]}").statusCode());
    }
}
