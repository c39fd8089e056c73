/*
 * Runs repository reports by pairing a traverser with a visitor, both obtained from injected
 * factories. Each fetch opens an auto-closing resolver for "fmdita-serviceuser" and adapts it to a
 * JCR Session. It then builds a TraverserFactoryModel and a VisitorFactoryModel, lets the
 * traverser walk while calling the visitor, and casts the visitor's collected object to the result
 * type. fetchReportData walks a path list with the "reports" visitor. fetchTopicList walks
 * breadth-first from a ditamap with a "combined" visitor. The injected references are set and
 * cleared through the bind/unbind pairs.
 */
package com.adobe.fmdita.datasources;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.models.TraverserFactoryModel;
import com.adobe.fmdita.models.VisitorFactoryModel;
import com.adobe.fmdita.reports.factories.TraverserFactory;
import com.adobe.fmdita.reports.factories.VisitorFactory;
import com.adobe.fmdita.reports.pojo.ReportsTable;
import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.visitors.Visitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Class ReportsDataSource
 *
 * Class to fetch report data
 */

@Component
@Service(value = ReportsDataSource.class)
@Properties({
        @Property(name = "service.description", value = "Provides the data for the Ditamap Report"),
        @Property(name = "service.vendor", value = "Adobe"),
}) 
public class ReportsDataSource {

    // Turns a TraverserFactoryModel into a Traverser; both fetch methods pick the kind by name
    // ("list" or "bfs").
    @Reference
    private TraverserFactory traverserFactory;

    // Turns a VisitorFactoryModel into a Visitor whose getObj() holds what the traversal
    // collected.
    @Reference
    private VisitorFactory visitorFactory;

    @Reference
    private ResourceResolverFactory resolverFactory;
    // Opens the service-user resolvers both fetch methods use; while it is unbound (null), every
    // fetch fails with a NullPointerException before any traversal.
    @Reference
    private ClosableResourceFactory closableResourceFactory;
    
    // Passes topicPaths as one string to the "list" traverser, which does the splitting, and
    // returns the table the "reports" visitor built.
    public ReportsTable fetchReportData(final String topicPaths) throws Exception {
        ReportsTable data;
        // The session comes from this resolver, so the traversal and the read of the visitor's
        // result both stay inside the try block; the resolver is closed on exit, even on failure.
        try(ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = loggedInResolver.getResolver().adaptTo(Session.class);
            TraverserFactoryModel traverserModel = new TraverserFactoryModel.Builder("list")
                    .session(session)
                    .paths(topicPaths)
                    .build();

            Traverser traverser = traverserFactory.getTraverser(traverserModel);
            // The "reports" visitor is given the literal key space "{}" rather than one read from
            // a map.
            VisitorFactoryModel visitorFactoryModel = new VisitorFactoryModel.Builder("reports")
                    .keySpace("{}")
                    .build();

            Visitor visitor = visitorFactory.getVisitor(visitorFactoryModel);
            // traverse must run before getObj, because the visitor only fills its result while
            // being visited.
            traverser.traverse(visitor);
            // The cast assumes the "reports" visitor yields a ReportsTable; any other type raises
            // ClassCastException.
            data = (ReportsTable) visitor.getObj();
        }
        return data;
    }

    // Keeps only the "topics" entry of the combined result; if the visitor put no such key, this
    // returns null, and the unchecked cast is not checked until a caller reads the lists.
    public Map<String, List<String>> fetchTopicList(final String ditamapPath) throws Exception {
        Map<String, Object> topicMap = fetchAllTopics(ditamapPath);
        return (Map<String, List<String>>) topicMap.get("topics");
    }

    // Walks the ditamap tree breadth-first from ditamapPath and returns the combined visitor's
    // whole result map.
    private Map<String, Object> fetchAllTopics(final String ditamapPath) throws Exception {
        Map<String, Object> resultMap;
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = loggedInResolver.getResolver().adaptTo(Session.class);
            TraverserFactoryModel traverserFactoryModel = new TraverserFactoryModel.Builder("bfs")
                    .session(session)
                    .root(ditamapPath)
                    .build();
            Traverser traverser = traverserFactory.getTraverser(traverserFactoryModel);
            // The visitorlist names three sub-visitors, comma-separated, whose results share one
            // map.
            VisitorFactoryModel visitorFactoryModel = new VisitorFactoryModel.Builder("combined")
                    .visitorlist("path,languagecode,keyspace")
                    .build();
            Visitor visitor = visitorFactory.getVisitor(visitorFactoryModel);
            traverser.traverse(visitor);
            // The cast requires the combined visitor's object to be a HashMap specifically;
            // another Map type would raise ClassCastException.
            resultMap = (HashMap<String, Object>) visitor.getObj();
        }
        return resultMap;
    }

    protected void bindTraverserFactory(final TraverserFactory traverserFactory) {
        this.traverserFactory = traverserFactory;
    }

    protected void unbindTraverserFactory(final TraverserFactory traverserFactory) {
        // Clears the field only if the departing service is the one held, so a late unbind of an
        // old instance does not erase a newer binding; the other unbind methods follow the same
        // rule.
        if(this.traverserFactory == traverserFactory) {
            this.traverserFactory = null;
        }
    }

    protected void bindVisitorFactory(final VisitorFactory visitorFactory) {
        this.visitorFactory = visitorFactory;
    }

    protected void unbindVisitorFactory(final VisitorFactory visitorFactory) {
        if(this.visitorFactory == visitorFactory) {
            this.visitorFactory = null;
        }
    }

    protected void bindResolverFactory(final ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(final ResourceResolverFactory resolverFactory) {
        if(this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

    protected void bindClosableResourceFactory(final ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(final ClosableResourceFactory closableResourceFactory) {
        if(this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }
}
