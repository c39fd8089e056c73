/*
 * Holds the settings of one DITA-OT installation used for publishing, moves them to and from a
 * repository node, and prepares the installation on disk. buildFromNode and serializeToNode read
 * and write the public settings on a "ditaot" node. execute either unzips a DITA-OT archive from
 * the repository into a new folder under root or uses an existing disk copy, then builds
 * com.adobe.fmdita.schema and com.adobe.fmdita.system plugins from the selected catalogs and links
 * them into the DITA-OT start catalogs. Profiles share one context through addDependent and
 * removeDependent, and the last removal runs cleanUp, which deletes the extracted folder or
 * removes the catalog links and plugins. Failures inside execute and cleanUp are appended to
 * errors rather than thrown.
 */
package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.utils.PublishUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DitaOtContext represents an extracted or zip repository of DITA-OT,  the build contexts and any errors
 */
public class DitaOtContext {

    /**
     * Ids put on the nextCatalog elements this class inserts, so cleanUp can find and remove
     * exactly those entries later.
     */
    private static final String SYSCATALOG_ID = "syscatalog";
    private static final String GROUPCATALOG_ID = "groupcatalog";
    private static final String CATALOG_ATTRIBUTE = "catalog";

    private static final String NEXT_CATALOG_ELEMENT = "nextCatalog";

    /**
     * These match any element with the given id anywhere in the catalog document, whatever its
     * element name or depth.
     */
    private static final String SYSCATALOG_ID_XPATH = "//*[@id='" + SYSCATALOG_ID + "']";
    private static final String GROUPCATALOG_XPATH = "//*[@id='" + GROUPCATALOG_ID + "']";

    /**
     * Prefix of the per-profile extraction folder; execute adds a further "-" before the profile
     * id, so profile "p1" gets a folder named "ditaot--p1".
     */
    private static final String DITAOT_TEMPFOLDER_PREFIX = "ditaot-";
    private static final String DITA_OT_FOLDER = "DITA-OT";

    /**
     * Name of the optional extractPath property; buildFromNode reads it only when the node has it.
     */
    public static final String EXTRACT_PATH = "extractPath";

    public long timeout;
    public String buildXML;
    public String[] envVars;
    public String antScript;

    public String pdfArgs;
    public String siteArgs;
    
    /**
     * Disk folder that contains the DITA-OT folder; set by execute, null before that and again
     * after cleanUp succeeds.
     */
    public String extractPath = null;

    /**
     * Temp path as configured, possibly with placeholders; execute expands it into tempPath and
     * falls back to root/ditamaps when the result is blank.
     */
    public String temppath;
    public String tempPath;
    public boolean overwrite;
    /**
     * Plugins folder relative to the DITA-OT folder; both plugin folders this class creates go
     * under it.
     */
    public String plugins;
    /**
     * With overwrite set, the repository path of the DITA-OT zip; otherwise the disk folder of an
     * existing copy, which execute uses directly as extractPath.
     */
    public String zip;
    /**
     * Asks for a system catalog as well; it only takes effect when at least one catalog was given.
     */
    public boolean syscatalog;
    public String[] catalogs;
    private String[] libs = null;
    // errors that may have occurred while the context was being built
    public String errors = "";
    /**
     * Cached result of hash, reused only while overwrite is true.
     */
    private Integer hashCode;
    /**
     * Number of users of this context: -1 until execute sets it to 1, then each addDependent adds
     * one and each removeDependent takes one away.
     */
    public int dependencyCount = -1;

    /**
     * Set at the start of execute, so it is true even if preparation then fails.
     */
    public boolean isBuilt = false;
    /**
     * Insert position for the group catalog entry: the first nextCatalog child of the root catalog
     * element.
     */
    public static final String CUSTOM_CATALOG_XPATH = "/catalog/" + NEXT_CATALOG_ELEMENT + "[1]";
    /**
     * Start catalog inside the DITA-OT folder; execute also checks the older root-level location
     * below and patches whichever of the two exist.
     */
    public static final String START_CATALOG_PATH = "plugins/org.dita.base/catalog-dita.xml";
    public static final String OLD_START_CATALOG_PATH = "catalog-dita.xml";
    /**
     * Plugin folders that execute creates under the plugins folder and cleanUp deletes.
     */
    public static final String FMDITA_SCHEMA_PLUGIN= "com.adobe.fmdita.schema";
    public static final String FMDITA_SYSTEM_PLUGIN = "com.adobe.fmdita.system";
	/**
	 * Folder under root used as tempPath when the configured temp path expands to nothing.
	 */
	public static final String DITAMAP_TEMP_FOLDER_PREFIX = "ditamaps";

    /**
     * Returns a key for sharing this context, or null when it must not be shared. With overwrite
     * the hash is computed once and cached, so later field changes do not alter it. Array fields
     * go through Arrays.deepHashCode, so arrays with equal contents hash alike even when they are
     * different instances. plugins, extractPath and errors are not part of the key.
     */
    public Integer hash(){
        if (overwrite) {
            if (hashCode == null) {
                hashCode = Objects.hash(Arrays.deepHashCode(catalogs),
                        Arrays.deepHashCode(libs),
                        syscatalog,
                        zip,
                        overwrite,
                        temppath,
                        siteArgs,
                        pdfArgs,
                        antScript,
                        Arrays.deepHashCode(envVars),
                        buildXML,
                        timeout);
            }
            return hashCode;
        }
        // Without overwrite, a non-empty catalogs list gives no key; otherwise the hash is
        // recomputed on every call.
        if (catalogs != null && catalogs.length > 0){
            return null;
        }
        hashCode = Objects.hash(Arrays.deepHashCode(catalogs),
                Arrays.deepHashCode(libs),
                syscatalog,
                zip,
                overwrite,
                temppath,
                siteArgs,
                pdfArgs,
                antScript,
                Arrays.deepHashCode(envVars),
                buildXML,
                timeout);
        return hashCode;
    }

    /**
     * Read DITA-OT context from node
     * @param node
     * @throws ApplicationException
     */
    public void buildFromNode(Node node) throws ApplicationException {
        // Every property except libs and extractPath is required; a missing one makes getProperty
        // throw, and that is wrapped as ApplicationException.
        try {
            timeout = node.getProperty("timeout").getLong();
            pdfArgs = node.getProperty("pdfArgs").getString();
            siteArgs = node.getProperty("siteArgs").getString();
            buildXML = node.getProperty("buildXML").getString();
            antScript = node.getProperty("antScript").getString();
            temppath = node.getProperty("temppath").getString();
            zip = node.getProperty("zip").getString();
            overwrite = node.getProperty("overwrite").getBoolean();
            syscatalog = node.getProperty("syscatalog").getBoolean();
            // envVars and catalogs must be stored as multi-valued properties, since getValues
            // fails on a single-valued one.
            envVars = ProfileUtils.convertToArray(node.getProperty("envVars").getValues());
            catalogs = ProfileUtils.convertToArray(node.getProperty("catalogs").getValues());
            Property libProp = NodeUtils.getPropertyIfExists(node, "libs");
            // A missing libs property becomes an empty array rather than null, so later code
            // always sees an array.
            libs = libProp == null ? new String[]{} : ProfileUtils.convertToArray(libProp.getValues());
            plugins = node.getProperty("plugins").getString();
            errors = node.getProperty("errors").getString();
            if (node.hasProperty(EXTRACT_PATH)) {
            	extractPath = node.getProperty("extractPath").getString();
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to build dita ot context from node", e);
        }
    }

    /**
     * Stores DITA-OT context to node
     * @param root
     */
    void serializeToNode(Node root) throws ApplicationException {
        try {
            // Creates the ditaot child on first save and overwrites its properties afterwards.
            // tempPath, dependencyCount and isBuilt are not stored; only execute sets them. Saving
            // the session also persists any other pending changes in it.
            Node node = JcrUtils.getOrAddNode(root, "ditaot");
            node.setProperty("timeout", timeout);
            node.setProperty("pdfArgs", pdfArgs);
            node.setProperty("siteArgs", siteArgs);
            node.setProperty("buildXML", buildXML);
            node.setProperty("antScript", antScript);
            node.setProperty("temppath", temppath);
            node.setProperty("zip", zip);
            node.setProperty("overwrite", overwrite);
            node.setProperty("syscatalog", syscatalog);
            node.setProperty("envVars", envVars);
            node.setProperty("catalogs", catalogs);
            node.setProperty("libs", libs);
            node.setProperty("plugins", plugins);
            node.setProperty("extractPath", extractPath);
            node.setProperty("errors", errors);
            node.getSession().save();
        } catch (Exception e) {
            throw new ApplicationException("Failed to serialize dita ot context to node", e);
        }
    }

    /**
     * Undoes what execute did on disk. With overwrite the whole extracted folder is deleted.
     * Otherwise the folder was not created here, so only the two inserted catalog entries and the
     * two generated plugin folders are removed. Errors are appended to errors instead of thrown,
     * so removeDependent does not fail because of cleanup.
     */
    public void cleanUp() {
        try {
            if (overwrite) {
                // remove the temp folder the DITA-OT zip was extracted into
                if (extractPath != null && extractPath.trim().length() > 0) {
                    ProfileUtils.cleanUp(extractPath);
                    extractPath = null;
                }
            } else {
                //remove bindings in DITA-OT custom catalogs
                String ditaotDir = FilenameUtils.concat(extractPath, DITA_OT_FOLDER);
                // Unlinking and plugin removal happen only if this start catalog exists; otherwise
                // extractPath keeps its value.
                File catalogDita = new File(FilenameUtils.concat(ditaotDir, START_CATALOG_PATH));
                if (catalogDita.exists()) {
                    Document document = ProfileUtils.parse(catalogDita.toURI());
                    XPath xPath = XPathFactory.newInstance().newXPath();
                    {
                        String expression = GROUPCATALOG_XPATH;
                        // Each matched element is removed from its own parent, wherever in the
                        // catalog it was inserted.
                        NodeList nodes = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);
                        if (nodes != null) {
                            for (int i = 0; i < nodes.getLength(); i++)
                                nodes.item(i).getParentNode().removeChild(nodes.item(i));
                        }
                    }
                    {
                        String expression = SYSCATALOG_ID_XPATH;
                        NodeList nodes = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);
                        if (nodes != null) {
                            for (int i = 0; i < nodes.getLength(); i++)
                                nodes.item(i).getParentNode().removeChild(nodes.item(i));
                        }
                    }
                    // The edited DOM is written back over the same file before the plugin folders
                    // are deleted.
                    ProfileUtils.serializeDom(catalogDita.toURI(), document);
                    //remove the plugins created in ditaOTInstallDir/plugins
                    String pluginsDir = FilenameUtils.concat(ditaotDir, plugins);
                    String pluginFolder = FilenameUtils.concat(pluginsDir, FMDITA_SCHEMA_PLUGIN);
                    File file = new File(pluginFolder);
                    if (file.exists())
                        ProfileUtils.cleanUp(pluginFolder);
                    pluginFolder = FilenameUtils.concat(pluginsDir, FMDITA_SYSTEM_PLUGIN);
                    file = new File(pluginFolder);
                    if (file.exists())
                        ProfileUtils.cleanUp(pluginFolder);
                    extractPath = null;
                }
            }
        } catch (Exception e) {
            // Failures build up as text, with no separator between messages.
            errors = errors + e;
        }

    }

    /**
     * Prepares DITA-OT and integrates the configured catalogs into it
     */
    public void execute(String root, String profileId, Session session) {
        // The creating caller counts as the first dependent, and the context is marked built
        // before any step can fail.
        dependencyCount = 1;
        isBuilt = true;
        try {
            //Expand placeholders in the configured temp path
            tempPath = ProfileUtils.expandVars(temppath);
            
            if (tempPath == null || tempPath.trim().length() == 0) {
                tempPath = FilenameUtils.concat(root, DITAMAP_TEMP_FOLDER_PREFIX);
            }
            if (overwrite) {
                //extract the ditaot.zip into temp directory
                String dirName = DITAOT_TEMPFOLDER_PREFIX + "-" + profileId;
                // createDirectory fails if the folder already exists, for instance when the same
                // profile id is prepared twice without cleanUp; the exception ends execute and is
                // recorded in errors.
                Path path = Files.createDirectory(Paths.get(root).resolve(dirName));
                extractPath = path.toString();
                extractDitaOT(session);
            } else {
                // cloned DITA path has already been set
                extractPath = zip;
            }
            // Plain path joins: with extractPath "/tmp/x" and plugins "plugins" this gives
            // /tmp/x/DITA-OT and /tmp/x/DITA-OT/plugins.
            String ditaotDir = FilenameUtils.concat(extractPath, DITA_OT_FOLDER);
            // plugin dir is where plugins go relative to DITA-OT
            String pluginsDir = FilenameUtils.concat(ditaotDir, plugins);
            // collect the start catalogs present in this DITA-OT, current and older location
            List<Pair<Document, URI>> catalogDocs = Arrays.stream(
                    new String[] { START_CATALOG_PATH, OLD_START_CATALOG_PATH })
                    .map(catalogPath -> new File(FilenameUtils.concat(ditaotDir, catalogPath)))
                    .filter(catalogFile -> catalogFile.exists()).map(catalogFile -> {
                        // A catalog that fails to parse is recorded in errors and then dropped by
                        // the filter below, so later steps only see parsed documents.
                        Document document = null;
                        try {
                            document = ProfileUtils.parse(catalogFile.toURI());
                        } catch (Exception ex) {
                            errors = errors + ex;
                        }
                        return new Pair<>(document, catalogFile.toURI());
                    }).filter(pair -> (pair.getKey() != null)).collect(Collectors.toList());
            // preprocess the user selected catalogs into the com.adobe.fmdita.schema plugin
            // user selected catalogs are always path relative to JCR root so use session object
            File fmditaSchemaPlugin = null;
            // The schema plugin is created only when catalogs were selected, and whether it exists
            // also decides whether the system catalog step runs.
            if (catalogs.length > 0) {
                //create fmdita.schema plugin
                fmditaSchemaPlugin = new File(FilenameUtils.concat(pluginsDir, FMDITA_SCHEMA_PLUGIN));
                fmditaSchemaPlugin.mkdirs();
                List<URI> catalogList = new ArrayList<>();
                for (String catalog : catalogs) {
                    try {
                        // Each entry is a repository path read through the session; a missing node
                        // or a processing failure only skips that entry.
                        URI catalogURI = ProfileUtils.preProcessCatalog(session.getNode(catalog),
                                fmditaSchemaPlugin.toURI());
                        catalogList.add(catalogURI);
                    } catch (Exception e) {
                        errors += String.format("Failed to process catalog %s . Skipping it due to %s", catalog, e);
                    }
                }
                // When every entry failed, no group catalog is made, yet the start catalogs are
                // still rewritten below.
                if (catalogList.isEmpty()) {
                    errors += "No valid catalog entry found for integration";
                } else {
                    // create group catalog
                    URI groupCatalog = ProfileUtils.generateGroupCatalog(catalogList.toArray(new URI[catalogList.size()]),
                            fmditaSchemaPlugin.toURI());
                    // add catalog in start catalog of all retrieved documents
                    catalogDocs.forEach(pair -> {
                        // Each start catalog gets a nextCatalog with id groupcatalog pointing at
                        // the generated group catalog, placed before the first existing
                        // nextCatalog so it is tried ahead of DITA-OT's own chained catalogs.
                        Element el = pair.getKey().createElement(NEXT_CATALOG_ELEMENT);
                        el.setAttribute(CATALOG_ATTRIBUTE, groupCatalog.toString());
                        el.setAttribute("id", GROUPCATALOG_ID);
                        try {
                            pair.getKey().getDocumentElement()
                                    .insertBefore(el, getElementPosition(pair.getKey(),CUSTOM_CATALOG_XPATH));
                        } catch (Exception ex) {
                            errors = errors + ex;
                        }
                    });
                }
            }
            // The system catalog is built from the schema plugin's files, so it is skipped when no
            // catalogs were given even if syscatalog is set.
            if (syscatalog && fmditaSchemaPlugin != null){
                try {
                    //create system catalog
                    File fmditaSystemPlugin = new File(FilenameUtils.concat(pluginsDir, FMDITA_SYSTEM_PLUGIN));
                    fmditaSystemPlugin.mkdirs();
                    // Every file under the schema plugin folder, searched recursively with no
                    // extension filter, feeds the system catalog.
                    URI systemCatalog = ProfileUtils.generateSystemCatalog(FileUtils.listFiles(fmditaSchemaPlugin, null, true),
                            fmditaSystemPlugin.toURI());
                    // add catalog in start catalog of all retrieved documents
                    catalogDocs.forEach(pair -> {
                        Element el = pair.getKey().createElement(NEXT_CATALOG_ELEMENT);
                        el.setAttribute(CATALOG_ATTRIBUTE, systemCatalog.toString());
                        el.setAttribute("id", SYSCATALOG_ID);
                        // Inserted before the root's second child. If the root's children are a
                        // whitespace text node, then groupcatalog, then DITA-OT's entries, the
                        // system entry lands just before groupcatalog and is therefore tried
                        // first.
                        pair.getKey().getDocumentElement().insertBefore(el,
                                pair.getKey().getDocumentElement().getFirstChild().getNextSibling());
                    });
                } catch (Exception e){
                    errors+="Unable to generate system catalog due to "+e;
                }
            }

            // persist updated dom in local FS if catalogs or syscatalogs have been set
            if (syscatalog || catalogs.length > 0) {
                // With syscatalog set but no catalogs, the documents are unchanged but still
                // written back.
                catalogDocs.forEach(pair -> {
                    try {
                        ProfileUtils.serializeDom(pair.getValue(), pair.getKey());
                    } catch (Exception ex) {
                        errors = errors + ex;
                    }
                });
            }
        } catch (Exception e){
            errors = errors + e;
        }
    }

    /**
     * Returns the reference node for insertBefore. If nothing matches and the root element has
     * only one child, the fallback is null, and insertBefore then appends the new entry at the end
     * of the root.
     */
    private org.w3c.dom.Node getElementPosition(Document document, String xpath) throws XPathExpressionException {
        // node matched by xpath, or the second child of the root element when nothing matches
        XPath xPath = XPathFactory.newInstance().newXPath();
        org.w3c.dom.Node node = (org.w3c.dom.Node) xPath.compile(xpath).evaluate(document, XPathConstants.NODE);
        if (node == null)
            node = document.getDocumentElement().getFirstChild().getNextSibling();
        return node;
    }

    /**
     * Registers the profile as a dependent of this DITA-OT context
     *
     * @param profile
     */
    public void addDependent(Profile profile) {
        // Also points the profile at this context; each call should be matched by one
        // removeDependent.
        dependencyCount++;
        profile.ditaot = this;
    }

    /**
     * decrement dependency count and clean up when no profile depends on this context any more
     */
    void removeDependent() {
        // Cleanup runs only on the exact step to zero; further calls take the count negative
        // without cleaning up again.
        dependencyCount--;
        if (dependencyCount == 0) {
            cleanUp();
        }
    }

    /**
     * Expands environment variables and system properties in extractPath, empties or creates that
     * folder, then unzips the repository file named by zip into it. The expanded path is used only
     * here; extractPath itself keeps its unexpanded value. Any failure is rethrown as
     * ApplicationException with the cause only in the message text.
     */
    private void extractDitaOT(Session session) throws ApplicationException {
        String ditaOTZipRepoPath = zip;
        String diskDitaOTDirectory = extractPath;

        PublishUtils publishUtils = PublishUtils.getInstance();

        //Expand environment variables and system properties in the path
        diskDitaOTDirectory = publishUtils.expandEnvironmentVars(diskDitaOTDirectory, null);
        diskDitaOTDirectory = publishUtils.expandSystemProperties(diskDitaOTDirectory);

        try {
            File tempObj = new File(diskDitaOTDirectory);

            if (tempObj.exists()) {
                // Existing content is deleted first, so the unzip starts from an empty folder.
                FileUtils.deleteDirectory(tempObj);
            }
            tempObj.mkdirs();
            
            // The zip bytes come from the binary jcr:data of the file's jcr:content node;
            // try-with-resources closes the stream even when unzipping fails.
            Node node = session.getNode(NodeUrlUtil.appendJCRContent(ditaOTZipRepoPath));
            try (InputStream input = node.getProperty("jcr:data").getBinary().getStream()) {
                MiscUtils.unZip(input, diskDitaOTDirectory);
            }
        } catch (Exception e) {
            throw new ApplicationException(String.format("Failed to extract DITA-OT from %s due to %s", diskDitaOTDirectory, e));
        }
    }

	public String[] getLibs() {
		return libs;
	}

	public void setLibs(String[] libs) {
		this.libs = libs;
	}
}
