/*
 * Builds a translation report row for one language copy of an asset, on top of the fields the base
 * adapter fills. It drops child rows and rejects paths with no language. A copy whose node is
 * absent is marked MISSINGCOPY and titled from its file name. In UUID mode the asset's UUID is
 * also added.
 */
package com.adobe.fmdita.reports.adapters;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.reports.pojo.TranslationRow;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.Map;

import javax.jcr.Session;
import javax.jcr.version.Version;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class ChildTranslationRowAdapter extends DefaultTranslationRowAdapter {

    public ChildTranslationRowAdapter(String mapPath) {
        super(mapPath);
    }

    public ChildTranslationRowAdapter(String mapPath, Map<String, String> keySpace) {
        super(mapPath, keySpace);
    }

    @Override
    public TranslationRow adapt(String path, Session session, Version ver) throws ApplicationException {
        try {
            super.adapt(path, session, ver);
            row.childRows = null;
            // A path from which no language can be derived yields null, so callers must be ready
            // to skip it.
            if (StringUtils.isBlank(row.language))
                return null;
            if (!session.nodeExists(path)) {
                // With no node to read, the title is the file name without extension, e.g.
                // "topic.dita" gives "topic".
                row.title = FilenameUtils.getBaseName(path);
                row.translationStatus = TranslationRow.STATUS.MISSINGCOPY;
                return row;
            }
            if (Environment.isUUID())
                row.uuid = UuidUtils.getUUID(path, session);
            return row;
        } catch (Exception e) {
            throw new ApplicationException("Failed to get translation row", e);
        }
    }
}
