/*
 * Describes the experience fragment mapping configuration in the same shape as the content
 * fragment one, with its own type key, name, file name and default path. validate parses the JSON
 * into XfMapping entries and accepts it only when there is at least one entry. Every entry needs a
 * non-blank template, and its mapping list must be non-empty with name, resourceType and
 * attributeMap present in each element.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.aem.guides.article.publish.xf.dto.XfMapping;
import com.adobe.aem.guides.folderprofile.config.BaseEditorConfig;
import com.adobe.aem.guides.folderprofile.config.ConfigType;
import com.adobe.aem.guides.utils.JsonUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperienceFragmentMappingConfig  extends BaseEditorConfig implements ConfigType{
    private final String type = "EXPERIENCE_FRAGMENT_MAPPING";
    private final String name = "Experience Fragment Mapping";
    private static final String DEFAULT_PATH = "/var/dxml/folderprofiles/config/experienceFragmentMapping.json";
    public static final String fileName = "experienceFragmentMapping.json";
    public static final String mimeType = "application/json";
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /***
     * Required Fields for each json object in mapping  list
     */
    private String [] requiredFields = {"name", "resourceType", "attributeMap"};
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
     * Parse errors are logged and turned into false.
     */
    @Override
    public boolean validate(String jsonString) {
        boolean validate = false;

        try {
            XfMapping[] mappings = (XfMapping[]) jsonUtils.getObjectFromJsonString(jsonString, XfMapping[].class);

            // Validate the XfMapping objects
            if (mappings == null || mappings.length == 0) {
                return false;
            }


            for (XfMapping mapping: mappings) {
                validate =  !StringUtils.isBlank(mapping.getTemplate()) && validateMapping(mapping.getMapping());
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
     * Only null counts as missing here: an absent key fails, but an element with an empty string
     * for name passes, unlike the blank check in the content fragment validator.
     */
    private boolean validateMapping (List<Map<String, Object>> mappingList) {
        if(mappingList == null || mappingList.isEmpty()) {
            return false;
        }
        for (String fieldName: requiredFields) {
            for (Map<String, Object> mapping: mappingList) {
                if(mapping.get(fieldName) == null) {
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
        return this.path;
    }
}
