/*
 * Shared string keys for the publish API: a multipart form field name, placeholder tokens that
 * mark where generated page HTML is injected into templates, component property names, and request
 * parameter names.
 */
package com.adobe.dxml.article.publish.api;

public class DoxApiConstants {

  public static final String MULTIPART_FORM_FIELD_JSON = "json";

  public static final String INJECTION_REPLACEMENT_TOKEN_ARTICLE_HTML = "$article.html$";

  public static final String INJECTION_REPLACEMENT_TOKEN_CATEGORY_HTML = "$category.html$";

  public static final String INJECTION_REPLACEMENT_TOKEN_SECTION_HTML = "$section.html$";

  public static final String INJECTION_REPLACEMENT_TOKEN_HOMEPAGE_HTML = "$homepage.html$";

  public static final String INJECTION_REPLACEMENT_TOKEN_SEARCHPAGE_HTML = "$searchpage.html$";

  /**
   * Unlike the other tokens this one ends in .content; TemplateAdapter still classifies a template
   * whose text contains it as an article.
   */
  public static final String INJECTION_REPLACEMENT_TOKEN_TOPIC_HTML = "$topic.content$";

  public static final String INJECTION_REPLACEMENT_TOKEN_HTML_PROPERTY = "text";

  public static final String INJECTION_REPLACEMENT_TOKEN_MARKER_PROPERTY = "replacementTokenField";

  public static final String TEMPLATE_TYPE_PROPERTY = "templateType";

  public static final String REQUEST_PARAM_PATH = "path";

  public static final String REQUEST_PARAM_TEMPLATE = "template";
}
