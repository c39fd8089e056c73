package com.adobe.fmdita.common;

import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Utility class for getting <code>Document</code> object from a repository
 * path.
 */
public class OpenXml {
    protected final static Logger log = LoggerFactory
            .getLogger(OpenXml.class);

    /**
     * Get Document object from the <i>filepath</i> using service user repository
     * session.
     *
     * @param filepath   file path
     * @param repository Sling repository object as a service
     * @throws RepositoryException repository exception
     */
    public static Document Open(String filepath, SlingRepository repository)
            throws RepositoryException {
        return getDocumentFromXmlPath(filepath, repository);
    }

    /**
     * Get Document object from the <i>filepath</i> using provided JCR session.
     *
     * @param filepath file path
     * @param session  jcr session
     * @throws ApplicationException application exception
     */
    public static Document Open(String filepath, Session session)
            throws ApplicationException {
        Document document;

        try {
            document = getDocumentFromXmlPath(filepath, session);
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        }

        return document;
    }

    /**
     * Reads the XML file at the given path into a
     * {@code org.w3c.dom.Document} object using a service user session.
     *
     * @param filepath   XML file path
     * @param repository Sling repository object as a service
     * @return Document object instance of {@code
     * org.w3c.dom.Document} Or {@code null}
     * @throws RepositoryException repository exception
     */
    private static Document getDocumentFromXmlPath(String filepath,
            SlingRepository repository) throws RepositoryException {

        //Log in as the service user
        try (ClosableState loggedInState = new ClosableState(
                "fmdita-serviceuser", repository, null)) {

            Session session = loggedInState.getSession();
            return getDocumentFromXmlPath(filepath, session);
        }
    }

    /**
     * Any failure is logged and gives null, so callers must check for null.
     */
    private static Document getDocumentFromXmlPath(String filepath,
            Session session) {
        Document doc;
        try {

            Node node = getDataNodeFromPath(filepath, session);
            InputStream input = node.getProperty("jcr:data").getBinary()
                    .getStream();

            // The parser comes from the profile of the node, so the document is parsed with that
            // profile's schema.
            DomParser parser = ProfileService.getProfileByPath(node).schema
                    .getParser();

            doc = parser.parse(input);
            // normalize merges adjacent text nodes so later DOM reads see one text node per run.
            doc.getDocumentElement().normalize();

        } catch (Exception e) {
            doc = null;
            log.warn("Error: ", e);
        }

        return doc;
    }

    /**
     * Prefers the original rendition's content node; if that lookup fails, falls back to the
     * asset's own jcr:content.
     */
    private static Node getDataNodeFromPath(String nodepath, Session session)
            throws ApplicationException {
        Node node = null;
        try {
            try {
                node = session.getNode(nodepath + "/jcr:content/renditions/original/jcr:content");
            } catch (Exception e) {
                node = session.getNode(nodepath + "/" + "jcr:content");
            }
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        }
        return node;
    }
}
