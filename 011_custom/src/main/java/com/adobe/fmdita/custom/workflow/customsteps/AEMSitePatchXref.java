/*
 * Workflow step that rewrites cross-publication xref links in AEM Sites output after generation.
 * When the workflow's output preset name contains "aemsite", it reads the payload ditamap's target
 * path for that preset and finds every DITA link component under it with peer scope and dita
 * format. Each link is rebuilt from three parts: the linked map's own target path, the map's node
 * name, and the chain of topicref names that lead to the linked topic in that map. If the linked
 * map's output already exists, the path is cut back to the deepest page that exists. Then ".html"
 * is added, and all links are saved in one session save.
 */
package com.adobe.fmdita.custom.workflow.customsteps;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.day.cq.workflow.WorkflowService;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({
    // process.label is the name under which this step is offered when configuring a workflow
    // process step.
    @Property(name = Constants.SERVICE_DESCRIPTION,
            value = "Patch XREF to external publication for AEM Sites Output"),
    @Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
    @Property(name = "service.pid", value = "com.aem.fmdita.workflow.customsteps"),
    @Property(name = "process.label", value = "Patch XREF to external publication for AEM Sites Output") })

public class AEMSitePatchXref implements WorkflowProcess {
    @Reference
    private WorkflowService workflowService;
    // Set at the start of every execute call and shared by the whole run. execute is synchronized,
    // so two runs cannot replace it under each other.
    private Session session;
    private static final String OUTPUTNAME_AEMSITE = "aemsite";
    // Path relative to a ditamap node. PATH-TO-REPLACE is swapped for the preset name, so preset
    // "aemsite" reads jcr:content/metadata/namedoutputs/aemsite/fmdita-targetPath.
    private static final String DITAMAPNODE_AEMSITEPRESETNODE_PROPERTY_TARGETPATH = "jcr:content/metadata/namedoutputs/PATH-TO-REPLACE/fmdita-targetPath";
    private static final String WFMETADATAPROPERTY_OUTPUTNAME = "outputName";
    private static final String XREF_NODEPROPERTY_MAPBASE = "mapbase";
    private static final String XREF_NODEPROPERTY_LINK = "link";
    private static final String TOPICREF_NODEPROPERTY_DITA_HREF = "dita_href";
    private static final String TOPICREF_NODE_NAME = "topicref";
    private static final String NODE_DELIMITER = "/";
    private static final String EXTENSION_DELIMITER = ".";
    private static final String EXTENSION_HTML = "html";
    private static final String REPLACEMENT_STRING = "PATH-TO-REPLACE";
    private static final String QUERY_ATTR_SLINGRESOURCETYPE = "sling:resourceType";
    private static final String SLINGRESOURCETYPE_FMDITALINK = "fmdita/components/dita/link";
    private static final String QUERY_ATTR_SCOPE = "scope";
    private static final String QUERY_ATTR_FORMAT = "format";
    private static final String QUERY_ATTR_SCOPE_PEER = "peer" ;
    private static final String QUERY_ATTR_FORMAT_DITA = "dita";
    @Reference
    private ResourceResolverFactory resolverFactory;
    @Reference
    private QueryBuilder builder;
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    
    @SuppressWarnings("unchecked")
    public synchronized void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
        try {
            ResourceResolver resourceResolver = resolverFactory.getAdministrativeResourceResolver(null);
            session = resourceResolver.adaptTo(Session.class);

            WorkflowData workflowData = item.getWorkflowData();
            // The outputName metadata entry is expected here. If it is absent, the toString call
            // throws and the generic catch logs it.
            String wfOutputPresetName = workflowData.getMetaDataMap().get(WFMETADATAPROPERTY_OUTPUTNAME).toString();
            String wfDitamapPayload= workflowData.getPayload().toString();

            log.info("outputPresetName : {}", wfOutputPresetName);
            log.info("ditamapPayload : {}", wfDitamapPayload);

            // This is a substring match, so any preset name containing "aemsite" is processed.
            // Other presets only log and then save an unchanged session.
            if(wfOutputPresetName.contains(OUTPUTNAME_AEMSITE)){
                Node ditamapNode = session.getNode(wfDitamapPayload);
                String fmditaTargetPath = ditamapNode.getProperty(DITAMAPNODE_AEMSITEPRESETNODE_PROPERTY_TARGETPATH.replace(REPLACEMENT_STRING, wfOutputPresetName)).getString() ;


                log.info("fmditaTargetPath: {}", fmditaTargetPath);


                // Query Builder predicates: all three property predicates must match under the
                // target path, and p.limit -1 returns every hit rather than one page.
                Map<String, String> map = new HashMap<String, String>();
                map.put("path", fmditaTargetPath);
                map.put("1_property", QUERY_ATTR_SLINGRESOURCETYPE);
                map.put("1_property.value", SLINGRESOURCETYPE_FMDITALINK);
                map.put("2_property", QUERY_ATTR_SCOPE);
                map.put("2_property.value", QUERY_ATTR_SCOPE_PEER);
                map.put("3_property", QUERY_ATTR_FORMAT);
                map.put("3_property.value", QUERY_ATTR_FORMAT_DITA);
                map.put("p.limit", "-1");

                Query query = builder.createQuery(PredicateGroup.create(map), session);

                SearchResult result = query.getResult();

                for (Hit hit : result.getHits()) {
                    String newXrefPath = "";

                    String xrefNodePathStr = (String) hit.getPath();

                    boolean basemapPublished = false;

                    Node xrefNode = session.getNode(xrefNodePathStr);

                    // mapbase holds the repository path of the map that contains the linked topic.
                    // That map's own target path for the same preset is read next.
                    String xrefNodeBaseMapPathStr = xrefNode.getProperty(XREF_NODEPROPERTY_MAPBASE).getString();

                    Node xrefNodeBaseMapPathNode = session.getNode(xrefNodeBaseMapPathStr);

                    String fmditaBaseMapTargetPath = xrefNodeBaseMapPathNode.getProperty(DITAMAPNODE_AEMSITEPRESETNODE_PROPERTY_TARGETPATH.replace(REPLACEMENT_STRING,wfOutputPresetName)).getString() ;

                    log.info("fmditaBaseMapTargetPath: {}", fmditaBaseMapTargetPath);

                    // Example: target "/content/site/guide" and map node "guide.ditamap" give
                    // "/content/site/guide/guide_ditamap", which is then checked as the map's
                    // published root.
                    newXrefPath = fmditaBaseMapTargetPath + NODE_DELIMITER + xrefNodeBaseMapPathNode.getName().replace(EXTENSION_DELIMITER,"_");

                    //check if basemap has be published yet
                    if(resourceResolver.getResource(newXrefPath) != null) {
                        basemapPublished = true;
                    }

                    String xrefNodeReferenceTopicLinkStr = xrefNode.getProperty(XREF_NODEPROPERTY_LINK).getString();
                    log.info("xrefnode baseMap path : {}",xrefNodeBaseMapPathStr);
                    log.info("xrefnode link path : {}",xrefNodeReferenceTopicLinkStr);

                    // Example: link "/content/dam/topics/install.dita" gives "install". Without a
                    // dot, the whole last segment is kept.
                    String xrefNodeReferenceTopicName = xrefNodeReferenceTopicLinkStr.substring( xrefNodeReferenceTopicLinkStr.lastIndexOf(NODE_DELIMITER) + 1 , xrefNodeReferenceTopicLinkStr.length());

                    if(xrefNodeReferenceTopicName.contains(EXTENSION_DELIMITER)){
                        xrefNodeReferenceTopicName = xrefNodeReferenceTopicName.substring(0,xrefNodeReferenceTopicName.lastIndexOf(EXTENSION_DELIMITER));
                    }

                    log.info("xrefnode link topic name : {}",xrefNodeReferenceTopicName);

                    String topicRelPath = "";

                    Map<String, String> map2 = new HashMap<String, String>();
                    map2.put("path", xrefNodeBaseMapPathStr);
                    // The second query searches the linked map for topicref nodes whose dita_href
                    // contains the topic name followed by a dot, e.g. "%install.%".
                    map2.put("nodename", TOPICREF_NODE_NAME + "*");
                    map2.put("1_property", TOPICREF_NODEPROPERTY_DITA_HREF);
                    map2.put("1_property.value", "%" + xrefNodeReferenceTopicName + ".%");
                    map2.put("1_property.operation", "like");
                    map2.put("p.limit", "-1");

                    Query query2 = builder.createQuery(PredicateGroup.create(map2), session);

                    SearchResult result2 = query2.getResult();

                    for (Hit hit2 : result2.getHits()) {

                        String topicrefNodePathStr = hit2.getPath();

                        log.info("topicrefnode  path : {}",topicrefNodePathStr);

                        Node topicrefNode = session.getNode(topicrefNodePathStr);

                        // Checked again because the nodename predicate alone decides what the
                        // query returns. Only the first topicref of the linked topic is used.
                        if(topicrefNode.getName().contains(TOPICREF_NODE_NAME) && topicRelPath.isEmpty()){
                            String topicrefDitaHref = topicrefNode.getProperty(TOPICREF_NODEPROPERTY_DITA_HREF).getString();
                            // Takes the file name between the last slash and the last dot of
                            // dita_href. An href without a dot makes substring throw, which sends
                            // the whole run to the catch blocks.
                            String topicName = topicrefDitaHref.substring( topicrefDitaHref.lastIndexOf(NODE_DELIMITER) + 1 , topicrefDitaHref.lastIndexOf(EXTENSION_DELIMITER));
                            // The like pattern also finds topics whose name only contains the linked one.
                            if(!topicName.equals(xrefNodeReferenceTopicName)){
                                continue;
                            }
                            // topicRelPath is still empty here, so it becomes just the topic name.
                            topicRelPath = topicName + topicRelPath;

                            // Walks up while the parent is also a topicref, prepending each
                            // parent's href name. For example, a topicref for intro.dita holding
                            // one for install.dita gives "intro/install".
                            while(topicrefNode.getParent().getName().contains(TOPICREF_NODE_NAME)) {
                                topicrefNode = topicrefNode.getParent();
                                topicrefDitaHref = topicrefNode.getProperty(TOPICREF_NODEPROPERTY_DITA_HREF).getString();
                                topicRelPath = topicrefDitaHref.substring( topicrefDitaHref.lastIndexOf(NODE_DELIMITER) + 1 , topicrefDitaHref.lastIndexOf(EXTENSION_DELIMITER)) + NODE_DELIMITER + topicRelPath;
                            }


                        }
                    }

                    // If no topicref matched, topicRelPath stays empty and the path ends in a
                    // slash, e.g. "/content/site/guide/guide_ditamap/".
                    newXrefPath = newXrefPath + NODE_DELIMITER + topicRelPath;

                    log.info("New xref: {}", newXrefPath);


                    //Handle xref to content not published yet
                    if(basemapPublished) {
                        // When the map has no output yet, the computed path is kept as it is.
                        String tempNewXrefPath = newXrefPath;

                        //Traverse path to find the closest level content that has been published
                        while (resourceResolver.getResource(tempNewXrefPath) == null && !tempNewXrefPath.equalsIgnoreCase(fmditaBaseMapTargetPath)) {
                            // Drops the last path segment until an existing resource or the map's
                            // target path is reached. For example,
                            // ".../guide_ditamap/intro/install" falls back to
                            // ".../guide_ditamap/intro" when install has no page. The map root was
                            // found to exist, so the loop stops there at the latest.
                            tempNewXrefPath = tempNewXrefPath.substring(0, tempNewXrefPath.lastIndexOf(NODE_DELIMITER));
                        }
                        newXrefPath = tempNewXrefPath;
                    }

                    log.info("New xref after calculation: {}", newXrefPath);

                    // Every rewritten link ends in ".html", including links cut back to a parent
                    // page.
                    newXrefPath = newXrefPath + EXTENSION_DELIMITER + EXTENSION_HTML;


                    // Only the session is changed here; nothing is persisted until the single save
                    // after the loop. An exception on any hit therefore leaves all links
                    // unchanged, because logout drops unsaved changes.
                    xrefNode.setProperty(XREF_NODEPROPERTY_LINK, newXrefPath);

                }

            } else {
                log.info("EXIT - Cannot replace XREF in non AEM Sites output.");
            }

            // This save also runs on the non-aemsite branch, where there are no pending changes.
            session.save();
            session.logout();



        } catch (LoginException e) {
            log.error("Error while login : {}",e.getMessage());
            e.printStackTrace();
        } catch (PathNotFoundException e) {
            // PathNotFoundException is a RepositoryException, so it must be caught first. The last
            // block takes anything else, such as a null read from the metadata map.
            log.error("PathNotFoundException : {}",e.getMessage());
            e.printStackTrace();
        } catch (RepositoryException e) {
            log.error("RepositoryException : {}",e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            log.error("Exception : {}",e.getMessage());
            e.printStackTrace();
        }   finally {
            // Ends the session on error paths as well. On success, this follows the logout above.
            session.logout();
        }



    }


    /**
     * @param workflowService
     *            the workflow service to set
     */
    protected void bindWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    protected void unbindWorkflowService(WorkflowService workflowService) {
        // Clears the reference only if the service being unbound is the one held, so a newer
        // binding is kept.
        if (this.workflowService == workflowService) {
            this.workflowService = null;
        }
    }

    /**
     * @param resolverFactory
     *            the resolver factory to set
     */
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        // Same rule as unbindWorkflowService.
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

    /**
     * @param builder
     *            the query builder to set
     */
    protected void bindBuilder(QueryBuilder builder) {
        this.builder = builder;
    }

    protected void unbindBuilder(QueryBuilder builder) {
        // Same rule as unbindWorkflowService.
        if (this.builder == builder) {
            this.builder = null;
        }
    }


}
