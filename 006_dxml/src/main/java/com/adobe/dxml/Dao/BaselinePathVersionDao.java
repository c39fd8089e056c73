package com.adobe.dxml.Dao;

/**
 * A path and one of its versions, as sent in a request's JSON array.
 */
public class BaselinePathVersionDao {

    /**
     * Both fields stay null until set, and nothing here checks the version against the path.
     */
    private String sourcePath;
    private String version;

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
