/*
 * Three named constants, with NON_GUIDE declared before V1 and V2.
 */
package com.adobe.fmdita.translationentities;

public enum TranslationProjectVersion {
	NON_GUIDE,
	V1,
	V2,
}
