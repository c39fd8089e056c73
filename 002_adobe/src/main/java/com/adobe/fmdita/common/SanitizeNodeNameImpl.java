/*
 * OSGi service that turns titles and file references into JCR node names. activate merges
 * configuration into the fields. getValidNodeName replaces disallowed characters with the
 * separator and cuts the result to the maximum length, and the other methods build on it.
 * getUniqueValidNodeName adds numeric suffixes until the path is free, getPageNameBySetting picks
 * title or href, and getValidNodeNameBasedOnChildEntries walks child TOC entries when a name
 * sanitizes to nothing but the separator.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.MapTOCEntry;

import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.osgi.framework.Constants;

@Service(value = SanitizeNodeName.class)
@Component(metatype = true, immediate=true)
@Properties({@Property(name = Constants.SERVICE_DESCRIPTION, value = "Sanitize node names"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
        @Property(name = "process.label", value = "Sanitize AEM Site page names"),
        @Property(name = Constants.SERVICE_RANKING, intValue = 0)
        })
public class SanitizeNodeNameImpl implements SanitizeNodeName {

    // Base set of characters that are always replaced; activate appends the configured disallowed
    // characters to it.
    private String invalidChars = "%/\\:*?\"[]|\n\t\r. ";
    // Starting values used until activate runs, and kept as fallbacks when a configuration
    // property is absent.
    private int maxCharLength = Integer.MAX_VALUE;
    private boolean useLowerCase = false;
    private boolean useSystemDefinedPageName = false;
    private String separator = "-";

    @Property(boolValue = true, label = "Use lower case",
            description = "Use lower case names for new nodes")
    public static final String USE_LOWER_CASE = "nodename.uselower";
    
    @Property(unbounded = PropertyUnbounded.DEFAULT,
            label = "Separator", description = "Separator used to replace invalid characters",
            value = "-")
    public static final String NODENAME_SEPARATOR = "nodename.separator";


    @Property(intValue = 50, label = "Maximum number of characters",
            description = "Maximum number of characters allowed")
    public static final String MAX_LENGTH = "nodename.maxlength";

    @Property(boolValue = false, label = "System driven pagenames having special characters",
            description = "Use system defined page name when pagename contains all special characters")
    public static final String USE_SYSTEM_DEFINED_PAGENAME = "nodename.systemDefinedPageName";


    @Property(unbounded = PropertyUnbounded.DEFAULT,
            label = "Disallowed character set for publishing to AEM sites",
            description = "List of Characters that will be converted to 'separator' in urls while publishing AEM sites as per the standards",
            value = "'<>`@$")
    public static final String ILLEGAL_FILENAME_CHARACTERS = "aemsite.DisallowedFileNameChars";


    @Activate
    public void activate(Map<String, Object> properties) {
        // The configured set extends the base set instead of replacing it.
        invalidChars += PropertiesUtil.toString(properties.get(ILLEGAL_FILENAME_CHARACTERS), "'<>`@$");
        useLowerCase = PropertiesUtil.toBoolean(properties.get(USE_LOWER_CASE), useLowerCase);
        useSystemDefinedPageName = PropertiesUtil.toBoolean(properties.get(USE_SYSTEM_DEFINED_PAGENAME), useSystemDefinedPageName);
        maxCharLength = PropertiesUtil.toInteger(properties.get(MAX_LENGTH), maxCharLength);
        separator = PropertiesUtil.toString(properties.get(NODENAME_SEPARATOR), separator);
    }

    @Override
    public boolean getUseSystemDefinedPageNameConfig() {
        return useSystemDefinedPageName;
    }

    
    @Override
    public String getSeparator() {
        return separator;
    }
    
    // Each run of disallowed characters, including anything outside printable ASCII 32 to 126,
    // becomes a single separator. With lower case on, "My File.dita" becomes "my-file-dita",
    // because the space and the dot each give one separator. The result is then cut to
    // maxCharLength, and null or empty input is returned unchanged.
    @Override
    public String getValidNodeName(String _name) {
        StringBuilder buffer = new StringBuilder();
        Boolean badSequence=false;
        
        if(_name==null || _name.equals("")) return _name;
        
        String name = _name;
        
        if(useLowerCase) name = name.toLowerCase();
        
        for (int idx = 0; idx < name.length(); ++idx) {
            if (invalidChars.indexOf(name.charAt(idx)) < 0  && 
                name.charAt(idx) >=32 && name.charAt(idx)<127) {
                buffer.append(name.charAt(idx));
                badSequence=false;
            } else {
                if (!badSequence) {
                    buffer.append(separator);
                    badSequence=true; 
                }
            } 
        }
        
        return buffer.toString().substring(0, Math.min(maxCharLength, buffer.length()));
    }
        
        
    // Each retry starts from the sanitized name rather than the previous attempt. So with
    // "/content/site/intro" already in the map, the candidates are intro-0, intro-1 and so on,
    // each combined by MiscUtils.appendOrSplice within maxCharLength. The map is only read here,
    // so two calls with the same map and name return the same result.
    @Override
    public String getUniqueValidNodeName(String _nodeName, String parentPath, Map<String, String> nodeMap) {
        int salt = 0;
        String nodeName = getValidNodeName(_nodeName);
        String saltedName = nodeName;
        String pagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(parentPath , saltedName));

        while (nodeMap.get(pagePath) != null) {
            String tail = getSeparator() + salt;
            saltedName = MiscUtils.appendOrSplice(nodeName, tail, maxCharLength);
            pagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(parentPath , saltedName));
            salt++;
        }
        return saltedName;
    }

    
    @Override
    public String getPageNameBySetting(String Title, String href, boolean useTopicTitles)
    {
        String pageName = "";
        // && binds tighter than ||, so the href is used when topic titles are off and href is not
        // blank, or whenever the title is blank; otherwise the sanitized title is used. Only the
        // title path goes through getValidNodeName here.
        if(!useTopicTitles && !(StringUtils.isBlank(href)) || !StringUtils.isNotBlank(Title)) {
            pageName = PathUtils.getNodeNameWithoutExtension(href);
        } else {
            pageName = getValidNodeName(Title);
        }

        // Guarantees a non-empty name even when neither source yields one.
        if(StringUtils.isBlank(pageName)) {
            pageName = "page"; // default value
        }
        return pageName;
    }

    
    @Override
    public String getValidNodeNameBasedOnChildEntries(String uniquePageName, MapTOCEntry currEntry, boolean useTopicTitles)
    {
        //Use uniquePageName in case all children node names are invalid.
        String pageName = getPageNameBySetting(currEntry.getTitle(), currEntry.getHref(), useTopicTitles);
        // A name equal to the separator arises when, for example, a title of only disallowed
        // characters such as "???" becomes "-". Children are then tried depth-first in order and
        // the first usable name wins, with uniquePageName as the last resort.
        if(!pageName.equals(separator))
        {
            return pageName;
        }
        else
        {
            if(currEntry.getEntries().size() == 0)
                return uniquePageName;

            List<MapTOCEntry> entryList = currEntry.getEntries();
            for(MapTOCEntry entry: entryList)
            {
                pageName = getValidNodeNameBasedOnChildEntries(uniquePageName, entry, useTopicTitles);
                if(!pageName.equals(separator))
                {
                    return pageName;
                }
            }
        }
        return uniquePageName;
    }

}
