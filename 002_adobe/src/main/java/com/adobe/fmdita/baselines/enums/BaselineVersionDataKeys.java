/*
 * Lists the key names used in baseline version data. Each constant holds its exact key string,
 * which Gson uses as the serialized name and toString returns. Some constant names are spelled
 * differently from their keys, for example MAPDEPENDANTS holds "mapdependents", so lookups by key
 * should go through getEnum or getValue.
 */
package com.adobe.fmdita.baselines.enums;

import com.google.gson.annotations.SerializedName;

public enum BaselineVersionDataKeys {

	@SerializedName("path")
	PATH("path"), @SerializedName("date")
	DATE("date"), @SerializedName("refs")
	REFS("refs"), @SerializedName("labels")
	LABELS("labels"), @SerializedName("mapdependents")
	MAPDEPENDANTS("mapdependents"), @SerializedName("jcr:rootVersion")
	JCRROOTVERSION("jcr:rootVersion"), @SerializedName("title")
	TITLE("title"), @SerializedName("kind")
	KIND("kind"), @SerializedName("versions")
	VERSIONS("versions"), @SerializedName("versionHeirarchy")
	VERSIONHIERARRCHY("versionHeirarchy"), @SerializedName("coPath")
	COPATH("coPath");

	private String value;

	private BaselineVersionDataKeys(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return this.getValue();
	}

	/**
	 * Compares case-insensitively against the key string, so "jcr:rootversion" gives
	 * JCRROOTVERSION. A key that is not listed, or null, throws IllegalArgumentException.
	 */
	public static BaselineVersionDataKeys getEnum(String value) {
		for (BaselineVersionDataKeys v : values())
			if (v.getValue().equalsIgnoreCase(value))
				return v;
		throw new IllegalArgumentException();
	}

}
