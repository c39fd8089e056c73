/*
 * Five named sync states a translation can be reported in.
 */
package com.adobe.fmdita.translationentities;

public enum TranslationStatus{
	OUTOFSYNC,
	INSYNC,
	INPROGRESS,
	MISSING,
	REJECT
}
