/*
 * Two constant-only values, STATIC and DYNAMIC, for a baseline type; they carry no fields.
 */
package com.adobe.dxml.enums;

public enum BaselineTypeCsv {
	STATIC, DYNAMIC;

}
