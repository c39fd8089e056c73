package com.adobe.fmdita.ditacore;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds an attribute (optionally only on one element) to the subjects whose keys are its values.
 */
public class EnumerationDef {

	private final String attributeName;
	private String elementName;
	private SubjectDef subjectDef;

	public EnumerationDef(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	/** @return the element the binding is limited to, or null for all elements */
	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	/** @return the root subject of the binding */
	public SubjectDef getSubjectDef() {
		return subjectDef;
	}

	public void setSubjectDef(SubjectDef subjectDef) {
		this.subjectDef = subjectDef;
	}

	/** @return the subjects below the root, depth first, whose keys may be used as values */
	public List<SubjectDef> getApplicableValues() {
		List<SubjectDef> values = new ArrayList<>();
		// With no root subject the list is empty. The root itself is never in the list, only its
		// descendants.
		if (subjectDef != null) {
			collect(subjectDef, values);
		}
		return values;
	}

	/**
	 * Pre-order: each child comes before its own children, so root{a{a1},b} gives a, a1, b.
	 */
	private static void collect(SubjectDef parent, List<SubjectDef> values) {
		for (SubjectDef child : parent.getChildren()) {
			values.add(child);
			collect(child, values);
		}
	}
}
