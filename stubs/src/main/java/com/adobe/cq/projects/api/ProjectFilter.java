// Stand-in for a host API (projects API: a filter for listing projects), written from this project's callers.
package com.adobe.cq.projects.api;

import java.util.List;

public class ProjectFilter {

    private Boolean active;
    private List<String> projectTemplates;

    /** Only active (TRUE) or inactive (FALSE) projects; null for both. */
    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getActive() {
        return active;
    }

    /** Only projects made from one of these template paths; null for any. */
    public void setProjectTemplates(List<String> projectTemplates) {
        this.projectTemplates = projectTemplates;
    }

    public List<String> getProjectTemplates() {
        return projectTemplates;
    }
}
