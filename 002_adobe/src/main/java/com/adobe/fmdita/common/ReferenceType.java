/*
 * Names the two kinds of reference, PATH and UUID; fromValue(String) matches their text ignoring
 * case and throws IllegalArgumentException for anything else, including null.
 */
package com.adobe.fmdita.common;

public enum ReferenceType {
	PATH("PATH"), UUID("UUID");

	private String value;

	private ReferenceType(String value) {
		this.value = value;
	}

	public String fromValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return fromValue();
	}

	public static ReferenceType fromValue(String value) {
		for (ReferenceType v : values()) {
			if (v.fromValue().equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException();
	}
}
