package com.adobe.fmdita.profiles.conditionalattributes;

/**
 * A conditional attribute of a profile with its allowed values. Stored as JSON.
 */
public class Attribute {

	public String name;
	/**
	 * The array is held as given, so changes the caller makes to it show here.
	 */
	public ValueLabel[] values;

	public Attribute(String name, ValueLabel[] values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public ValueLabel[] getValues() {
		return values;
	}
}
