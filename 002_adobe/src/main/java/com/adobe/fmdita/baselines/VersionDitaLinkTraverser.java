/*
 * Walks the DITA links reachable from a source map breadth-first and hands each map or topic link
 * to a visitor. For each document it follows the version recorded for its UUID in a baseline
 * rather than the current content. The UUID-to-version map is either passed in or read from the
 * baseline node located from the source path and baseline name. Each document is expanded once,
 * keyed by resource path, and links come from a VersionReferenceCache created per traversal.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.traversers.GenericTraverser;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.VersionDitaLink;
import com.adobe.fmdita.uuid.VersionDitaLinks;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.VersionReferenceCache;
import com.adobe.fmdita.visitors.GenericVisitor;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traverses a DITA Map's link hierarchically by using UUID and their linked versions
 */
public class VersionDitaLinkTraverser implements GenericTraverser<DitaLink> {

        private static Logger log = LoggerFactory.getLogger(VersionDitaLinkTraverser.class);
        final String sourcePath;
        final Map<String, String> uuid2Version;
        final Session session;

        public VersionDitaLinkTraverser(String sourcePath, Map<String, String> uuid2Version, Session session) {
            this.sourcePath = sourcePath;
            this.uuid2Version = uuid2Version;
            this.session = session;
        }

        public VersionDitaLinkTraverser(String sourcePath, String baseLine, Session session) throws RepositoryException {
            this.sourcePath = sourcePath;
            this.session = session;
            uuid2Version = getUUid2ver(session, baseLine);
        }

        /**
         * Get a mapping of UUID of reference with their Versions
         */
        Map<String, String> getUUid2ver(Session session, String baseLineName) throws RepositoryException {
            log.debug("Reading baseline '{}' for '{}' to create version map", baseLineName, sourcePath);
            Node baselineNode = session.getNode(BaselineUtils.getBaselineNodePath(sourcePath, baseLineName));
            Baseline baseline = Baseline.getFromNode(baselineNode, session);
            Map<String, String> uuid2Version = new HashMap<>();
            // Indirect refs are added after direct ones, so a UUID present in both maps to the
            // indirect ref's selected version.
            Consumer<BaselineRef> mapper = ref -> uuid2Version.put(ref.coPathUUID, ref.selectedVersion);
            baseline.directRefs.forEach(mapper);
            baseline.indirectRefs.forEach(mapper);
            log.debug("Read baseline data for '{}': with directrefs {}", baseLineName, baseline.directRefs);

            return uuid2Version;
        }

        Reference getSourceRef(String nodePath, Session session) {
            ReferenceFactory rf = ReferenceFactory.getInstance();
            UuidConverter uc = UuidConverter.getinstance(session);
            // Converting the path with UuidConverter starts the traversal from a reference in the
            // same UUID form used to look up versions.
            return rf.getReference(null, nodePath).accept(uc);
        }

        @Override
        public void traverse(GenericVisitor<DitaLink> v) {
            log.info("Traversing version references for source = '{}'", sourcePath);
            log.debug("Traversing version references with the reference UUID to version - {}", uuid2Version);

            Queue<Reference> queue = new ArrayDeque<>();
            VersionReferenceCache cache = new VersionReferenceCache(session);
            queue.add(getSourceRef(sourcePath, session));
            Set<String> visited = new HashSet<>();

            while (!queue.isEmpty()) {
                Reference uuidRef = queue.remove();
                // A document may be queued several times from different parents but is expanded
                // only on its first removal.
                if (visited.contains(uuidRef.getResourcePath())) continue;
                visited.add(uuidRef.getResourcePath());
                VersionDitaLinks links = cache.getReferences(uuidRef);
                // A UUID missing from the baseline gives a null version key.
                visitPeer(links, uuid2Version.get(uuidRef.getString()), reference1 -> {
                    // A null href becomes an empty path before the extension test.
                    String path = Optional.ofNullable(reference1.href).map(item -> item.getString()).orElse("");

                    if (FileUtils.isDitaMapExtension(path)
                            || FileUtils.isDitaTopicExtension(path)) {
                        log.debug("Visiting version ref for '{}'", reference1.href);
                        queue.add(reference1.href);
                        // The visitor sees every map or topic link, even when its target was
                        // already expanded, along with the linking document's path.
                        v.visit(reference1, session, uuidRef.getResourcePath());
                    }
                });

            }
            // The count is distinct documents expanded, not links visited.
            log.info("Traversed '{}' references for source '{}'", visited.size(), sourcePath);
        }

        void visitPeer(VersionDitaLinks links, String version, Consumer<DitaLink> refConsumer) {
            log.debug("Visiting '{}' version for links referred by {}", version, links.map);
            // Links are held per version of the document, and only the baseline's version is
            // followed. If there is no entry for that version, no links are visited.
            VersionDitaLink link = links.map.get(version);

            if (link != null) link.forwardRefs.forEach(refConsumer);
        }
}
