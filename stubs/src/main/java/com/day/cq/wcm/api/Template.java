// Stand-in for a host API (page API: a page template), written from this project's callers.
package com.day.cq.wcm.api;

import org.apache.sling.api.adapter.Adaptable;

public interface Template extends Adaptable {

    String getPath();

    String getTitle();

    String getDescription();

    Long getRanking();
}
