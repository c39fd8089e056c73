/*
 * Builds the source-language row of a translation report: the base fields plus an up-to-date
 * status and the document state. Unlike the child adapter, an absent node yields null rather than
 * a missing-copy row.
 */
package com.adobe.fmdita.reports.adapters;

import com.adobe.fmdita.docstateutil.DocumentStateUtil;
import com.adobe.fmdita.reports.pojo.TranslationRow;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.Map;

import javax.jcr.Session;
import javax.jcr.version.Version;

public class ParentTranslationRowAdapter extends DefaultTranslationRowAdapter {

    public ParentTranslationRowAdapter(String mapPath) {
        super(mapPath);
    }

    public ParentTranslationRowAdapter(String mapPath, Map<String, String> keySpace) {
        super(mapPath, keySpace);
    }

    @Override
    public TranslationRow adapt(String path, Session session, Version ver) throws ApplicationException {
        try {
            super.adapt(path, session, ver);
            // A source asset that does not exist produces no row, so callers must handle null.
            if (!session.nodeExists(path))
                return null;
            row.translationStatus = TranslationRow.STATUS.UPTODATE;
            row.docState = DocumentStateUtil.getDocState(row.path, session);
            return row;
        } catch (Exception e) {
            throw new ApplicationException("Failed to get parent translation row", e);
        }
    }
}
