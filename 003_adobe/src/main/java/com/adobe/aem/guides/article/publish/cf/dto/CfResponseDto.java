/*
 * Carries the path of the created Cf back to the caller; its setter returns this for chaining.
 */
package com.adobe.aem.guides.article.publish.cf.dto;

public class CfResponseDto {
    String createdCfPath;

    public String getCreatedCfPath() {
        return createdCfPath;
    }

    public CfResponseDto setCreatedCfPath(String createdCfPath) {
        this.createdCfPath = createdCfPath;
        return this;
    }
}
