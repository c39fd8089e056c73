package com.adobe.fmdita.uuid.extensions;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import org.apache.commons.io.FilenameUtils;

/**
 * Resolves a link URL to either a UUID-based reference or a plain path reference, judged from the
 * file's base name with any bookmark removed.
 */
class ReferenceFactoryExtension extends ReferenceFactory {
	/**
	 * Fixed when the class loads, so the prefix follows the environment's UUID mode at that
	 * moment.
	 */
	public static final String UUID_PREFIX = Environment.isUUID() ? "GUID-" : "/\\:|";

	@Override
	public Reference  getReference(String source, String url)
	{
		String _path = PathUtils.getURLWithoutBookmark(url);
		String filename=FilenameUtils.getBaseName(_path);

		// A tilde followed by text takes precedence over the prefix check; the UUID is the text after the first
		// tilde, and anything after a second tilde is dropped.
		if(filename.contains("~") && filename.split("~").length > 1)
		{
			String hash = PathUtils.getBookmark(url,false);
			String uuid = filename.split("~")[1];
			return new UuidReference(source,UuidUtils.appendHash(uuid, hash));
		}
		else if(filename.startsWith(UUID_PREFIX))
		{
			String hash = PathUtils.getBookmark(url, false);
			String path = PathUtils.getURLWithoutBookmark(url);
			String val=FilenameUtils.getBaseName(path);
			return new UuidReference(source,UuidUtils.appendHash(val,hash));
		}
		else {
			// The full URL, bookmark included, is kept for path references.
			return new PathReference(source, url);
		}
	}
}
