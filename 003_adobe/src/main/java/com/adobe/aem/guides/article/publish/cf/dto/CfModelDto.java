/*
 * Chainable holder describing one model entry by a name, a field name and a meta type. Each stays
 * null until set, and each setter returns this so several calls can be chained.
 */
package com.adobe.aem.guides.article.publish.cf.dto;

public class CfModelDto {
    private String name;
    private String fieldName;
    private String metaType;

    public String getName() {
        return name;
    }

    public CfModelDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getFieldName() {
        return fieldName;
    }

    public CfModelDto setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public String getMetaType() {
        return metaType;
    }

    public CfModelDto setMetaType(String metaType) {
        this.metaType = metaType;
        return this;
    }
}
