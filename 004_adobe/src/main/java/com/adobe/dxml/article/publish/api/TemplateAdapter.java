/*
 * Converts an AEM WCM template into the API's Template model, copying path, title and description
 * and deriving a page type. The type comes from getTemplateType, which walks the template's
 * resources through DoxUtils to find a component carrying an injection token and then inspects
 * that component's text property.
 */
package com.adobe.dxml.article.publish.api;

import com.adobe.dxml.article.publish.util.DoxUtils;

import io.swagger.model.Template;
import io.swagger.model.Template.TypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateAdapter {

  private static final Logger LOG = LoggerFactory.getLogger(TemplateAdapter.class);

  public static Template adapt(Resource resource) {
    return adapt((com.day.cq.wcm.api.Template) resource.adaptTo(com.day.cq.wcm.api.Template.class));
  }

  public static Template adapt(com.day.cq.wcm.api.Template aemTemplate) {
    Template template = new Template();
    template.setPath(aemTemplate.getPath());
    template.setTitle(aemTemplate.getTitle());
    template.setDescription(aemTemplate.getDescription());
    template.setType(getTemplateType(aemTemplate));
    return template;
  }

  /**
   * Returns UNKNOWN when no token-bearing component is found, when its text property is missing or
   * blank, or when the text contains none of the known tokens.
   */
  public static TypeEnum getTemplateType(com.day.cq.wcm.api.Template template) {
    Resource component =
        DoxUtils.findResourceWithTokenByTraversal(template.adaptTo(Resource.class));
    if (component == null) {
      return TypeEnum.UNKNOWN;
    }
    ValueMap valueMap = component.getValueMap();
    if (valueMap.containsKey(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_HTML_PROPERTY)) {
      String token = (String) valueMap.get(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_HTML_PROPERTY,
          String.class);
      if (StringUtils.isNotBlank(token)) {
        // Tokens are matched by substring and checked in a fixed order, so the first hit wins:
        // text holding both $article.html$ and $section.html$ yields ARTICLE, not SECTION.
        if (token.contains(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_ARTICLE_HTML)
            || token.contains(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_TOPIC_HTML)) {
          return TypeEnum.ARTICLE;
        } else if (token.contains(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_SECTION_HTML)) {
          return TypeEnum.SECTION;
        } else if (token.contains(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_CATEGORY_HTML)) {
          return TypeEnum.CATEGORY;
        } else if (token.contains(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_HOMEPAGE_HTML)) {
          return TypeEnum.HOMEPAGE;
        } else if (token.contains(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_SEARCHPAGE_HTML)) {
          return TypeEnum.SEARCHPAGE;
        }
      }
    }
    return TypeEnum.UNKNOWN;
  }

}
