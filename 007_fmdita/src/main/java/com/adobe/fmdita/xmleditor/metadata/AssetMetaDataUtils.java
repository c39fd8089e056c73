/*
 * Static helpers for the metadata services, chiefly turning a request path into a repository path:
 * a path whose first segment starts with "GUID-" is resolved through its UUID, while other paths
 * pass through.
 */
package com.adobe.fmdita.xmleditor.metadata;

import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.PathNotFoundException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetMetaDataUtils {
	/**
	 * LOG
	 */
	private static final Logger LOG = LoggerFactory.getLogger(AssetMetaDataUtils.class);

	/**
	 * An end of -1, which indexOf returns when the character is missing, means take the rest of
	 * the string.
	 */
	public static String substring(String str, int start, int end) {
		return end > -1 ? str.substring(start, end) : str.substring(start);
	}

	/**
	 * A blank type counts as PATH; a UUID type without the "/GUID-" prefix throws, and any other
	 * type returns the path unchanged.
	 */
	public static String convertUUIDPathToPath(String assetPath, String type, ResourceResolver resolver)
			throws PathNotFoundException {
		if (StringUtils.isBlank(type)) {
			type = AssetMetaDataConstants.PATH_TYPE;
		}
		if (type.equalsIgnoreCase(AssetMetaDataConstants.PATH_TYPE)) {
			return assetPath;
		} else if (type.equalsIgnoreCase(AssetMetaDataConstants.UUID_TYPE)) {
			if (assetPath.startsWith("/GUID-")) {
				// first path segment without the leading slash; the whole rest if there is no further slash
				String name = substring(assetPath, 1, assetPath.indexOf('/', 1));
				String uuid = FilenameUtils.getBaseName(name);
				String path = UuidUtils.getPathFromUUID(uuid, resolver.adaptTo(Session.class));
				// E.g. "/GUID-abc.xml/jcr:content" gives name "GUID-abc.xml" and uuid "GUID-abc";
				// the rest after index 13, "/jcr:content", is appended to the resolved path.
				assetPath = path + assetPath.substring(name.length() + 1);
			} else {
				LOG.warn("Error: While getting metadata invalid GUId Format received");
				throw new PathNotFoundException("While getting metadata invalid GUId Format received");
			}
		}
		return assetPath;
	}
	public static boolean isCheckResourceOnly(String checkResourceParam) {
		return checkResourceParam == null ? false
				: Boolean.valueOf(checkResourceParam).booleanValue();
	}
	public static boolean isSessionInitialized(Session session) {
		return session != null;
	}
	/**
	 * Whitespace-only strings count as non-empty here, unlike the isBlank checks above.
	 */
	public static boolean isStringNotEmpty(String path) {
		return StringUtils.isNotEmpty(path);
	}


}
