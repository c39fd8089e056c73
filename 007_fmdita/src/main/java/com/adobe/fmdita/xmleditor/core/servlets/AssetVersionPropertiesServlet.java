/*
 * Serves a GET endpoint that returns chosen properties of an asset, either from its working copy
 * or from one named version. It checks the required path parameter and reads the optional version
 * and properties parameters. It then takes a PropertiesService from the factory according to
 * whether a version was given, and that service turns the request into the property map sent back
 * as a success response.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.assets.properties.enums.PropertyServiceType;
import com.adobe.fmdita.xmleditor.assets.properties.services.PropertiesService;
import com.adobe.fmdita.xmleditor.assets.properties.services.PropertyServiceFactory;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = Servlet.class, property = {
    "service.description = Assets Properties Servlet",
    "sling.servlet.paths=/bin/guides/v1/assetversionproperties",
    "sling.servlet.paths.strict=true",
    "sling.servlet.methods=GET" })
public class AssetVersionPropertiesServlet extends GuidesServletBase {

  @Reference
  private PropertyServiceFactory propertyServiceFactory;

  private static final String PATH = "path";
  private static final String PROPERTIES = "properties";

  @Get
  public GuidesResponse getProperties(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
    Session session = resourceResolver.adaptTo(Session.class);
    // containsKey runs first, so the array lookup is never made for an absent key; only the first
    // value is read, and a blank value gets the same 400 as a missing one.
    if (!parameterMap.containsKey(PATH) || StringUtils.isBlank(parameterMap.get(PATH)[0])) {
      return GuidesResponse.error(
          new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Missing path parameter"),
          HttpServletResponse.SC_BAD_REQUEST);
    }
    String path = parameterMap.get(PATH)[0];
    String version = null;
    // Left empty when no properties parameter is sent, and passed to the service that way.
    String[] propertiesArr = new String[] {};
    // A blank version counts as none, so the working copy service is chosen below.
    if (parameterMap.containsKey("version")
        && !StringUtils.isBlank(parameterMap.get("version")[0])) {
      version = parameterMap.get("version")[0];
    }

    if (parameterMap.containsKey(PROPERTIES)
        && !StringUtils.isBlank(parameterMap.get(PROPERTIES)[0])) {
      String properties = parameterMap.get(PROPERTIES)[0];
      JsonUtils jsonUtils = JsonUtils.getInstance();

      try {
        // The parameter must be a JSON array of strings, e.g. ["a","b"] becomes a two-element
        // array; input that JsonUtils rejects ends the request with 400.
        propertiesArr = jsonUtils.getObjectFromJsonString(properties, String[].class);
      } catch (JsonProcessingException e) {
        logger.warn("Invalid properties parameter", e);
        return GuidesResponse.error(
            new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid properties parameter"),
            HttpServletResponse.SC_BAD_REQUEST);
      }
    }

    PropertiesService propertiesService;
    if (StringUtils.isNotBlank(version)) {
      propertiesService = propertyServiceFactory
          .getPropertyService(PropertyServiceType.ASSETS_VERSIONS);
    } else {
      propertiesService = propertyServiceFactory
          .getPropertyService(PropertyServiceType.ASSETS_WORKING_COPY);
    }

    // Each call feeds the next: path and version (null for the working copy) give a complete path,
    // which maps to a JCR path that is then read for the requested properties.
    String completePath = propertiesService.getPath(path, version, session);

    String jcrPath = propertiesService.getJCRPath(completePath, session);

    Map<String, Object> versionProperties = propertiesService.getAssetVersionProperties(jcrPath,
        propertiesArr, session);

    return GuidesResponse.success(versionProperties);
  }


}
