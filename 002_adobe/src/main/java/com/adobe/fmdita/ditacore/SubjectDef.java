package com.adobe.fmdita.ditacore;

import java.util.ArrayList;
import java.util.List;

/**
 * A subject of a subject scheme: its title, its keys (the attribute values it stands for) and
 * its narrower subjects.
 */
public class SubjectDef {

	private final String title;
	private final List<String> values = new ArrayList<>();
	private final List<SubjectDef> children = new ArrayList<>();

	public SubjectDef() {
		// An untitled subject has an empty title, never null.
		this("");
	}

	public SubjectDef(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public List<String> getValues() {
		// Returned live, in the order of the subject's keys attribute.
		return values;
	}

	public void addValue(String value) {
		values.add(value);
	}

	public List<SubjectDef> getChildren() {
		return children;
	}

	public void addChild(SubjectDef child) {
		children.add(child);
	}

	public void addChildren(List<SubjectDef> subjects) {
		children.addAll(subjects);
	}
}
