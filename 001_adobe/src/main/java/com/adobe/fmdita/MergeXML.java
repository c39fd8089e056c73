/*
 * Rebuilds a DITA XML file from the node tree stored under the asset's jcr:content/elements and
 * writes the text into the asset's original rendition. processXML creates an empty DOM document.
 * parse then walks the node tree depth first: each node's dita_tag becomes an element name, its
 * other dita_ properties become attributes, and "ditatext" nodes become text. When built with
 * fixHref true, each dita_href that points into a different language root than the source file is
 * rewritten to the matching path in the source's language and saved. The serialized XML
 * declaration is replaced by the doctype stored on the first element node.
 */
package com.adobe.fmdita;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.commons.LanguageUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class MergeXML
{
    
    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Set once by the constructor and passed to every parse call; it decides whether dita_href
     * values are language-corrected.
     */
    private boolean fix_href = false;
    public MergeXML(boolean fixHref)
    {
        this.fix_href = fixHref;
    }
    
    /**
     * root is the element that new nodes are appended to, and it is null only at the top call.
     * Elements are added in child-node order, and each element recurses with itself as the parent.
     * Any failure, including a repository error, is rethrown as ApplicationException with the
     * cause kept.
     */
    private void parse(String src_url, Node topnode, Session session, Document doc, Element child, boolean fixHref) throws ApplicationException
    {

        Element root = child;

        try
        {
            NodeIterator children = topnode.getNodes();
            while (children.hasNext())
            {
                Node nextnode = children.nextNode();
                // Every child node must carry dita_tag; a node without it throws and aborts the
                // whole rebuild.
                Property propertyTag = nextnode.getProperty("dita_tag");
                String element = propertyTag.getString();
                if (element.equals("ditatext"))
                {
                    Text elText = null;
                    // dita_text takes precedence over dita_text_original when both exist.
                    if (nextnode.hasProperty("dita_text"))
                    {
                        elText = doc.createTextNode(nextnode.getProperty("dita_text").getString());
                    }
                    else if (nextnode.hasProperty("dita_text_original"))
                    {
                        elText = doc.createTextNode(nextnode.getProperty("dita_text_original").getString());
                    }
    
                    root.appendChild(elText);
                }
                else
                {
                    Element elnode = doc.createElement(element);
                    PropertyIterator pIter = nextnode.getProperties();

                    while (pIter.hasNext())
                    {
                        Property property = pIter.nextProperty();
                        String pName = property.getName();
    
                        // Properties outside the dita_ namespace, such as jcr:primaryType, are
                        // skipped, and dita_tag is already used as the element name.
                        if (pName.startsWith("dita_") && !pName.equals("dita_tag"))
                        {
                            if (fixHref && pName.equals("dita_href"))
                            {
                                // fixIfIncorrect may rewrite the property on the node, so the
                                // session is saved for each href it visits.
                                fixIfIncorrect(src_url, pName, property, nextnode, session);
                                session.save();
                            }
        
                            // Removes every "dita_" occurrence, so "dita_href" becomes "href". The
                            // next line reverses Jackrabbit's escaping of characters that are
                            // illegal in JCR names, so such attribute names come back as written.
                            pName = pName.replace("dita_", "");
                            pName = org.apache.jackrabbit.util.Text.unescapeIllegalJcrChars(pName);
                            String pValue = property.getValue().getString();
                            elnode.setAttribute(pName, pValue);
                        }
                    }
    
                    if (root == null)
                    {
                        // The first element found at the top level becomes the document element,
                        // and later top-level nodes are appended under it.
                        root = elnode;
                        doc.appendChild(root);
                    }
                    else
                    {
                        root.appendChild(elnode);
                    }
    
                    parse(src_url, nextnode, session, doc, elnode, fixHref);
                }

            }
        }
        catch (Exception e)
        {
            throw new ApplicationException("Failed to parse XML" + e.getMessage(), e);
        }
    }
    
    /**
     * Resolves the href against the source path. It returns without change when either path has no
     * language root, or when both share the same language code. Otherwise it writes a Unix-style
     * path, relative to the source's parent folder, that points to the same file under the
     * source's language root.
     */
    private void fixIfIncorrect(String srcPath, String pName, Property property, Node nextnode, Session session) throws IllegalStateException, RepositoryException
    {
        String pValue = property.getValue().getString();
        
        String filepath = PathUtils.getAbsolutePath(srcPath, pValue);
        String filepathroot = getLanguageRoot(filepath);
        if (filepathroot == null)
            return;
        String filepathcode = getLanguage(filepath);
        
        String srcpathroot = getLanguageRoot(srcPath);
        if (srcpathroot == null)
            return;
        String srcpathcode = getLanguage(srcPath);
        
        if (filepathcode.equals(srcpathcode))
            return;
        
        String basePath = PathUtils.getNodeParentPath(srcPath);
        // The language-copy path is computed from the path alone, and the code does not check
        // whether a node exists there.
        filepath = findLanguageCopy(filepath, srcpathcode, session);
        if (filepath == null)
            return;
        String relPath = PathUtils.getRelativePath(basePath, filepath);
        relPath = FilenameUtils.separatorsToUnix(relPath);
        nextnode.setProperty(pName, relPath);
    }
    
    /**
     * Adds a session save to processXML and wraps every failure in ApplicationException.
     */
    public void processXMLWithSessionSave(String srcUrl, Session session) throws ApplicationException
    {
        try
        {
            processXML(srcUrl, session);
            session.save();
        }
        catch (Exception e)
        {
            throw new ApplicationException("Failed to process XML" + e.getMessage(), e);
        }
    }
    
    public void processXML(String assetPath, Session session) throws RepositoryException, ParserConfigurationException, ApplicationException, IOException
    {
        // Files whose extension is not a DITA extension are ignored without any change.
        if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(assetPath)))
        {
            return;
        }

        Node topnode = session.getNode(assetPath + "/jcr:content/elements");
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // External general entities are turned off on the parser factory.
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document doc = documentBuilder.newDocument();

        // Starting with a null parent makes parse use the first element as the document element.
        Element child = null;

        parse(assetPath, topnode, session, doc, child, fix_href);

        XMLSerializer serializer = new XMLSerializer();
        StringWriter stringOut = new StringWriter();
        serializer.setOutputCharStream(stringOut);
        // Output is indented by two spaces with a line width of 65.
        OutputFormat outputformat = new OutputFormat();
        outputformat.setLineWidth(65);
        outputformat.setIndenting(true);
        outputformat.setIndent(2);
        serializer.setOutputFormat(outputformat);
        serializer.serialize(doc);

        String dType = "";

        try
        {
            // The doctype is read from the first node under elements. If the property is missing,
            // dType stays empty, so the XML declaration below is simply removed.
            dType = topnode.getNodes().nextNode().getProperty("fmdita_doctype").getString();
        }
        catch (Exception e)
        {
            log.error("NO DOCTYPE SET");
        }

        String result_str = stringOut.toString();
        // The reluctant pattern matches only the first <?xml ... ?> declaration, which
        // replaceFirst then swaps for the doctype string.
        Pattern pattern1 = Pattern.compile("<\\?xml(.+?)\\?>");
        Matcher match = pattern1.matcher(result_str);
        if (match.find())
        {
            String replace = "<\\?xml(.+?)\\?>";
            result_str = result_str.replaceFirst(replace, dType);
        }

        // refresh(true) keeps pending changes, such as saved href fixes, while picking up changes
        // made by other sessions before the write.
        session.refresh(true);
        
        // The pattern gives an ISO-8601 timestamp with milliseconds and a zone offset such as
        // "+05:30" or "Z".
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        
        // The XML is stored as a string jcr:data value and is not saved here; callers such as
        // processXMLWithSessionSave save it.
        session.getNode(assetPath + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:data",result_str);
        session.getNode(assetPath + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:lastModified",df.format(new Date()));

    }
    
    private String getLanguageRoot(String path)
    {
        return LanguageUtil.getLanguageRoot(path);
    }
    
    /**
     * Takes the last segment of the language root, so a root ending in "/fr" gives "fr". This is
     * called only after getLanguageRoot returned non-null for the same path.
     */
    private String getLanguage(String path)
    {
        return com.day.text.Text.getName(getLanguageRoot(path));
    }
    
    /**
     * Example: for /content/dam/proj/en/topics/b.dita with code "fr", the language root is
     * /content/dam/proj/en, contentPath is /topics/b.dita, the root's parent is /content/dam/proj,
     * and the result is /content/dam/proj/fr/topics/b.dita. It returns null when there is no
     * language root or when any step throws.
     */
    private String findLanguageCopy(String assetPath, String languageCode, Session session)
    {
        String assetLCPath = null;
        try
        {
            String languageRootPath = LanguageUtil.getLanguageRoot(assetPath);

            if (languageRootPath == null)
                return null;
            
            String contentPath = assetPath.replaceFirst(languageRootPath, "");
            String languageRootParentPath = com.day.text.Text.getRelativeParent(languageRootPath, 1);

            String assetPathLC = languageRootParentPath + "/" + languageCode + contentPath;

            assetLCPath = assetPathLC;
        }
        catch (Exception e)
        {
            // no language copy could be determined
        }
        return assetLCPath;
    }

}
