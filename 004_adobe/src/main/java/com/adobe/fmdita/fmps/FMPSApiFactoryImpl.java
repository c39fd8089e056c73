/*
 * Builds an FMPS API client from stored configuration. createFmpsApi reads every FMPS and AEM
 * setting into a fresh FMPSDetails through getFMPSDetails, then chooses one of three FMPSApi
 * implementations from the configured version string. The configuration service and the resource
 * resolver factory are injected by OSGi through the bind and unbind methods. Only the
 * 2020-or-later client receives the resolver factory. If the configuration service is not bound
 * when createFmpsApi runs, reading settings throws NullPointerException.
 */
package com.adobe.fmdita.fmps;

import com.adobe.fmdita.publishworkflow.FMPSApiImpl;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.FMPSApi;
import com.adobe.fmdita.service.FMPSApiFactory;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * OSGI implementation of {@link FMPSApiFactory}
 *
 */
@Component(metatype = true)
@Service
@Properties({
    @Property(name = "service.description", value = "FMPS API interface object creator"),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "process.label", value = "FMPS API Factory")
})
public class FMPSApiFactoryImpl implements FMPSApiFactory {
    
    // Package-private so it can be set directly; getFMPSDetails dereferences it on every call.
    @Reference
    ConfigManagerUtil cfgMgr;
// Passed only to FMPSApi2020Impl; the other two implementations are built from the details alone.
@Reference
	ResourceResolverFactory factory;

    

    @Override
    public FMPSApi createFmpsApi() {
    	
    	FMPSUtils fmpsutils=new FMPSUtils();
    	// Settings are re-read on each call, so a configuration change affects the next client
    	// created, not ones already handed out.
    	FMPSDetails fmpsDetails = getFMPSDetails();
		
		// Versions are compared as whole numbers, so "2020" and "2022" both take this branch. A
		// blank version falls through to the default implementation; a non-numeric one throws
		// NumberFormatException here, before the 2017 check is reached.
		if(!fmpsDetails.getVersion().trim().isEmpty() && fmpsutils.isFMPS2020OrGreater(fmpsDetails.getVersion()))
    	{
    		return  new FMPSApi2020Impl(fmpsDetails, factory);
    	}else if("2017".equals(fmpsDetails.getVersion()))
		{
			// Reached only for the exact string "2017". A padded value such as " 2017" is not
			// blank, so it goes to the integer check first and throws there.
			return new FMPSApi2017Impl(fmpsDetails);
		}
    	// Taken for a blank version or any whole number below 2020 other than 2017, for example
    	// "2015".
    	return new FMPSApiImpl(fmpsDetails);
    }
    
    // Each setting is read by key and given a default when absent. Empty string is the default for
    // most; the two timeouts default to 600 and 3600, and the AEM admin name and password have
    // fixed defaults.
    FMPSDetails getFMPSDetails() {
        FMPSDetails details = new FMPSDetails();
        details.setUserName(PropertiesUtil.toString(cfgMgr.getConfig("fmps.user"), ""));
        details.setPassword(PropertiesUtil.toString(cfgMgr.getConfig("fmps.password"), ""));
        details.setBaseurl(PropertiesUtil.toString(cfgMgr.getConfig("fmps.url"), ""));        
        details.setVersion(PropertiesUtil.toString(cfgMgr.getConfig("fmps.version"), ""));
        details.setDomain(PropertiesUtil.toString(cfgMgr.getConfig("fmps.domain"), ""));
        details.setTimeout(PropertiesUtil.toLong(cfgMgr.getConfig("fmps.timeout"), 600L));
        details.setTaskWaitTimeout(PropertiesUtil.toLong(cfgMgr.getConfig("fmps.taskwaittimeout"), 3600L));
        details.setAemServerUrl(PropertiesUtil.toString(cfgMgr.getConfig("aem.serverurl"), ""));
        details.setAemAdmin(PropertiesUtil.toString(cfgMgr.getConfig("aem.adminuname"), "admin"));
        details.setAemAdminPwd(PropertiesUtil.toString(cfgMgr.getConfig("aem.adminpwd"), "admin"));        
        return details;
    }

    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
        // Clears the field only when the service being removed is the one held, so a late unbind
        // of an old instance cannot wipe a newer binding.
        if (this.cfgMgr == cfgMgr) {
            this.cfgMgr = null;
        }
    }
    
    protected void bindFactory(ResourceResolverFactory factory) {
     	this.factory = factory;
    } 
    		
    protected void unbindFactory(ResourceResolverFactory factory) {
     	// Same identity check as unbindCfgMgr, for the resolver factory.
     	if (this.factory == factory) {
     			this.factory = null;
     		}
    }
    	


}
