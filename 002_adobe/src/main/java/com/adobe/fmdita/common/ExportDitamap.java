/*
 * Exports a DITA map and every repository file it depends on into a fresh folder on disk, along
 * with the schema files its parsers resolved. execute builds the folder, then
 * extractFullDependencies walks the map breadth-first, reading each DITA document at its current
 * version or at the version a baseline pins. That walk also gathers referenced files, images and
 * schema locations. The files are then written under one common root: they can keep their relative
 * layout, be flattened into one folder with deduplicated names, or in UUID mode be named by UUID,
 * with href, conref and DOCTYPE system identifiers rewritten to match. generateFileList then turns
 * the exported tree into a map of relative paths to open streams.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.BaselineUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.profiles.CatalogResolver;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.Profile;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.uuid.InputStreamReader;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

public class ExportDitamap {

    /**
     * Repository session used for every node lookup, version read and UUID lookup in the export.
     */
    private final Session session;
    private final String ditamapPath;
    /**
     * Null means each file is read at its current path; otherwise getRefVersionsFromBaseline maps
     * files to the version nodes this baseline pins.
     */
    private final String baseline;
    /**
     * When set, all files are written straight into the content folder using names from
     * uniqueNameMap instead of their repository folder layout.
     */
    private final boolean flatFS;
    /**
     * Passed with baseline to BaselineUtils.getBaselineNode to find the baseline node.
     */
    private final boolean isName;
    private final boolean useFilename;
    private static final Logger LOG = LoggerFactory.getLogger(ExportDitamap.class);

    /**
     * Leaves flatFS, isName and useFilename false, so the layout mirrors the repository and UUID
     * mode names files by UUID.
     */
    public ExportDitamap(String ditamapPath, String baseline, Session session) {
        this.ditamapPath = ditamapPath;
        this.session = session;
        this.baseline = baseline;
        this.flatFS = false;
        this.isName = false;
        this.useFilename = false;
    }

    public ExportDitamap(String ditamapPath, String baseline, Session session, boolean flatFS) {
        this.ditamapPath = ditamapPath;
        this.session = session;
        this.baseline = baseline;
        this.flatFS = flatFS;
        this.isName = false;
        this.useFilename = false;
    }
    
    public ExportDitamap(String ditamapPath, String baseline, Session session, boolean flatFS, boolean isName) {
        this.ditamapPath = ditamapPath;
        this.session = session;
        this.baseline = baseline;
        this.flatFS = flatFS;
        this.isName = isName;
        this.useFilename = false;
    }

    /** useFilename: in UUID mode the files keep their own names instead of their UUIDs. */
    public ExportDitamap(String ditamapPath, String baseline, Session session, boolean flatFS, boolean isName, boolean useFilename) {
        this.ditamapPath = ditamapPath;
        this.session = session;
        this.baseline = baseline;
        this.flatFS = flatFS;
        this.isName = isName;
        this.useFilename = useFilename;
    }

    /**
     * Returns the export folder, which holds "dtd" for schema files and "content" for the exported
     * files. The folder is left on disk for the caller, and is deleted only when a
     * RepositoryException escapes.
     */
    public Path execute() throws RepositoryException, IOException {

        String fileName = FilenameUtils.getBaseName(ditamapPath);
        // Converted to a String before formatting, so MessageFormat inserts the millisecond value
        // as is, without digit grouping, giving names like "mapexport_guide_<millis>".
        String timeStamp = Long.toString(new Timestamp(System.currentTimeMillis()).getTime());
        String folderName = MessageFormat.format("mapexport_{0}_{1}", fileName, timeStamp);
        // createDirectory throws if the folder already exists. The fresh folder is then deleted
        // and rebuilt by mkdirs below; a failed delete is only logged.
        File tempDir = Files.createDirectory(Paths.get(UtilConstants.SLING_HOME).resolve(folderName)).toFile();
        try {
            if (tempDir.exists()) {
                org.apache.commons.io.FileUtils.deleteDirectory(tempDir);
            }
        } catch (IOException ex) {
            LOG.warn("Unable to delete directory {} completely. May result in incorrect output", tempDir.getAbsolutePath(), ex);
        }
        tempDir.mkdirs();

        try {
            // Loads the rendition tables that extractFileToDisk later reads to pick image
            // renditions, so this must run before the extraction.
            RenditionMapping.initializeMap(session);
            File schema = new File(FilenameUtils.concat(tempDir.getAbsolutePath(), "dtd"));
            File content = new File(FilenameUtils.concat(tempDir.getAbsolutePath(), "content"));
            schema.mkdirs();
            content.mkdirs();

            final Profile docProfile = ProfileService.getProfileByPath(ditamapPath, session);
            final Node profileNode = session.getNode("/var/dxml/profiles/" + docProfile.id);
            final CatalogResolver resolver = docProfile.schema.catalogResolver;
            // The profile's schema folder in the repository; schema system identifiers are made
            // relative to it when copied and rewritten.
            final String oldbasedtdpath = profileNode.getNode("schema").getProperty("folder").getString();
            final String newbasedtdpath = schema.getAbsolutePath();

            // Fills the content folder, and the schema folder, as a side effect; IOExceptions are
            // logged inside rather than thrown.
            extractFullDependencies(ditamapPath, content.getAbsolutePath(), baseline, schema, newbasedtdpath, oldbasedtdpath, resolver, session);
            return tempDir.toPath();
        } catch (RepositoryException ex) {
            // Only RepositoryException removes the partial export before rethrowing; other
            // failures leave the folder in place.
            org.apache.commons.io.FileUtils.deleteDirectory(tempDir);
            throw ex;
        }
    }

    /**
     * Each store is a file URI collected by the entity resolver. It is copied to the same relative
     * position under extractpath that it had under basedtdpath, whole directories included.
     * Missing paths are skipped with a warning, and any other failure is logged so the remaining
     * stores are still copied.
     */
    private void extractSchemaToDisk(String basedtdpath, Set<String> stores, File extractpath) {
        stores.stream().forEach(store -> {
            try {
                File path = new File(new URI(store));
                if (path.exists()) {
                    String rel = PathUtils.getRelativePath(basedtdpath, path.getAbsolutePath());
                    File relfile = new File(FilenameUtils.concat(extractpath.getAbsolutePath(), rel));

                    if (path.isDirectory()) {
                        org.apache.commons.io.FileUtils.copyDirectory(path, relfile);
                    } else {
                        org.apache.commons.io.FileUtils.copyFile(path, relfile);
                    }
                } else {
                    LOG.warn("Ignoring {} because it does not exist", path);
                }
            } catch (Exception ex) {
                LOG.error(ex.getMessage());
            }

        });
    }

    /**
     * Walks rootDocument and every DITA file reachable from it, recording each repository path
     * with the version path to read. It then finds the deepest common ancestor folder, copies the
     * schema files, picks output names, and writes every dependency to disk. The order matters:
     * names and the ancestor must be known before any file is written.
     */
    private void extractFullDependencies(final String rootDocument, final String tempPath, final String baselineName, final File schema, final String newbasedtdpath, final String oldbasedtdpath, final CatalogResolver resolver, final Session session) throws RepositoryException {
        // Repository path to node for every dependency; used only to compute the common ancestor.
        Map<String, Node> retList = new HashMap<>();
        // Repository path to the path actually read, which is a version node path when the
        // baseline pins one and the path itself otherwise; its keys are the set of files exported.
        HashMap<String, String> depMap = new HashMap<>();
        // Marks documents already queued, so cyclic or repeated references are parsed once.
        Map<String, Boolean> guard = new HashMap<>();
        ArrayDeque<String> documents = new ArrayDeque<>();
        // The referrerMap maps depList items to a String of semicolon
        // separated absolute file paths to referring documents.
        HashMap<String, String> referrerMap = new HashMap<>();
        // Keyed by version path, so copyFileToDisk can re-encode each DITA file in the encoding it
        // was parsed with.
        HashMap<String, String> encodingMap = new HashMap<>();
        HashMap<String, String> refVersions = new HashMap<>();
        // Output file name per repository path; stays empty in non-UUID mode without flatFS.
        HashMap<String, String> uniqueNameMap = new HashMap<>();
        boolean useBaseline = false;

        try {
			// Any non-null baseline enables reading references from the pinned version instead of
			// parsing them.
			useBaseline = (baseline != null);
            getRefVersionsFromBaseline(refVersions);
        } catch (RepositoryException ex) {
            LOG.error("Failed while getting referenced versions for baseline: {} with error: ", baseline, ex);
            throw ex;
        }

        // Paths referenced by image elements or by object data; these are exported through
        // renditions instead of their raw data.
        Set<String> images = new HashSet<>();
        // File URIs of every DTD or entity the parsers resolved, later copied into the schema
        // folder.
        Set<String> stores = new HashSet<>();
        ProfileCache cache = new ProfileCache();

        // Only the four-argument resolveEntity does work; the other two return null, leaving those
        // lookups to the parser's default handling.
        EntityResolver2 resolver2 = new EntityResolver2() {

            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                return null;
            }

            @Override
            public InputSource getExternalSubset(String name, String baseURI)
                    throws SAXException, IOException {
                return null;
            }

            @Override
            public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
                    throws SAXException, IOException {
                // The catalog resolution is tried first, and its system identifier is recorded so
                // the matching schema file gets exported.
                InputSource entity = resolver.resolveEntity(name, publicId, baseURI, systemId);
                if (entity != null && entity.getSystemId() != null) {
                    stores.add(entity.getSystemId());
                } else {
                    // If the catalog gives no system identifier, systemId is resolved against
                    // baseURI. Example: baseURI "file:/s/dita/topic.dtd" and systemId "mod.ent"
                    // give file "/s/dita/mod.ent".
                    try {
                        File file;
                        if (baseURI != null) {
                            file = new File(new URI(baseURI).resolve(systemId));
                        } else {
                            file = new File(new URI(systemId));
                        }

                        if (!file.exists()) {
                            // Thrown only to reach the catch below, so a missing file is logged
                            // and not recorded.
                            throw new ApplicationException("File does not exist");
                        }

                        stores.add(file.toURI().toString());
                        entity = new InputSource(file.toURI().toString());
                    } catch (Exception ex) {
                        LOG.warn("Ignoring schema file {} due to {}", baseURI + systemId, ex.getMessage());
                    }

                }
                // May be null or the catalog entity without a system id when resolution failed.
                return entity;
            }
        };

        // -- Collect a list of all full dependencies
        documents.add(rootDocument);
        // The root is marked before the loop so a reference back to the map does not enqueue it
        // again.
        guard.put(rootDocument, true);
        ResourceFactory resFac = ResourceFactory.getInstance(session);

        // Breadth-first: references found in each document are appended to the queue, and the loop
        // ends once no new DITA files turn up.
        while (documents.peek() != null) {
            String encoding;
            final String docPath = documents.poll();
            List<Reference> references;

            try {
                final Node docNode = session.getNode(docPath);
                // The resource lookup must succeed; a null resource is turned into an exception so
                // the outer catch logs and skips this document.
                com.adobe.fmdita.uuid.Reference uRef = ReferenceFactory.getInstance().getReference(null, docPath);
                JcrResource res = uRef.accept(resFac);
                if (res == null) {
                    throw new PathNotFoundException("Unable to get resource for " + docPath);
                }
                retList.putIfAbsent(docPath, docNode);
                // With a baseline, a pinned file is read from its version node; otherwise
                // versionPath equals docPath.
                final String versionPath = refVersions.containsKey(docPath) ? refVersions.get(docPath) : docPath;
                depMap.putIfAbsent(docPath, versionPath);
                final DomParser parser = cache.getDomParserFromNode(docNode);
                parser.setEntityResolver(resolver2);
                InputStreamReader reader = new JcrInputStreamReader(session.getNode(versionPath));

                DitaDoc ditaDoc = null;
                // Non-UUID mode reads the node at versionPath directly; UUID mode reads through
                // the resource, passing the Version that owns the pinned node when one is pinned.
                if (!Environment.isUUID()) {
                    ditaDoc = new DitaDoc(reader.read(), parser);
                } else {
                    if (versionPath.equals(docPath)) {
                        ditaDoc = new DitaDoc((res.readResourceAsStream()), parser);
                    } else {
                        ditaDoc = new DitaDoc((res.readVersionAsStream((Version) session.getNode(versionPath).getParent())), parser);
                    }
                }
                encoding = ditaDoc.getEncoding();
                encodingMap.put(versionPath, encoding);

                // For a pinned version the references come from the version's recorded
                // dependencies rather than from parsing, so they match that version. Audio and
                // video are typed DATA and everything else HREF.
                if (useBaseline && !versionPath.equals(docPath)) {
                    references = new ArrayList<>();
                    Version ver = (Version) session.getNode(versionPath).getParent();
                    List<Node> nodes = PostProcessVersion.getReferences(ver, docNode);

                    for (Node node : nodes) {
                        com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, node.getPath());
                        String path = ref.getNode(session).getPath();

                        if (!FileUtils.isVideoFileExtension(path) && !FileUtils.isAudioFileExtension(path)) {
                            references.add(new Reference(path, Reference.ReferenceType.HREF));
                        } else {
                            references.add(new Reference(path, Reference.ReferenceType.DATA));
                        }
                    }
                } else {
                    // Without a pinned version, every reference in the parsed document is used.
                    references = ditaDoc.getReferences(true);
                }

                // -- collect images
                ditaDoc.getReferences(e -> e.getAttribute("class")
                        .contains("topic/image"), false)
                        .stream().forEach(imageRef -> {
                            try {
                                // Only href values of image elements count as images; each is
                                // stored as its resolved repository path, so it can match depMap
                                // keys later.
                                if (imageRef.getType().equals(Reference.ReferenceType.HREF)) {
                                    images.add(PathUtils.getResolvedRelativePath(docNode, imageRef.getValue()));
                                }
                            } catch (Exception ex) {
                                LOG.error("Ignoring image {}. Exception: {}", imageRef.getValue(), ex.getMessage());
                            }
                        });

                ditaDoc.getReferences(e -> e.getAttribute("class")
                        .contains("topic/object"), true)
                        .stream().forEach(videoRef -> {
                            try {
                                // Object elements count through their data attribute, so embedded
                                // media is exported as an image-like asset.
                                if (videoRef.getType().equals(Reference.ReferenceType.DATA)) {
                                    images.add(PathUtils.getResolvedRelativePath(docNode, videoRef.getValue()));
                                }
                            } catch (Exception ex) {
                                LOG.error("Ignoring video {}. Exception: {}", videoRef.getValue(), ex.getMessage());
                            }
                        });
            } catch (Exception ex) {
                // A document that cannot be read or parsed is skipped with no references followed.
                // It may already have been added to retList and depMap above.
                LOG.error("Failed to parse document {}. Exception: {}", docPath, ex.getMessage());
                continue;
            }

            // Key-based and web references have no repository path to follow and are left out of
            // the export.
            references.stream()
                    .filter(reference -> !reference.isKeyBased())
                    .filter(reference -> !PathUtils.isWebUrl(reference.getValue()))
                    .forEach(reference -> {
                        String refValue = PathUtils.getURLWithoutBookmark(reference.getValue());
                        if (StringUtils.isBlank(refValue)) {
                            return;
                        }
                        try {
                            // Decoded with the referring document's own encoding, e.g.
                            // "my%20topic.dita" becomes "my topic.dita".
                            refValue = URLDecoder.decode(refValue, encoding);

                            // Relative values are resolved against the referring document's path.
                            if (!PathUtils.isAbsolutePath(refValue)) {
                                refValue = PathUtils.getAbsolutePath(docPath, refValue);
                            }

                            if (refValue == null) {
                                LOG.warn("Skipping invalid reference {}", reference.getValue());
                                return;
                            }

                            // getNode throws for a missing target, which lands in the
                            // RepositoryException catch before depMap is touched, so missing files
                            // never reach the export list.
                            retList.putIfAbsent(refValue, session.getNode(refValue));
                            final String refVersionPath = refVersions.containsKey(refValue) ? refVersions.get(refValue) : refValue;
                            depMap.putIfAbsent(refValue, refVersionPath);

                            // -- add key(parent, referredNode) to referrerMap
                            int endIndex = (docPath.contains("#")) ? docPath.indexOf("#")
                                    : docPath.length();
                            // Bookmarks are cut off, so "/a/map.ditamap#t1" is recorded as
                            // "/a/map.ditamap".
                            String docPathFile = docPath.substring(0, endIndex);
                            endIndex = (refValue.contains("#")) ? refValue.indexOf("#")
                                    : refValue.length();
                            String refFile = refValue.substring(0, endIndex);

                            // Entries grow as semicolon-joined lists of referrers, and a referrer
                            // already contained in the string is not appended again.
                            if (referrerMap.containsKey(refFile)) {
                                String dependentOf = referrerMap.get(refFile);
                                if (!dependentOf.contains(docPathFile)) {
                                    dependentOf = dependentOf.concat(";");
                                    dependentOf = dependentOf.concat(docPathFile);
                                    referrerMap.put(refFile, dependentOf);
								}
                            } else {
                                referrerMap.put(refFile, docPathFile);
                            }
                            String extension = FilenameUtils.getExtension(refValue).toLowerCase();
                            // Only DITA files are queued for parsing; images and other assets are
                            // exported but not scanned, and the guard keeps each file queued once.
                            if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension) && !guard.containsKey(refValue)) {
                                documents.add(refValue);
                                guard.put(refValue, true);
                            }

                        } catch (RepositoryException ex) {
                            LOG.error("Could not obtain Node reference to {} while collecting full dependencies. {}", refValue, ex.getMessage());
                        } catch (UnsupportedEncodingException ex) {
                            LOG.error("Could not decode href attribute value: {}. {}", refValue, ex.getMessage());
                        }
                    });

        }

        // -- Extract the deepest common ancestor from all dependent resources by comparing
        // -- their node paths
        String commonAncestor;
        try {
            // The common ancestor is stripped from every path to form the layout under the content
            // folder.
            commonAncestor = findDeepestCommonAncestor(retList.values().stream().collect(Collectors.toList()));
        } catch (RepositoryException ex) {
            LOG.error("Could not find common ancestor {}", ex.getMessage());
            // Without a common ancestor nothing is written, not even schema files.
            return;
        }

        // extract schema to disk
        extractSchemaToDisk(oldbasedtdpath, stores, schema);

        // -- Assign unique output file names
        if (!Environment.isUUID()) {
            // Names are compared in lower case, so "Intro.dita" and "intro.dita" collide. depMap
            // is a HashMap, so which file keeps the plain name depends on iteration order.
            if (this.flatFS) {
                Set<String> filenames = new HashSet<>();
                depMap.keySet().forEach(depPath -> {
                    String filename = FilenameUtils.getName(depPath);
                    int counter = 2;
                    // Each retry appends to the previous attempt: a second "intro.dita" becomes
                    // "intro_2.dita", and a third, finding that taken, becomes "intro_2_3.dita". A
                    // name without an extension goes "README", "README2", "README23".
                    while (filenames.contains(filename.toLowerCase())) {
						String extension = FilenameUtils.getExtension(filename);
                        if (!StringUtils.isEmpty(extension)) {
                            filename = FilenameUtils.getBaseName(filename) + "_" + Integer.toString(counter) + "." + extension;
                        } else {
                            filename = FilenameUtils.getBaseName(filename) + Integer.toString(counter);
                        }
                        counter++;
                    }
                    filenames.add(filename.toLowerCase());
                    uniqueNameMap.put(depPath, filename);
                });

            }
        } else {
            // In UUID mode every file is named by its UUID plus its original extension, e.g.
            // "<uuid>.dita". This holds whether or not flatFS is set; with useFilename they keep their own names.
            depMap.keySet().forEach(depPath -> {
                // Every dependency gets an entry here, which is what lets flatFS combined with
                // UUID mode find a name for each file.
                String uuid = UuidUtils.getUUID(depPath, session) + "." + FilenameUtils.getExtension(depPath);
                uniqueNameMap.put(depPath, useFilename ? FilenameUtils.getName(depPath) : uuid);
            });
        }
        
        // -- Copy all resource files to disk
        depMap.keySet().forEach(depPath -> extractFileToDisk(depPath, tempPath, depMap.get(depPath),
                images.contains(depPath), "EXPORTDITAMAP", commonAncestor,
                newbasedtdpath, oldbasedtdpath, resolver, encodingMap, uniqueNameMap, session));

    }

    /**
     * Chooses the stream to export for one dependency, computes its disk path from the layout
     * mode, then hands both to copyFileToDisk. If the content cannot be read, the error is logged
     * and content stays null, so copyFileToDisk fails and logs as well.
     */
    private void extractFileToDisk(String repoPath, String diskRootPath, String versionPath, boolean usedAsImage, String outputType, String commonAncestor, String newbasedtdpath, String oldbasedtdpath, CatalogResolver resolver, HashMap<String, String> encodingMap, HashMap<String, String> uniqueNameMap, Session session) {

        // The default source is the data node of the version path, used for assets and for
        // non-UUID current DITA files.
        String dataPath = PathUtils.getDataNodeFromDAMPath(versionPath);
        InputStream content = null;
        // For images the candidates are checked in order: the original rendition, then the lib
        // mapping, then the app mapping for this mime type and output type. Each later match that
        // exists overrides the earlier ones.
        if (usedAsImage) {
            try {
                String webRendition = versionPath + "/jcr:content/renditions/original/jcr:content";

                if (session.nodeExists(webRendition)) {
                    dataPath = webRendition;
                }
                Node imageNode = session.getNode(repoPath);
                String mimetype = imageNode.getProperty("jcr:content/metadata/dc:format").getString();
                // The mime type is read from the current node at repoPath, while the rendition is
                // looked up under versionPath.
                if (RenditionMapping.remditionMapLibs.containsKey(mimetype)) {
                    HashMap<String, String> outputMap = RenditionMapping.remditionMapLibs.get(mimetype);
                    if (outputMap.containsKey(outputType)) {
                        String customRendition = outputMap.get(outputType);
                        String customRenditionPath = versionPath + "/jcr:content/renditions/" + customRendition + "/jcr:content";
                        if (session.nodeExists(customRenditionPath)) {
                            dataPath = customRenditionPath;
                        }
                    }
                }

                if (RenditionMapping.remditionMapApps.containsKey(mimetype)) {
                    HashMap<String, String> outputMap = RenditionMapping.remditionMapApps.get(mimetype);
                    if (outputMap.containsKey(outputType)) {
                        String customRendition = outputMap.get(outputType);
                        String customRenditionPath = versionPath + "/jcr:content/renditions/" + customRendition + "/jcr:content";
                        if (session.nodeExists(customRenditionPath)) {
                            dataPath = customRenditionPath;
                        }
                    }
                }

                // dataPath may still be the data node if no rendition exists.
                content = session.getNode(dataPath).getProperty("jcr:data").getBinary().getStream();
            } catch (RepositoryException ex) {
                LOG.error("Could not get content while copying file to disk for: " + repoPath, ex);
            }

        } else {

            try {
                String extension = FilenameUtils.getExtension(repoPath).toLowerCase();
                com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, repoPath);
                JcrResource resource = ref.accept(ResourceFactory.getInstance(session));

                // DITA files at a pinned version are read from that Version, through
                // PostProcessVersion or the UUID resource depending on mode.
                if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension)) {
                    if (!versionPath.equals(repoPath)) {
                        Version v = (Version) session.getNode(versionPath).getParent();
                        if (!Environment.isUUID()) {
                            content = PostProcessVersion.getVersion(session.getNode(repoPath), v);
                        } else {
                            content = resource.readVersionAsStream(v);
                        }
                    } else {
                        if (Environment.isUUID()) {
                            content = resource.readResourceAsStream();
                        } else {
                            content = session.getNode(dataPath).getProperty("jcr:data").getBinary().getStream();
                        }
                    }
                } else {
                    // Non-DITA assets that are not used as images always export raw jcr:data from
                    // versionPath.
                    content = session.getNode(dataPath).getProperty("jcr:data").getBinary().getStream();
                }
            } catch (Exception ex) {
                LOG.error("Could not get content while copying file to disk for: " + repoPath, ex);
            }

        }

        // Layout-preserving path, e.g. ancestor "/content/dam/a/" and repoPath
        // "/content/dam/a/b/x.dita" give "<content>/b/x.dita".
        String diskPath = FilenameUtils.concat(diskRootPath, repoPath.replace(commonAncestor, ""));
        if (Environment.isUUID()) {
            // UUID mode keeps the folder but swaps the file name, giving
            // "<content>/b/<uuid>.dita".
            String repoPathWithName = FilenameUtils.getFullPath(repoPath) + uniqueNameMap.get(repoPath);
            diskPath = FilenameUtils.concat(diskRootPath, repoPathWithName.replace(commonAncestor, ""));
        }
        // Flat mode overrides both earlier paths with the unique name alone. A file without a name
        // entry is skipped, because writing it could overwrite another file.
        if (this.flatFS) {
            if (!uniqueNameMap.containsKey(repoPath)) {
                LOG.error("No unique file name found. Unable to extract file {}", repoPath);
                return;
            }
            diskPath = FilenameUtils.concat(diskRootPath, uniqueNameMap.get(repoPath));
        }

        copyFileToDisk(content, repoPath, diskPath, newbasedtdpath, oldbasedtdpath, resolver,
                encodingMap.get(versionPath), uniqueNameMap);
    }

    /**
     * Returns the deepest folder path shared by all nodes, with a trailing slash, or "" for no
     * nodes. It starts from the first node's parent and steps each candidate to its parent path
     * until every path starts with it plus "/". Example: "/c/a/b/x.dita" and "/c/a/y.png" give
     * "/c/a/".
     */
    private String findDeepestCommonAncestor(final List<Node> nodes) throws RepositoryException {

        if (nodes == null || nodes.isEmpty()) {
            return "";
        }

        String commonAncestor = PathUtils.getNodeParentPath(nodes.get(0).getPath());

        for (Node node : nodes) {
            String path = node.getPath();
            // The length check stops the loop once the candidate empties, in which case "/" is
            // returned.
            while (!path.startsWith(commonAncestor + "/") && commonAncestor.length() > 0) {
                commonAncestor = PathUtils.getNodeParentPath(commonAncestor);
            }
        }

        return commonAncestor + "/";
    }

    /**
     * DITA files are rewritten before being written: in flat or UUID mode their href and conref
     * are renamed through the DOM and reserialized. In every mode their DOCTYPE and entity system
     * identifiers are pointed at the exported schema copy. Other files are copied byte for byte.
     */
    private void copyFileToDisk(InputStream content, final String repoPath, final String contentpath, final String newdbasedtdpath, final String oldbasedtdpath, final CatalogResolver resolver, final String encoding, final HashMap<String, String> uniqueNameMap) {
        final String extension = FilenameUtils.getExtension(repoPath).toLowerCase();

        try (final StringWriter buffer = new StringWriter()) {
            if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension)) {

                String contentstr = null;
                Document doc;
                // Only flat and UUID modes rename files, so only they need the references
                // rewritten; otherwise the text is kept exactly as read.
                if (flatFS || Environment.isUUID()) {
                    doc = changeReferences(content, uniqueNameMap, repoPath);
                    OutputFormat format = new OutputFormat(doc);
                    XMLSerializer serializer = new XMLSerializer(buffer, format);
                    format.setStandalone(true);
                    serializer.setOutputFormat(format);
                    serializer.serialize(doc);
                    contentstr = buffer.toString();
                } else {
                    contentstr = IOUtils.toString(content, encoding);
                }
                // point DOCTYPE and entity system identifiers at the exported schema files
                contentstr = changeSystemId("<!DOCTYPE(?: |\\n|\\r\\n)+[^(?: |\\n|\\r\\n)]+(?: |\\n|\\r\\n)+PUBLIC(?: |\\n|\\r\\n)+\"([^\"]+)\"(?: |\\n|\\r\\n)+\"([^\"]+)\"", 1, 2, false, contentstr, contentpath, newdbasedtdpath, oldbasedtdpath, resolver);
                // SYSTEM patterns pass -1 as the public-id group, so the resolver is asked with a
                // null public identifier.
                contentstr = changeSystemId("<!DOCTYPE(?: |\\n|\\r\\n)+[^(?: |\\n|\\r\\n)]+(?: |\\n|\\r\\n)+SYSTEM(?: |\\n|\\r\\n)+\"([^\"]+)\"", -1, 1, false, contentstr, contentpath, newdbasedtdpath, oldbasedtdpath, resolver);
                // multiple is false for DOCTYPE, which occurs once, and true for SYSTEM and ENTITY
                // declarations, which may repeat.
                contentstr = changeSystemId("<!SYSTEM(?: |\\n|\\r\\n)+[^(?: |\\n|\\r\\n)]+(?: |\\n|\\r\\n)+PUBLIC(?: |\\n|\\r\\n)+\"([^\"]+)\"(?: |\\n|\\r\\n)+\"([^\"]+)\"", 1, 2, true, contentstr, contentpath, newdbasedtdpath, oldbasedtdpath, resolver);
                contentstr = changeSystemId("<!ENTITY(?: |\\n|\\r\\n)+[^(?: |\\n|\\r\\n)]+(?: |\\n|\\r\\n)+SYSTEM(?: |\\n|\\r\\n)+\"([^\"]+)\"", -1, 1, true, contentstr, contentpath, newdbasedtdpath, oldbasedtdpath, resolver);
                // Re-encoded with the encoding recorded when the document was parsed.
                content = IOUtils.toInputStream(contentstr, encoding);
            }

            // Parent folders are created first, since nested layout paths do not exist yet.
            new File(new File(contentpath).getParent()).mkdirs();
            // REPLACE_EXISTING lets a later write of the same path overwrite an earlier one
            // instead of failing.
            Files.copy(content, Paths.get(contentpath), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            LOG.error("Failed to copy file {}. {}", contentpath, ex.getMessage());
        } finally {
            // The stream is closed here whether the copy succeeded or not, so callers must not
            // reuse it.
            try {
                if (content != null) {
                    content.close();
                }
            } catch (IOException ex) {
                LOG.error(ex.getMessage());
            }
        }
    }

    /**
     * Parses the document, rewrites every href and conref through uniqueNameMap relative to
     * source, and returns the changed DOM.
     */
    private Document changeReferences(InputStream content, HashMap<String, String> uniqueNameMap, String source) throws ApplicationException {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Namespaces, validation, DTD grammar, external DTD loading and external general
            // entities are all switched off, so the parse needs no schema files and does no entity
            // expansion.
            dbFactory.setValidating(false);
            dbFactory.setNamespaceAware(false);
            dbFactory.setFeature("http://xml.org/sax/features/namespaces", false);
            dbFactory.setFeature("http://xml.org/sax/features/validation", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(content);
            // Falls back to UTF-8 when the parser reports no input encoding; the encoding is used
            // to decode attribute values.
            String encoding = (doc.getInputEncoding() == null) ? "UTF-8" : doc.getInputEncoding();
            XPath xPath = XPathFactory.newInstance().newXPath();
            String expression = "//*[@href or @conref]";
            NodeList nodelist = (NodeList) xPath.compile(expression)
                    .evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < nodelist.getLength(); i++) {
                Element element = (Element) nodelist.item(i);
                changeReference(element, "href", uniqueNameMap, encoding, source);
                changeReference(element, "conref", uniqueNameMap, encoding, source);

            }
            return doc;
        } catch (Exception ex) {
            throw new ApplicationException("failed to change references", ex);
        }
    }

    /**
     * Replaces one reference attribute with the exported name of its target, keeping the bookmark.
     * Targets with no known name are left unchanged, except that UUID mode looks up a missing UUID
     * and caches it in uniqueNameMap.
     */
    private void changeReference(Element element, String attr,
            HashMap<String, String> uniqueNameMap, String encoding, String source) {

        if (!element.hasAttribute(attr)) {
            return;
        }
        String attrVal = element.getAttribute(attr);
        int index = attrVal.indexOf("#");
        // Only the part before "#" names a file; a value like "#t1" leaves a blank target and is
        // not changed.
        String target = index > -1 ? attrVal.substring(0, index) : attrVal;
        if (StringUtils.isBlank(target)) {
            return;
        }
        target = PathUtils.decodeIfInternal(target, encoding);
        String absTarget = PathUtils.getAbsolutePath(source, target);
        if (!uniqueNameMap.containsKey(absTarget)) {
            if (!Environment.isUUID()) {
                return;
            }
            String uuid = UuidUtils.getUUID(absTarget, session);
            if (uuid == null) {
                return;
            }
            // The UUID name is added for later lookups even though this target is outside depMap.
            uniqueNameMap.put(absTarget, uuid + "." + FilenameUtils.getExtension(absTarget));

        }
        String replacement = "";

        // Without flatFS, UUID mode keeps the relative folder from the original value, e.g.
        // "../b/topic.dita#t1/p" becomes "../b/<uuid>.dita#t1/p". Flat mode uses the bare name,
        // e.g. "topic_2.dita".
        if (Environment.isUUID() && !flatFS) {
            replacement = FilenameUtils.getFullPath(target) + uniqueNameMap.get(absTarget);
        } else {
            replacement = uniqueNameMap.get(absTarget);
        }

        element.setAttribute(attr, index > -1 ? replacement + "#" + attrVal.substring(index + 1) : replacement);

    }

    /**
     * Rewrites the system identifier captured by regex in each match to a path relative to
     * contentpath, pointing into the exported schema folder. pid and sid name the public- and
     * system-id groups, with pid -1 meaning no public id, and multiple controls whether matches
     * after the first are rewritten.
     */
    private String changeSystemId(
            final String regex,
            final int pid,
            final int sid,
            final boolean multiple,
            final String contentstr,
            final String contentpath,
            final String newdbasedtdpath,
            final String oldbasedtdpath,
            final CatalogResolver resolver) {
        String replaced = contentstr;
        Pattern pattern = Pattern.compile(regex);
        int last = 0;

        Matcher matcher = pattern.matcher(contentstr);
        while (matcher.find()) {
            // Groups are read from the unchanged original text; matcher positions always refer to
            // contentstr, not to replaced.
            String publicId = (pid != -1) ? matcher.group(pid) : null;
            String systemId = matcher.group(sid);

            // The catalog decides which schema file the identifiers map to; when it yields no
            // system id the match is left as is.
            final InputSource is = resolver.resolveEntity(publicId, systemId);
            String rsystemid = is.getSystemId();
            if (rsystemid == null) {
                continue;
            }

            // Example: old base "/s/dita", resolved "file:/s/dita/topic/topic.dtd" and new base
            // "<export>/dtd" give "<export>/dtd/topic/topic.dtd", which is then made relative to
            // the file's folder, e.g. "../../dtd/topic/topic.dtd".
            String rel = rsystemid.replace(new File(oldbasedtdpath).toURI().toString(), "");
            String newdtdpath = FilenameUtils.concat(newdbasedtdpath, FilenameUtils.separatorsToSystem(rel));
            String relativedtdpath = PathUtils.getRelativePath(new File(contentpath).getParent(), newdtdpath);

            // Original offsets are shifted by last to land on the same text inside the already
            // edited string.
            replaced = replaced.substring(0, matcher.start(sid) + last) + FilenameUtils.separatorsToUnix(relativedtdpath) + replaced.substring(matcher.end(sid) + last);
            // last accumulates the length change, e.g. replacing "topic.dtd" (9 chars) with
            // "../dtd/topic.dtd" (16) adds 7 for later matches.
            last = last + relativedtdpath.length() - systemId.length();
            if (!multiple) {
                break;
            }

        }

        return replaced;
    }

    /**
     * Fills refVersions, a map from repository path to the version node path to read, from the
     * baseline's direct and indirect references; it does nothing when no baseline was given.
     */
    private void getRefVersionsFromBaseline(HashMap<String, String> refVersions) throws RepositoryException {

        if (this.baseline != null) {
			Node baselineNode = BaselineUtils.getBaselineNode(ditamapPath, this.baseline, session, this.isName);
			Baseline baseline = Baseline.getFromNode(baselineNode, session);

            for (BaselineRef blRef : baseline.directRefs) {
                BaselineUtils.populateRefVersions(blRef, refVersions, session);
            }

            // Indirect references are added after direct ones; how duplicates are merged is left
            // to populateRefVersions.
            for (BaselineRef blRef : baseline.indirectRefs) {
                BaselineUtils.populateRefVersions(blRef, refVersions, session);
            }
        }
    }

    /**
     * Recursively maps each file under node to an open stream, keyed by its path relative to the
     * starting folder with "/" separators: with curPath "", "a.dita" maps as "a.dita" and
     * "content/x.png" as "content/x.png". The caller must close the streams.
     */
    public void generateFileList(File node, Map<String, InputStream> dataMap, String curPath) {

        if (!node.exists()) {
            return;
        }

        if (node.isDirectory()) {

            String[] subNote = node.list();
            if (subNote != null) {
                for (String filename : subNote) {
                    File child = new File(node, filename);
                    if (child.isFile()) {
                        try {
                            InputStream content = new FileInputStream(child.getAbsolutePath());
                            // An existing key is overwritten, and the stream it held is not closed
                            // here.
                            dataMap.put(curPath + (!curPath.isEmpty() ? "/" : "") + filename, content);
                        } catch (IOException ex) {
                            // A file that fails to open ends the scan of this directory, so later
                            // siblings are omitted; streams already placed in dataMap stay open.
                            return;
                        }
                    } else {
                        // Subfolders extend curPath by their own name, so keys mirror the folder
                        // structure.
                        this.generateFileList(new File(node, filename), dataMap, curPath + (!curPath.isEmpty() ? "/" : "") + filename);
                    }
                }
            }
        }
    }
}
