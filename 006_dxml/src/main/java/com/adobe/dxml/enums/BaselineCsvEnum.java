/*
 * Lists the column headers of a baseline CSV, each constant carrying its header text. The
 * SerializedName on every constant equals that text, so Gson writes and reads the header rather
 * than the constant name. toString returns the same text, so string concatenation also prints the
 * header.
 */
package com.adobe.dxml.enums;

import com.google.gson.annotations.SerializedName;

public enum BaselineCsvEnum {
	@SerializedName("Schema Version")
	SCHEMA_VERSION("Schema Version"),
	@SerializedName("Baseline Name")
	BASELINE_NAME("Baseline Name"),
	@SerializedName("Baseline Title")
	BASELINE_TITLE("Baseline Title"),
	@SerializedName("Created By")
	BASELINE_USER("Created By"),
	@SerializedName("Type")
	BASELINE_TYPE("Type"),
	@SerializedName("Reference Type")
	REFERENCE_TYPE("Reference Type"),
	@SerializedName("Title")
	REFERENCE_TITLE("Title"),
    @SerializedName("Filename")
    REF_FILE_NAME("Filename"),
    @SerializedName("File Type")
    REFERENCE_KIND("File Type"),
	@SerializedName("Active Version")
	ACTIVE_VERSION("Active Version"),
	@SerializedName("Version")
	SELECTED_VERSION("Version"),
    @SerializedName("Version Path")
    VERSION_PATH("Version Path"),
	@SerializedName("Versions")
	VERSIONS("Versions"),
	@SerializedName("File Location")
	ACTUAL_PATH("File Location"),
	@SerializedName("Path UUID")
	PATH_UUID("Path UUID"),
	@SerializedName("References")
	REFERENCES("References"),
	@SerializedName("Where Used")
	WHERE_USED("Where Used"),
	@SerializedName("Parent Map")
	PARENT_MAP("Parent Map"),
	@SerializedName("Version Created On")
	REF_DATE("Version Created On"),
	@SerializedName("Labels")
    LABELS("Labels"),
    @SerializedName("Creation_Criteria")
	CREATION_CRITERIA("Creation_Criteria"),
	@SerializedName("DITA Topic")
	DITATOPIC("DITA Topic"),
	@SerializedName("DITA Map")
	DITAMAP("DITA Map"),
	@SerializedName("S.No.")
	SNO("S.No.");


	/**
	 * Header text for this constant, e.g. "Version" for SELECTED_VERSION.
	 */
	private String value;

	private BaselineCsvEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
	
	@Override
    public String toString() { 
        return getValue(); 
        
    } 

	/**
	 * Matching ignores case, so getEnum("created by") returns BASELINE_USER. An unknown header, or
	 * null (equalsIgnoreCase(null) is false), runs the loop out and throws
	 * IllegalArgumentException.
	 */
	public static BaselineCsvEnum getEnum(String value) {
		for (BaselineCsvEnum v : values())
			if (v.getValue().equalsIgnoreCase(value))
				return v;
		throw new IllegalArgumentException();
	}

}
