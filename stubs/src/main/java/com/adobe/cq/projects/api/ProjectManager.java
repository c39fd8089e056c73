// Stand-in for a host API (projects API: the project manager), written from this project's callers.
package com.adobe.cq.projects.api;

public interface ProjectManager {
}
