/*
 * Pairs a source path with a child page value, both plain strings with getters and setters and no
 * checks.
 */
package com.adobe.guides.translation.dto.request;

public class TranslationChildPageReferenceDto {
    String sourcePath;
    String childPage;

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getChildPage() {
        return childPage;
    }

    public void setChildPage(String childPage) {
        this.childPage = childPage;
    }
}
