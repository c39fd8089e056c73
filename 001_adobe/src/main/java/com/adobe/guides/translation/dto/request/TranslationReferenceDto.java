/*
 * Holds one source-to-destination pairing for a forced sync as four plain strings.
 */
package com.adobe.guides.translation.dto.request;

/**
 * One force-sync reference: a source file and version, and its destination file and language.
 */
public class TranslationReferenceDto {
    /**
     * The fields are package-private and there is no constructor, so values arrive through the
     * setters or a mapper that uses them; a field never set stays null.
     */
    String sourcePath;
    String destPath;
    String sourceVersion;
    String destLang;

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public String getDestLang() {
        return destLang;
    }

    public void setDestLang(String destLang) {
        this.destLang = destLang;
    }
}
