/*
 * Reports a language code taken from the visited paths, giving the same string as both the JSON
 * and the object result.
 */
package com.adobe.fmdita.reports.visitors;

import com.adobe.fmdita.common.AEMStaticClass;
import com.adobe.fmdita.visitors.Visitor;

import javax.jcr.Session;

public class LanguageCodeVisitor implements Visitor {

    private String languageCode = null;

    @Override
    public void visit(String path, Session session)
    {
        // Only the first visited path determines the language
        if (languageCode != null) {
            return;
        }

        // If this returns null, the next visited path is tried, so the first non-null code is the
        // one kept.
        languageCode = AEMStaticClass.getLanguageFromPath(path);
    }

    @Override
    public String getName() {
        return "languageCode";
    }

    @Override
    public String getJSON() {
        // Returned without gson, and null when no path yielded a code.
        return languageCode;
    }

    @Override
    public Object getObj() {
        return languageCode;
    }

}
