/*
 * An OSGi component offering repository helpers: it cleans node names against a configured
 * character regex and resolves a repository path from a UUID. It also hands UUID-with-extension
 * lookups and map creation to the uuid and map utilities, and runs a breadth-first dependency walk
 * over a map template. Both references are injected through the bind methods below: configManager
 * must be bound before sanitiseNodeNameAsPerTheConfig is called, and closableResourceFactory
 * before getPathFromUUID is called.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.UUIDExistsException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.Session;

import lombok.SneakyThrows;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AEM utilities service.
 **/

@Component
@Service(DxmlUtilityService.class)
@Properties({@Property(name = "service.description", value = "AEM Utilities"),
        @Property(name = "service.vendor", value = "Adobe")})
public class DxmlUtilityService {
    private static final Logger log = LoggerFactory.getLogger(DxmlUtilityService.class);

    @Reference
    ConfigManagerUtil configManager;

    @Reference
    private ClosableResourceFactory closableResourceFactory;


    /**
     * Replaces every character not matching the configured valid-characters regex with '-'
     *
     * @return nodename
     */
    public String sanitiseNodeNameAsPerTheConfig(String nodeName) {
        StringBuilder result = new StringBuilder();
        // Whitespace is trimmed and each run collapsed to one space before checking, so "  a\t\tb
        // " becomes "a b"; the remaining space is then tested against the regex like any other
        // character.
        String cleanedNodeName = nodeName.trim().replaceAll("\\s+", " ");
        String regex = configManager.getConfig("valid.characters").toString();
        if (regex != null && !regex.isEmpty()) {
            try {
                Pattern pattern = Pattern.compile(regex);
                // The pattern is matched against one character at a time with matches(), so the
                // regex must describe a single allowed character. For example, "[A-Za-z0-9]" maps
                // "a b" to "a-b", and the output always has the cleaned name's length.
                for (int i = 0; i < cleanedNodeName.length(); i++) {
                    final String el = cleanedNodeName.substring(i, i + 1);
                    result.append(pattern.matcher(el).matches() ? el : "-");
                }
            } catch (PatternSyntaxException e) {
                log.warn("Error: Invalid configuration set for {} regex", "valid.characters");
                // A malformed regex is reported as IllegalStateException, with the syntax error
                // kept as its cause, rather than as a checked exception.
                throw new IllegalStateException("Invalid regex set for the config: valid.characters", e);
            }
            return result.toString();
        } else {
            log.warn("Error: Configuration not set for {} regex", "valid.characters");
            throw new IllegalStateException("Configuration missing for: valid.characters");
        }
    }


    /**
     * Given uuid returns path in aem
     *
     * @return string path
     * @param: uuid
     */
    @SneakyThrows
    public String getPathFromUUID(String uuid) throws LoginException {
        String path = null;
        // try-with-resources closes the resolver once the lookup returns. The session is only
        // usable inside this block, while the returned path string stays valid after it.
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            final ResourceResolver resolver = loggedInResolver.getResolver();
            final Session session = resolver.adaptTo(Session.class);
            path = UuidUtils.getPathFromUUID(uuid, session);
        }
        return path;
    }


    /**
     * Given path in aem and returns the UUID with extension
     *
     * @return final uuid filename with extension
     * @param: asset path
     * @param: jcr session
     */
    public String getUUIDWithExtension(String asset, Session session) {
        return UuidUtils.getUUIDWithExtension(asset, session);
    }

    /**
     * Create map and sub map nodes without dependencies
     */
    public String createMapWithoutDependencies(String name, String title, String parentPath, String templatePath, Session session, ResourceResolver resourceResolver, Boolean bCreateUniqueName)
            throws ApplicationException, UUIDExistsException, ItemExistsException {
        try {
            return MapUtilities.createMapWithoutDependencies(name, title, parentPath, templatePath, session, resourceResolver, bCreateUniqueName);
        } catch (UUIDExistsException | ItemExistsException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        }
    }

    /**
     * Process dependencies for a map
     */
    public void getdependencies(NodeFilter nodeFilter, NodeVisitor nodeVisitor, Node mapTemplateNode) {
        DependencyParser parser = new DependencyParser(mapTemplateNode);
        try {
            // The traversal uses the template node's own session, and the filter and visitor
            // decide which nodes are visited and what is done with them. Any failure is only
            // logged, so the caller gets no signal that dependencies are incomplete.
            parser.bfsTraversal(mapTemplateNode.getSession(), nodeVisitor, nodeFilter);
        } catch (Exception e) {
            log.warn("Error : While generating dependencies for {}", mapTemplateNode, e);
        }
    }

    /**
     * Binds the global configuration service.
     *
     * @param configManager configuration manager instance
     */
    protected void bindConfigManager(ConfigManagerUtil configManager) {
        this.configManager = configManager;
    }

    /**
     * Unbinds the global configuration manager service.
     *
     * @param util the instance that is removed.
     */
    protected void unbindConfigManager(ConfigManagerUtil util) {
        // The field is cleared only when the instance being removed is the one held. This keeps a
        // late unbind of an old instance from erasing a replacement that was already bound.
        if (configManager == util) {
            configManager = null;
        }
    }

    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    /**
     * Unbinds the closable resource factory.
     *
     * @param factory the instance that is removed.
     */
    protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
        if (closableResourceFactory == factory) {
            closableResourceFactory = null;
        }
    }

}
