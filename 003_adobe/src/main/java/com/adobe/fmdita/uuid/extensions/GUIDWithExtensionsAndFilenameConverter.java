/*
 * Maps repository references to export file names built from an asset's UUID, keeping the
 * extension. Both visit methods gather the path, UUID, source and hash of a reference and pass
 * them to getReference; they return null when the UUID or node is missing or any step throws, and
 * ExportDriver then leaves the file out.
 */
package com.adobe.fmdita.uuid.extensions;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.vault.util.Text;

class GUIDWithExtensionsAndFilenameConverter implements ReferenceVisitor<Reference> {

    boolean includeFilename, flatFs;
    Session session;
    Map<String, String> cache;

    public GUIDWithExtensionsAndFilenameConverter(Session session, boolean includeFilename, boolean flatFs) {
        this.includeFilename = includeFilename;
        this.session = session;
        this.flatFs = flatFs;
        this.cache = new HashMap<String, String>();
    }

    @Override
    public Reference visit(PathReference ref) {

        try {
            String uuid = UuidUtils.getUUIDFromNode(ref.getNode(session));

            if (uuid == null) {
                return null;
            }

            String hash = ref.extractHash();
            String source = ref.getSource();
            String path = ref.getResourcePath();

            return getReference(path, source, uuid, hash);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Reference visit(UuidReference ref) {
        try {
            Node node = ref.getNode(session);
            if (node == null) {
                return null;
            }
            String hash = ref.extractHash();
            String source = ref.getSource();
            String uuid = ref.getResourcePath();
            String path = node.getPath();

            return getReference(path, source, uuid, hash);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Example with path "/content/dam/docs/intro.dita" and uuid "GUID-1": the name is
     * "GUID-1.dita", or "intro~GUID-1.dita" with includeFilename; it is placed in
     * "/content/dam/docs", cut to the bare name when flatFs, otherwise made relative to the
     * source's folder when a source exists, and the extracted hash is appended last.
     */
    private Reference getReference(String path, String source, String uuid, String hash) {
        String filename = FilenameUtils.getBaseName(path);

        if (includeFilename) {
            filename = filename + "~" + uuid + "." + FilenameUtils.getExtension(path);
        } else {
            filename = uuid + "." + FilenameUtils.getExtension(path);
        }

        path = FilenameUtils.separatorsToUnix(FilenameUtils.concat(Text.getRelativeParent(path, 1), filename));

        if (flatFs) {
            path = FilenameUtils.getName(path);
        } else if (source != null) {
            path = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(FilenameUtils.getFullPathNoEndSeparator(source), path));
        }

        path = UuidUtils.appendHash(path, hash);

        return new PathReference(path);
    }
}
