package com.adobe.dxml.article.publish.service;

import com.adobe.guides.core.exception.ApplicationException;

import io.swagger.model.Content;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, service = DoxComponentMapperService.class)
public class DoxComponentMapperService {
  
  private final Logger LOG = LoggerFactory.getLogger(DoxComponentMapperService.class);

  @Reference
  private ResourceResolverFactory resolverFactory;
  
  /**
   * Creates a child node under the container node for each component of the given content.
   * 
   * @param containerNode.
   * @param content - the components to create.
   * @throws ApplicationException.
   */
  public void map(Node containerNode, List<Content> content) throws ApplicationException {
    try {
      int i = 0;
      for (Content curComponent : content) {
        LOG.debug("Creating component: {}", curComponent);
        String type = curComponent.getType();
        if (type == null) {
          // This logs null as the type, because only components without a type are skipped.
          LOG.warn("Unsupported type detected: '{}', skipping...", type);
          continue;
        }

        // Node names use the last segment of the resource type plus a counter, for example
        // "core/text" as the second component gives "text-2". The counter starts at 1 and only
        // rises for components that have a type, so names stay unique within this call.
        String nodeName = type.substring(type.lastIndexOf('/') + 1) + "-" + (++i);
        Node curNode = null;
        curNode = containerNode.addNode(nodeName);
        curNode.setProperty("sling:resourceType", type);

        // Copy any configured attributes onto the component node.
        if (curComponent.getAttrs() != null) {
          for (Map.Entry<String, Object> attribute : curComponent.getAttrs().entrySet()) {
            setNodeProperty(attribute, curNode);
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including a name clash with an existing child, is wrapped, and nodes already
      // added stay in the session.
      throw new ApplicationException("Error: while adding components to container node ", e);
    }
  }

  /**
   * Set the node property for the each component of the given content.
   * 
   * @param attribute
   * @param curNode
   * @throws RepositoryException
   */
  private void setNodeProperty(Map.Entry<String, Object> attribute, Node curNode) throws RepositoryException {
    Object type = attribute.getValue();
    String key = attribute.getKey();
    if (type instanceof Boolean) {
      curNode.setProperty(key, (boolean) attribute.getValue());
    } else if (type instanceof Double) {
      // Only Boolean, Double and String values are written; other value types such as Integer or
      // lists are silently dropped.
      curNode.setProperty(key, (Double) attribute.getValue());
    } else if (type instanceof String) {
      curNode.setProperty(key, (String) attribute.getValue());
    }
  }
}
