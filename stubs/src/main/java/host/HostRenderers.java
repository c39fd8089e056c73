// Stand-ins for the publishing renderers, installed at start. DITA-OT: the script host/ditaot-standin.sh, written to the
// host's home folder, is the default profile's DITA-OT script (antScript). Node.js: the host puts under /libs/fmdita/nodejs
// what the profiles' Node.js context extracts (node-linux[-aarch64].zip whose node binary is the script
// host/node-standin.sh, the build folder with publish_server.js, static.zip, node_modules.zip) and what a Node.js PDF run
// hands the renderer (the project skeleton /libs/fmdita/node_resources/PDFProject.zip, the template
// /libs/fmdita/pdf/Basic/pdf.tpl), so the default profile builds and Node.js publishing runs.
package host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;

final class HostRenderers {

    private static final String PACKAGE = "/libs/fmdita/nodejs";
    private static final String DEFAULT_PROFILE = "/var/dxml/profiles/b1aad0a7-9079-e56c-1ed8-6fcababe8166";

    private HostRenderers() {
    }

    static void register(Host host) {
        try {
            Session session = host.resourceResolver().adaptTo(Session.class);
            Path ditaot = Paths.get(System.getProperty("sling.home"), "renderers", "ditaot-standin.sh");
            Files.createDirectories(ditaot.getParent());
            Files.write(ditaot, IOUtils.toByteArray(HostRenderers.class.getResourceAsStream("ditaot-standin.sh")));
            ditaot.toFile().setExecutable(true);
            session.getNode(DEFAULT_PROFILE + "/ditaot").setProperty("antScript", ditaot.toString());
            byte[] node = IOUtils.toByteArray(HostRenderers.class.getResourceAsStream("node-standin.sh"));
            Node folder = JcrUtils.getOrCreateByPath(PACKAGE, "sling:Folder", session);
            put(folder, "node-linux.zip", zip("node-linux/bin/node", node));
            put(folder, "node-linux-aarch64.zip", zip("node-linux-aarch64/bin/node", node));
            put(folder, "static.zip", zip("static/README", new byte[0]));
            put(folder, "node_modules.zip", zip("node_modules/README", new byte[0]));
            put(JcrUtils.getOrCreateByPath(PACKAGE + "/build/publish_server", "sling:Folder", session), "publish_server.js", new byte[0]);
            put(JcrUtils.getOrCreateByPath("/libs/fmdita/node_resources", "sling:Folder", session), "PDFProject.zip",
                    zip("PDFProject/PDFProject.rhpj", "{}".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            put(JcrUtils.getOrCreateByPath("/libs/fmdita/pdf/Basic", "sling:Folder", session), "pdf.tpl", new byte[0]);
            session.save();
        } catch (Exception e) {
            throw new IllegalStateException("renderer stand-ins not installed: " + e.getMessage(), e);
        }
    }

    private static void put(Node folder, String name, byte[] data) throws Exception {
        JcrUtils.putFile(folder, name, "application/octet-stream", new ByteArrayInputStream(data), Calendar.getInstance());
    }

    static byte[] zip(String entry, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
        }
        return bytes.toByteArray();
    }
}
