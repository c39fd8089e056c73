/*
 * Copies template resources into a target path when a static flag is on. A fixed library folder is
 * copied to a "konnect" child of the target. Then each .vm or .VM dam:Asset under the copy that
 * has a jcr:content child gets a fresh UUID, and titles taken from its file name.
 * setupDefaultTemplates checks the flag before copying, copyTemplateResources does the copy and
 * reports whether it happened, and updateIdForKonnectTemplates runs the JCR-SQL2 query and saves.
 * Two static helpers combine the flag with a .vm extension test.
 */
package com.adobe.aem.guides.service;

import com.adobe.fmdita.common.NodeUrlUtil;

import java.util.UUID;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service(KonnectResInstallService.class)
@Properties(
        {@Property(name = "service.description", value = "Konnect Setup Resources"),
                @Property(name = "service.vendor", value = "Adobe"), @Property(name = "process.label",
                value = "Konnect Setup Resources")})
public class KonnectResInstallService {


    private static final Logger log = LoggerFactory.getLogger(KonnectResInstallService.class);

    @Reference
    SlingRepository repository;

    // Public, mutable and static, so it is shared by all instances and by the static helpers; it
    // starts true, and setting it false turns off both the setup and the template check.
    public static boolean isKonnectEnabled = true;

    public boolean isKonnectEnabled() {
        Boolean val=isKonnectEnabled;

        log.debug("External data source is enabled or not {} ",val );
        return val;
    }

    public void setupDefaultTemplates(Session session, String templatePath){
        if( !isKonnectEnabled() ) {
            return;
        }

        copyTemplateResources(session, templatePath);
    }

    public boolean copyTemplateResources(Session session, String targetPath){
        boolean copyResult = false;

        log.info("Copying konnect template resources and settings");

        // Resources land in a child named konnect under targetPath.
        String resourcesTargetPath= NodeUrlUtil.appendPath(targetPath, "konnect" );

        try {
                // The copy only runs when the library folder exists and the destination does not,
                // so a repeat call leaves the existing copy alone and returns false.
                if (session.nodeExists("/libs/fmdita/konnect/") && !session.nodeExists(resourcesTargetPath)) {

                    log.info("Copying konnect resources start");
                    Workspace workspace = session.getWorkspace();
                    workspace.copy("/libs/fmdita/konnect/", resourcesTargetPath);
                    log.info("Copying konnect resources end");
                    // The ID update works only on the freshly copied tree and also saves the
                    // session.
                    updateIdForKonnectTemplates(session, session.getWorkspace()
                            .getQueryManager(), resourcesTargetPath);
                    copyResult = true;
                }
        } catch (ItemExistsException e) {
            log.info("Node already present at target location. Please compare the node manually",e);
        } catch (RepositoryException e) {
            log.info("Error in copying node. Please check or contact support",e);
        }

        return copyResult;
    }


    public void updateIdForKonnectTemplates(Session session, QueryManager queryManager,String folderPath) throws RepositoryException {
        try {
            String sqlStatementPrefix = "SELECT * FROM [dam:Asset] WHERE ISDESCENDANTNODE([";
            String sqlStatementSuffix = "]) AND (" + "Name() LIKE '%.vm' OR Name() LIKE '%.VM'" + ")";
            // For folderPath "/content/x/konnect" the query selects dam:Asset nodes under
            // /content/x/konnect whose name ends in ".vm" or ".VM".
            String selectQuery = sqlStatementPrefix + folderPath + sqlStatementSuffix;
            log.debug("search query  {}",selectQuery);

            Query query = queryManager.createQuery(selectQuery, Query.JCR_SQL2);
            QueryResult queryResults = query.execute();
            if (queryResults != null) {
                NodeIterator resultNodes = queryResults.getNodes();
                while (resultNodes.hasNext()) {
                    Node node = resultNodes.nextNode();
                    // Assets without a jcr:content child are passed over. For the rest, the file
                    // name without its extension becomes both fmditaTitle and the metadata
                    // dc:title, so "intro.vm" gives "intro". A jcr:content without a metadata
                    // child makes getNode throw, which ends the loop through the catch below.
                    if(node.hasNode("{http://www.jcp.org/jcr/1.0}content")) {
                        if (node.getNode("{http://www.jcp.org/jcr/1.0}content") != null) {
                            Node jcrContentNode = node.getNode("{http://www.jcp.org/jcr/1.0}content");
                            jcrContentNode.setProperty("fmditaUniqueID", getNewId());
                            jcrContentNode.setProperty("fmditaTitle", FilenameUtils.getBaseName(node.getPath()));
                            Node metadataNode = jcrContentNode.getNode("metadata");
                            metadataNode.setProperty("dc:title", FilenameUtils.getBaseName(node.getPath()));
                        }
                    }


                }
            }
        } catch (RepositoryException e) {
            // Query and property failures are logged rather than rethrown, and any remaining
            // results are not processed.
            log.warn("unable to execute search templates query for folder {}",folderPath,e);
        }finally {
            // The finally saves whatever was set before a failure; an exception from the save
            // itself propagates through the throws clause.
            session.save();
        }

    }

    public String getNewId() {
        // Each call gives a new random UUID string, so each copied template gets its own ID.
        return UUID.randomUUID().toString();
    }

    public static boolean isKonnectEnabledAndCurrentFileVmTemplate(String xmlpath) {
        // Reads the static field directly rather than the instance method, so no service instance
        // is needed.
        if (KonnectResInstallService.isKonnectEnabled && KonnectResInstallService.isVMTemplate(xmlpath)) {
            return true;
        }
        return false;
    }

    public static boolean isVMTemplate(String xmlpath) {
        // The comparison ignores case, so "a.VM" and "a.vm" both match; a path with no extension
        // yields "" and does not match.
        return FilenameUtils.getExtension(xmlpath).equalsIgnoreCase("vm");
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // Clears the field only when the service being unbound is the one held, so a late unbind
        // after a rebind keeps the new reference.
        if (this.repository == repository) {
            this.repository = null;
        }
    }
}
