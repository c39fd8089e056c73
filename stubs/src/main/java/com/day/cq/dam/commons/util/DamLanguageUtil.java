// Stand-in for a host API (DAM API: language copies of assets), written from this project's callers.
package com.day.cq.dam.commons.util;

import com.day.cq.commons.LanguageUtil;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.wcm.api.PageManagerFactory;
import com.day.text.Text;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import org.apache.sling.api.resource.ResourceResolver;

public class DamLanguageUtil {

    private DamLanguageUtil() {
    }

    /**
     * Copies the asset at sourcePath into the sibling language root of each target language:
     * "/content/dam/en/a/b.dita" with "fr" gives "/content/dam/fr/a/b.dita". Missing folders are
     * created; existing copies are left as they are. Nothing happens for a path outside any
     * language root.
     */
    public static void createLanguageCopy(ResourceResolver resolver, PageManagerFactory pageManagerFactory,
            String sourcePath, String[] targetLanguages) throws RepositoryException {
        String languageRoot = LanguageUtil.getLanguageRoot(sourcePath);
        Session session = resolver.adaptTo(Session.class);
        if (languageRoot == null || session == null || targetLanguages == null || !session.nodeExists(sourcePath)) {
            return;
        }
        String rest = sourcePath.substring(languageRoot.length());
        String rootParent = Text.getRelativeParent(languageRoot, 1);
        for (String language : targetLanguages) {
            String target = rootParent + "/" + language + rest;
            if (session.nodeExists(target)) {
                continue;
            }
            Node parent = JcrUtil.createPath(Text.getRelativeParent(target, 1), "sling:Folder", session);
            JcrUtil.copy(session.getNode(sourcePath), parent, Text.getName(target));
        }
        session.save();
    }
}
