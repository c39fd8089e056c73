/*
 * Wraps a single path string whose setter returns the instance, so it can be set inline while
 * building a response.
 */
package com.adobe.aem.guides.article.publish.xf.dto;

public class XfResponseDto {
    String createdXfPath;

    public String getCreatedXfPath() {
        return createdXfPath;
    }

    public XfResponseDto setCreatedXfPath(String createdXfPath) {
        this.createdXfPath = createdXfPath;
        return this;
    }
}
