/*
 * Static pass-throughs that read or replace the Lucene Analyzer held by the serializer, which
 * comes from the Services singleton.
 */
package com.adobe.fmdita.api.dita.serialization;

import com.adobe.fmdita.api.Services;
import com.adobe.fmdita.api.exception.GuidesApiException;

import org.apache.lucene.analysis.Analyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DITASerializationUtils {

    private static final Logger log = LoggerFactory.getLogger(DITASerializationUtils.class);

    /**
     * Changes the analyzer on that shared serializer, so it affects every later user of it, not
     * just this caller.
     */
    public static void setDefaultTextAnalyzer(Analyzer analyzer) throws GuidesApiException {
        log.info("[AEM GUIDES][JAVA API] setDefaultTextAnalyzer called");
        Services
                .getInstance()
                .getSerializer()
                .setTextAnalyzer(analyzer);
    }

    public static Analyzer getDefaultTextAnalyzer() throws GuidesApiException {
        log.info("[AEM GUIDES][JAVA API] getDefaultTextAnalyzer called");
        return Services
                .getInstance()
                .getSerializer()
                .getTextAnalyzer();
    }
}
