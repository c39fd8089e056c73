package com.adobe.fmdita.ditacore;

import org.w3c.dom.Element;

/**
 * Helpers on DITA elements.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * @param cls one or more class tokens, e.g. "topic/image"
	 * @return whether the element's class attribute holds the tokens, in that order
	 */
	public static boolean hasClass(Element element, String cls) {
		// Padding with spaces matches whole tokens only, so "topic/title" does not match inside
		// "topic/titlealts".
		String classAttr = " " + element.getAttribute("class").trim().replaceAll("\\s+", " ") + " ";
		return classAttr.contains(" " + cls.trim() + " ");
	}
}
