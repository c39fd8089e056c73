// Stand-in for a host API (projects API: a filter for listing projects), written from this project's callers.
package com.adobe.cq.projects.api;

public class ProjectFilter {
}
