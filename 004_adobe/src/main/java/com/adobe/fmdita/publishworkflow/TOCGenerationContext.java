/*
 * Mutable field holder grouping the repository nodes, map file, topics directory and topic-to-page
 * map used for TOC generation.
 */
package com.adobe.fmdita.publishworkflow;

import javax.jcr.Node;

import org.apache.commons.collections4.ListValuedMap;

public class TOCGenerationContext {
	public Node rootNode;
	public Node subTreeRootNode;
	public boolean showTOC;
	public String ditaMapFile;
	public String ditaTopicsBaseDir;
	public ListValuedMap<String, String> topicPageMap;
}
