package com.adobe.fmdita.ditacore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A key definition: the map defining it, its href, the XML of the defining element and its scope.
 */
public class Key {

	/**
	 * Anchored at the first tag, so only the opening tag's scope counts. The value may be in
	 * either quote kind and cannot contain a quote.
	 */
	private static final Pattern SCOPE = Pattern.compile("^<[^>]*\\sscope\\s*=\\s*[\"']([^\"']*)[\"']");

	private final String ditamap;
	private final String href;
	private final String content;
	private final String scope;

	/** The scope is read from the defining element's XML; "local" when it has none. */
	public Key(String ditamap, String href, String content) {
		this(ditamap, href, content, scopeOf(content));
	}

	public Key(String ditamap, String href, String content, String scope) {
		this.ditamap = ditamap;
		this.href = href;
		this.content = content;
		this.scope = scope;
	}

	private static String scopeOf(String content) {
		if (content != null) {
			// A leading XML declaration is removed first, or the anchored match would fail on
			// "<?xml".
			Matcher m = SCOPE.matcher(content.trim().replaceFirst("^<\\?[^>]*\\?>\\s*", ""));
			if (m.find()) {
				return m.group(1);
			}
		}
		// Both null content and a tag without scope give "local".
		return "local";
	}

	public String getDitamap() {
		return ditamap;
	}

	public String getHref() {
		return href;
	}

	public String getContent() {
		return content;
	}

	public String getScope() {
		return scope;
	}
}
