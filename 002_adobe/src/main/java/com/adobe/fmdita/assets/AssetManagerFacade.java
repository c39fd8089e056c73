package com.adobe.fmdita.assets;

import java.io.InputStream;

import org.apache.sling.api.resource.ResourceResolver;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;

/**
 * Creates or replaces DAM assets with the rights of the given resolver.
 */
public class AssetManagerFacade {

	private final ResourceResolver resolver;

	public AssetManagerFacade(ResourceResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Creates the asset at the path, or replaces its original, from the stream.
	 *
	 * @param doSave whether the session is saved afterwards
	 * @return the asset, or null when the resolver gives no asset manager
	 */
	public Asset createAsset(String path, InputStream is, String mimeType, boolean doSave) {
		// The adaptation gives null when the resolver cannot supply an asset manager, so callers
		// must handle a null asset.
		AssetManager assetManager = resolver.adaptTo(AssetManager.class);
		if (assetManager == null) {
			return null;
		}
		// With doSave false the changes stay pending in the resolver's session.
		return assetManager.createAsset(path, is, mimeType, doSave);
	}
}
