package com.adobe.fmdita.patternresolver;

import java.util.Map;

/**
 * Gives the value of one variable of an output path pattern.
 */
public interface PatternResolver {

	/**
	 * @param context values known for the output, e.g. "title", "sourcepath"
	 * @param pattern the variable being resolved
	 */
	String resolve(Map<String, String> context, String pattern);
}
