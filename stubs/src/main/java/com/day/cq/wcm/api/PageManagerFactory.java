// Stand-in for a host API (page API: gives page managers), written from this project's callers.
package com.day.cq.wcm.api;

/**
 * Empty in this stub; the host interface declares getPageManager(ResourceResolver).
 */
public interface PageManagerFactory {
}
