package com.adobe.fmdita.output.helpers;

/**
 * Where an element's text goes: property name on the target node ("" or "." the component itself,
 * "~/rel" a node under the page content).
 */
public class TargetPropertiesInfo {

	/**
	 * name is the key in the component's targetPropsMap, so a repeated name replaces the earlier
	 * entry.
	 */
	public String name = "";
	public String target = "";
	public PropertyMode mode = PropertyMode.KEEP;
}
