package com.adobe.fmdita.api.outputpathvariables;

import com.adobe.fmdita.patternresolver.ResolverRegistry;

/**
 * Utils for registering pattern resolvers
 *
 */

public class RegisterPatternResolverUtils {

    /**
     * Retrieve the Resolver Registry which can then be used to register the resolver implementation
     * 
     * @return the ResolverRegistry
     * 
     */
	public static ResolverRegistry getResolverRegisty() {

		// Every call returns the registry from ResolverRegistry.defaultInstance(), so resolvers
		// registered through it are seen by code that reads that default registry.
		return ResolverRegistry.defaultInstance();
	}
}
