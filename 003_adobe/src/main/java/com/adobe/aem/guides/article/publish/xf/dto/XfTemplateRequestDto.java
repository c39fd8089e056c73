/*
 * Groups a variant type, a resource type and a template value, all set through the single
 * constructor. Each setter replaces one value in place and returns the instance.
 */
package com.adobe.aem.guides.article.publish.xf.dto;

public class XfTemplateRequestDto {
    private String xfVariantType;
    private String resourceType;
    private String cqTemplate;

    /**
     * Takes the values in the order variant type, resource type, template. Swapping two String
     * arguments still compiles but stores the values in the wrong fields.
     */
    public XfTemplateRequestDto(final String xfVariantType, final String resourceType, final String cqTemplate) {
        this.xfVariantType = xfVariantType;
        this.resourceType = resourceType;
        this.cqTemplate = cqTemplate;
    }

    public String getXfVariantType() {
        return xfVariantType;
    }

    public XfTemplateRequestDto setXfVariantType(String xfVariantType) {
        this.xfVariantType = xfVariantType;
        return this;
    }

    public String getResourceType() {
        return resourceType;
    }

    public XfTemplateRequestDto setResourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public String getCqTemplate() {
        return cqTemplate;
    }

    public XfTemplateRequestDto setCqTemplate(String cqTemplate) {
        this.cqTemplate = cqTemplate;
        return this;
    }
}
