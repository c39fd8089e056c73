// Stand-in for a host API (references API: collects references of a resource), written from this project's callers.
package com.adobe.granite.references;

public interface ReferenceAggregator {
}
