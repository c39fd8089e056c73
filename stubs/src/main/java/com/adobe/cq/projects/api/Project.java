// Stand-in for a host API (projects API: a project), written from this project's callers.
package com.adobe.cq.projects.api;

import org.apache.sling.api.adapter.Adaptable;

public interface Project extends Adaptable {
}
