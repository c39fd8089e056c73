// Stand-in for a host API (rewriter API: HTML to SAX parser), written from this project's callers.
package com.day.cq.rewriter.htmlparser;

public class HtmlParser {
}
