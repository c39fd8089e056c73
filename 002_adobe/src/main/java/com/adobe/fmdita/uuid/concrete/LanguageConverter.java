package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Session;

/**
 * Points UUID references at the language copy: the copy of "GUID-x" for language "fr" is
 * "GUID-x-fr" (an earlier language suffix is replaced). Path references stay as they are.
 */
public class LanguageConverter implements ReferenceVisitor<Reference> {
	/**
	 * Anchored at the start: the capture is the prefix plus a UUID in 8-4-4-4-12 hex form.
	 * Whatever follows it in the resource path, such as an earlier language suffix, is dropped.
	 */
	private static final Pattern BASE = Pattern.compile("^(" + UuidReference.UUID_PREFIX + "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})");
	private final String language;
	private final Session session;

	public LanguageConverter(String language) {
		this(language, null);
	}

	public LanguageConverter(String language, Session session) {
		this.language = language;
		this.session = session;
	}

	@Override
	public Reference visit(PathReference ref) {
		return ref;
	}

	@Override
	public Reference visit(UuidReference ref) {
		String uuid = ref.getResourcePath();
		Matcher m = BASE.matcher(uuid);
		// A path that does not match is kept whole as the base, so the suffix is appended to it
		// unchanged.
		String base = m.find() ? m.group(1) : uuid;
		String lang = UuidUtils.sanitizeLanguageCodeForUUIDProperty(language);
		// An empty sanitized language gives the bare UUID, which is the source-language copy.
		String converted = lang.isEmpty() ? base : base + "-" + lang;
		// The extension and bookmark go back after the language suffix, so the suffix sits on the
		// UUID itself.
		return new UuidReference(ref.getSource(), UuidUtils.appendHash(UuidUtils.appendExt(converted, ref.extractNonHash()), ref.extractHash()));
	}
}
