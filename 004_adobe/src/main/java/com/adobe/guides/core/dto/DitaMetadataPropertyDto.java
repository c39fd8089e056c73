package com.adobe.guides.core.dto;

/**
 * A metadata property of a file: name, value (values of an array joined by ";") and whether it is the file's own source property.
 */
public class DitaMetadataPropertyDto {

	private String propertyName;
	/**
	 * For an array, values are joined by ";", e.g. "a" and "b" become "a;b". A value that itself
	 * holds ";" cannot be told apart after joining.
	 */
	private String propertyValue;
	/**
	 * array and sourceProp default to false.
	 */
	private boolean array;
	private boolean sourceProp;

	public String getPropertyName() {
		return propertyName;
	}

	public DitaMetadataPropertyDto setPropertyName(String propertyName) {
		this.propertyName = propertyName;
		return this;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public DitaMetadataPropertyDto setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
		return this;
	}

	public boolean isArray() {
		return array;
	}

	public DitaMetadataPropertyDto setArray(boolean array) {
		this.array = array;
		return this;
	}

	public boolean isSourceProp() {
		return sourceProp;
	}

	public DitaMetadataPropertyDto setSourceProp(boolean sourceProp) {
		this.sourceProp = sourceProp;
		return this;
	}
}
