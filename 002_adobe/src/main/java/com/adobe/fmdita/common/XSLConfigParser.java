/*
 * Collects the trimmed text of certain configuration elements, read by a SAX parse, into lists the
 * caller supplies. characters() keeps the latest text and endElement() appends it to the list that
 * matches the element name. startElement() does nothing. The lists are shared with the caller, who
 * reads the parsed values from them after the parse finishes.
 */
package com.adobe.fmdita.common;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XSLConfigParser extends DefaultHandler
{
	List<String> inputDirs = new ArrayList<>();
	List<String> outputDirs = new ArrayList<>();
	List<String> XSLFolders = new ArrayList<>();
	List<String> XSLPaths = new ArrayList<>();
	List<String> inputExts = new ArrayList<>();
	List<String> outputExts = new ArrayList<>();
	List<String> createRevs = new ArrayList<>();
	String content = null;
	
	/**
	 * The field initialisers are replaced by the caller's own list objects, so every value
	 * appended during parsing shows up directly in the lists the caller holds.
	 */
	public XSLConfigParser( List<String> _inputDirs, List<String> _outputDirs, List<String> _folders, List<String> _paths, List<String> _inputExts, List<String> _outputExts, List<String> _createRevs )
	{
		inputDirs = _inputDirs;
		outputDirs = _outputDirs;
		XSLFolders = _folders;
		XSLPaths = _paths;
		inputExts = _inputExts;
		outputExts = _outputExts;
		createRevs = _createRevs;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Names are lowercased before matching, so <InputDir> and <inputdir> both go to inputDirs;
		// any element not listed falls to default and is ignored.
		switch(qName.toLowerCase())
		{
			case "inputdir":
				inputDirs.add(content);
				break;
			case "outputdir":
				outputDirs.add(content);
				break;
			case "xslfolder":
				XSLFolders.add(content);
				break;
			case "xslpath":
				XSLPaths.add(content);
				break;
			case "inputexts":
				inputExts.add(content);
				break;
			case "outputext":
				outputExts.add(content);
				break;
			case "createrev":
				createRevs.add(content);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void characters( char ch[], int start, int length) throws SAXException
	{
		// Each call overwrites content with the trimmed chunk, so the value appended at an end tag
		// is the last chunk of text seen before that tag.
		content = String.copyValueOf(ch,start,length).trim();
	}
	
	
	
}
