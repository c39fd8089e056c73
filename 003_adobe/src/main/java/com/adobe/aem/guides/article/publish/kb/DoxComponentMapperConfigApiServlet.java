/*
 * Serves GET requests on a fixed servlet path by fetching the component mapper configuration from
 * an injected service. The result is kept as the response that the inherited servlet base reads
 * through getApiResponse. Any failure from the service is wrapped in ApplicationException.
 */
package com.adobe.aem.guides.article.publish.kb;

import com.adobe.dxml.article.publish.service.DoxComponentMapperConfigService;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.fmdita.servlets.DoxAbstractApiServlet;
import com.adobe.guides.core.exception.ApplicationException;

import javax.servlet.Servlet;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
        service = Servlet.class,
        property = {
                "service.description=DXML Component Mapper API",
                "sling.servlet.paths=/bin/dxml/componentmapper/config",
                "sling.servlet.methods=GET"
        }
)
public class DoxComponentMapperConfigApiServlet extends DoxAbstractApiServlet {

  private static final long serialVersionUID = 1L;

  @Reference
  private DoxComponentMapperConfigService componentMapperConfigService;

  private ApiResponse apiResponse;

  // Passes the service result through unchanged. A checked or runtime exception from the service
  // becomes ApplicationException, with the original kept as its cause.
  protected void handleRequest(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ApplicationException {
    try {
        setApiResponse(componentMapperConfigService.getMapperConfig());
    } catch (Exception e) {
      throw new ApplicationException("Failed to handle request ", e);
    }
  }

  private void setApiResponse(ApiResponse apiResponse) {
    this.apiResponse = apiResponse;
  }

  protected ApiResponse getApiResponse() {
    return apiResponse;
  }

  protected void validate(SlingHttpServletRequest request) {

  }
}
