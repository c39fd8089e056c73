/*
 * Carries the input for creating a baseline: separate maps for direct and indirect context, plus
 * the baseline name.
 */
package com.adobe.dxml.Dao;

import java.util.LinkedHashMap;

public class BaselineCreateGenericDao {
    /**
     * LinkedHashMap keeps insertion order, so anything iterating over a context sees keys in the
     * order they were added.
     */
    private LinkedHashMap<String,Object> directContext;
    private LinkedHashMap<String,Object> indirectContext;
    private String baselineName;
    
    public BaselineCreateGenericDao() {} // Default constructor
    
    /**
     * Stores the given maps themselves, not copies, so later changes by the caller are visible
     * here.
     */
    public BaselineCreateGenericDao(LinkedHashMap<String,Object> directContext, LinkedHashMap<String,Object> indirectContext, String baselineName) {
        this.directContext = directContext;
        this.indirectContext = indirectContext;
        this.baselineName = baselineName;
    }

	public LinkedHashMap<String,Object> getDirectContext() {
		return directContext;
	}

	public void setDirectContext(LinkedHashMap<String,Object> directContext) {
		this.directContext = directContext;
	}

	public LinkedHashMap<String,Object> getIndirectContext() {
		return indirectContext;
	}

	public void setIndirectContext(LinkedHashMap<String,Object> indirectContext) {
		this.indirectContext = indirectContext;
	}

	public String getBaselineName() {
		return baselineName;
	}

	public void setBaselineName(String baselineName) {
		this.baselineName = baselineName;
	}
}
