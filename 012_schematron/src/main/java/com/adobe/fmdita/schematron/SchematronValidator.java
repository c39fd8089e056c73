/*
 * Handles POST requests that check one XML string against one or more stored Schematron schemas.
 * The XML comes from the "xml" parameter and the schema paths from the repeated "schema"
 * parameter. Blank paths are dropped, and SchematronService.getValidations runs once for each
 * remaining path with the same session and XML. All failed assertions are merged into a single
 * {"validations": [...]} JSON response. Missing parameters, unparsable XML and any exception are
 * answered with status 400.
 */
package com.adobe.fmdita.schematron;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.SlingServletException;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/dxml/schematron", methods = HttpConstants.METHOD_POST, metatype = false)
public class SchematronValidator extends SlingAllMethodsServlet {

  protected final Logger log = LoggerFactory.getLogger(getClass());

  @Reference
  protected SchematronService schematronService;

  @Override
  public void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
      throws SlingServletException, IOException {

    try {
      response.setContentType("application/json;charset=utf-8");
      
      List<String> schematronFiles = new ArrayList<String>();
      // Sling returns null here when no "schema" parameter was sent at all.
      RequestParameter[] schema = request.getRequestParameters("schema");
      String xml = request.getParameter("xml");
      ResourceResolver resourceResolver = request.getResourceResolver();
      Session session = resourceResolver.adaptTo(Session.class);
      // Only a wholly absent schema list is rejected here. If every value is blank,
      // schematronFiles stays empty and the response is an empty validations list.
      if (schema == null || StringUtils.isEmpty(xml)) {
        log.info("Error: while getting data , empty path!");
        ResponseUtils.sendErrorResponse(response, "Empty parameters", 400);
        return;
      }
      
      for(RequestParameter file : schema ) {
        if(!StringUtils.isEmpty(file.getString()) )
          schematronFiles.add( file.getString() );
      }
      List<AssertionClass> validations = new ArrayList<AssertionClass>();
      for(String file : schematronFiles ) {
        // The same XML string is parsed again on every call, once per schema path.
        List<AssertionClass> fileValidations = schematronService.getValidations(session, file, xml);
        // Null comes only from XML that fails to parse. The request then stops with 400 and any
        // results already gathered are dropped. A schema path with no node instead surfaces as an
        // exception handled in the catch below.
        if ( fileValidations == null ) {
          log.info("Error: while fetching file , invalid file");
          ResponseUtils.sendErrorResponse(response, "Xml file selected either doesn't exist or is not a valid xml file", 400);
          return;
        }
          
        // Each schema's failures are put in front of the earlier ones. With schemas A then B, the
        // list holds B's failures followed by A's.
        validations = Stream.concat(fileValidations.stream(), validations.stream()).collect(Collectors.toList());
      }
      Map<String, List<AssertionClass>> responseData = new HashMap<String, List<AssertionClass>>();
      // Gson writes each AssertionClass from its fields, for example
      // {"validations":[{"test":"...","text":"...","location":"..."}]}; by default it leaves out
      // fields that are null.
      responseData.put("validations", validations );
      ResponseUtils.sendSuccessResponse(response, PublishUtils.gson.toJson(responseData));
    } catch (Exception e) {
      // Failures reach here with the exception's message, which may be null, for example a null
      // session or an unbound service.
      DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
      log.warn("Error: {}", error, e);
      ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");

    }

  }


  protected void bindSchematronService(SchematronService schematronService) {
    this.schematronService = schematronService;
  }

  /**
   * The field is cleared only when the departing service is the bound one, so a late unbind does
   * not drop a newly bound replacement.
   */
  protected void unbindSchematronService(SchematronService service) {
    if (this.schematronService == service) {
      this.schematronService = null;
    }
  }
}
