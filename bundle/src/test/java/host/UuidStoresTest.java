/*
 * Calls the UUID utilities, path converter, JCR reference store and BTree directly on the host's
 * repository session, without going through HTTP. The asset helper builds a minimal asset by hand,
 * with a UUID and a post-processing stamp, so lookups have something to find without running the
 * upload path. The tests share /content/dam/i3 but use different paths and UUIDs.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.ReferenceStoreJcrImpl;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.guides.core.exception.ApplicationException;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.Test;

/** The UUID lookups and reference stores on the host's repository. */
class UuidStoresTest {

    private static Session session() throws Exception {
        return TestHost.host().resourceResolver().adaptTo(Session.class);
    }

    /** An asset carrying a UUID and a finished post-processing stamp written for this very node. */
    private static Node asset(Session session, String path, String uuid) throws Exception {
        // Created without auto-save; the two saves below persist it.
        Node node = JcrUtils.getOrCreateByPath(path, "sling:Folder", "dam:Asset", session, false);
        Node content = node.addNode("jcr:content", "dam:AssetContent");
        // The original rendition is an nt:file under an nt:folder, holding a tiny topic as its
        // jcr:data.
        Node original = JcrUtils.getOrCreateByPath(content, "renditions/original", false, "nt:folder", "nt:file", false);
        Node data = original.addNode("jcr:content", "nt:resource");
        data.setProperty("jcr:data", session.getValueFactory().createBinary(new ByteArrayInputStream("<topic/>".getBytes(StandardCharsets.UTF_8))));
        data.setProperty("jcr:mimeType", "application/xml");
        session.save();
        content.setProperty("fmUuid", uuid);
        // When the node has no jcr:created, the stamp's created field is left empty.
        String created = node.hasProperty("jcr:created") ? node.getProperty("jcr:created").getString() : "";
        // Pipe-separated stamp whose second field is this node's own identifier and whose third is
        // its creation time, tying the stamp to this node.
        content.setProperty("fmPostProcessedAt", "x|" + node.getIdentifier() + "|" + created + "|14|0");
        session.save();
        return node;
    }

    @Test
    void uuidsResolveToTheirAssetsAndBackAsRelativePaths() throws Exception {
        Session session = session();
        asset(session, "/content/dam/i3/a/topic1.dita", "GUID-00000000-0000-0000-0000-000000000001");
        asset(session, "/content/dam/i3/b/topic2.dita", "GUID-00000000-0000-0000-0000-000000000002");
        // The '#t' fragment after .dita is dropped and the UUID resolves to the asset's path.
        assertEquals("/content/dam/i3/b/topic2.dita", UuidUtils.getPathFromUUID("GUID-00000000-0000-0000-0000-000000000002.dita#t", session));
        assertEquals("GUID-00000000-0000-0000-0000-000000000001", UuidUtils.getUUID("/content/dam/i3/a/topic1.dita", session));
        // The stamp carries this node's identifier, so it counts as in sync.
        assertTrue(UuidUtils.checkIfPostProcessAfterCreateInSync(session.getNode("/content/dam/i3/a/topic1.dita")));

        // A link from topic1 to topic2 by UUID, with fragment t/p.
        Reference link = new UuidReference("/content/dam/i3/a/topic1.dita", "GUID-00000000-0000-0000-0000-000000000002.dita#t/p");
        Reference converted = link.accept(PathConverter.getinstance(session));
        // the text for the document is relative, the string the repository path
        assertEquals("../b/topic2.dita#t/p", converted.toString());
        assertEquals("/content/dam/i3/b/topic2.dita#t/p", converted.getString());
        // An unknown UUID converts to null rather than throwing.
        assertNull(new UuidReference("GUID-00000000-0000-0000-0000-00000000dead.dita").accept(PathConverter.getinstance(session)));
        assertNull(UuidUtils.getPathFromUUID("", session));
    }

    @Test
    void aCopiedStampIsNotInSync() throws Exception {
        Session session = session();
        Node node = asset(session, "/content/dam/i3/c/copy.dita", "GUID-00000000-0000-0000-0000-000000000003");
        // Replaces the identifier with another one while keeping the same creation time, the way a
        // copied node would carry its source's stamp.
        node.getNode("jcr:content").setProperty("fmPostProcessedAt", "x|another-identifier|" + node.getProperty("jcr:created").getString() + "|14|0");
        session.save();
        assertFalse(UuidUtils.checkIfPostProcessInSync(node));
    }

    @Test
    void linksAreKeptByUuidAndAMissingEntryIsAnError() throws Exception {
        Session session = session();
        // init runs before the store is built.
        ReferenceStoreJcrImpl.init(session);
        ReferenceStoreJcrImpl store = new ReferenceStoreJcrImpl(session);
        // The map reference has no base path, only the UUID file name.
        Reference map = ReferenceFactory.getInstance().getReference(null, "GUID-00000000-0000-0000-0000-0000000000aa.ditamap");
        DitaLinks links = new DitaLinks();
        DitaLink link = new DitaLink();
        link.href = ReferenceFactory.getInstance().getReference("/content/dam/i3/m.ditamap", "GUID-00000000-0000-0000-0000-000000000001.dita");
        // The class value keeps its leading and trailing spaces, in the form of a DITA class
        // attribute.
        link._class = "- map/topicref ";
        links.forwardRefs.add(link);
        // A write followed by a read of the same key must give back an equal link.
        store.setReferences(map, links);
        DitaLinks read = store.getReferences(map);
        assertEquals(1, read.forwardRefs.size());
        assertTrue(read.forwardRefs.get(0).isEqual(link));
        // The read href's resource path is the bare UUID, without .dita.
        assertEquals("GUID-00000000-0000-0000-0000-000000000001", read.forwardRefs.get(0).href.getResourcePath());
        // Reading a key that was never stored throws ApplicationException rather than returning
        // empty links.
        assertThrows(ApplicationException.class,
                () -> store.getReferences(ReferenceFactory.getInstance().getReference(null, "GUID-00000000-0000-0000-0000-0000000000bb.dita")));
    }

    @Test
    void theBTreeFindsEveryKeyInItsBucket() throws Exception {
        Session session = session();
        Node root = JcrUtils.getOrCreateByPath("/var/dxml/i3tree", "nt:unstructured", session);
        BTree tree = new BTree(root);
        // Forty keys; the root then gains child nodes, as checked below.
        for (int i = 0; i < 40; i++) {
            tree.addProperty("/content/dam/k" + i + ".dita", session.getValueFactory().createValue("v" + i));
        }
        session.save();
        assertTrue(root.getNodes().hasNext());
        for (int i = 0; i < 40; i++) {
            String key = "/content/dam/k" + i + ".dita";
            assertEquals("v" + i, tree.getProperty(key).getString());
            // Each key is stored as a property named fixKey(key) on the node that
            // getBTreeNodeForKey returns.
            assertTrue(tree.getBTreeNodeForKey(key).hasProperty(BTree.fixKey(key)));
        }
        // Adding an existing key overwrites its value.
        tree.addProperty("/content/dam/k7.dita", session.getValueFactory().createValue("changed"));
        assertEquals("changed", tree.getProperty("/content/dam/k7.dita").getString());
        assertNull(tree.getProperty("/content/dam/none.dita"));
        assertNotNull(BTree.fixKey("a:b/c"));
        // fixKey turns ':' into %3A and '/' into '_'.
        assertEquals("a%3Ab_c", BTree.fixKey("a:b/c"));
    }
}
