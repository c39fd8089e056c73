/*
 * Reads the FMPS connection settings (user, password, base URL and AEM server URL) from
 * ConfigManagerUtil into an FmpsDetails object and reports whether that object considers itself
 * valid. Settings are read again on every call, so configuration changes take effect without any
 * cached state.
 */
package com.adobe.aem.guides.fmps.service;

import com.adobe.aem.guides.fmps.utils.FmpsDetails;
import com.adobe.fmdita.service.ConfigManagerUtil;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;

@Component
@Service(FmpsValidationService.class)
@Properties({
	@Property(
		name = "service.description",
		value = "Validate FMPS Configuration"
	),
	@Property(
		name = "service.vendor",
		value = "Adobe"
	)
})
public class FmpsValidationService {	

	@Reference
	ConfigManagerUtil cfgMgr;

	public boolean isValid() {
		FmpsDetails fmpsDetails = getFmpsDetails();
		return fmpsDetails.isValid();
	}

	// Package-private and builds a fresh FmpsDetails each call; PropertiesUtil.toString yields ""
	// when a key has no value, so every field is non-null.
	FmpsDetails getFmpsDetails() {
		FmpsDetails fmpsDetails = new FmpsDetails();
		fmpsDetails.setUserName(PropertiesUtil.toString(cfgMgr.getConfig("fmps.user"), ""));
		fmpsDetails.setPassword(PropertiesUtil.toString(cfgMgr.getConfig("fmps.password"), ""));
		fmpsDetails.setBaseurl(PropertiesUtil.toString(cfgMgr.getConfig("fmps.url"), ""));
		fmpsDetails.setAemServerUrl(PropertiesUtil.toString(cfgMgr.getConfig("aem.serverurl"), ""));

		return fmpsDetails;
	}

	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    // The field is cleared only if the departing reference is the one held, so a late unbind of an
    // older instance cannot erase a newer binding.
    protected void unbindCfgMgr(ConfigManagerUtil unbindCfgMgr) {
        if (this.cfgMgr == unbindCfgMgr) {
            this.cfgMgr = null;
        }
    }
}
