/*
 * The shorter constructors chain to the full one and leave the missing fields null.
 */
package com.adobe.fmdita.profiles.conditionalattributes;

import java.util.Objects;

/**
 * An allowed value of a conditional attribute with its display label, colours and group.
 * Two entries are the same when value and label are.
 */
public class ValueLabel {

	/**
	 * value and label are public and mutable, yet they feed equals and hashCode. Changing them
	 * while the entry sits in a hash set or map makes it unfindable.
	 */
	public String value;
	public String label;
	public String backcolor;
	public String color;
	public String group;

	public ValueLabel(String value, String label) {
		this(value, label, null, null, null);
	}

	public ValueLabel(String value, String label, String backcolor) {
		this(value, label, backcolor, null, null);
	}

	public ValueLabel(String value, String label, String backcolor, String color) {
		this(value, label, backcolor, color, null);
	}

	public ValueLabel(String value, String label, String backcolor, String color, String group) {
		this.value = value;
		this.label = label;
		this.backcolor = backcolor;
		this.color = color;
		this.group = group;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public String getBackColor() {
		return backcolor;
	}

	public String getColor() {
		return color;
	}

	public String getGroup() {
		return group;
	}

	/**
	 * Colours and group are ignored, so entries that differ only in styling are equal, and a set
	 * keeps only the first of them.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ValueLabel)) {
			return false;
		}
		ValueLabel other = (ValueLabel) o;
		return Objects.equals(value, other.value) && Objects.equals(label, other.label);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares; null fields are allowed.
		return Objects.hash(value, label);
	}
}
