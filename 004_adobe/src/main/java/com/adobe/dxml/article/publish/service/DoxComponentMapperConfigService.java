/*
 * Reads the component-mapping JSON as a string from the repository and wraps it in an API
 * response. getMapperConfig calls loadMapperConfig, which opens a service-user resolver, looks for
 * the file's jcr:content under /apps and then under /libs, and reads its jcr:data property.
 * getMapperConfig gives the response a 200 status when text was found and throws otherwise.
 */
package com.adobe.dxml.article.publish.service;

import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.guides.utils.core.exception.DoxApiException;

import io.swagger.model.ApiComponentMapperResponse;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import lombok.SneakyThrows;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = DoxComponentMapperConfigService.class)
public class DoxComponentMapperConfigService {
  
    private final Logger LOG = LoggerFactory.getLogger(DoxComponentMapperConfigService.class);
    
    /** The Constant APPS_MAPPER_CONFIG_PATH. */
    public static final String APPS_MAPPER_CONFIG_PATH = "/apps/fmdita/config/component-mapping.json";
    
    /** The Constant LIBS_MAPPER_CONFIG_PATH. */
    public static final String LIBS_MAPPER_CONFIG_PATH = "/libs/fmdita/config/component-mapping.json";

    @Reference
    private ResourceResolverFactory resolverFactory;
    
    /**
     * Gets the mapper config.
     *
     * @return the mapper config
     */
    public ApiComponentMapperResponse getMapperConfig(){
      String componentMapperConfig = loadMapperConfig();
      ApiComponentMapperResponse apiResponse = new ApiComponentMapperResponse();
      apiResponse.setConfig(componentMapperConfig);
      // A null config means neither path held readable data or loading failed, so the caller gets
      // a DoxApiException instead of an empty response.
      if(componentMapperConfig != null){
        apiResponse.setStatus(StatusUtils.getStatus200("Config found"));
        return apiResponse;
      }
      throw new DoxApiException("Unable to find config");
    }

    /**
     * Loads the component mapping JSON from /apps, falling back to /libs.
     */
    @SneakyThrows
    private String loadMapperConfig() {
      String componentMapperConfig = null;
      // try-with-resources closes the service-user resolver after the data is read, including when
      // an exception is thrown.
      try (ClosableResolver resolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")){
        ResourceResolver resourceResolver = resolver.getResolver();
        Resource componentMapperConfigResource = resourceResolver.getResource(APPS_MAPPER_CONFIG_PATH + "/jcr:content");
        // The /apps copy wins when both exist; /libs is consulted only when /apps has no
        // jcr:content resource.
        if (componentMapperConfigResource == null) {
          componentMapperConfigResource = resourceResolver.getResource(LIBS_MAPPER_CONFIG_PATH + "/jcr:content");
        }
        if (componentMapperConfigResource != null) {
          Node componentMapperConfigNode = componentMapperConfigResource.adaptTo(Node.class);
          // A node without jcr:data leaves the result null rather than failing.
          if (componentMapperConfigNode != null && componentMapperConfigNode.hasProperty("jcr:data")) {
            componentMapperConfig = componentMapperConfigNode.getProperty("jcr:data").getString();
          }
        }
      } catch (RepositoryException | LoginException ex) {
        // Repository and login failures are logged only at debug level and yield null, while any
        // other checked exception passes out undeclared through @SneakyThrows.
        LOG.debug("Component mapping could not be loaded.", ex);
      }
      return componentMapperConfig;
    }
  
}
