/*
 * Names two baseline kinds, static and dynamic. Each holds a string that Gson reads through
 * SerializedName and that toString returns.
 */
package com.adobe.fmdita.baselines.enums;

import com.google.gson.annotations.SerializedName;

public enum BaselineType {

	@SerializedName("DXML_BASELINE_STATIC")
	DXML_BASELINE_STATIC("DXML_BASELINE_STATIC"), @SerializedName("DXML_BASELINE_DYNAMIC")
	DXML_BASELINE_DYNAMIC("DXML_BASELINE_DYNAMIC");

	private String value;

	private BaselineType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return this.getValue();
	}

	/**
	 * Matches case-insensitively, so "dxml_baseline_static" gives DXML_BASELINE_STATIC. An unknown
	 * value or null throws IllegalArgumentException with no message.
	 */
	public static BaselineType getEnum(String value) {
		for (BaselineType v : values())
			if (v.getValue().equalsIgnoreCase(value))
				return v;
		throw new IllegalArgumentException();
	}

}
