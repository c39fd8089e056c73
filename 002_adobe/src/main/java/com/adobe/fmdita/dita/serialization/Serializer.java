/*
 * Turns a repository XML document into searchable metadata under a 'ditameta' child of its
 * jcr:content node. activate reads the serialization rules from the repository and builds the text
 * analyzer and profile cache. serialize then checks a global on/off switch and whether any rules
 * exist for the file extension. If both hold, it recreates 'ditameta' and parses the document.
 * applyRules runs each rule's XPath, passes matched text and attribute values through analyze, and
 * gathers distinct values per key and across the whole document. Those values are written as
 * multi-valued JCR properties.
 */
package com.adobe.fmdita.dita.serialization;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.DITASearchSerializer;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

@Component(metatype = false, immediate = true)
@Service
public class Serializer implements DITASearchSerializer {

    /**
     * Key passed to the config manager service to read the boolean switch that turns serialization
     * on or off.
     */
    private static final String DITA_SERIALIZATION_CONFIG = "dita.serialization";
    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    private ConfigManagerUtil cfgMgr;

    /**
     * Distinct values collected for one metadata key: attribute name to analyzed values, plus
     * analyzed text. Sets drop duplicate values found across matched elements.
     */
    private static class ElementInfo {
        public Map<String, Set<String>> attributes = new HashMap<>();
        public Set<String> textStrings = new HashSet<>();

        public ElementInfo() {
        }

        public Map<String, Set<String>> getAttributes() {
            return attributes;
        }

        public Set<String> getTextStrings() {
            return textStrings;
        }
    }

    // Mutex, used to serialize construction of DitaDoc instances
    private static final Object MUTEX = new Object();

    /**
     * Instance of profile cache
     */
    protected ProfileCache profileCache;

    /**
     * Instance of SerializationConfig
     */
    protected SerializationConfig config;

    protected static final Logger LOG = LoggerFactory.getLogger(Serializer.class);

    //The name of the metadata parent
    public static final String DITAMETA = "ditameta";

    //The name of the property that holds text
    public static final String TEXT = "text";

    //All the attributes - used to denote wildcard attribute matching
    public static final String ALL_ATTRS = "all-attrs";

    /**
     * The name of the field passed to the text analyzer.
     */
    private static final String FIELD_NAME = "default";

    /**
     * Loads the serialization config and initializes the analyzer and profile cache.
     */
    @Activate
    protected void activate() throws ApplicationException {
        // The resolver logs in as the service user and is closed when the block ends; it is needed
        // only to read the config node.
        try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            SerializationConfigParser configParser = new SerializationConfigParser();
            // Any failure while loading the config, including a missing resource, is rethrown
            // below as ApplicationException, so serialize never runs against a config that failed
            // to load here.
            Node configNode = resolver.getResource("fmdita/config/serializationconfig.xml").adaptTo(Node.class);
            config = configParser.parse(configNode);
            textAnalyzer = new CustomLuceneAnalyzer();
            profileCache = new ProfileCache();
        } catch (LoginException loginException) {
            throw new ApplicationException("Failed to activate serializer", loginException);
        } catch (IOException iOException){
            throw new ApplicationException("Failed to activate serializer", iOException);
        } catch (RepositoryException repositoryException){
            throw new ApplicationException("Failed to activate serializer", repositoryException);
        } catch(Exception e){
            throw new ApplicationException("Failed to activate serializer", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void serialize(Node xmlNode) throws ApplicationException {
        try {
            // Gets the switch value from configmgr service and on the basis of value it will ignore or serialize the xml node
            boolean isEnabled = (Boolean) cfgMgr.getConfig(DITA_SERIALIZATION_CONFIG);
            if (isEnabled) {
                // The extension is lower-cased before lookup, so "Intro.DITA" and "intro.dita"
                // both select the rules for "dita".
                String extn = FilenameUtils.getExtension(xmlNode.getPath()).toLowerCase();

                // An extension with no rules leaves the node untouched, including any existing
                // 'ditameta'.
                if (config.getRules(extn) != null) {
                    LOG.info("Begin serializing {}", xmlNode.getPath());
                    Node jcrContentNode = xmlNode.getNode("jcr:content");
                    // If there's an existing metadata parent, remove it
                    if (jcrContentNode.hasNode(DITAMETA)) {
                        // Removing the old parent first means values from an earlier run that no
                        // longer match are not kept; the next line creates a fresh, empty node.
                        jcrContentNode.getNode(DITAMETA).remove();
                    }
                    Node ditametaNode = JcrUtils.getOrAddNode(jcrContentNode, DITAMETA, "nt:unstructured");
                    DitaDoc ditaDoc;
                    // The static lock lets only one thread at a time construct a DitaDoc, and
                    // every construction shares the same profileCache.
                    synchronized (MUTEX) {
                        ditaDoc = new DitaDoc(xmlNode, profileCache);
                    }
                    applyRules(ditaDoc, ditametaNode, config.getRules(extn));
                    LOG.info("Finished serializing {}", xmlNode.getPath());
                }
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to serialize", e);
        }
    }

    //Text analyzer to be used to analyze the text.
    protected Analyzer textAnalyzer;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTextAnalyzer(Analyzer analyzer) {
        // Replaces the analyzer created in activate, so every later analyze call, and therefore
        // every stored value, uses the new one.
        textAnalyzer = analyzer;
    }

    @Override
    public Analyzer getTextAnalyzer(){
        return textAnalyzer;
    }

    /**
     * The processing engine that runs the rules and applies the results to the JCR.
     *
     * @param doc       The document to query.
     * @param metaNode  The 'ditameta' parent node.
     * @param rules     A list of the rules.
     * @throws RepositoryException If there's an error writing the property values to the JCR.
     * @throws IOException If there's an error analyzing the text.
     */
    protected void applyRules(DitaDoc doc, Node metaNode, List<SerializationRule> rules) throws RepositoryException, IOException {
        // Per-key values, keyed by MiscUtils.strCoalesce of the rule's field name and the matched
        // element's local name. Elements from different rules that share a key merge into one
        // child node.
        Map<String, ElementInfo> elInfoMap = new HashMap<>();
        // Attribute values merged across every matched element and attribute, written directly on
        // the 'ditameta' node.
        Map<String, Set<String>> globalAttributeMap = new HashMap<>();
        String metaNodePath = metaNode.getPath();
        //Build lists of the distinct values
        for (SerializationRule rule : rules) {
            String queryStr = rule.getxPath();
            String fieldName = rule.getFieldName();
            NodeList nodeList;
            try {
                // A rule whose XPath cannot be evaluated is logged and skipped; the remaining
                // rules still run.
                nodeList = (NodeList) doc.query(queryStr, XPathConstants.NODESET);
            } catch (XPathExpressionException ex) {
                LOG.error("Could not run query '{}' on {}. {}", queryStr, metaNode.getPath(), ex.getMessage());
                LOG.debug(ex.getMessage(), ex);
                continue;
            }
            if (nodeList == null || nodeList.getLength() <= 0) {
                continue;
            }
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i) instanceof Element) {
                    Element element = (Element) nodeList.item(i);
                    String name = element.getLocalName();
                    // This key also names the child node created later under 'ditameta'.
                    String infoKey = MiscUtils.strCoalesce(fieldName, name);
                    ElementInfo elInfo = elInfoMap.get(infoKey);
                    if (elInfo == null) {
                        elInfo = new ElementInfo();
                        elInfoMap.put(infoKey, elInfo);
                    }
                    String content = element.getTextContent();
                    // Text is stored only when the rule asks for it and the content is not blank.
                    // If analysis yields no tokens, the value is dropped.
                    if (rule.getTextFlag() && !StringUtils.isBlank(content)) {
                        content = analyze(content);
                        if(!StringUtils.isBlank(content)){
                            elInfo.getTextStrings().add(content);
                        }
                    }
                    // A rule without an attribute set contributes only text for this element.
                    if (rule.getAttributeSet() == null) {
                        continue;
                    }
                    AttributeSet attrSet = rule.getAttributeSet();
                    // The wildcard set takes every attribute on the element except class. Each
                    // value goes both to the element's key and to the global map.
                    if (attrSet.getId().equals(ALL_ATTRS)) {
                        NamedNodeMap attrs = element.getAttributes();
                        for (int idx = 0; idx < attrs.getLength(); idx++) {
                            Attr attribute = (Attr) attrs.item(idx);
                            //Filter out the class attribute
                            if(attribute.getName().equals("class")){
                                continue;
                            }
                            content = analyze(attribute.getValue());
                            if(!StringUtils.isBlank(content)){
                                putAttribute(elInfo.getAttributes(), attribute.getName(), content);
                                //globally distinct attributes
                                putAttribute(globalAttributeMap, attribute.getName(), content);
                            }
                        }
                        // Skips the named-attribute loop below, which does not apply to the
                        // wildcard case.
                        continue;
                    }
                    // Only listed attributes that are present on the element are read; absent ones
                    // add nothing.
                    for (String attr : attrSet.getAttrNames()) {
                        if (element.hasAttribute(attr)) {
                            content = analyze(element.getAttribute(attr));
                            if(!StringUtils.isBlank(content)){
                                putAttribute(elInfo.getAttributes(), attr, content);
                                //globally distinct attributes
                                putAttribute(globalAttributeMap, attr, content);
                            }
                        }
                    }
                } else if (nodeList.item(i) instanceof Attr) {
                    Attr attribute = (Attr) nodeList.item(i);
                    String content = analyze(attribute.getValue());
                    if(!StringUtils.isBlank(content)){
                        putAttribute(globalAttributeMap, MiscUtils.strCoalesce(fieldName, attribute.getName()), content);
                    }
                }
            }
        }
        // A child node is created only for keys with at least one text or attribute value. Text is
        // stored under the 'text' property and each attribute under its own name.
        elInfoMap.keySet().forEach((k) -> {
            try {
                Node elementNode = null;
                if (elInfoMap.get(k).getTextStrings().size() > 0) {
                    elementNode = JcrUtils.getOrAddNode(metaNode, k, "nt:unstructured");
                    elementNode.setProperty(TEXT, elInfoMap.get(k).getTextStrings().toArray(new String[0]));
                }
                if (elInfoMap.get(k).getAttributes().size() > 0) {
                    elementNode = JcrUtils.getOrAddNode(metaNode, k, "nt:unstructured");
                    for (String key : elInfoMap.get(k).getAttributes().keySet()) {
                        elementNode.setProperty(key, elInfoMap.get(k).getAttributes().get(key).toArray(new String[0]));
                    }
                }
            } catch (RepositoryException ex) {
                // A failure for one key is logged and the remaining keys are still written.
                LOG.error("Could not create node '{}'. {}", k, ex.getMessage());
                LOG.debug(ex.getMessage(), ex);
            }
        });
        globalAttributeMap.keySet().forEach((key) -> {
            try {
                // Each property is multi-valued. The value order follows HashSet iteration and is
                // not stable between runs.
                metaNode.setProperty(key, globalAttributeMap.get(key).toArray(new String[0]));
            } catch (RepositoryException ex) {
                LOG.error("Could not set property '{}' on {}. {}", key, metaNodePath, ex.getMessage());
                LOG.debug(ex.getMessage(), ex);
            }
        });
    }

    /**
     * Runs text through the set analyzer.
     *
     * @param text Text to be analyzed.
     * @return The analyzed tokens, separated by spaces.
     */
    protected String analyze(String text) throws IOException {
        // The stream is closed by try-with-resources. Lucene requires reset before the first
        // incrementToken.
        try (TokenStream stream = textAnalyzer.tokenStream(FIELD_NAME, text)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            stream.reset();
            StringBuilder result = new StringBuilder();
            while (stream.incrementToken()) {
                // Each token is followed by a space. For tokens "red" and "blue", the builder
                // holds "red blue " and the trim below returns "red blue".
                result.append(term.toString());
                result.append(' ');
            }
            // Empty input or input that yields no tokens returns an empty string, which callers
            // treat as blank and skip.
            return result.toString().trim();
        }
    }

    /**
     * Creates the value set on first use of a name. For example, two elements with
     * audience="admin" leave a single "admin" in the set.
     */
    private void putAttribute(Map<String, Set<String>> attributeMap, String name, String value) {
        if (attributeMap.get(name) == null) {
            attributeMap.put(name, new HashSet<>());
        }
        attributeMap.get(name).add(value);
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        // Clears the field only if the departing instance is the one held, so an unbind that
        // arrives after a rebind does not null out the new factory.
        if (resolverFactory == factory) {
            resolverFactory = null;
        }
    }

    /**
     * SCR bind method for the config manager that supplies the serialization switch.
     */
    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil util) {
        // As with the resolver factory, only the instance currently held is cleared.
        if (cfgMgr == util) {
            cfgMgr = null;
        }
    }

}
