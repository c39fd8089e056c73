// Checks the host stand-in's own services on a started host: query builder, assets, replication.
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.Replicator;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HostServicesTest {

    private static Host host;
    private static ResourceResolver resolver;
    private static Session session;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        resolver = host.resourceResolver();
        session = resolver.adaptTo(Session.class);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static Asset asset(String path, String text) {
        return resolver.adaptTo(AssetManager.class).createAsset(path,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "application/xml", true);
    }

    @Test
    void assetReadsBackItsOriginal() throws Exception {
        asset("/content/dam/hs/a.dita", "<topic id=\"a\"/>");
        Asset asset = resolver.getResource("/content/dam/hs/a.dita").adaptTo(Asset.class);
        assertNotNull(asset);
        assertEquals("application/xml", asset.getMimeType());
        try (InputStream in = asset.getOriginal().getStream()) {
            assertEquals("<topic id=\"a\"/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void queryBuilderFindsByPathAndProperty() throws Exception {
        for (String name : new String[] {"m1.ditamap", "m2.ditamap", "t1.dita"}) {
            asset("/content/dam/hq/" + name, "<map/>");
        }
        session.getNode("/content/dam/hq/t1.dita/jcr:content").setProperty("guidesParentMaps",
                new String[] {"uuid-1", "uuid-2"});
        session.getNode("/content/dam/hq/m2.ditamap/jcr:content").setProperty("guidesParentMaps", "uuid-2");
        session.save();
        PredicateGroup group = PredicateGroup.create(Map.of("path", "/content/dam/hq", "type", "dam:Asset",
                "property", "jcr:content/guidesParentMaps", "property.value", "uuid-2", "p.limit", "-1"));
        SearchResult result = host.getService(QueryBuilder.class).createQuery(group, session).getResult();
        List<String> paths = new ArrayList<>();
        for (Hit hit : result.getHits()) {
            paths.add(hit.getPath());
        }
        paths.sort(null);
        assertEquals(List.of("/content/dam/hq/m2.ditamap", "/content/dam/hq/t1.dita"), paths);
        assertEquals(2, result.getTotalMatches());

        group = PredicateGroup.create(Map.of("path", "/content/dam/hq", "type", "dam:Asset", "group.p.or", "true",
                "group.1_nodename", "*.ditamap", "group.2_nodename", "*.xml", "p.limit", "1"));
        result = host.getService(QueryBuilder.class).createQuery(group, session).getResult();
        assertEquals(1, result.getHits().size());
        assertEquals(2, result.getTotalMatches());
        // the hits' own resolver closes without closing the host's
        result.getResources().next().getResourceResolver().close();
        assertNotNull(resolver.getResource("/content/dam/hq"));
    }

    @Test
    void replicateRecordsActivation() throws Exception {
        asset("/content/dam/hr/r.dita", "<topic/>");
        host.getService(Replicator.class).replicate(session, ReplicationActionType.ACTIVATE, "/content/dam/hr/r.dita");
        Node content = session.getNode("/content/dam/hr/r.dita/jcr:content");
        assertEquals("Activate", content.getProperty("cq:lastReplicationAction").getString());
        assertEquals(session.getUserID(), content.getProperty("cq:lastReplicatedBy").getString());
        assertNotNull(content.getProperty("cq:lastReplicated").getDate());
    }
}
