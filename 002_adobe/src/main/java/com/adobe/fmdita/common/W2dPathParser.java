/*
 * SAX handler that gathers configuration values into lists, keyed by the name of the closing tag.
 * characters keeps the trimmed text of the latest text callback, and endElement appends that text
 * to the list matching the element's lower-cased name, so each list fills in document order. The
 * lists passed to a constructor are the ones filled, so callers read the results through their own
 * references after parsing; a null argument leaves the field's fresh empty list.
 */
package com.adobe.fmdita.common;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class W2dPathParser extends DefaultHandler
{
    /**
     * Package-visible fields that start empty; the constructors may replace them with the caller's
     * lists.
     */
    List<String> inputDirs = new ArrayList<>();
    List<String> outputDirs = new ArrayList<>();
    List<String> createRevs = new ArrayList<>();
    List<String> s2tMaps = new ArrayList<>();
    List<String> props2Propagate = new ArrayList<>();
    List<String> inputExts = new ArrayList<>();
    List<String> assetExts = new ArrayList<>();
    /**
     * Holds the trimmed text from the most recent characters callback.
     */
    String content = null;

    // DocBook settings: also the input and asset extensions of each mapping.
    public W2dPathParser(List<String> _inputDirs, List<String> _outputDirs, List<String> _createRevs,
            List<String> _s2tMaps, List<String> _props2Propagate, List<String> _inputExts, List<String> _assetExts)
    {
        // Delegates first so the five shared lists get their null handling; the two extension
        // lists are then assigned as given.
        this(_inputDirs, _outputDirs, _createRevs, _s2tMaps, _props2Propagate);
        inputExts = _inputExts;
        assetExts = _assetExts;
    }

    public W2dPathParser(List<String> _inputDirs, List<String> _outputDirs, List<String> _createRevs,
            List<String> _s2tMaps, List<String> _props2Propagate)
    {
        if (null != _inputDirs)
        {
            inputDirs = _inputDirs;
        }
        if (null != _outputDirs)
        {
            outputDirs = _outputDirs;
        }
        if (null != _createRevs)
        {
            createRevs = _createRevs;
        }
        if (null != _s2tMaps)
        {
            s2tMaps = _s2tMaps;
        }
        if (null != _props2Propagate)
        {
            props2Propagate = _props2Propagate;
        }
    }

    /**
     * Element values are taken only when an element closes, so nothing happens on open.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Tag matching ignores case, e.g. <InputDir> and <inputdir> both land in inputDirs; any
        // other tag is ignored.
        switch (qName.toLowerCase())
        {
        case "inputdir":
            inputDirs.add(content);
            break;
        case "outputdir":
            outputDirs.add(content);
            break;
        case "s2tmap":
            s2tMaps.add(content);
            break;
        case "createrev":
            createRevs.add(content);
            break;
        case "props2propagate":
            props2Propagate.add(content);
            break;
        case "inputexts":
            inputExts.add(content);
            break;
        case "assetexts":
            assetExts.add(content);
            break;
        default:
            break;
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Trimming removes the whitespace around values; each call replaces the previous text
        // instead of adding to it.
        content = String.copyValueOf(ch, start, length).trim();
    }
}
