/*
 * Imports a zip of DITA files into the repository. importDita unpacks the zip into a temporary
 * directory, lists every file under it, and processFiles maps each to a repository path under
 * rootPath. Missing targets become new assets, while existing ones are rewritten through a
 * JcrResource that uses a DITA converter built on UuidConverter. The temporary directory is
 * deleted in the finally block whether the import succeeds or not.
 */
package com.adobe.fmdita.uuid.extensions;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.concrete.DefaultDitaDocumentConverter;
import com.adobe.fmdita.uuid.concrete.DitaDocumentConverterFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.vault.util.Text;
import org.apache.sling.api.resource.ResourceResolver;

public class ImportDriver {

    public void importDita(InputStream zipIn, ResourceResolver resolver, OutputStream outputStream, String rootPath, String filenameType, String fsType) throws ApplicationException {

        // This overrides the rootPath argument, so each file lands under /content/dam at its path
        // inside the zip.
        if (fsType.equals("0")) { // if flat fs is enabled, files are imported directly under /content/dam
            rootPath = "/content/dam";
        }

        File tempDir = null;
        try {
            Session session = resolver.adaptTo(Session.class);
            AssetManagerFacade assetMgr = new AssetManagerFacade(resolver);

            tempDir = Files.createTempDirectory(Paths.get(UtilConstants.SLING_HOME), "fmdita_export").toFile();

            // createTempDirectory has already made the directory, so this check is true; it is
            // deleted here and recreated empty by mkdirs.
            if (tempDir.exists()) {
                FileUtils.deleteDirectory(tempDir);
            }

            tempDir.mkdirs();

            MiscUtils.unZip(zipIn, tempDir.getAbsolutePath());

            List<File> files = walk(tempDir.getAbsolutePath());

            ProfileCache cache = new ProfileCache();
            ResourceFactory rf = ResourceFactory.getInstance(session);
            ReferenceFactory factory = ReferenceFactory.getInstance();

            // One converter and one ProfileCache serve all files of this import.
            DefaultDitaDocumentConverter writer = DitaDocumentConverterFactory.getInstance(cache, (ReferenceVisitor) UuidConverter.getinstanceAndStore(session), factory, session);


            for (File f : files) {
                processFiles(rootPath, tempDir, session, assetMgr, rf, writer, f);
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to import dita files",e);
        } finally {
            if (tempDir != null && tempDir.exists()) {

                try {
                    FileUtils.deleteDirectory(tempDir);
                } catch (Exception e) {
                    throw new ApplicationException("Failed to delete temp dir",e);
                }

            }
        }
    }

    private void processFiles(String rootPath, File tempDir, Session session, AssetManagerFacade assetMgr, ResourceFactory rf, DefaultDitaDocumentConverter writer, File f) throws ApplicationException {
        try {
            try (FileInputStream fileInputStream = new FileInputStream(f)) {

                // Joins the file's path relative to the temp directory to rootPath, e.g.
                // "<temp>/docs/intro.dita" with rootPath "/content/dam" gives
                // "/content/dam/docs/intro.dita".
                String outputPath = FilenameUtils.concat(rootPath, getJcrPath(f.getAbsolutePath(), tempDir.getAbsolutePath()));

                Reference ref = ReferenceFactory.getInstance().getReference(null, outputPath);
                Node node = ref.getNode(session);

                // Existence is checked with the path as it appears in the zip, before any "~" name
                // is shortened.
                if (node == null) {

                    // "name~uuid.ext" is stored as "uuid.ext"
                    if (outputPath.contains("~")) {
                        String filename = FilenameUtils.getBaseName(PathUtils.getURLWithoutBookmark(outputPath));

                        // Keeps the text after the last "~", e.g.
                        // "/content/dam/docs/intro~GUID-1.dita" becomes
                        // "/content/dam/docs/GUID-1.dita"; a base name without "~" gives
                        // lastIndexOf -1 and stays whole.
                        filename = filename.substring(filename.lastIndexOf('~') + 1) + "." + FilenameUtils.getExtension(outputPath);
                        outputPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(Text.getRelativeParent(outputPath, 1), filename));

                    }
                    // New assets take the MIME type detected for the file, falling back to
                    // "application/xml" when none is detected.
                    String mimeType = Files.probeContentType(f.toPath());
                    if (mimeType == null) {
                        mimeType = "application/xml";
                    }
                    // createAsset reads the open file stream, which the try-with-resources closes
                    // afterwards.
                    assetMgr.createAsset(outputPath, fileInputStream, mimeType, true);
                } else {
                    // The existing target is resolved through the ResourceFactory visitor to a
                    // JcrResource, which receives the shared converter before its content is
                    // replaced from the file.
                    JcrResource resource = (JcrResource) ref.accept((ReferenceVisitor) rf);
                    resource.setDdc_writer(writer);
                    resource.writeStreamToResource(fileInputStream);
                }


            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to process files",e);
        }
    }

    /**
     * Collects regular files depth-first; listFiles returns null when the path is not a readable
     * directory, which yields an empty list.
     */
    private List<File> walk(String path) {

        List<File> files = new ArrayList<>();

        File root = new File(path);
        File[] list = root.listFiles();

        if (list == null) return files;

        for (File f : list) {
            if (f.isDirectory()) {
                files.addAll(walk(f.getAbsolutePath()));
            } else {
                files.add(f);
            }
        }

        return files;
    }


    /**
     * Get the path relative to base, with unix separators
     */
    private String getJcrPath(String path, String base) {
        // For example base "/tmp/x" and path "/tmp/x/docs/a.dita" give "docs/a.dita"; any
        // backslashes become slashes.
        Path relativePath = Paths.get(base).relativize(Paths.get(path));
        return FilenameUtils.separatorsToUnix(relativePath.toString());
    }
}
