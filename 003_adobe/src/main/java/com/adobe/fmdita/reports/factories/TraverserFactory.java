/*
 * OSGi service that picks and builds a Traverser from the request model's traverse string, matched
 * case-insensitively against TYPE. List and folder modes split the pipe-separated paths. The BFS
 * modes start from the model's root. The direct non-keyed mode URL-decodes the root, resolves it
 * to a node through ReferenceFactory, and walks from that map node. The container binds and
 * unbinds the QueryBuilder reference, but getTraverser does not read it.
 */
package com.adobe.fmdita.reports.factories;

import com.adobe.fmdita.models.TraverserFactoryModel;
import com.adobe.fmdita.reports.traversers.DirectNonKeyedRefsTraverser;
import com.adobe.fmdita.reports.traversers.NodeListTraverser;
import com.adobe.fmdita.traversers.FolderTraverser;
import com.adobe.fmdita.traversers.Level1MapTraverser;
import com.adobe.fmdita.traversers.NodeBFSTraverser;
import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.search.QueryBuilder;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(metatype = false, immediate = true)
@Service(value = TraverserFactory.class)
@Properties(value = {
        @Property(name = "property.name", value = "TraverserFactory"),
        @Property(name = "service.description", value = "Factory to decide traverser"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Factory to decide traverser") })



public class TraverserFactory {


    @Reference
    QueryBuilder qB;


    // Constant names are matched against the uppercased traverse parameter, so renaming one
    // changes the request value that is accepted.
    enum TYPE {
        LIST,
        BFS,
        FOLDER,
        LEVEL1MAPBFS,
        DIRECTNONKEYEDREFS
    }

    public Traverser getTraverser(TraverserFactoryModel model) throws ApplicationException {
        Session session = model.getSession();
        // valueOf throws IllegalArgumentException for an unknown name, and toUpperCase throws
        // NullPointerException when traverse is null; neither is wrapped in ApplicationException.
        TYPE traverseType = TYPE.valueOf(model.getTraverse().toUpperCase());
        // Only the exact lowercase "yes" turns noPeer on; "YES" or null leaves it false.
        boolean noPeer = StringUtils.equals("yes",model.getNopeer());
        switch(traverseType) {
            case LIST:
                // split takes a regex, so the pipe must be escaped; "a|b" gives two paths, and a
                // trailing "|" adds no empty entry.
                return new NodeListTraverser(model.getPaths().split("\\|"),session);
            case BFS:
                return new NodeBFSTraverser(model.getRoot(),session,noPeer);
            case FOLDER: 
                return new FolderTraverser(Arrays.asList(model.getPaths().split("\\|")),session);
            case LEVEL1MAPBFS:
                // The third argument is fixed to false here, while BFS passes the noPeer flag.
                return new Level1MapTraverser(model.getRoot(),session,false,model.getRemoveKeydefs());
            case DIRECTNONKEYEDREFS:
                try {
                    // The root arrives URL-encoded, for example "%2Fcontent%2Fmap.ditamap" decodes
                    // to "/content/map.ditamap".
                    String root = URLDecoder.decode(model.getRoot(),StandardCharsets.UTF_8.toString());
                    Node map = ReferenceFactory.getInstance().getReference(null,root).getNode(session);
                    return new DirectNonKeyedRefsTraverser(map);
                }catch (Exception e){
                    throw new ApplicationException("Failed to get Direct non keyed traversor ",e);
                }
         }
        // Java needs a return after a switch with no default; every TYPE constant returns earlier.
        return null;
    }


    protected void bindQB(QueryBuilder qB) {
        this.qB = qB;
    }

    protected void unbindQB(QueryBuilder builder) {
        // The field is cleared only when the departing service is the bound one, so an unbind that
        // arrives after a rebind keeps the new reference.
        if(qB == builder)
            qB = null;
    }
}
