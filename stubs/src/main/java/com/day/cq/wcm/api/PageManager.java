// Stand-in for a host API (page API: the page manager), written from this project's callers.
package com.day.cq.wcm.api;

public interface PageManager {
}
