package com.adobe.fmdita.ims.api;

import com.adobe.fmdita.common.HttpUtil;
import com.adobe.fmdita.ims.AuthHeaders;
import com.adobe.guides.core.exception.ImsException;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * This component acts as a bridge between the HttpUtil and the rest of the code.
 * This makes sure that the authentication headers are handled when the http call is being implemented
 */
@Component(service = HttpUtilImsAdapter.class, immediate = true)
public class HttpUtilImsAdapter {

    /**
     * Mandatory reference, so this component activates only once an AuthHeaders service is
     * available.
     */
    @Reference
    AuthHeaders authHeaders;

    /**
     * Package-visible and non-final so tests can swap in a mock.
     */
    @VisibleForTesting
    HttpUtil httpUtil = new HttpUtil();

    /**
     * Headers are fetched fresh on each call, which lets the token state refresh an expired token
     * before the request.
     */
    public String post(String urlStr, String data) throws ImsException, IOException {
        return httpUtil.post(urlStr, data, authHeaders.getHeaders());
    }

    public String delete(String urlStr) throws ImsException, IOException {
        return httpUtil.delete(urlStr, authHeaders.getHeaders());
    }

    public String get(String urlStr) throws ImsException, IOException {
    	return httpUtil.get(urlStr, authHeaders.getHeaders());
    }
    
}
