package com.adobe.guides.core.dto;

/**
 * A single-topic publishing condition: the attribute, its value and the action taken on a match.
 */
public class StpConditionsBaseDto {

	/**
	 * Public fields with no accessors; unset values stay null.
	 */
	public String attribute;
	public String value;
	public String action;
}
