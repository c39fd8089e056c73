/*
 * Holds the page templates, node paths and property names used for output, as read from a template
 * node in the repository. loadFromNode starts from a new instance's defaults and overwrites each
 * field only when the node has a property of exactly the field's name, so absent properties keep
 * those defaults. The defaults are empty strings, except two paths under jcr:content,
 * "effectiveSourcePath" and false for serializedMap.
 */
package com.adobe.fmdita.publishworkflow;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class OutputTemplate {

    public String topicPageTemplate = "";
    public String shadowPageTemplate = "";
    /**
     * These two defaults are paths under the page's jcr:content node, kept when the template node
     * does not set them.
     */
    public String topicContentNode = "jcr:content/par";
    public String topicHeadNode = "jcr:content/head";

    public String landingPageTemplate = "";
    public String searchPageTemplate = "";
    public String tocNode = "";

    /**
     * The *Prop fields hold property names rather than values; all but effectiveSourcePathProp
     * default to empty.
     */
    public String basePathProp = "";
    public String siteTitleProp = "";
    public String searchPathProp = "";
    public String indexPathProp = "";
    public String tocPathProp = "";
    public String pdfPathProp = "";
    public String pdfTypeProp = "";
    public String sourcePathProp = "";
    public String effectiveSourcePathProp = "effectiveSourcePath";
    public boolean serializedMap = false;

    /**
     * The template node must exist, or session.getNode throws PathNotFoundException. Strings are
     * read with getString, which throws ValueFormatException on a multi-valued property and so
     * aborts the load.
     */
    public static OutputTemplate loadFromNode (String templateNodePath, Session session) throws
            RepositoryException {
        Node templateNode = session.getNode(templateNodePath);
        OutputTemplate template = new OutputTemplate();
        if(templateNode.hasProperty("topicPageTemplate"))
            template.topicPageTemplate = templateNode.getProperty("topicPageTemplate").getString();

        if(templateNode.hasProperty("shadowPageTemplate"))
            template.shadowPageTemplate = templateNode.getProperty("shadowPageTemplate").getString();

        if(templateNode.hasProperty("topicContentNode"))
            template.topicContentNode = templateNode.getProperty("topicContentNode").getString();

        if(templateNode.hasProperty("topicHeadNode"))
            template.topicHeadNode = templateNode.getProperty("topicHeadNode").getString();

        if(templateNode.hasProperty("landingPageTemplate"))
            template.landingPageTemplate = templateNode.getProperty("landingPageTemplate").getString();

        if(templateNode.hasProperty("searchPageTemplate"))
            template.searchPageTemplate = templateNode.getProperty("searchPageTemplate").getString();

        if(templateNode.hasProperty("tocNode"))
            template.tocNode = templateNode.getProperty("tocNode").getString();

        if(templateNode.hasProperty("basePathProp"))
            template.basePathProp = templateNode.getProperty("basePathProp").getString();

        if(templateNode.hasProperty("siteTitleProp"))
            template.siteTitleProp = templateNode.getProperty("siteTitleProp").getString();

        if(templateNode.hasProperty("searchPathProp"))
            template.searchPathProp = templateNode.getProperty("searchPathProp").getString();

        if(templateNode.hasProperty("indexPathProp"))
            template.indexPathProp = templateNode.getProperty("indexPathProp").getString();

        if(templateNode.hasProperty("tocPathProp"))
            template.tocPathProp = templateNode.getProperty("tocPathProp").getString();

        if(templateNode.hasProperty("pdfPathProp"))
            template.pdfPathProp = templateNode.getProperty("pdfPathProp").getString();

        if(templateNode.hasProperty("pdfTypeProp"))
            template.pdfTypeProp = templateNode.getProperty("pdfTypeProp").getString();

        if(templateNode.hasProperty("sourcePathProp"))
            template.sourcePathProp = templateNode.getProperty("sourcePathProp").getString();

        if (templateNode.hasProperty("effectiveSourcePathProp"))
            template.effectiveSourcePathProp = templateNode.getProperty("effectiveSourcePathProp").getString();

        // getBoolean converts a string property as well, so "true" sets the flag and other strings
        // read as false.
        if(templateNode.hasProperty("serializedMap"))
            template.serializedMap = templateNode.getProperty("serializedMap").getBoolean();

        return template;
    }
}
