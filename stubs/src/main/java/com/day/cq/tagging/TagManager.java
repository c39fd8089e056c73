// Stand-in for a host API (tagging API: the tag manager), written from this project's callers.
package com.day.cq.tagging;

public interface TagManager {
}
