/*
 * Pairs a source path with a version selector, given either as a VersionSelector object or as its
 * string form, and holds the references and BaselineRef resolved for it. Each constructor sets
 * only one selector form and leaves the other null, so readers must check which one is present.
 */
package com.adobe.dxml.Dao;

import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.uuid.Reference;

import java.util.List;

public class BaselineReferenceDao {
    private String sourcePath;
    private VersionSelector selector;
    private String selectorString;
    private List<Reference> references;
    private BaselineRef baselineRef;
    
    public BaselineReferenceDao() {} // Default constructor
    
    /**
     * Only the string form is set here; selector, references and baselineRef stay null until their
     * setters run.
     */
    public BaselineReferenceDao(String sourcePath, String selectorString) {
        this.sourcePath = sourcePath;
        this.selectorString = selectorString;
    }

    public BaselineReferenceDao(String sourcePath, VersionSelector selector) {
        this.sourcePath = sourcePath;
        this.selector = selector;
    }
    
	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public VersionSelector getSelector() {
		return selector;
	}

	public void setSelector(VersionSelector selector) {
		this.selector = selector;
	}

	public String getSelectorString() {
		return selectorString;
	}

	public void setSelectorString(String selectorString) {
		this.selectorString = selectorString;
	}

	public List<Reference> getReferences() {
		return references;
	}

	public void setReferences(List<Reference> references) {
		this.references = references;
	}

	public BaselineRef getBaselineRef() {
		return baselineRef;
	}

	public void setBaselineRef(BaselineRef baselineRef) {
		this.baselineRef = baselineRef;
	}
}
