/*
 * Static pass-through that looks up the ditamaputils PublishUtils service through OSGIServiceUtil
 * and asks it to generate the named output for a map.
 */
package com.adobe.fmdita.api.maps;

import com.adobe.fmdita.api.exception.GuidesApiException;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishUtils {

    private static final Logger log = LoggerFactory.getLogger(PublishUtils.class);

    public static void generateOutput(Session session, String mapPath, String outputName) throws GuidesApiException {
        log.info("[AEM GUIDES][JAVA API] generateOutput called");
        try {
            // The two classes share a simple name, hence the fully qualified names; the API class
            // is passed as the first argument of the lookup.
            com.adobe.fmdita.ditamaputils.PublishUtils publishUtils = 
                    OSGIServiceUtil.getService(com.adobe.fmdita.api.maps.PublishUtils.class, com.adobe.fmdita.ditamaputils.PublishUtils.class);
            publishUtils.generateOutput(session, mapPath, outputName);
        } catch (ApplicationException e) {
            // ApplicationException is wrapped as the cause, so the original stack trace stays
            // reachable to callers.
            throw new GuidesApiException(e);
        }
    }
}
