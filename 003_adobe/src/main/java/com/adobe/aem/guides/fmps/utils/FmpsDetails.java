/*
 * Collects FMPS connection settings through setters and decides whether they can be used. isValid
 * rejects a cloud environment and any blank setting, then sends a GET to the base URL plus the
 * status path through HttpUtil. An IOException from that request is logged and turns into false
 * rather than propagating. The setters must be called before isValid, because every field starts
 * as null and null counts as blank.
 */
package com.adobe.aem.guides.fmps.utils;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.HttpUtil;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FmpsDetails {

    private static final Logger log = LoggerFactory.getLogger(FmpsDetails.class);

    private String userName;

    private String password;

    private String baseurl;

    private String aemServerUrl;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBaseurl(String baseUrl) {
        this.baseurl = baseUrl;
    }

    public void setAemServerUrl(String aemServerUrl) {
        this.aemServerUrl = aemServerUrl;
    }

    public boolean isValid() {
        // Cloud is checked first, so on cloud no setting is examined and no request is sent.
        if (Environment.isCLOUD()) {
            log.warn("FMPS is not supported on cloud environment");
            return false;
        }
        // The checks run in order, and the first failure logs a warning and returns false; with a
        // blank base URL and blank credentials, only the base URL warning appears.
        if (StringUtils.isBlank(this.baseurl)) {
            log.warn("FMPS base url is empty");
            return false;
        } else if (StringUtils.isBlank(this.userName) || StringUtils.isBlank(this.password)) {
            log.warn("FMPS login credentials are empty");
            return false;
        } else if (StringUtils.isBlank(this.aemServerUrl)) {
            log.warn("AEM server url is empty");
            return false;
        }
        else{
            try {
                validateFmpsServerStatus();
                return true;

            } catch (IOException e) {
               log.error("Exception while sending fmps server request ", e);
            }
        }

        // Reached only when the probe threw, so to callers a failed request looks the same as bad
        // settings.
        return false;
    }


    public void validateFmpsServerStatus() throws  IOException {
        HttpUtil httpUtil = new HttpUtil();
        StringBuilder apiUrl = new StringBuilder(String.valueOf(this.baseurl));
        apiUrl.append(Constants.SERVER_STATUS_API);

        // The returned value is not inspected, so success means only that get returned without
        // throwing.
        httpUtil.get(apiUrl.toString(), new HashMap<>());
    }
}
