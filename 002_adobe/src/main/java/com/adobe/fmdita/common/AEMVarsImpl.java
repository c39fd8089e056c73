/*
 * OSGi component that reads the product version once on activation and derives the workflow
 * storage root from it. It exposes both values through the AEMVars service and through a static
 * INSTANCE. getInstance returns null until activate has run.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.service.AEMVars;
import com.adobe.granite.license.ProductInfoProvider;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class AEMVarsImpl implements AEMVars {

    @Reference
    private ProductInfoProvider piService;
    
    protected final static Logger logger = LoggerFactory.getLogger(AEMVarsImpl.class);
    protected static AEMVars INSTANCE;

    protected String aemVersion;
    protected String workflowRoot;

    @Activate
    public void activate() {

        aemVersion = piService.getProductInfo().getVersion().toString();
        // A version string starting with 6.4 selects /var/workflow; any other version selects
        // /etc/workflow.
        workflowRoot = aemVersion.startsWith("6.4") ? "/var/workflow" : "/etc/workflow";
        INSTANCE = this;
    }

    @Override
    public String getAEMVersion() {
        return aemVersion;
    }

    @Override
    public String getWorkflowRoot() {
        return workflowRoot;
    }

    @Override
    public String getWorkflowModel(final String wfModelKey) {
            // For a 6.4 version the key is appended directly to the root; otherwise
            // /jcr:content/model is appended as well. For example, key /models/x gives
            // /etc/workflow/models/x/jcr:content/model. The key must start with a slash, since
            // none is inserted.
            return workflowRoot + wfModelKey + (aemVersion.startsWith("6.4") ? "" :"/jcr:content/model");
	}

    public static AEMVars getInstance(){
        return INSTANCE;
    }

    protected void bindPiService(ProductInfoProvider piService) {
        this.piService = piService;
    }

    protected void unbindPiService(ProductInfoProvider piService) {
        // The reference is cleared only when the same service instance is unbound, so unbinding an
        // old service does not drop a newer one.
        if(this.piService == piService)
            this.piService = null;
    }
}
