/*
 * Copies the citation EJS templates from a disk folder into the repository folder
 * /var/dxml/resources/template, at most once per installed package version. copyEjsFiles makes
 * sure the folder and its jcr:content child exist, compares the dxmlVersion stored on jcr:content
 * with the version the package details service reports, and copies and records the version only
 * when they differ.
 */
package com.adobe.fmdita.profiles;

import com.adobe.dxml.status.service.DxmlPackageDetailsService;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.service.OSGIServiceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Properties;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativePdfStaticResourcesUtil {

    private static final Logger log = LoggerFactory.getLogger(NodeJsContext.class);
    private DiskUtil diskUtil = new DiskUtil();
    /**
     * Looked up once when the object is created; copyEjsFiles needs it to read the package
     * version.
     */
    private DxmlPackageDetailsService dxmlPackageDetailsService = OSGIServiceUtil.getService(NativePdfStaticResourcesUtil.class, DxmlPackageDetailsService.class);

    // Repository folder the citation templates are copied to
    public static final String CITATION_EJS_FILES_BASE_PATH = "/var/dxml/resources/template";
    public static final String EJS_RELATIVE_DISK_PATH = "static/template/citation";

    public void copyEjsFiles(Session session, String rootPath) throws RepositoryException, IOException {
        // A missing disk root means nothing to copy, and the repository is left untouched.
        if (!new File(rootPath).exists()){
            return;
        }
        Node rootNode = getBaseNode(session);
        if (!rootNode.hasNode("jcr:content")) {
            // jcr:content holds the version marker, so it is created and saved before the
            // comparison.
            rootNode.addNode("jcr:content", "nt:unstructured");
            session.save();
        }

        Properties packageProperties = dxmlPackageDetailsService.getDxmlPackageProperties(rootNode.getSession());
        String packageVersion = packageProperties.getProperty("version");

        Node jcrNode = rootNode.getNode("jcr:content");
        if (!isEjsFilesInitialised(jcrNode, packageVersion)) {
            String ejsPath = Paths.get(rootPath, EJS_RELATIVE_DISK_PATH).toString();
            // The version is written only after the copy returns, so a failed copy leaves the old
            // marker and is tried again on the next call.
            diskUtil.copyDiskDirToServer(CITATION_EJS_FILES_BASE_PATH, session, ejsPath, true);
            // store handled version after successful copying
            if (jcrNode != null) {
                jcrNode.setProperty("dxmlVersion", packageVersion);
                session.save();
            }
        }
    }

    private Node getBaseNode(Session session) throws RepositoryException {
        NodeUtils.PrepareFolders(session, CITATION_EJS_FILES_BASE_PATH, true);
        return session.getNode(CITATION_EJS_FILES_BASE_PATH);
    }

    private boolean isEjsFilesInitialised(Node jcrNode, String packageVersion) throws RepositoryException, IOException {
        String doxVersion = "";
        if (jcrNode != null && jcrNode.hasProperty("dxmlVersion")) {
            doxVersion = jcrNode.getProperty("dxmlVersion").getString();
        }
        // A missing marker reads as the empty string, so the first run always copies; if the
        // package reports no version, equals is false and the copy repeats on every call.
        if (!doxVersion.equals(packageVersion)) {
            // local node doesn't have same version. will copy the static resources
            log.debug("Resources folder found but for older version, will initialise the templates");
            return false;
        }
        log.debug("Resources folder found for same version and path, will not initialise again");
        return true;
    }
}
