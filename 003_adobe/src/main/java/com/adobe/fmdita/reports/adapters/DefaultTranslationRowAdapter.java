/*
 * Fills a TranslationRow with the fields every translation report needs: path, language, language
 * code and asset type. When the node exists it also fills the title and the details of a
 * checked-in version. Subclasses call adapt first and then add their own status fields to the same
 * row object. Titles come from the TitleUtils OSGi service when it is available, otherwise from
 * the node, otherwise from the file name.
 */
package com.adobe.fmdita.reports.adapters;

import com.adobe.fmdita.common.AEMStaticClass;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.reports.PropertyDecorator;
import com.adobe.fmdita.reports.pojo.TranslationRow;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.utils.TitleUtils;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTranslationRowAdapter implements NodeAdapter<TranslationRow> {

    protected static final Logger logger = LoggerFactory.getLogger(DefaultTranslationRowAdapter.class);
    /**
     * There is one row per adapter instance, and every adapt call writes into and returns this
     * same object, so independent rows need separate adapters.
     */
    protected TranslationRow row = new TranslationRow();
    private String mapPath;
    private Map<String, String> keySpace;

    public DefaultTranslationRowAdapter(String mapPath) {
        this.mapPath = mapPath;
    }

    public DefaultTranslationRowAdapter(String mapPath, Map<String, String> keySpace) {
        this.mapPath = mapPath;
        this.keySpace = keySpace;
    }

    @Override
    public TranslationRow adapt(String path, Session session) throws ApplicationException {
        return adapt(path, session, null);
    }

    public TranslationRow adapt(String path, Session session, Version ver) throws ApplicationException {
        try {
            row.path = path;
            row.language = AEMStaticClass.getLanguageFromPath(row.path);
            row.languageCode = AEMStaticClass.getLanguageCode(row.path);
            row.type = getType(row.path);
            if (session.nodeExists(path)) {
                row.title = getTitle(path, session, mapPath);
                // When no version is passed in, the workspace's base version is used; a node that
                // was never checked in gives null and leaves the version fields unset.
                if (ver == null) {
                    VersionManager vm = session.getWorkspace().getVersionManager();
                    ver = getVersion(row.path, vm);
                }
                if (ver != null) {
                    row.version = ver.getName();
                    // The timestamp is read from the version's frozen copy of the original
                    // rendition's content node; if that node is absent this throws and is wrapped
                    // below.
                    row.lastModified = ver.getFrozenNode().getNode("jcr:content/renditions/original/jcr:content")
                            .getProperty("jcr:lastModified").getString();
                    row.versionLabels = ver.getContainingHistory().getVersionLabels(ver);
                }
            }
            return row;
        } catch (Exception e) {
            throw new ApplicationException("Failed to convert row to flat row for translation", e);
        }
    }

    public TitleUtils getTitleUtilSerivce() {
        return OSGIServiceUtil.getService(DefaultTranslationRowAdapter.class, TitleUtils.class);
    }

    public String getTitle(String currentNodePath, Session session, String mapPath) {
        TitleUtils titleUtils = getTitleUtilSerivce();
        // Only the service receives the key space; the node and file-name fallbacks do not use it.
        if (titleUtils != null)
            return titleUtils.getTitle(currentNodePath, session, keySpace);
        try {
            return MiscUtils.getTitle(currentNodePath, session);
        } catch (Exception e) {
            logger.debug("failed to get title from node", e);
            // The last resort is the file name without extension, e.g. "/content/dam/a/topic.dita"
            // gives "topic".
            return FilenameUtils.getBaseName(currentNodePath);
        }
    }

    protected PropertyDecorator getProperty(Node node, String prop) throws ApplicationException {
        try {
            // An absent property is wrapped as null, so callers read "" or false instead of
            // handling a missing property.
            if (node.hasProperty(prop))
                return new PropertyDecorator(node.getProperty(prop));
            else
                return new PropertyDecorator(null);
        } catch (Exception e) {
            throw new ApplicationException("Failed to get property from node", e);
        }
    }

    protected Version getVersion(String path, VersionManager vm) {
        Version version = null;
        try {
            version = vm.getBaseVersion(path);
            // Every versionable node has a root version with no content, so it counts as no
            // version. If getBaseVersion throws, null is returned after a debug log.
            if ("jcr:rootVersion".equals(version.getName()))
                version = null;
        } catch (RepositoryException e) {
            logger.debug("Error in getting base version of path {}, {}", path, e.getMessage());
        }
        return version;
    }

    protected TranslationRow.TYPE getType(String path) {
        String ext = FilenameUtils.getExtension(path);
        // A DITA extension equal to "ditamap" (ignoring case) is a map and any other DITA
        // extension is a topic; e.g. "guide.ditamap" gives DITAMAP, and an extension outside the
        // DITA set gives RESOURCE.
        if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(ext)) {
            if (ext.equalsIgnoreCase("ditamap"))
                return TranslationRow.TYPE.DITAMAP;
            else
                return TranslationRow.TYPE.DITA;
        }
        return TranslationRow.TYPE.RESOURCE;
    }
}
