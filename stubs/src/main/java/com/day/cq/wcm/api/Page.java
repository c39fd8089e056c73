// Stand-in for a host API (page API: a page), written from this project's callers.
package com.day.cq.wcm.api;

public interface Page extends org.apache.sling.api.adapter.Adaptable {
}
