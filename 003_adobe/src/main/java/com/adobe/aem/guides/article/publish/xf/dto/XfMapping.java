/*
 * Holds a template name and a list of mappings, each mapping a map from string keys to arbitrary
 * values.
 */
package com.adobe.aem.guides.article.publish.xf.dto;

import java.util.List;
import java.util.Map;

public class XfMapping {
    private String template;
    private List<Map<String, Object>> mapping;

    public List<Map<String, Object>> getMapping(){
        return this.mapping;
    }


    public String getTemplate() {
        return this.template;
    }


}
