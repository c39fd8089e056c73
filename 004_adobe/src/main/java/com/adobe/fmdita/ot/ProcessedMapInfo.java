/*
 * Fields start null and are set only through the setters, which store the given references as they
 * are. The getters return those same objects, so changes made through them are seen by every
 * holder.
 */
package com.adobe.fmdita.ot;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;

/**
 * Stores the output of DITA-OT map processing.
 *
 */
public class ProcessedMapInfo {
	private  String ditaOtTempDirectory ;
	private  String ditaSourceDirectory;
	/**
	 * Maps one string to another. This class does not fix which side is the key and which the
	 * value.
	 */
	private Map<String,String> dependencies;
	private  String commonAncestor;
	/**
	 * A Set, unlike JobInfo's image list, so repeated image paths are kept once.
	 */
	private  Set<String> imageList;
	/**
	 * Holds live JCR nodes, which are tied to the session they were read from.
	 */
	private  List<Node> fullDependencyList;
	
	public String getDitaOtTempDirectory() {
		return ditaOtTempDirectory;
	}
	public void setDitaOtTempDirectory(String ditaOtTempDir) {
		this.ditaOtTempDirectory = ditaOtTempDir;
	}
	public String getDitaSourceDirectory() {
		return ditaSourceDirectory;
	}
	public void setDitaSourceDirectory(String ditaSourceDir) {
		this.ditaSourceDirectory = ditaSourceDir;
	}
	public Map<String,String> getDependencies() {
		return dependencies;
	}
	public void setDependencies(Map<String,String> dependencies) {
		this.dependencies = dependencies;
	}
	public String getCommonAncestor() {
		return commonAncestor;
	}
	public void setCommonAncestor(String commonAncestor) {
		this.commonAncestor = commonAncestor;
	}
	public Set<String> getImageList() {
		return imageList;
	}
	public void setImageList(Set<String> imageList) {
		this.imageList = imageList;
	}
	public List<Node> getFullDependencyList() {
	    return fullDependencyList;
	}
	public void setFullDependencyList(List<Node> fullDependencyList) {
	    this.fullDependencyList = fullDependencyList;
	}
	
}
