/*
 * A SAX handler that fills a JobInfo while a job file is parsed. A stack of modes records whether
 * the parser is inside a top-level property element or a files element. Elements are tracked only
 * when the stack shows NONE, so elements nested inside another tracked element are not recognised.
 * Property text is collected in curPropText and interpreted by name. Each file element under files
 * is sorted into topic or image paths by its format attribute. The result is read with getJobInfo
 * after parsing ends.
 */
package com.adobe.fmdita.ot;

import java.io.File;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JobInfoParseHelper extends DefaultHandler {
    private final static String ELEM_PROPERTY = "property";
    private final static String ELEM_FILES = "files";
    private final static String ELEM_FILE = "file";
    
    private final static String ATTR_NAME = "name";
    private final static String ATTR_PATH = "path";
    private final static String ATTR_FORMAT = "format";
    
    private final static String PROP_TEMP_DIR_TO_INPUT_MAP_DIR = "tempdirToinputmapdir.relative.value";
    private final static String PROP_USER_INPUT_FILE = "user.input.file";
    private final static String PROP_UPLEVELS = "uplevels";
    
    private JobInfo jobInfo;
    /**
     * May become null if a property element has no name attribute. None of the name comparisons in
     * characters then match, so its text is ignored.
     */
    private String curPropName = "";
    private StringBuilder curPropText = new StringBuilder();

    /**
     * Starts with NONE, and endElement pops only PROPERTY_NODE or FILES_NODE, so peek never meets
     * an empty stack.
     */
    private Stack<JobInfoParseHelperMode> parserMode;
    
    public JobInfoParseHelper() {
        jobInfo = new JobInfo();
        parserMode = new Stack<JobInfoParseHelperMode>();
        parserMode.push(JobInfoParseHelperMode.NONE);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
                    throws SAXException {
        
        switch (localName) {
        case ELEM_PROPERTY:
            if (parserMode.peek() == JobInfoParseHelperMode.NONE) {
                parserMode.push(JobInfoParseHelperMode.PROPERTY_NODE);
                curPropName = atts.getValue(namespaceURI, ATTR_NAME);
                // Clears the previous property's text so it does not run into this one.
                curPropText.setLength(0);
            }
            break;
        case ELEM_FILES:
            if (parserMode.peek() == JobInfoParseHelperMode.NONE) {
                parserMode.push(JobInfoParseHelperMode.FILES_NODE);
            }
            break;
        case ELEM_FILE:
            if (parserMode.peek() == JobInfoParseHelperMode.FILES_NODE) {
                String filePath = atts.getValue(namespaceURI, ATTR_PATH);
                String format = atts.getValue(namespaceURI, ATTR_FORMAT);
                
                // Other formats, or a file element with no path, are skipped. Repeated paths are
                // added again as extra entries.
                if ("dita".equals(format) && filePath != null) {
                    jobInfo.getDitaFileList().add(filePath);
                } else if ("image".equals(format) && filePath != null) {
                    jobInfo.getImageList().add(filePath);
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * SAX may split one text node across several calls. The chunks of a property's text are
     * collected, and the trimmed text collected so far is handled after each chunk.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (parserMode.peek() == JobInfoParseHelperMode.PROPERTY_NODE) {
            curPropText.append(ch, start, length);
        }
        // The buffer is read even outside a property. In that case the switch below falls to
        // default, so leftover text from the last property is not applied again.
        String value = curPropText.toString();
        value = value.trim();
        
        if (value.length() == 0) return; // ignore white space
        
        switch (parserMode.peek()) {
        case PROPERTY_NODE:
            // The name is recognised, but its value is deliberately not stored.
            if (PROP_TEMP_DIR_TO_INPUT_MAP_DIR.equals(curPropName)) {
                // value is not used
            } else if (PROP_USER_INPUT_FILE.equals(curPropName)) {
                // Because this runs after each chunk, the setter can be called several times for
                // one property; the last call holds the full trimmed text.
                jobInfo.setMapFile(value);
            } else if (PROP_UPLEVELS.equals(curPropName)) {
                // Counts platform separators, not path segments. With "/" as the separator,
                // "../../" gives 2, while the same value on a system using "\" gives 0.
                int upLevels = StringUtils.countMatches(value, File.separator);
                jobInfo.setUpLevels(upLevels);
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName)  {
        switch (localName) {
        case ELEM_PROPERTY:
            // Pops only when the matching mode is on top, so an end tag that was never pushed
            // leaves the stack unchanged.
            if (parserMode.peek() == JobInfoParseHelperMode.PROPERTY_NODE) {
                parserMode.pop();
            }
            break;
        case ELEM_FILES:
            if (parserMode.peek() == JobInfoParseHelperMode.FILES_NODE) {
                parserMode.pop();
            }
            break;
        default:
            break;
        }
    }
    
    public JobInfo getJobInfo() {
        return jobInfo;
    }

}
