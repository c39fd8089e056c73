package com.adobe.dxml.enums;

/**
 * Whether a baseline reference is direct or indirect, as written in CSV, by constant name.
 */
public enum BaselineReferenceType {
	/**
	 * CSV holds the constant name, so renaming a constant changes what is written and read.
	 */
	DIRECT_REFERENCE, INDIRECT_REFERENCE;

}
