/*
 * Holds a destination version (empty by default), a TranslationStatus (null until set) and a list
 * of in-progress projects.
 */
package com.adobe.fmdita.translationentities;

import java.util.ArrayList;
import java.util.List;

public class TranslationVersionMap {
	private String destVer = "";
	private TranslationStatus status;
	private List<String> inProgProjs = new ArrayList<>();
	public String getDestVer() {
		return destVer;
	}
	public void setDestVer(String destVer) {
		this.destVer = destVer;
	}
	public TranslationStatus getStatus() {
		return status;
	}
	public void setStatus(TranslationStatus status) {
		this.status = status;
	}
	/**
	 * Returns the stored list itself, so changes by the caller show up here.
	 */
	public List<String> getInProgProjs() {
		return inProgProjs;
	}
	/**
	 * Replaces the list reference; a null argument is stored as is.
	 */
	public void setInProgProjs(List<String> inProgProjs) {
		this.inProgProjs = inProgProjs;
	}
	
	
}
