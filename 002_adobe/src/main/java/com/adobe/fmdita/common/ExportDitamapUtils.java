/*
 * Packs a folder on disk into a ZIP archive held in memory and stores it as a file node under
 * /var/dxml/exports, creating that path when it is absent. putFile and zipFiles are
 * package-private wrappers over JcrUtils.putFile and MiscUtils.zipFiles, so a subclass can replace
 * either step.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.service.Job;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;

public class ExportDitamapUtils
{
    private static final String MIME_TYPE_ZIP = "application/zip";

    public Node exportMapAsZipNode(final Path diskPath, final Session session)
            throws IOException, RepositoryException
    {
        if (!session.itemExists("/var/dxml/exports"))
        {
            JcrUtil.createPath("/var/dxml/exports", "sling:OrderedFolder", session);
        }
        // The whole archive is buffered in memory before it is written, so its size is bounded by
        // the heap.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // No job is passed, so the zipping runs without one.
        zipFiles(diskPath, baos, null);

        // Pass ZIP file as the InputStream to putFile()
        final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        final Node parentNode = session.getNode("/var/dxml/exports");
        // The node is named after the folder: a diskPath of /tmp/out/mymap produces mymap.zip.
        final Node node = putFile(parentNode, diskPath.getFileName().toString() + ".zip", MIME_TYPE_ZIP, bais);
        // Saving persists both the newly created folder and the file node; without it, both stay
        // pending in the session.
        session.save();
        return node;
    }

    Node putFile(final Node parent, final String name, final String mime, final InputStream data)
            throws RepositoryException
    {
        return JcrUtils.putFile(parent, name, mime, data);
    }

    void zipFiles(final Path rootFolder, final OutputStream outputStream, final Job job) throws IOException
    {

        MiscUtils.zipFiles(rootFolder, outputStream, job);
    }
}
