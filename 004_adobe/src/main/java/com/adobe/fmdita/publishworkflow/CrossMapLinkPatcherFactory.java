/*
 * Registers an OSGi TransformerFactory for the fmdita-crossmap-link-writer rewriter pipeline,
 * handing each new CrossMapLinkPatcher the injected SiteNodeUtils and SlingRepository services.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.output.SiteNodeUtils;

import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.rewriter.Transformer;
import org.apache.sling.rewriter.TransformerFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = TransformerFactory.class, property = "pipeline.type=fmdita-crossmap-link-writer")
public class CrossMapLinkPatcherFactory implements TransformerFactory {

    @Reference
    SiteNodeUtils siteNodeUtils;

    @Reference
    SlingRepository repository;

    private static final Logger log = LoggerFactory.getLogger(CrossMapLinkPatcherFactory.class);

    @Override
    public Transformer createTransformer() {
        log.trace("Create Cross Map link patcher");
        // A fresh patcher per call, since each one holds its own repository session and pending
        // link text.
        return new CrossMapLinkPatcher(siteNodeUtils, repository);
    }

}
