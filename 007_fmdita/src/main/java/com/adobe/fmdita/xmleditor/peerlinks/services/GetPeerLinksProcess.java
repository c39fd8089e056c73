/*
 * Runs one peer-link job on a background thread and records its progress in a repository node
 * named by the job id. The servlet builds each instance through the component factory and calls
 * all four setters before submitting it, because run reads those fields directly. run marks the
 * node INPROGRESS and walks the map, either with a baseline-aware traverser or with a
 * factory-built breadth-first one. It then stores the visitor's JSON with SUCCEEDED, or the
 * exception message with ERROR, and PeerLinkService reads the same node to answer status polls.
 */
package com.adobe.fmdita.xmleditor.peerlinks.services;

import com.adobe.dxml.util.DynamicBaselineUtils;
import com.adobe.fmdita.baselines.VersionDitaLinkTraverser;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.models.TraverserFactoryModel;
import com.adobe.fmdita.models.VisitorFactoryModel;
import com.adobe.fmdita.reports.factories.TraverserFactory;
import com.adobe.fmdita.reports.factories.VisitorFactory;
import com.adobe.fmdita.reports.visitors.PeerVisitor;
import com.adobe.fmdita.traversers.GenericTraverser;
import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.visitors.GenericVisitor;
import com.adobe.fmdita.visitors.Visitor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(factory = "getPeerExecutionFactory")
public class GetPeerLinksProcess implements Runnable {
    
    @Reference
    private DynamicBaselineUtils dynamicBaselineUtils;

    @Reference
    private TraverserFactory traverserFactory;
    @Reference
    private VisitorFactory visitorFactory;

    /**
     * Owned by this job: run closes it in its finally block, so the caller hands in a resolver
     * cloned for this job alone.
     */
    private ResourceResolver resolver;
    private String processId;
    private String map;
    private String baseline;
    private static final Logger log =
            LoggerFactory.getLogger(GetPeerLinksProcess.class);

    public ResourceResolver getResolver(){
        return resolver;
    }

    public GetPeerLinksProcess setResolver(ResourceResolver resolver){
        this.resolver = resolver;
        return this;
    } 

    public String getProcessId(){
        return processId;
    }

    public GetPeerLinksProcess setProcessId(String processId){
        this.processId = processId;
        return this;
    }

    public String getMap(){
        return map;
    }
    
    public GetPeerLinksProcess setMap(String map){
        this.map = map;
        return this;
    }
    public String getBaseline(){
        return baseline;
    }
    public GetPeerLinksProcess setBaseline(String baseline){
        this.baseline=baseline;
        return this;
    }

    @Override
    public void run() {
        Session session = resolver.adaptTo(Session.class);
        try {
            //start job
            saveContentInTempNode("", processId, PeerLinkService.JobStatusEnum.INPROGRESS.toString(), session);

            String data = "";

            // fetch data
            if(StringUtils.isNotBlank(baseline)){
                // A non-blank baseline selects the versioned path: the map is checked against the
                // baseline first, then its links are traversed as of that baseline with both
                // PeerVisitor flags set to true.
                dynamicBaselineUtils.checkDynamicBaseline(map, baseline, session);
                GenericTraverser<DitaLink> traverser = new VersionDitaLinkTraverser(map, baseline, session);
                GenericVisitor<DitaLink> visitor = new PeerVisitor(true,true);
                traverser.traverse(visitor);
                data = visitor.getJSON();
            }else{
                // Without a baseline, the factory builds a breadth-first traverser rooted at the
                // map with nopeer set to yes, paired with a peer visitor that collects all peers
                // and uses xref ids.
                TraverserFactoryModel traverserFactoryModel = new TraverserFactoryModel.Builder("bfs")
                .session(session)
                .root(map)
                .nopeer("yes")
                .build();
                Traverser traverser = traverserFactory.getTraverser(traverserFactoryModel);
                VisitorFactoryModel visitorFactoryModel = new VisitorFactoryModel.Builder("peer")
                .baseline(baseline)
                .session(session)
                .getAllPeers(true)
                .useXrefId(true)
                .build();
                Visitor visitor = visitorFactory.getVisitor(visitorFactoryModel);
                traverser.traverse(visitor);
                data = visitor.getJSON();
            }
            // save data
            saveContentInTempNode(data, processId, PeerLinkService.JobStatusEnum.SUCCEEDED.toString(), session);
        } catch (Exception e) {
            // Any exception lands here, including one from the first status write. The node is
            // then marked ERROR with the exception's message as content, so the status endpoint
            // stops reporting the job as in progress.
            log.warn("error in fetching peer links {} {}",map, baseline, e);
            try {
                saveContentInTempNode(e.getMessage(), processId, PeerLinkService.JobStatusEnum.ERROR.toString(), session);
            } catch (RepositoryException e1) {
                log.warn("Failed to save state in node");
            }
        } finally {
            if (resolver != null) {
                resolver.close();
            }
        }
    }

    /**
     * Writes status, and content when it is not blank, to /var/dxml/temp/peer/<jobId>. On first
     * use it creates the node and stamps created in milliseconds. Each call ends with
     * session.save, so a poller sees every state change. Blank content leaves any earlier content
     * in place. For example, a SUCCEEDED write with empty JSON stores no content, and the status
     * check then reports the job as failed.
     */
    public void saveContentInTempNode(String content, String jobId,String status, Session session)
            throws RepositoryException {
        String path = "/var/dxml/temp/peer/" + jobId;
        Node node;
		if (!session.nodeExists(path)) {
            prepareFolderHierarchy(session, path);
            node = session.getNode(path);
            node.setProperty("created", System.currentTimeMillis());
        } else {
            node = session.getNode(path);
        }
        node.setProperty("status", status);
        if(org.apache.commons.lang3.StringUtils.isNotBlank(content)){
            InputStream is = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            // Content is stored as a UTF-8 binary rather than a string property, and
            // PeerLinkService decodes it with the same charset.
            Binary binary = session.getValueFactory().createBinary(is);
            node.setProperty(PeerLinkService.CONTENT, binary);
            MiscUtils.silentCloseInputStream(is);
        }
        session.save();
    }

    public void prepareFolderHierarchy(Session session, String path){
        NodeUtils.prepareFolders(session, path, "nt:unstructured");
    }
}
