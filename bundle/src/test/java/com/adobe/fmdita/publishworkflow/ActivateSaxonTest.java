package com.adobe.fmdita.publishworkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.EnterpriseTransformerFactory;
import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.junit.jupiter.api.Test;

/** Activation holds no key: the licence check still answers "not found", and the conversions' transformers run without it. */
class ActivateSaxonTest {

    @Test
    void activationLeavesTheLicenceUnfoundAndTransformsStillRun() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        ActivateSaxon.activate(config);
        assertFalse(config.isLicenseFound());

        Transformer t = new EnterpriseTransformerFactory(config).newTransformer(new StreamSource(new StringReader(
                "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
                        + "<xsl:template match='/'><xsl:value-of select='upper-case(/a)'/></xsl:template></xsl:stylesheet>")));
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader("<a>x</a>")), new StreamResult(out));
        assertEquals("X", out.toString());
    }
}
