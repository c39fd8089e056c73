package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.MapTOCEntry;

import java.util.Map;

/**
 * Use to validate node names
 */
public interface SanitizeNodeName {

    /**
     * Get the separator that would be used to replace invalid characters
     */
    String getSeparator();

    /**
     * Get the node name with invalid characters removed
     * 
     * This will use the separator, lowercase and max length given in the OSGi config.
     */
    String getValidNodeName(String name);

    /**
     * Given a path and a starting node, ensure the node name is unique in the given path
     * @param startName    Starting node name
     * @param parentPath   Parent path
     * @param entryMap     Map of existing entries in this path
     */
    String getUniqueValidNodeName(String startName, String parentPath, Map<String, String> entryMap);


    /**
     * Picks a page name from the title or from the href, depending on the setting and on which of
     * them is blank.
     */
    String getPageNameBySetting(String Title, String href, boolean useTopicTitles);


    /**
     * Falls back to child entries when the chosen name reduces to only the separator.
     */
    String getValidNodeNameBasedOnChildEntries(String pageName, MapTOCEntry currEntry, boolean useTopicTitles);


    boolean getUseSystemDefinedPageNameConfig();

}
