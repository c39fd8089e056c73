/*
 * Static helpers shared across the app: retrying JCR session saves, building ZIP archives from a
 * file list or a folder tree, extracting a ZIP stream to disk, reading titles and tags of
 * repository nodes, turning component properties into XML attribute strings and wrapper tags, and
 * small string, time and process utilities. Most methods stand alone. Some compose: the folder
 * form of zipFiles walks the tree and feeds the list form, and GetWrappedElement builds on
 * GetOutputAttributes, which formats the map from GetOutputAttributesMap. No state is shared apart
 * from the logger. Session, title and unzip helpers wrap failures in ApplicationException, while
 * the ZIP-writing, tag and node-walk helpers log and carry on.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.service.Job;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.NodeJsExtractException;
import com.day.cq.i18n.I18n;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Query;
import org.apache.jackrabbit.api.security.user.QueryBuilder;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MiscUtils {

    protected static Logger log = LoggerFactory.getLogger(MiscUtils.class);

    /**
     * Saves the session and retries by recursion after a failure: it sleeps wait milliseconds,
     * refreshes, and calls itself with retry + 1. Starting from retry 0, that allows six save
     * attempts (retry 0 to 5) before the call at retry 6 throws.
     */
    public static void sessionSave(Session session, int wait, int retry)
            throws ApplicationException {
        try {
            boolean saved = false;
            // The limit error is raised inside the outer try, so the catch below wraps it, and
            // each enclosing recursion level wraps it once more before it reaches the caller.
            if (retry > 5) {
                throw new ApplicationException(
                        "Unable to save session after max retries ");
            }
            try {
                session.save();
                saved = true;
            } catch (Exception e) {
                log.info("Session save failed due to {} Retrying..",
                        e.getMessage());
            }

            if (!saved) {
                Thread.sleep(wait);
                // refresh(true) keeps this session's unsaved changes while taking in changes saved
                // by others, so the next attempt runs against current repository state.
                session.refresh(true);
                sessionSave(session, wait, retry + 1);
            }

        } catch (Exception e) {
            throw new ApplicationException("Failed to save session in retried",
                    e);
        }
    }

    /**
     * Splits on the whole splitChars string as one separator, not on each of its characters, and
     * keeps empty pieces: "a,,b" with "," gives ["a", "", "b"].
     */
    public static String[] split(String input, String splitChars) {
        return Iterables.toArray(Splitter.on(splitChars).split(input),
                String.class);
    }

    /**
     * Silently close an input stream
     *
     * @param in InputStream
     */
    public static final void silentCloseInputStream(InputStream in) {
        try {
            // A null stream is ignored, and a failure while closing is only logged.
            if (in != null) {
                in.close();
            }
        } catch (Exception ignore) {
            log.warn("Exception : {}", ignore.getMessage());
        }
    }

    // gets not empty element in a SQL coalesce manner
    public static String strCoalesce(String... args) {
        // Returns the first argument that is neither null nor empty. Whitespace counts as a value,
        // so strCoalesce(null, "", " ", "x") returns " ". A null array, no arguments, or all-empty
        // arguments give null.
        if (args == null) {
            return null;
        }

        for (String str : args) {
            if (!StringUtils.isEmpty(str)) {
                return str;
            }
        }

        return null;
    }

    /**
     * Create ZIP
     *
     * @param fileList       Array of file names
     * @param outputStream   output stream
     * @param streamProvider Data stream provider
     * @throws IOException IO exception
     **/
    public static void zipFiles(ArrayList<String> fileList,
            OutputStream outputStream,
            Function<String, InputStream> streamProvider, Job job)
            throws IOException {

        ZipOutputStream zipStream = new ZipOutputStream(outputStream);
        // Entries are written in list order, with each name used as the entry path. The job is
        // checked before each file's stream is requested.
        fileList.forEach((String f) -> {
            Job.cancelIfRequired(job);
            InputStream fileStream = streamProvider.apply(f);

            // When the provider returns null, that name is skipped and no entry is written.
            if (fileStream != null) {
                try {
                    // An IOException here is logged and the loop moves on to the next name rather
                    // than aborting the archive. This includes the ZipException thrown for a name
                    // already added.
                    zipStream.putNextEntry(new ZipEntry(f));
                    IOUtils.copy(fileStream, zipStream);
                    fileStream.close();
                    zipStream.closeEntry();
                } catch (IOException ex) {
                    log.error("Unable to add {} to ZIP.", f, ex);
                }
            }
        });

        // finish() writes the archive's central directory without closing outputStream, so the
        // caller keeps ownership of that stream.
        zipStream.finish();
        zipStream.flush();
    }

    /**
     * gets topic title if exists else return topic name
     */
    public static String getTitle(String path, Session session)
            throws ApplicationException {
        // Any failure, including a missing node at path, reaches the caller as
        // ApplicationException.
        try {
            Node node = session.getNode(path);
            return getTitle(node);
        } catch (Exception e) {
            throw new ApplicationException("Failed to get title", e);
        }
    }

    /**
     * gets topic title if exists else return topic name
     */
    public static String getTitle(Node rootNode) throws ApplicationException {
        try {
            // A node without a jcr:content child throws here, and that also surfaces as
            // ApplicationException.
            final Node contentNode = rootNode.getNode("jcr:content");
            String title = "";

            if (contentNode.hasProperty("fmditaTitle")) {
                title = contentNode.getProperty("fmditaTitle")
                        .getString();
            }

            // A missing or blank fmditaTitle falls back to the node's last path segment, e.g.
            // /content/dam/docs/intro.dita gives "intro.dita".
            if (StringUtils.isBlank(title)) {
                title = FilenameUtils.getName(rootNode.getPath());
            }
            return title;
        } catch (Exception e) {
            throw new ApplicationException("Failed to get title", e);
        }
    }

    /**
     * Bulk compression
     *
     * @param rootFolder Folder to compress
     * @param outputStream   output stream
     * @throws IOException IO exception
     */
    public static void zipFiles(Path rootFolder, OutputStream outputStream,
            Job job) throws IOException {
        ArrayList<String> fileList = new ArrayList<>();

        try (Stream<Path> paths = Files.walk(rootFolder)) {
            paths.forEachOrdered((p) -> {
                Job.cancelIfRequired(job);

                // Only regular files are listed, so empty directories get no ZIP entry. Names are
                // made relative to rootFolder with forward slashes, so rootFolder/sub/a.txt
                // becomes the entry "sub/a.txt".
                if (p.toFile().isFile()) {
                    String strPath = FilenameUtils
                            .separatorsToUnix(rootFolder.relativize(p)
                                    .toString());
                    fileList.add(strPath);
                }
            });
        }

        // A file that cannot be opened is logged and the provider returns null, so the list form
        // skips that file.
        zipFiles(fileList, outputStream, f -> {
            try {
                return new FileInputStream(rootFolder.resolve(f).toFile());
            } catch (FileNotFoundException ex) {
                log.error("MiscUtils.zipFile: Unable to read file {}", f, ex);
                return null;
            }
        }, job);
    }

    public static Map<String, String> GetOutputAttributesMap(
            ValueMap properties, SlingHttpServletRequest slingRequest) {
        // A non-empty label is replaced by its I18n translation for this request.
        String label = properties.get("label", "");
        if (label != null && !label.isEmpty()) {
            I18n i18n = new I18n(slingRequest);
            label = i18n.get(label);
        }
        String id = properties.get("id", "");
        String containerID = (String) slingRequest
                .getAttribute("containerID");
        // The id gets the request's containerID as a prefix only when both are non-blank: id "p1"
        // with containerID "c2" gives "c2_p1".
        if (!StringUtils.isBlank(id) && !StringUtils.isBlank(containerID)) {
            id = new StringBuilder().append(containerID)
                    .append("_").append(id).toString();
        }
        Map<String, String> attrMap = new HashMap<String, String>();

        // attrNames and attrValues are paired by index. An attribute added to one array must go at
        // the same position in the other.
        String[] attrNames = new String[] { "class", "data-label",
                "data-outputclass", "id", "data-audience", "data-product",
                "data-platform", "data-rev", "data-props", "lang", "dir",
                "data-otherprops" };

        String[] attrValues = new String[] {
                NodeUtils.getOutputClass(properties),
                label, properties.get("outputclass", ""), id,
                properties.get("audience", ""),
                properties.get("product", ""),
                properties.get("platform", ""),
                properties.get("rev", ""),
                properties.get("props", ""),
                properties.get("xml:lang", ""),
                properties.get("dir", ""),
                properties.get("otherprops", "") };
        //Keep only the attributes that have a value.
        for (int i = 0; i < attrNames.length; ++i) {
            if (!(attrNames[i].isEmpty()) && !(attrValues[i].isEmpty()))
                attrMap.put(attrNames[i], attrValues[i]);
        }
        return attrMap;
    }

    public static String GetOutputAttributes(ValueMap properties,
            SlingHttpServletRequest slingRequest) {
        return OutputAttributes(GetOutputAttributesMap(properties,
                slingRequest));
    }

    /*
    Gets the wrapping xml elements along with attributes.  It outputs array of two tags.
     
    First is the starting tag eg: <startwrap attributes> and the second is ending tag
    eg: </endwrap>
    */
    public static String[] GetWrappedElement(ValueMap properties,
            SlingHttpServletRequest slingRequest) {
        String wrapElement = properties.get("wrapelement", "");
        String attrs = GetOutputAttributes(properties, slingRequest);
        String[] elements = { "", "" };
        if (wrapElement != null && !wrapElement.isEmpty()) {
            // OutputAttributes puts a space before each attribute, so the start tag reads like
            // <div class="x">. An empty wrapelement leaves both tags as empty strings.
            elements[0] = "<" + wrapElement + attrs + ">";
            elements[1] = "</" + wrapElement + ">";
        }
        return elements;
    }

    /**
     * Builds key="value" pairs, each led by a space, with XML-escaped values: {id: "a&b"} gives
     * id="a&amp;b" with a leading space. Pairs follow the map's iteration order, entries with an
     * empty key are dropped, and an empty map gives an empty string.
     */
    public static String OutputAttributes(Map<String, String> attrMap) {
        //Clean out empty attributes
        String attrs = "";
        for (Map.Entry<String, String> entry : attrMap.entrySet()) {
            if (!entry.getKey().isEmpty()) {
                attrs += " " + entry.getKey() + "=\""
                        + StringEscapeUtils.escapeXml(entry.getValue()) + "\"";
            }
        }

        return attrs;
    }

    public static Element getRootElement(ValueMap properties)
            throws ApplicationException {
        String xmlData = properties.get("data", "");

        // Returns null when the data property is absent or empty. Otherwise the XML is parsed and
        // its root element returned.
        if (xmlData != null && !xmlData.isEmpty()) {
            Document document = DomUtils.loadXML(xmlData);
            return document.getDocumentElement();
        }
        return null;
    }

    /**
     * Extract the contents of a zip file to the specified directory
     *
     * @param zipFileInputStream zip file data as input stream
     * @param outputFolder       to extract the contents
     */
    public static void unZip(InputStream zipFileInputStream,
            String outputFolder) throws ApplicationException {
        try {
            byte[] buffer = new byte[1024];

            //create output directory is not exists
            File folder = new File(outputFolder);
            // The output folder and any missing parents are created before the first entry is
            // read.
            if (!folder.exists()) {
                folder.mkdirs();
            }

            //get the zip file content
            ZipInputStream zis = new ZipInputStream(zipFileInputStream);

            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {

                String fileName = ze.getName();
                File newFile = new File(
                        outputFolder + File.separator + fileName);

                //reject entries that would be written outside the output folder
                String targetPath = folder.getCanonicalPath();
                String entryPath = newFile.getCanonicalPath();
                // Paths are compared in canonical form, so names like "../x" are caught after
                // resolution. Adding the separator stops a sibling such as /out2 from passing for
                // /out. A rejected entry aborts the whole extraction, and entries written before
                // it stay on disk.
                if (!entryPath.equals(targetPath)
                        && !entryPath.startsWith(targetPath + File.separator)) {
                    throw new IOException("Zip entry outside of target folder: " + fileName);
                }

                if (ze.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    //create all non exists folders
                    //else you will hit FileNotFoundException for compressed folder
                    new File(newFile.getParent()).mkdirs();

                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read returns -1 at the end of the current entry, which ends the copy
                        // before getNextEntry moves on.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }

                }

                ze = zis.getNextEntry();
            }

            zis.closeEntry();
            zis.close();

        } catch (Exception e) {
            // Any failure, including a rejected entry path, reaches the caller as
            // ApplicationException.
            throw new ApplicationException("Failed to unzip", e);
        }
    }

    public static void getAllNodes(final List<String> pathsUnderNode,
            final Node node, final Session session, final String primaryType) {
        try {
            for (final NodeIterator iter = node.getNodes(); iter.hasNext(); ) {
                final Node child = iter.nextNode();
                final String prop = child.getProperty("jcr:primaryType").getValue().toString();
                // Depth-first, pre-order. A child is recorded and descended into only if its
                // jcr:primaryType equals primaryType, so matching nodes below a non-matching child
                // are never reached.
                if (prop.equals(primaryType)) {
                    pathsUnderNode.add(child.getPath());
                    getAllNodes(pathsUnderNode, child, session, primaryType);
                }
            }
        } catch (RepositoryException e) {
            // A repository error is logged and ends the walk at this level. Paths already added
            // stay in the list.
            log.error("Failed to getNodes under");
        }
    }

    public static JSONObject getTags(String[] topicPaths,
            ResourceResolver resolver) {
        TagManager tagManager = resolver.adaptTo(TagManager.class);
        JSONObject tagsMap = new JSONObject();
        for (String topicPath : topicPaths) {
            try {
                // Each topic's tags are read from its jcr:content/metadata child, e.g.
                // /content/dam/t.dita gives /content/dam/t.dita/jcr:content/metadata.
                String metdataNodePath = FilenameUtils
                        .separatorsToUnix(FilenameUtils.concat(topicPath,
                                "jcr:content/metadata"));
                Tag[] tags = tagManager
                        .getTags(resolver.getResource(metdataNodePath));
                JSONArray tagsArray = new JSONArray();
                for (Tag tag : tags) {
                    JSONObject tagsInfo;
                    try {
                        tagsInfo = new JSONObject();
                        tagsInfo.put("titlePath", tag.getTitlePath());
                        tagsInfo.put("tagID", tag.getTagID());
                        tagsArray.put(tagsInfo);
                    } catch (JSONException e) {
                        log.error("Error in tags fetching", e);
                    }
                }
                // The result maps each topic path to an array of {titlePath, tagID}. A repeated
                // topic path overwrites its earlier entry, and a JSON error skips only that tag or
                // that topic.
                tagsMap.put(topicPath, tagsArray);
            } catch (JSONException e) {
                log.error("Error in tags fetching", e);
            }
        }
        return tagsMap;
    }

    /**
     * Turns an "HH:mm" string into the next time that clock time occurs: at 14:00, "09:30" gives
     * tomorrow at 09:30 and "16:45" gives today at 16:45.
     */
    public static Calendar getParsedTime(String time) {
        Calendar calendar = Calendar.getInstance();
        try {
            Date d = new SimpleDateFormat("HH:mm").parse(time);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            // Only hour and minute are set, so seconds and milliseconds keep the values of the
            // current time.
            calendar.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
            // The comparison uses a fresh, slightly later instant, so a time equal to the current
            // minute normally rolls over to tomorrow.
            if (calendar.before(Calendar.getInstance())) {
                calendar.add(Calendar.DATE, 1);
            }
        } catch (Exception e) {
            log.error("Failed parsing time: {}", e.getMessage());
            log.debug("Failed parsing time", e);
            // An unparseable string yields null, not the current time.
            return null;
        }

        return calendar;
    }

    public static ResourceResolver getResourceResolver(
            ResourceResolverFactory resourceResolverFactory, Session session)
            throws LoginException {

        Map<String, Object> authInfo = new HashMap<>();
        // user.jcr.session is Sling's auth-info key for reusing an existing JCR session, so the
        // resolver acts as that session's user. The caller should close the returned resolver.
        authInfo.put("user.jcr.session", session);
        ResourceResolver resResolver = resourceResolverFactory
                .getResourceResolver(authInfo);
        return resResolver;
    }

    public static void forEachGroupMembers(String group,
            UserManager userManager, Consumer<Authorizable> consumer)
            throws RepositoryException {
        final Iterator<Authorizable> members = userManager
                .findAuthorizables(new Query() {

                    @Override
                    public <T> void build(QueryBuilder<T> builder) {
                        // With declaredOnly set to false, the scope covers inherited members as
                        // well as direct ones. The consumer then runs once for each returned
                        // authorizable, in iterator order.
                        builder.setScope(group, false);
                    }
                });

        while (members.hasNext()) {
            consumer.accept(members.next());
        }
    }

    /**
     * Cuts str so that str plus appendStr stays under maxAllowed. With str "abcdef", appendStr
     * "..", maxAllowed 6: len1 6, len2 3, giving "abc..".
     */
    public static String appendOrSplice(String str, String appendStr,
            int maxAllowed) {

        // len2 takes one off so the result stays under maxAllowed.
        int len1 = str.length();
        int len2 = (maxAllowed - appendStr.length()) - 1;

        // The tail is added even when str already fits: "ab" with ".." and 6 gives "ab..". With
        // appendStr ".." and maxAllowed 2, len2 is -1 and str comes back unchanged.
        if ((len1 > 0) && (len2 >= 0)) {
            return str.substring(0, Math.min(len1, len2)) + appendStr;
        } else {
            // do not change the str if it is empty or there is no room for appendStr
            return str;
        }
    }

    public static void setExecPermission(String binary)
            throws NodeJsExtractException {
        String osName = System.getProperty("os.name");

        // Windows is detected by the os.name prefix and skipped, since chmod is not run there.
        if (!osName.startsWith("Windows")) {
            try {
                Process proc = Runtime.getRuntime()
                        .exec(new String[] { "chmod", "a+x", binary });
                // waitFor blocks until chmod ends. An interrupt, or a failure to start the
                // process, becomes NodeJsExtractException.
                proc.waitFor();
            } catch (IOException | InterruptedException e) {
                throw new NodeJsExtractException(
                        String.format("Failed to set exec permission %s", e));
            }
        }
    }
}
