/*
 * Wraps a Sling request so parameters can be replaced: setParameter stores a value that
 * getParameter returns before falling back to the wrapped request. Only getParameter is overridden
 * here.
 */
package com.adobe.fmdita.sling.filters;

import java.util.HashMap;
import java.util.Map;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.wrappers.SlingHttpServletRequestWrapper;

public class ResolvedUUIDRequestWrapper extends SlingHttpServletRequestWrapper{

    /**
     * Overrides by key; a key mapped to null still hides the original value.
     */
    final Map<String, String> overwrittenParams;
    
    public ResolvedUUIDRequestWrapper(SlingHttpServletRequest wrappedRequest) {
        super(wrappedRequest);
        overwrittenParams = new HashMap<>();
    }

    public void setParameter(String key, String value){
        overwrittenParams.put(key, value);
    }
    
    @Override
    public String getParameter(String key){
        if(overwrittenParams.containsKey(key))
            return overwrittenParams.get(key);
            
        return super.getParameter(key);
    }
}
