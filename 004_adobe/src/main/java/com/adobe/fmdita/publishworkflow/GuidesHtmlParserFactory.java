/*
 * Registered at once for rewriter pipeline type guideshtmlparser; each createGenerator call
 * returns a new GenericHtmlParser, so pipelines share no parser state.
 */
package com.adobe.fmdita.publishworkflow;

import org.apache.sling.rewriter.Generator;
import org.apache.sling.rewriter.GeneratorFactory;
import org.osgi.service.component.annotations.Component;

@Component(service={GeneratorFactory.class},immediate=true,property={"pipeline.type=guideshtmlparser"})
public class GuidesHtmlParserFactory implements GeneratorFactory
{
	public Generator createGenerator()
	{
	  return new GenericHtmlParser();
	}
}
