/*
 * Reacts to resources added under /content/dam and finishes a deferred move when the added node's
 * jcr:content has the fmaisasyncmove property. It reads the stored AsyncMoveModel and passes its
 * fields to LinkManager.fixPathLinksImpl with the operation "move". Each event opens its own
 * resolver for the fmdita-serviceuser service user, so the work runs in that user's session rather
 * than the session of whoever added the resource. Errors are logged and not rethrown, so handling
 * an event never throws back to the event dispatcher.
 */
package com.adobe.fmdita.link;

import com.adobe.fmdita.common.ClosableResolver;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value=EventHandler.class)
@Properties({
    @Property(name=EventConstants.EVENT_TOPIC, value="org/apache/sling/api/resource/Resource/ADDED"),
    @Property(name=EventConstants.EVENT_FILTER, value="(|(path=/content/dam/*))")
})
public class AsyncMoveObservation implements EventHandler {
    @Reference
    protected ResourceResolverFactory resolverFactory;
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    
    // Shared by handleMoveEvent and activate; each of them assigns it the resolver of a fresh
    // ClosableResolver.
    ResourceResolver adminresolver = null;
    
    @Reference
    LinkManager linkManager;
    
	public void handleEvent(Event event)  {
    // The path comes from the event's path property; a missing one arrives as null and is then
    // skipped as blank in handleMoveEvent.
    String propPath = (String) event.getProperty("path");
    String eventTopic = event.getTopic();
    log.debug("propPath {}", propPath);
    log.debug("eventTopic {}", eventTopic);
    handleMoveEvent(propPath);
  }

  public void handleMoveEvent(String propPath) {
    try {
      
      if(!StringUtils.isBlank(propPath))
      {
        try(ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")){
            adminresolver = loggedInResolver.getResolver();
            Session session = adminresolver.adaptTo(Session.class);
  
            // A path with no node visible to the service user gives null here, and the event is
            // then ignored.
            Node resourceNode = JcrUtils.getNodeIfExists(propPath, session);
            if(resourceNode != null)
            {
              Node propertiesNode = JcrUtils.getNodeIfExists(resourceNode,JcrConstants.JCR_CONTENT);
              // Only nodes whose jcr:content has fmaisasyncmove count as deferred moves; other
              // added resources pass through untouched.
              if(propertiesNode != null && propertiesNode.hasProperty("fmaisasyncmove"))
              {
                // The model is read before the removal call below, and the map handed to that call
                // is not used afterwards.
                AsyncMoveModel asyncMoveModel = LinkManager.getAsyncPropertyFromNode(session, propPath);
                HashMap<String, Object> json = new HashMap<>();
                LinkManager.removeAsyncPropertyToNode(session, propPath, json);
                linkManager.fixPathLinksImpl(session, asyncMoveModel.getSrcPath(), asyncMoveModel.getRename(), asyncMoveModel.getDestPath(), "move", asyncMoveModel.getDestItems(), asyncMoveModel.getAllAssets(), asyncMoveModel.getForwardRefs(), asyncMoveModel.getBackwardRefs(), asyncMoveModel.getUncheckedbackwardRefs());

                log.debug("called fix path links in async move for src path{} ", asyncMoveModel.getSrcPath());
              }
            }
        } catch (Exception e) {
          log.warn("Error: ",e);            
        }   
      }
    }
    catch(Exception e) {
      log.warn("Error: Unable to start async move observation thread ", e);
    }
  }

  @Activate
  public void activate(Map<String, Object> properties) {
    // Opens a resolver for the service user once at activation; if that fails, the failure is only
    // logged and activation still completes.
    try {
        try(ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")){
            adminresolver = loggedInResolver.getResolver();
        }
    }
    catch(Exception e) {
      log.warn("Error: Unable to start async move observation thread ", e);
    } finally{
        if(adminresolver!=null){
            adminresolver.close();
        }
    }
  }

  @Deactivate
  public void deactivate(Map<String, Object> properties) {
    log.warn("Error: Unable to start async move observation thread ");
  }

  @SuppressWarnings("unused")
  protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
      this.resolverFactory = resolverFactory;
  }

  @SuppressWarnings("unused")
  protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
      // Clears the field only when the departing service is the one held, so unbinding an old
      // instance after a new one was bound keeps the new one.
      if (this.resolverFactory == resolverFactory) {
          this.resolverFactory = null;
      }
  }

  @SuppressWarnings("unused")
  protected void bindLinkManager(LinkManager linkManager) {
      this.linkManager = linkManager;
  }

  @SuppressWarnings("unused")
  protected void unbindLinkManager(LinkManager linkManager) {
      if (this.linkManager == linkManager) {
          this.linkManager = null;
      }
  }
}
