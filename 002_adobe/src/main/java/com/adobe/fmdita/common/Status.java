/*
 * Three statuses, each paired with a lower-case string value.
 */
package com.adobe.fmdita.common;

public enum Status {

	COMPLETED("completed"), PENDING("pending"), DISABLED("disabled");

	String value;

	Status(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Matching is exact and case-sensitive; unknown or null input gives null.
	 */
	public static Status fromValue(final String value) {
		for (final Status status : Status.values()) {
			if (status.getValue().equals(value)) {
				return status;
			}
		}
		return null;
	}

}
