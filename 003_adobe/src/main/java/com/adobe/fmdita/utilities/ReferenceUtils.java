/*
 * Validates reference strings by shape only: a conref needs the prefix "conref", a colon and "#";
 * a conkeyref needs the prefix "conkeyref", a colon and "/". Blank or null input fails.
 */
package com.adobe.fmdita.utilities;

import org.apache.commons.lang.StringUtils;

public class ReferenceUtils {

	public Boolean isValidConrefReference(String input) {
		if ((!StringUtils.isBlank(input)) && (input.startsWith("conref")) && input.contains(":") && input.contains("#")) {
			return true;
		}
		return false;
	
	}
	public Boolean isValidConkeyrefReference(String input) {
		if ((!StringUtils.isBlank(input)) && (input.startsWith("conkeyref")) && input.contains(":") && input.contains("/")) {
			return true;
		}
		return false;
	
	}

}
