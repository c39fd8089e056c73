/*
 * Holds the arguments of the populateBaselineRefOnDemand call made in
 * BaselineReferenceService.getReferences, so LogExecutionTimeAspect can run it through run. run
 * reads the state array by fixed index, from the service at 0 to the join point at 8, unboxes the
 * flag at 5, and calls populateBaselineRefOnDemandAdvice. The args passed to run itself are
 * ignored.
 */
package com.adobe.dxml.service;

import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.common.DependencyParser;

import java.util.Map;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

/**Target=com.adobe.dxml.service.BaselineReferenceService*/
public class PopulateBaselineRefClosure extends AroundClosure {

	public PopulateBaselineRefClosure(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) throws Throwable {
		Object service = state[0];
		String ref = (String) state[1];
		DependencyParser parser = (DependencyParser) state[2];
		VersionSelector selector = (VersionSelector) state[3];
		Map dependentsandRefs = (Map) state[4];
		boolean isDynamic = Conversions.booleanValue(state[5]);

		Session session = (Session) state[6];

		ResourceResolver resolver = (ResourceResolver) state[7];

		JoinPoint proceeding = (JoinPoint) state[8];

		return BaselineReferenceService.populateBaselineRefOnDemandAdvice(
				(BaselineReferenceService) service, ref, parser, selector,
				dependentsandRefs, isDynamic, session, resolver, proceeding);
	}
}
