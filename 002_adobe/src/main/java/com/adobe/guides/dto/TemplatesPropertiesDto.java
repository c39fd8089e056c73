/*
 * Carries a template's title, description and path, plus two flags saying whether its preview
 * image was deleted or newly added. Jackson builds it from JSON through the annotated constructor.
 * The preview image itself is not part of the JSON. It is attached afterwards through
 * setPreviewInputStream and read back with getPreviewInputStream.
 */
package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.InputStream;

public class TemplatesPropertiesDto {
    private String title;
    private String description;
    private String templatePath;
    private InputStream previewInputStream;
    private boolean isPreviewDeleted;
    private boolean isNewPreviewAdded;
    /**
     * Title, description and templatePath are required, so Jackson fails deserialization when any
     * of them is absent. The two flags are optional primitives and become false when missing.
     */
    @JsonCreator
    public TemplatesPropertiesDto(@JsonProperty(value="title", required = true) String title,
                                  @JsonProperty(value="description", required = true) String description,
                                  @JsonProperty(value="templatePath", required = true) String templatePath,
                                  @JsonProperty(value = "isPreviewDeleted", required = false) boolean isPreviewDeleted,
                                  @JsonProperty(value = "isNewPreviewAdded", required = false) boolean isNewPreviewAdded){
        this.title = title;
        this.description = description;
        this.templatePath = templatePath;
        this.isPreviewDeleted = isPreviewDeleted;
        this.isNewPreviewAdded = isNewPreviewAdded;
    }
    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return description;
    }
    public String getTemplatePath() {
        return templatePath;
    }

    public boolean isPreviewDeleted() {
        return isPreviewDeleted;
    }

    public boolean isNewPreviewAdded() {
        return isNewPreviewAdded;
    }

    /**
     * The stream is stored as given; this class neither reads nor closes it.
     */
    public void setPreviewInputStream(InputStream previewInputStream) {
        this.previewInputStream = previewInputStream;
    }

    public InputStream getPreviewInputStream() {
        return previewInputStream;
    }
}
