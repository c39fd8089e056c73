/*
 * Read-only request naming a source path and a new template title, both required by Jackson
 * binding. It also carries optional property overrides read from the JSON key jcrContentOverrides
 * into TemplatesProperties.
 */
package com.adobe.fmdita.rest.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DuplicateTemplateRequestDto {
    private String sourcePath;
    private String templateTitle;
    private TemplatesProperties templatesProperties;

    /**
     * The overrides parameter uses a different JSON name from its field; when the key is absent
     * the field is null, so callers of getTemplatesProperties must handle null.
     */
    @JsonCreator
    public DuplicateTemplateRequestDto(
            @JsonProperty(value = "sourcePath", required = true) final String sourcePath,
            @JsonProperty(value = "templateTitle", required = true) final String templateTitle,
            @JsonProperty(value = "jcrContentOverrides", required = false) final TemplatesProperties templatesProperties) {
        this.templatesProperties = templatesProperties;
        this.templateTitle = templateTitle;
        this.sourcePath = sourcePath;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public TemplatesProperties getTemplatesProperties() {
        return templatesProperties;
    }
}
