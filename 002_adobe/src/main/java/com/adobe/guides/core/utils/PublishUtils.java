package com.adobe.guides.core.utils;

import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands variables in configured disk paths: environment variables as ${NAME} or %NAME%, system
 * properties as ${name}. Unknown variables are left as they are.
 */
public final class PublishUtils {

	private static final PublishUtils INSTANCE = new PublishUtils();
	/**
	 * The name runs up to the first "}".
	 */
	private static final Pattern DOLLAR_VAR = Pattern.compile("\\$\\{([^}]+)\\}");
	/**
	 * Only letters, digits and underscores may stand between the percent signs.
	 */
	private static final Pattern PERCENT_VAR = Pattern.compile("%([A-Za-z0-9_]+)%");

	private PublishUtils() {
	}

	public static PublishUtils getInstance() {
		return INSTANCE;
	}

	/** @param env variables to use; the process environment when null */
	public String expandEnvironmentVars(String text, Map<String, String> env) {
		Map<String, String> vars = env == null ? System.getenv() : env;
		// ${NAME} is expanded first, so a substituted value that holds %NAME% gets expanded as
		// well.
		return replace(replace(text, DOLLAR_VAR, vars::get), PERCENT_VAR, vars::get);
	}

	public String expandSystemProperties(String text) {
		return replace(text, DOLLAR_VAR, System::getProperty);
	}

	private static String replace(String text, Pattern pattern, Function<String, String> lookup) {
		if (text == null) {
			return null;
		}
		Matcher m = pattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = lookup.apply(m.group(1));
			// The value is quoted so that "$" or "\" in it is copied literally; an unknown name
			// keeps its original text.
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
