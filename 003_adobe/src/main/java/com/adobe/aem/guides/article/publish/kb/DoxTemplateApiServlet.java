/*
 * Answers GET requests with the templates allowed under a repository path. The path comes from the
 * "path" parameter when it starts with "/", and otherwise defaults to "/". The service first
 * checks that the path exists in the session, then lists the allowed templates. The list, with a
 * 200 status whose message says whether any were found, is stored per thread for getApiResponse. A
 * missing path surfaces as GuidesException; other failures become ApplicationException.
 */
package com.adobe.aem.guides.article.publish.kb;

import com.adobe.dxml.article.publish.service.DoxTemplateService;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.servlets.DoxAbstractApiServlet;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;

import io.swagger.model.ApiTemplateResponse;
import io.swagger.model.Template;

import java.util.List;

import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
    service = Servlet.class,
    property = {
        "service.description=DXML Template API",
        "sling.servlet.paths=/bin/dxml/templates",
        "sling.servlet.methods=GET"
    }
)
public class DoxTemplateApiServlet extends DoxAbstractApiServlet {

  private final Logger LOG = LoggerFactory.getLogger(DoxTemplateApiServlet.class);
  private static final long serialVersionUID = 1L;
  public static final String REQUEST_PARAM_PATH = "path";
  public static final String DEFAULT_PATH = "/"; //default param
  public static final String MESSAGE_TEMPLATES_FOUND = "Template found";
  public static final String MESSAGE_TEMPLATES_NOT_FOUND = "No templates found for path. Check token placement in " +
      "template(s)";


  @Reference
  private DoxTemplateService templateService;

  private final transient ThreadLocal<ApiResponse> apiResponse = new ThreadLocal<>();

  protected void handleRequest(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ApplicationException {
    try {
        // For example, "/content/site" is kept, while "content/site", an empty value or a missing
        // parameter all fall back to "/".
        String path = isValidPath(req.getParameter(REQUEST_PARAM_PATH)) ? req.getParameter(REQUEST_PARAM_PATH):DEFAULT_PATH;

        Session session = req.getResourceResolver().adaptTo(Session.class);
        if(!templateService.isValidTemplatePath(path, session)) {
          throw new GuidesException("Template path does not exist");
        }

        ApiTemplateResponse apiResponse = new ApiTemplateResponse();
        List<Template> allowedTemplates = templateService.findAllowedTemplatesByPath(req, path);

        apiResponse.setTemplates(allowedTemplates);

        // Both outcomes report status 200 and only the message differs, so an empty or null list
        // is not treated as an error for the caller.
        if(allowedTemplates != null && allowedTemplates.size() >= 1){
          apiResponse.setStatus(StatusUtils.getStatus200(MESSAGE_TEMPLATES_FOUND));
        }else{
          apiResponse.setStatus(StatusUtils.getStatus200(MESSAGE_TEMPLATES_NOT_FOUND));
        }

        setApiResponse(apiResponse);
    } catch (GuidesException e) {
      throw e;
    } catch (Exception e) {
      throw new ApplicationException("Failed to handle request", e);
    }
  }

  // True only for a non-null value beginning with "/". It does not check that the path exists;
  // isValidTemplatePath does that afterwards.
  private boolean isValidPath(String path){
    if(path != null && path.startsWith(DEFAULT_PATH)){
      return true;
    }
    return false;
  }

  private void setApiResponse(ApiResponse apiResponse) {
    this.apiResponse.set(apiResponse);
  }

  protected ApiResponse getApiResponse() {
    return apiResponse.get();
  }

  protected void validate(SlingHttpServletRequest req) {

  }
}
