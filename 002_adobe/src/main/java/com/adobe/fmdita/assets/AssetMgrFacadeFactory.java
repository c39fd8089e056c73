/*
 * Lets components obtain a facade for any resolver through an injected service.
 */
package com.adobe.fmdita.assets;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Gives components an {@link AssetManagerFacade} for a resolver.
 */
@Component(immediate = true)
@Service(AssetMgrFacadeFactory.class)
public class AssetMgrFacadeFactory {

	/**
	 * Returns a new facade on each call and does not close the resolver, so the caller keeps
	 * owning it.
	 */
	public AssetManagerFacade getAssetMgrFacade(ResourceResolver resolver) {
		return new AssetManagerFacade(resolver);
	}
}
