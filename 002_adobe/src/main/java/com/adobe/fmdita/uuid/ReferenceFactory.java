package com.adobe.fmdita.uuid;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Tells UUID references from path references by the file name of the link: a name that starts
 * with the UUID prefix, or matches one of the configured patterns ("uuid.regex"), is a UUID.
 */
public class ReferenceFactory {

	private static final ReferenceFactory INSTANCE = new ReferenceFactory();
	/**
	 * The list is replaced as a whole and never changed in place, so a reader sees either the old
	 * patterns or the new.
	 */
	private static volatile List<Pattern> uuidPatterns = new ArrayList<>();

	protected ReferenceFactory() {
	}

	public static ReferenceFactory getInstance() {
		return INSTANCE;
	}

	public static void setUuidRegex(String[] regex) {
		List<Pattern> patterns = new ArrayList<>();
		if (regex != null) {
			for (String r : regex) {
				if (StringUtils.isNotBlank(r)) {
					// Blank entries are dropped and the rest trimmed. An invalid pattern throws
					// before assignment, which keeps the old list.
					patterns.add(Pattern.compile(r.trim()));
				}
			}
		}
		uuidPatterns = patterns;
	}

	public Reference getReference(String source, String url) {
		String path = PathUtils.getURLWithoutBookmark(url);
		String name = FilenameUtils.getBaseName(path);
		// A web URL is always a path reference, whatever its file name.
		if (!PathUtils.isWebUrl(path) && (name.startsWith(UuidReference.UUID_PREFIX) || matchesPattern(name))) {
			// the file name keeps its extension: "../a/GUID-1.dita#t" gives "GUID-1.dita#t"
			return new UuidReference(source, UuidUtils.appendHash(FilenameUtils.getName(path), PathUtils.getBookmark(url, false)));
		}
		// Any other URL, bookmark included, is kept as a path reference.
		return new PathReference(source, url);
	}

	private static boolean matchesPattern(String name) {
		for (Pattern p : uuidPatterns) {
			if (p.matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}
}
