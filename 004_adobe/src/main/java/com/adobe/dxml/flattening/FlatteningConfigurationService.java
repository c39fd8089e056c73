package com.adobe.dxml.flattening;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Constants;

/**
 * Provides a configuration for the gathering of the dita data.
 */
@Component(immediate = true, metatype = true)
@Service(FlatteningConfiguration.class)
@Properties({
    @Property(name = Constants.SERVICE_DESCRIPTION, value = FlattenConstants.DXML_CONFIGURATION_NAME),
    @Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
    @Property(name = "process.label", value = FlattenConstants.DXML_CONFIGURATION_NAME),
    @Property(name = FlattenConstants.FLATTENING_ENABLED_PROPERTY_NAME, boolValue = false)})
public class FlatteningConfigurationService implements FlatteningConfiguration {

    // Stays true until a props map carries the enabled key; the declared default of false reaches
    // this class through that map on activation.
    private boolean enabled = true;

    @Activate
    public void activate(Map<String, Object> props) {
        setup(props);
    }

    @Modified
    public void modified(Map<String, Object> props) {
        setup(props);
    }

    /**
     * Check for the individual settings and activate/deactivate components (where the components get a cached value)
     *
     * @param props the properties from the activate/modified method
     */
    private void setup(Map<String, Object> props) {
        // A props map without the key keeps the previous value, so a modified call that omits it
        // does not reset the flag.
        if (props.containsKey(FlattenConstants.FLATTENING_ENABLED_PROPERTY_NAME)) {
            // The value is cast directly, so the property must arrive as a Boolean.
            enabled = (Boolean) props.get(FlattenConstants.FLATTENING_ENABLED_PROPERTY_NAME);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
