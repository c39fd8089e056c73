/*
 * Accumulates a delete report with three parts. It holds referenced files, each with the paths
 * that refer to it; paths that can be deleted; and a path-to-UUID map filled from
 * getPathUuidMapping. The getters return the live collections, which the service mutates in place.
 * The two counts stay at zero until their update methods run and do not follow later changes to
 * the collections.
 */
package com.adobe.fmdita.query.dto;

import com.adobe.fmdita.link.BackwardRefModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReferenceInformation {
	
	private List<BackwardRefModel> backwardRefs = new ArrayList<>();
	private Map<String, String> smartSuggestAssets = new HashMap<>();
	/**
	 * A set, so adding the same path repeatedly or merging overlapping reports keeps a single
	 * entry.
	 */
	private Set<String> unreferencedFiles = new HashSet<>();
	private int unreferencedFilesCount = 0;
	private int referencedFilesCount = 0;
	
	public Map<String, String> getSmartSuggestAssets() {
		return smartSuggestAssets;
	}
	
	public void setSmartSuggestAssets(Map<String, String> smartSuggestAssets) {
		this.smartSuggestAssets = smartSuggestAssets;
	}
	
	public List<BackwardRefModel> getBackwardRefs() {
		return backwardRefs;
	}
	
	public Set<String> getUnreferencedFiles() {
		return unreferencedFiles;
	}
	
	public void addBackwardRef(BackwardRefModel backwardRefModel) {
		backwardRefs.add(backwardRefModel);
	}
	
	public void addAllBackwardRefs(List<BackwardRefModel> backwardRefModel) {
		backwardRefs.addAll(backwardRefModel);
	}
	
	public void addUnreferencedFile(String path) {
		unreferencedFiles.add(path);
	}
	
	public void addAllUnreferencedFiles(Set<String> paths) {
		unreferencedFiles.addAll(paths);
	}
	
	public int getUnreferencedFilesCount() {
		return unreferencedFilesCount;
	}
	
	public void setBackwardRefs(List<BackwardRefModel> backwardRefs) {
		this.backwardRefs = backwardRefs;
	}
	
	public int getReferencedFilesCount() {
		return referencedFilesCount;
	}
	
	/**
	 * Takes a snapshot of the set's size. Call it after the set's final change.
	 */
	public void updateUnreferencedFilesCount() {
		this.unreferencedFilesCount = unreferencedFiles.size();
	}
	
	/**
	 * Counts the referenced entries, meaning one per file still blocked by references.
	 */
	public void updateReferencedFilesCount() {
		this.referencedFilesCount = backwardRefs.size();
	}
}
