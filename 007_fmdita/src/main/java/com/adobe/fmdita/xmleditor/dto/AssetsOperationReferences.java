package com.adobe.fmdita.xmleditor.dto;

import java.io.Serializable;
import java.util.List;

/**
 * References of an asset collected before a move: files that refer to it (backward), files it
 * refers to (forward) and all assets involved. Lists stay null until set.
 */
public class AssetsOperationReferences implements Serializable {

	/**
	 * Serializable, so each list set here must itself be serializable for the object to serialize.
	 */
	private List<String> allAssets;
	/**
	 * Backward refs are files that refer to the asset. Forward refs are files it refers to.
	 */
	private List<String> backwardRefs;
	private List<String> forwardRefs;
	private List<String> uncheckedBackwardRefs;

	public List<String> getAllAssets() {
		return allAssets;
	}

	public void setAllAssets(List<String> allAssets) {
		this.allAssets = allAssets;
	}

	public List<String> getBackwardRefs() {
		return backwardRefs;
	}

	public void setBackwardRefs(List<String> backwardRefs) {
		this.backwardRefs = backwardRefs;
	}

	public List<String> getForwardRefs() {
		return forwardRefs;
	}

	public void setForwardRefs(List<String> forwardRefs) {
		this.forwardRefs = forwardRefs;
	}

	public List<String> getUncheckedBackwardRefs() {
		return uncheckedBackwardRefs;
	}
}
