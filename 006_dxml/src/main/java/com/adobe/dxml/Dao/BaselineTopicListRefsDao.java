/*
 * Wraps a list of BaselineTopiclistRefDao entries and offers an add method for building the list
 * one entry at a time.
 */
package com.adobe.dxml.Dao;

import java.util.ArrayList;
import java.util.List;

public class BaselineTopicListRefsDao{
	private List<BaselineTopiclistRefDao> baselineTopicListRefsDaoList;
	
    /**
     * Starts with an empty ArrayList so add works at once.
     */
    public BaselineTopicListRefsDao() {
    	baselineTopicListRefsDaoList = new ArrayList<BaselineTopiclistRefDao>();
    }
    
    public void add(BaselineTopiclistRefDao baselineTopicListRefDao) {
    	baselineTopicListRefsDaoList.add(baselineTopicListRefDao);
    }
    
    /**
     * Keeps the given list itself, so add appends to the caller's list and throws if that list is
     * null or unmodifiable.
     */
    public BaselineTopicListRefsDao(List<BaselineTopiclistRefDao> baselineTopicListRefsDaoList) {
		this.baselineTopicListRefsDaoList = baselineTopicListRefsDaoList;
	}

	public List<BaselineTopiclistRefDao> getBaselineTopicListRefsDaoList() {
		return baselineTopicListRefsDaoList;
	}

	public void setBaselineTopicListRefsDaoList(List<BaselineTopiclistRefDao> baselineTopicListRefsDaoList) {
		this.baselineTopicListRefsDaoList = baselineTopicListRefsDaoList;
	}
}
