package com.adobe.fmdita.output.helpers;

/**
 * One attribute rule of a component: the DITA attribute (from) copied to a property (to). A from
 * starting with "%" is a literal value; one starting with "-" or "+" is a class token that sets value
 * when the element's class holds it.
 */
public class AttributeTranslationInfo {

	/**
	 * Defaults are "" rather than null, so rules without these attributes can be compared safely.
	 */
	public String from = "";
	public String to = "";
	public String value = "";
	public boolean isPath;
	/**
	 * Stays NONE unless the rule names a relation.
	 */
	public PathResolveRelation pathRelation = PathResolveRelation.NONE;
}
