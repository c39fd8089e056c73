// Stand-in for a host API (tagging API: a tag), written from this project's callers.
package com.day.cq.tagging;

public interface Tag extends org.apache.sling.api.adapter.Adaptable {
}
