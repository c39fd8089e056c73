package com.adobe.fmdita.service;

import javax.jcr.Node;

import org.apache.lucene.analysis.Analyzer;

import com.adobe.guides.core.exception.ApplicationException;

/**
 * Writes the searchable text and attributes of a DITA file to its metadata, by the configured rules.
 */
public interface DITASearchSerializer {

	void serialize(Node xmlNode) throws ApplicationException;

	/**
	 * The analyzer that splits the searchable text into terms.
	 */
	void setTextAnalyzer(Analyzer analyzer);

	Analyzer getTextAnalyzer();
}
