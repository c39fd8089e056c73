package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DitaException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PartialDependencyParser extends DependencyParser {

    protected Node ditamapNode;
    protected Map<String, Boolean> excludeMap;

    /**
     * This method will return the dependency set for the list of topics passed.
     *
     * The partial dependency preparse is done per topic in a BFS manner, and the
     * dependencies of all topics are collected into one flattened list. Nodes already
     * found for an earlier topic are excluded for the following ones.
     *
     * @param topics List of topic nodes
     * @param ditamap ditamap node
     * @param adminSession admin session
     * @return list of topic depedency nodes
     * @throws ApplicationException
     */
    public static List<Node> getPartialDependencySet(List<Node> topics, Node ditamap, Session adminSession) throws ApplicationException {
        try {
            // One exclude map is shared by all per-topic parsers, so each node appears at most
            // once in the combined list, attributed to the first topic that reached it.
            Map<String, Boolean> excludeMap = new HashMap<>();
            List<Node> dependencyList = new ArrayList<>();

            // Topic order matters: earlier topics claim shared dependencies and later topics do
            // not list them again.
            for (Node topic : topics) {
                PartialDependencyParser topicDependencyParer = new PartialDependencyParser(topic, ditamap, excludeMap);
                List<Node> topicDependencies = topicDependencyParer.bfsTraversal(adminSession);

                for (Node n : topicDependencies) {
                    // Marked only after a topic's traversal finishes, so exclusions take effect
                    // for the following topics, not within the current one.
                    excludeMap.put(n.getPath(), true);
                    dependencyList.add(n);
                }
            }

            return dependencyList;
        } catch(Exception e) {
            // Every failure, including repository errors on getPath, is wrapped so callers handle
            // a single exception type.
            throw new ApplicationException("Failed to get partial dependency set", e);
        }
    }

    /**
     * Constructor to create a partial dependency parser
     *
     * @param topicNode    the topic node
     * @param ditamapNode  the ditamap node
     * @param excludeMap   the map of nodes to exclude
     */
    public PartialDependencyParser(final Node topicNode, final Node ditamapNode, Map<String, Boolean> excludeMap) {
        super(topicNode);
        this.ditamapNode = ditamapNode;
        this.excludeMap = excludeMap;
    }

    @Override
    protected DitaReferenceProvider getReferenceProvider(Session adminSession) {
        // Key resolution comes from the ditamap rather than the topic, so key references in a
        // topic resolve as they would within that map.
        Map<String, String> keySpace = null;
        SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
        try {
            MapDocument  mapDocument = new MapDocument(ditamapNode);
            keySpace = keySpaceAdapter.adapt(mapDocument.getKeySpace());
        } catch (RepositoryException | SAXException | IOException | ParserConfigurationException | DitaException ex) {
            // On any failure the provider is built with a null key space and traversal goes on
            // without key resolution instead of aborting.
            log.warn("Exception : {}", ex.getMessage());
        }
        return new DitaReferenceProvider(keySpace, excludeMap);
    }
}
