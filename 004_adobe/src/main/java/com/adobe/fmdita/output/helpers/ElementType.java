package com.adobe.fmdita.output.helpers;

/** Whether a component takes the element's children (COMPOSITE) or stands for the whole element. */
public enum ElementType {
	/**
	 * The parser maps "composite" in any case to COMPOSITE. Anything else, including a missing
	 * type, gives LEAF.
	 */
	COMPOSITE, LEAF
}
