// Stand-in for a host API (page API: a saved revision of a page), written from this project's callers.
package com.day.cq.wcm.api;

public interface Revision {

    String getLabel();
}
