/*
 * Lists the kinds of baseline resource, each carrying an upper-case value that toString returns
 * and getEnum matches.
 */
package com.adobe.dxml.enums;

import com.google.gson.annotations.SerializedName;

public enum BaselineResourceType {

	@SerializedName("DITA")
	DITA("DITA"),
	@SerializedName("DITA MAP")
	DITAMAP("DITA MAP"),
	/**
	 * For MAP through VIDEO the SerializedName is mixed case ("Map") while the value is upper case
	 * ("MAP"), so Gson output differs from toString. getEnum ignores case, so "Map" and "MAP" both
	 * give MAP.
	 */
	@SerializedName("Map")
	MAP("MAP"),
	@SerializedName("Topic")
	TOPIC("TOPIC"),
	@SerializedName("Image")
	IMAGE("IMAGE"),
	@SerializedName("Audio")
	AUDIO("AUDIO"),
	@SerializedName("Video")
	VIDEO("VIDEO"),
	@SerializedName("RESOURCE")
	RESOURCE("RESOURCE"),
	@SerializedName("NONE")
	NONE("NONE");

	private String value;

	private BaselineResourceType(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return getValue();
	}

	public static BaselineResourceType getEnum(String value) {
		for (BaselineResourceType v : values())
			if (v.getValue().equalsIgnoreCase(value))
				return v;
		throw new IllegalArgumentException();
	}

}
