package com.adobe.guides.config;

import com.adobe.fmdita.common.ClosableResolver;

import java.util.HashMap;

import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The debug toggles of the aspects, read from a configuration node on each call: while the node exists, annotated
 * functions are delayed for automation; its boolean property enableExecutionTimeLogging turns on execution-time
 * logging. Without the node, or before this component is active, both are off.
 */
@Component(service = ToggleDebugConfig.class, immediate = true)
public class ToggleDebugConfig {

    public static final String CONFIG_NODE_PATH = "/var/dxml/debugconfig";
    public static final String ENABLE_EXECUTION_TIME_LOGGING = "enableExecutionTimeLogging";

    private static final Logger log = LoggerFactory.getLogger(ToggleDebugConfig.class);

    /**
     * Until activation this object has no resolver factory, so both toggles read as off.
     */
    private static ToggleDebugConfig instance = new ToggleDebugConfig();

    @Reference
    private ResourceResolverFactory resolverFactory;

    public static ToggleDebugConfig getInstance() {
        return instance;
    }

    @Activate
    protected void activate() {
        // From here on, getInstance returns the managed component with its injected factory.
        instance = this;
    }

    public boolean isConfigNodePresent() {
        return config() != null;
    }

    public boolean enableExecutionTimeLogging() {
        ValueMap config = config();
        // A missing property counts as false.
        return config != null && config.get(ENABLE_EXECUTION_TIME_LOGGING, false);
    }

    private ValueMap config() {
        if (resolverFactory == null) {
            return null;
        }
        // A resolver is opened and the node is read on every call, so toggles change without a
        // restart.
        try (ClosableResolver resolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            Resource node = resolver.getResolver().getResource(CONFIG_NODE_PATH);
            // Copied into a plain map before the try closes the resolver.
            return node == null ? null : new ValueMapDecorator(new HashMap<>(node.getValueMap()));
        } catch (Exception e) {
            // Unreadable configuration counts as absent and turns both toggles off.
            log.debug("Debug configuration not readable", e);
            return null;
        }
    }
}
