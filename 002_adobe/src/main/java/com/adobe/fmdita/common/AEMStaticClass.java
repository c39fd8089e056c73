/*
 * Derives language information from repository paths and maps a path from one language tree to
 * another. getLanguageRoot, getLanguageCode and getLanguageFromPath build on one another, and each
 * returns an empty string when the step before it finds nothing. getFakeLanguagePath swaps the
 * first /code/ segment for /languageCode/. In UUID mode it first tries to resolve the path through
 * the UUID and language converters to an existing node in the target language.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.LanguageConverter;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.day.cq.commons.LanguageUtil;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;

public class AEMStaticClass {
    
        public static String getLanguageRoot(String path) {
		return LanguageUtil.getLanguageRoot(path);
	}
	
	public static String getLanguageCode(String path) {
		String root = getLanguageRoot(path);
		if (StringUtils.isBlank(root))
			return "";
		// The code is the last segment of the language root; for example, a root of
		// /content/dam/en gives en.
		return Text.getName(root);
	}
        
        public static String getLanguageFromPath(String path) {
		String code = getLanguageCode(path);
                if (StringUtils.isBlank(code))
                    return "";
                return getLanguageFromCode(code);
	}
        
        public static String getLanguageFromCode(String code) {
                if (StringUtils.isBlank(code))
                    return "";
                // Pairs the locale's display name, in the JVM default locale, with the code, so fr
                // gives French,fr when the default locale is English.
                return LanguageUtil.getLocale(code).getDisplayLanguage() + "," + code;
	}
        
        public static String getFakeLanguagePath(String path, String code, String languageCode, Session session) {
		if (StringUtils.isBlank(path))
			return path;

                // In UUID mode the path is converted to a UUID reference and then to the target
                // language. If that resolves to a node, its real path is returned and the segment
                // replacement is skipped. Otherwise only the file name is replaced with the one
                // the language converter produced from the path.
                if (Environment.isUUID()) {
                    UuidConverter uc = UuidConverter.getinstance(session);
                    LanguageConverter lc = new LanguageConverter(languageCode,session);

                    Reference path_reference = ReferenceFactory.getInstance().getReference(null, path);
                    Reference lc_path_reference = path_reference.accept(lc);

                    Reference uuid_reference = path_reference.accept(uc);
                    Node node = null;
                    if (uuid_reference != null) {
                        Reference lc_uuid_reference = uuid_reference.accept(lc);
                        if (lc_uuid_reference != null)
                            node = lc_uuid_reference.getNode(session);
                    }
                        
                    if (node != null) {
                        try {
                            return node.getPath();
                        } catch (RepositoryException ex) {
                            // A node whose path cannot be read yields null, unlike blank input,
                            // which is returned unchanged.
                            return null;
                        }
                    } else
                        path = FilenameUtils.getFullPath(path) + FilenameUtils.getName(lc_path_reference.getString());
                }

		// replaceFirst treats its first argument as a regular expression and changes only the
		// first match. For example, /content/dam/en/topics/a.dita with code en and languageCode de
		// becomes /content/dam/de/topics/a.dita.
		return path.replaceFirst("/" + code + "/", "/" + languageCode + "/");
	}
}
