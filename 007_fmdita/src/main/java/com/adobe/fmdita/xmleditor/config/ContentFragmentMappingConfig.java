/*
 * Describes the content fragment mapping configuration: its type key, display name, file name,
 * MIME type and default repository path, plus a validator for the mapping JSON. validate parses
 * the text into CFMapping entries and accepts it only when there is at least one entry. Each entry
 * must have a non-blank name, and its mapping list must be non-empty with non-blank xpath,
 * modelField and outputType in every element.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.aem.guides.folderprofile.config.BaseEditorConfig;
import com.adobe.aem.guides.folderprofile.config.ConfigType;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.xmleditor.cf.dto.CFMapping;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentFragmentMappingConfig  extends BaseEditorConfig implements ConfigType{
    private final String type = "CONTENT_FRAGMENT_MAPPING";
    private final String name = "Content Fragment Mapping";
    private static final String DEFAULT_PATH = "/var/dxml/folderprofiles/config/contentFragmentMapping.json";
    public static final String fileName = "contentFragmentMapping.json";
    public static final String mimeType = "application/json";
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /***
     * Required Fields for each json object in mapping  list
     */
    private String [] requiredFields = {"xpath", "modelField", "outputType"};
    private JsonUtils jsonUtils = JsonUtils.getInstance();

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDefaultPath() {
        return DEFAULT_PATH;
    }

    /**
     * A parse failure is logged and yields false rather than throwing, so callers only ever see a
     * boolean.
     */
    @Override
    public boolean validate(String jsonString) {
        boolean validate = false;

        try {
            CFMapping[] mappings = (CFMapping[]) jsonUtils.getObjectFromJsonString(jsonString, CFMapping[].class);

            // Validate the CFMapping object
            if (mappings == null || mappings.length == 0) {
                return false;
            }


            // Returns on the first failing entry; with two entries where the second has a blank
            // name, the result is false and no further entries are checked.
            for (CFMapping mapping: mappings) {
                validate =  !StringUtils.isBlank(mapping.getName()) && validateMapping(mapping.getMapping());
                if(!validate){
                    return false;
                }
            }

            return true;

        }catch(Exception e) {
            log.error(e.getMessage(), e);
            validate = false;
        }
        return validate;
    }

    /**
     * Every element must carry all three required fields; a single element whose modelField is ""
     * or absent fails the whole list.
     */
    private boolean validateMapping (List<Map<String, String>> mappingList) {
        if(mappingList == null || mappingList.isEmpty()) {
            return false;
        }
        for (String fieldName: requiredFields) {
            for (Map<String, String> mapping: mappingList) {
                if(StringUtils.isBlank(mapping.get(fieldName))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getPath() {
        // Returns the path field from BaseEditorConfig; it may be blank, which CfMappingService
        // handles by using the default path.
        return this.path;
    }
}
