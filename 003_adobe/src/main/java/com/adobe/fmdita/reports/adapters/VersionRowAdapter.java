/*
 * Builds a VersionRow for one repository path by reading the node's JCR version history. The row
 * gets the path and a display title. The title is the fmditaTitle property of the jcr:content
 * child, or else the file name without its extension. Each version except the root version adds
 * one VersionMeta with its name, creation time, sorted labels and, when the frozen copy has it,
 * the docstate metadata value. Any repository failure is wrapped in ApplicationException.
 */
package com.adobe.fmdita.reports.adapters;

import com.adobe.fmdita.reports.PropertyDecorator;
import com.adobe.fmdita.reports.pojo.VersionMeta;
import com.adobe.fmdita.reports.pojo.VersionRow;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.Arrays;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.apache.commons.io.FilenameUtils;

public class VersionRowAdapter implements NodeAdapter<VersionRow>
{

    @Override
    public VersionRow  adapt(String path, Session session) throws ApplicationException {
        try {
            VersionHistory vh = session.getWorkspace().getVersionManager().getVersionHistory(path);
            VersionIterator vi = vh.getAllVersions();
            VersionRow row = new VersionRow();
            row.path = path;
            row.name = getTitle(path,session);
            while(vi.hasNext()){
                Version v = vi.nextVersion();
                // The JCR root version is an empty placeholder created with the history, so
                // skipping it leaves only versions that were actually checked in.
                if(v.getName().equals("jcr:rootVersion"))
                    continue;
                VersionMeta meta = new VersionMeta();
                meta.name = v.getName();
                meta.vdt = v.getCreated().getTime();
                String[] labels = vh.getVersionLabels(v);
                // Sorting gives a stable label order, for example ["b", "a"] becomes [a, b].
                Arrays.sort(labels);
                meta.labels = Arrays.asList(labels);
                // The frozen node is the snapshot stored with that version, so docstate is the
                // state at that version, not the current one; it stays unset when the property is
                // absent.
                if(v.getFrozenNode().hasProperty("jcr:content/metadata/docstate"))
                	meta.docstate = v.getFrozenNode().getProperty("jcr:content/metadata/docstate").getString();

                row.versions.add(meta);
            }
            return row;
        }
        catch ( Exception e ){
            throw new ApplicationException("Failed to get versioned row details", e);
        }
    }

    private String getTitle(String xmlpath, Session session) throws ApplicationException {
        try {
            // getProperty yields null instead of throwing when fmditaTitle is missing; the check
            // below treats a null or empty string as no title.
            String title = new PropertyDecorator(getProperty(session.getNode(xmlpath).getNode("jcr:content"), "fmditaTitle")).getString();
            if (title == null || "".equals(title)) {
                // Example: "/content/dita/intro.xml" gives "intro.xml" and then "intro"; a path
                // with no "/" gives lastIndexOf -1, so the whole path is kept.
                title = xmlpath.substring(xmlpath.lastIndexOf("/") + 1);
                title = FilenameUtils.removeExtension(title);
            }
            return title;
        }catch (Exception e){
            throw new ApplicationException("Failed to get title from node",e);
        }
    }

    /**
     * Any exception, including a missing property, turns into null, so callers must allow for a
     * null result.
     */
    protected javax.jcr.Property getProperty(Node node, String propStr) {
        try {
            javax.jcr.Property prop = node.getProperty(propStr);
            return prop;
        } catch (Exception e) {
            return null;
        }
    }
}
