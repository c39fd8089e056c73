/*
 * Builds and holds the XML catalog setup that a profile's parsers validate against. execute makes
 * a new local folder named after the profile id and hands each listed repository catalog to
 * ProfileUtils to get a local catalog URI. It then merges those URIs into one group catalog, can
 * add a system catalog built from the files in that folder, and sets the resolver. getParser and
 * getSaxParser need that resolver and fail with SAXException until it exists. A use count decides
 * when cleanUp deletes the folder, and buildFromNode and serializeToNode keep the catalog list,
 * flag, folder and errors on a repository node named schema.
 */
package com.adobe.fmdita.profiles;

import com.adobe.guides.core.exception.ApplicationException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.xerces.util.XMLCatalogResolver;
import org.xml.sax.SAXException;

public class SchemaContext {


    public static final String FOLDER = "folder";

    /**
     * Repository paths of catalog files. execute trims each entry and skips blank ones, and the
     * array contents, together with syscatalog, feed hash().
     */
    public String catalogs[];

    public boolean syscatalog;

    /**
     * Set only by a successful execute and dropped by cleanUp. It is transient, and getResolver
     * reports a null value as a SAXException.
     */
    public transient CatalogResolver catalogResolver = null;

    private String folder = null;

    /**
     * Collects a message from each step that fails, with no separators. execute never throws, so
     * this is the only place a caller can learn why the resolver is missing.
     */
    public String errors = "";

    private Integer hashCode;

    /**
     * Starts at -1, and execute sets it to 1. For example, execute followed by one addDependent
     * gives 2, and two removeDependent calls then bring it to 0, which runs cleanUp.
     */
    public int dependencyCount = -1;

    public boolean isBuilt = false;

    /**
     * Computed once and cached, so later changes to catalogs or syscatalog do not change the value
     * returned.
     */
    public Integer hash() {
        if(hashCode == null) {
            hashCode = Objects.hash(Arrays.deepHashCode(catalogs), syscatalog);
        }
        return hashCode;
    }

    /**
     * Each call returns a new validating DOM parser tied to the current resolver. It throws
     * SAXException if execute has not produced a resolver.
     */
    @JsonIgnore
    public DomParser getParser() throws SAXException,ParserConfigurationException {
        DomParser parser = new DomParser();
        XMLCatalogResolver resolver = getResolver();
        parser.setValidating(resolver);
        return parser;
    }

    /**
     * Needs no resolver, so it works even when execute failed or never ran.
     */
    @JsonIgnore
    public DomParser getNonValidatingParser() throws ParserConfigurationException {
        DomParser parser = new DomParser();
        parser.setNonValidating();
        return parser;
    }

    @JsonIgnore
    public SaxParser getSaxParser() throws SAXException,ParserConfigurationException {
        SaxParser parser = new SaxParser();
        XMLCatalogResolver resolver = getResolver();
        parser.setValidating(resolver);
        return parser;
    }

    @JsonIgnore
    public XMLCatalogResolver getResolver() throws SAXException {
        if(catalogResolver == null)
            throw new SAXException("Resolver has not been set. Check the profile properties");
        return catalogResolver;
    }

    public void execute(String root, String profileId, Session session) {

        // The count and the built flag are set before any step that can fail, so they hold even
        // when the steps below fail.
        dependencyCount = 1;
        isBuilt = true;

        try {
            List<URI> processed_list = new ArrayList<URI>();
            
            String dirName = new StringBuilder("schema-").append(profileId).toString();
            // Files.createDirectory throws if the folder already exists. That lands in the outer
            // catch, and folder and resolver stay unset.
            File localBaseDir = Files.createDirectory(Paths.get(root).resolve(dirName)).toFile();
            folder = localBaseDir.getAbsolutePath();
            for(int i=0; i< catalogs.length; i++) {
                String catalog = catalogs[i].trim();
                URI catalogURI = null;
                if(catalog.length() != 0) {
                    try {
                        Node node = session.getNode(catalog);
                        // A catalog node that cannot be read or processed is noted in errors and
                        // skipped, so the remaining catalogs still load.
                        catalogURI = ProfileUtils.preProcessCatalog(node, localBaseDir.toURI());
                        processed_list.add(catalogURI);
                    } catch (Exception ex) {
                       this.errors += String.format("Failed to process catalog %s - skipping it %s", catalog, ex);
                    }
                }
            }

            // With no usable catalog the method stops here, so catalogResolver keeps its earlier
            // value, which is null on a fresh context.
            if (processed_list.isEmpty()) {
                this.errors += "No valid catalog entry found";
                return;
            };

            URI group_catalog = ProfileUtils.generateGroupCatalog(
                processed_list.toArray(new URI[processed_list.size()]),
                localBaseDir.toURI());

            URI globalCatalogURI = null;
            
            if (syscatalog) {
                try {
                    // A null extension filter with recursion on lists every file under the folder,
                    // whatever its type.
                    Collection<File> files = FileUtils.listFiles(localBaseDir, null, true);
                    globalCatalogURI = ProfileUtils.generateSystemCatalog(files, localBaseDir.toURI());            
                    processed_list.add(0, globalCatalogURI);
                } catch ( Exception ex) {
                    this.errors += String.format("Failed to generate system catalog for %s - skipping it %s", localBaseDir, ex);
                }
            }

            
            
            // The group catalog always comes first. If building the system catalog failed, the
            // resolver falls back to the group catalog alone.
            if (syscatalog && globalCatalogURI!=null){
                catalogResolver = new CatalogResolver(new String[]{group_catalog.toString(), 
                    globalCatalogURI.toString()}, true);
            }else{
                catalogResolver = new CatalogResolver(new String[]{group_catalog.toString()}, true);
            }

        } catch(Exception ex) {
            this.errors += ex;
        }

    }

    public void addDependent(Profile profile) {
        dependencyCount++;
        profile.schema =  this;
    }

    public void removeDependent() {
        dependencyCount--;
        if (dependencyCount == 0)
            cleanUp();
    }

    public void buildFromNode( Node node ) throws ApplicationException {
        try {
            // catalogs, syscatalog and errors are required, and folder is optional. A missing
            // required property becomes an ApplicationException. The resolver is not rebuilt here,
            // so parsers need a later execute.
            catalogs = ProfileUtils.convertToArray(node.getProperty("catalogs").getValues());
            syscatalog = node.getProperty("syscatalog").getBoolean();

            if (node.hasProperty(SchemaContext.FOLDER))
                folder = node.getProperty(SchemaContext.FOLDER).getString();

            errors = node.getProperty("errors").getString();

        } catch (Exception e) {
            throw new ApplicationException("Failed to build schema context from node", e);
        } 
    }

    void serializeToNode(Node root) throws ApplicationException {

        try {

            Node node = JcrUtils.getOrAddNode(root, "schema");

            node.setProperty("catalogs", catalogs);
            node.setProperty("syscatalog", syscatalog);

            // folder is null before execute and after cleanUp. Setting a null value removes the
            // property in JCR, which matches the optional read in buildFromNode.
            node.setProperty(SchemaContext.FOLDER, folder);
            node.setProperty("errors", errors);

            node.getSession().save();
        }catch(Exception ex) {
            throw new ApplicationException("Failed to serialize to node", ex);
        }
    }

    public void cleanUp() {
        try {
            // Does nothing when no folder is recorded, so a second call has no effect. The
            // resolver is cleared only together with the folder.
            if(folder != null && folder.trim().length() > 0) {

                ProfileUtils.cleanUp(folder);
                folder = null;
                if(catalogResolver != null)
                    catalogResolver = null;
            }
        } catch ( Exception ex) {
            this.errors += ex;
        }

    }

    public String getFolder() {
        return folder;
    }


}
