// Stand-in for a host API (page API: a page template), written from this project's callers.
package com.day.cq.wcm.api;

public interface Template extends org.apache.sling.api.adapter.Adaptable {
}
