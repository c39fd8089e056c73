// Stand-in for a host API (projects API: the project manager), written from this project's callers.
package com.adobe.cq.projects.api;

import java.util.Iterator;

public interface ProjectManager {

    Project createProject(String name, String title, String templatePath);

    /** The projects the filter lets through, from offset on, at most limit of them (all if limit is -1). */
    Iterator<Project> getProjects(ProjectFilter filter, int offset, int limit);
}
