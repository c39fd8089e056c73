/*
 * Registers an immediate OSGi service that holds one Gson instance with default settings and hands
 * the same instance to each caller through getGson.
 */
package com.adobe.fmdita.xmleditor.utils;

import com.google.gson.Gson;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(metatype = false, immediate = true)
@Service (GsonUtils.class)
@Properties({
        @Property(name = "service.description", value = "Guides Gson Helper Class"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Guides Gson Helper Class")
})
public class GsonUtils {

    // Created once in the constructor and never replaced, so callers share one instance.
    private final Gson gson;

    public GsonUtils()
    {
        gson = new Gson();
    }

    public Gson getGson()
    {
        return gson;
    }
}
