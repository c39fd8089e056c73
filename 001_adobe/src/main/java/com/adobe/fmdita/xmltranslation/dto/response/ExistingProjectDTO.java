/*
 * Immutable response entry for an existing project: title, path, creation time and three flags,
 * all set once in the constructor. Boxed types let each value be null.
 */
package com.adobe.fmdita.xmltranslation.dto.response;

public class ExistingProjectDTO {

    private final String strTitle;
    private final String strPath;
    private final Boolean createdByMe;
    private final Long createdOn;
    private final Boolean scopingProject;
    private final Boolean xliffProject;

    /**
     * Argument order matters: scopingProject comes before xliffProject, while the getters below
     * list them the other way round, so swapping the two arguments compiles without error.
     */
    public ExistingProjectDTO(String strTitle, String strPath, Boolean createdByMe, Long createdOn, Boolean scopingProject, Boolean xliffProject) {
        this.strTitle = strTitle;
        this.strPath = strPath;
        this.createdByMe = createdByMe;
        this.createdOn = createdOn;
        this.scopingProject = scopingProject;
        this.xliffProject = xliffProject;
    }

    public String getStrTitle() {
        return strTitle;
    }

    public String getStrPath() {
        return strPath;
    }

    public Boolean getCreatedByMe() {
        return createdByMe;
    }

    public Long getCreatedOn() {
        return createdOn;
    }

    public Boolean getXliffProject() {
        return xliffProject;
    }

    public Boolean getScopingProject() {
        return scopingProject;
    }
}
