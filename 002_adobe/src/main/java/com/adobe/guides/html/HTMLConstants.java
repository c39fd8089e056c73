/*
 * Holds the lookup tables HTMLParser uses to find links in a parsed page. LINK_TAGS maps a tag
 * name to the attributes that may carry a URL. LINK_INLINE_CSS_SELECTORS maps a CSS selector to
 * attributes whose value is inline CSS, which is handed to CssParser. Both maps are public, static
 * and filled once when the class loads.
 */
package com.adobe.guides.html;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTMLConstants {

    /**
     * getLinks joins these keys with commas into one selector, then looks up each match by its
     * lower-cased tag name. So every key must be a lower-case tag that is also a valid selector.
     * For an a element both attributes are read, so one anchor can add two links.
     */
    public static Map<String, List<String>> LINK_TAGS = new HashMap<String, List<String>>() {{
        put("a", Arrays.asList("href", "data-cke-saved-href"));
        put("alias", Collections.singletonList("link"));
        put("applet", Collections.singletonList("codebase"));
        put("area", Arrays.asList("href", "data-cke-saved-href"));
        put("base", Collections.singletonList("href"));
        put("blockquote", Collections.singletonList("cite"));
        put("body", Collections.singletonList("background"));
        put("del", Collections.singletonList("cite"));
        put("form", Collections.singletonList("action"));
        put("frame", Arrays.asList("longdesc", "src"));
        put("head", Collections.singletonList("profile"));
        put("iframe", Arrays.asList("longdesc", "src"));
        put("img", Arrays.asList("longdesc", "src"));
        put("input", Arrays.asList("src", "formaction"));
        put("ins", Collections.singletonList("cite"));
        put("link", Collections.singletonList("href"));   // relative and absolute(We should not handle absolute)
        put("object", Arrays.asList("codebase", "data"));
        put("q", Collections.singletonList("cite"));
        put("script", Collections.singletonList("src"));

        // HTML5
        put("audio", Collections.singletonList("src"));
        put("button", Collections.singletonList("formaction"));
        put("command", Collections.singletonList("icon"));
        put("embed", Collections.singletonList("src"));
        put("html", Collections.singletonList("manifest"));
        put("source", Collections.singletonList("src"));
        put("track", Collections.singletonList("src"));
        put("video", Arrays.asList("poster", "src"));

        // Not HTML
        put("path", Collections.singletonList("innerText"));
    }};

    /**
     * Unlike LINK_TAGS, each key here is a full selector that getLinksFromInlineCss runs on its
     * own.
     */
    public static Map<String, List<String>> LINK_INLINE_CSS_SELECTORS = new HashMap<String, List<String>>() {{
        put("meta[name=\"page-style\"]", Collections.singletonList("content"));
        put("meta[name=\"footnote-style\"]", Collections.singletonList("content"));
        put("[style]", Collections.singletonList("style"));
    }};
}
