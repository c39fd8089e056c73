// Stand-in for a host API (rewriter API: external link checker), written from this project's callers.
package com.day.cq.rewriter.linkchecker;

public interface ExternalLinkChecker {

    /** The HTTP status that the URL answers with. */
    int check(String url);
}
