/*
 * Handles GET, POST and DELETE on one servlet path by dispatching on the HTTP method to the
 * matching page service call, and keeps that call's result per thread for getApiResponse. POST
 * bodies arrive as a multipart field named "json", which Gson turns into a page request using a
 * custom deserializer for Content values. After a page is created the JCR session is saved so the
 * change persists. Every failure, including an unsupported method, leaves handleRequest as
 * ApplicationException.
 */
package com.adobe.aem.guides.article.publish.kb;

import com.adobe.dxml.article.publish.service.DoxPageService;
import com.adobe.dxml.article.publish.util.ComponentDeserializer;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.fmdita.servlets.DoxAbstractApiServlet;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.utils.core.exception.DoxApiException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.swagger.model.ApiPageRequest;
import io.swagger.model.Content;

import java.io.InputStreamReader;
import java.io.Reader;

import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.Part;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
    service = Servlet.class,
    property = {
        "service.description=DXML Page API",
        "sling.servlet.paths=/bin/dxml/pages",
        "sling.servlet.methods=DELETE",
        "sling.servlet.methods=GET",
        "sling.servlet.methods=POST"
    }
)
public class DoxPageApiServlet extends DoxAbstractApiServlet {

  private final Logger LOG = LoggerFactory.getLogger(DoxPageApiServlet.class);
  private static final long serialVersionUID = 1L;
  public static final String MULTIPART_FORM_FIELD_JSON = "json";

  // Holds the result of handleRequest on the current thread for getApiResponse to read afterwards.
  private final transient ThreadLocal<ApiResponse> threadApiResponse = new ThreadLocal<>();

  @Reference
  private DoxPageService pageService;

  protected void handleRequest(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ApplicationException {
    // Clears any value left on this thread by an earlier request, so a request that fails before
    // setting a result reads null rather than an old response.
    threadApiResponse.remove();
    try {
      switch (req.getMethod()) {
      case "GET":
        setApiResponse(pageService.getPages(req.getResourceResolver(), req));
        break;
      case "POST":
        ApiPageRequest pageRequest = parsePostPageRequest(req);
        // The session comes from the same resource resolver the service writes through. save runs
        // only after createPage returns, so a creation that throws is not saved here.
        Session session = req.getResourceResolver().adaptTo(Session.class);
        setApiResponse(pageService.createPage(req.getResourceResolver(), pageRequest));
        session.save();
        break;
      case "DELETE":
        setApiResponse(pageService.deletePage(req.getResourceResolver(), req));
        break;
      default:
        // This is caught just below and wrapped, so callers see ApplicationException rather than
        // DoxApiException.
        throw new DoxApiException("Method not supported");
      }
    } catch (Exception e) {
      throw new ApplicationException("Failed to handle request ", e);
    }
  }

  // Reads the "json" part of a multipart request as UTF-8 and binds it to ApiPageRequest. Any
  // failure, including a missing part, is logged with its cause and rethrown as DoxApiException
  // without that cause.
  private ApiPageRequest parsePostPageRequest(SlingHttpServletRequest req) throws DoxApiException {
    try {
      Part jsonPart = req.getPart(MULTIPART_FORM_FIELD_JSON);
      GsonBuilder builder = new GsonBuilder();
      builder.registerTypeAdapter(Content.class, new ComponentDeserializer());
      Gson gson = builder.create();
      Reader reader = new InputStreamReader(jsonPart.getInputStream(), "utf-8");
      return gson.fromJson(reader, ApiPageRequest.class);
    } catch (Exception e) {
      LOG.error("Unable to parse page JSON", e);
      throw new DoxApiException("Unable to parse page JSON");
    }
  }

  private void setApiResponse(ApiResponse apiResponse) {
    threadApiResponse.set(apiResponse);
  }

  protected ApiResponse getApiResponse() {
    return threadApiResponse.get();
  }

  protected void validate(SlingHttpServletRequest req) {
    pageService.validate(req);
  }
}
