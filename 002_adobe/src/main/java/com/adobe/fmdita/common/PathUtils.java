/*
 * Static helpers for slash-separated repository paths and link strings: splitting off the parent,
 * name and extension, stripping '#' fragments and '?' queries, joining relative references onto a
 * source path, and percent-encoding or decoding links that are not absolute URIs. Many are pure
 * string functions built on lastIndexOf and substring, while a few reach into a JCR repository
 * through a Node or Session to resolve a reference or open the original rendition's binary.
 * Several compose the others: checkIfValidAEMURI strips the fragment, absolutizes against the
 * source's folder and relativizes back, and encodeIfInternal splits off the fragment, encodes both
 * parts and rejoins them through UuidUtils.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathUtils {

	private static final Logger LOG = LoggerFactory.getLogger(PathUtils.class);

	/**
	 * <p>
	 * Returns the parent path to a given node path (ignoring trailing slash)
	 * </p>
	 * 
	 * @param _path
	 * @return
	 */
	public static String getNodeParentPath(String _path) {
		// Null is treated as an empty path, so the method returns "" instead of throwing.
		_path = (_path != null) ? _path : "";

		int slashIndex = _path.lastIndexOf('/');

		// Example: "/content/dita/a.xml" gives "/content/dita", "/content/dita/" gives
		// "/content/dita" because only the trailing slash is cut, and both "/a" and a name with no
		// slash give "".
		return (slashIndex != -1) ? _path.substring(0, slashIndex) : "";
	}

	/**
	 * <p>
	 * Appends a path segment to a given path, joined by a single slash.
	 * </p>
	 * 
	 * @param path
	 * @param append
	 * @return
	 */
	public static String appendPath(String path, String append) {

		// Example: "/content" and "/dam/x" give "/content/dam/x"; a path already ending in '/' is
		// not given a second one.
		return appendUnixSlash(path) + StringUtils.removeStartIgnoreCase(append, "/");
	}

	/**
	 * <p>
	 * Returns the node name for a given path.
	 * </p>
	 * 
	 * @param _path
	 * @return
	 */
	public static String getNodeName(String _path) {
		return FilenameUtils.getName(_path);
	}

	/**
	 * <p>
	 * Append unix slash [/] if slash does not exist at the end.
	 * </p>
	 * 
	 * @param _path
	 * @return
	 */
	public static String appendUnixSlash(String _path) {
		int slashIndex = _path.lastIndexOf('/');

		// Compares the last slash position with the last index; for an empty string both are -1,
		// so "" is returned unchanged rather than becoming "/".
		return (slashIndex != _path.length() - 1) ? _path + "/" : _path;
	}

	/**
	 * <p>
	 * Gets node path without extension.
	 * </p>
	 * 
	 * @param _path
	 * @return
	 */
	public static String getNodePathWithoutExtension(String _path) {

		int slashIndex = _path.lastIndexOf('/');
		int dotIndex = _path.lastIndexOf('.');

		// A dot only counts when it follows the last slash, so "/a.b/c" stays unchanged while
		// "/a/c.xml" becomes "/a/c" and "/a/.hidden" becomes "/a/".
		return (dotIndex > slashIndex) ? _path.substring(0, dotIndex) : _path;
	}

	/**
	 * <p>
	 * Get node name without extension.
	 * </p>
	 * 
	 * @param _path
	 * @return
	 */
	public static String getNodeNameWithoutExtension(String _path) {
		String nodeName = getNodeName(_path);

		int dotIndex = nodeName.lastIndexOf('.');

		// Uses the last dot, so "map.ditamap.bak" becomes "map.ditamap" and a leading-dot name
		// like ".x" becomes "".
		return (dotIndex != -1) ? nodeName.substring(0, dotIndex) : nodeName;
	}

	/**
	 * <p>
	 * Is absolute path
	 * </p>
	 * 
	 * @param path
	 * @return
	 */
	public static Boolean isAbsolutePath(String path) {
		return path.startsWith("/");
	}

	/**
	 * <p>
	 * Determine if the given href is a mailto:xxx link.
	 * </p>
	 * 
	 * @param hrefText
	 * @return whether we are at a mailto link.
	 */
	public static boolean isMailToLink(String hrefText) {
		// Leading whitespace and letter case are ignored, so " MailTo:x" counts; null or blank
		// input returns false.
		if (StringUtils.isNotBlank(hrefText) && hrefText.trim().toLowerCase().startsWith("mailto:")) {
			return true;
		}
		return false;
	}

	public static String rename(String path, String filename) {
		int index = path.lastIndexOf("/");
		if (index > -1) {
			// Keeps everything up to and including the last slash: rename("/a/b.xml", "c.xml")
			// gives "/a/c.xml"; a path with no slash is replaced by filename alone.
			return path.substring(0, index + 1) + filename;
		} else {
			return filename;
		}
	}

	/**
	 * With a source, the link is resolved against the source's folder and is rejected only when it
	 * is a web URL or something throws; without a source it is encoded and accepted if relative
	 * and either without a leading slash or under /content/.
	 */
	public static boolean checkIfValidAEMURI(String str, String source) {
		try {
			if (source != null) {
				// A fragment-only link such as "#topic" has nothing before '#', so the source path
				// itself is checked.
				String filePath = getNonEmptyURLWithoutBookmark(str, source);
				if (PathUtils.isWebUrl(filePath)) {
					return false;
				}
				// Paths.get uses the default file system, so whether the path counts as absolute
				// follows the platform's rules.
				if (!Paths.get(filePath).isAbsolute()) {
					filePath = getAbsolutePath(source, filePath);
				}
				String basePath = getNodeParentPath(source);
				// The result is discarded; the call is made for its exception, which sends control
				// to the catch and returns false.
				PathUtils.getRelativePath(basePath, filePath);
				return true;
			}
			// Reached only when source is null.
			URI uri = new URI(PathUtils.encodeUrl(str));
			if (uri.isAbsolute()) {
				return false;
			} else {
				String uriString = uri.toString();
				if (!uriString.startsWith("/")) {
					return true;
				} else {
					// Example: "/content/dam/x.xml" passes, "/etc/x" does not, and "topics/a.xml"
					// passes because it has no leading slash.
					return uriString.startsWith("/content/");
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** Checks if the filepath is a valid AEM content path
	 * @param str
	 * @return true - if the filepath is a valid AEM content path, false - otherwise
	 */
	public static boolean isValidAemContentPath(String str) {
		// Only a prefix of "/content/" qualifies, so "/content" itself returns false.
		if(str.startsWith("/")) {
			if(str.startsWith("/content/"))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	public static Boolean isAbsoluteURL(String _url) {
		URI u;
		Boolean result = false;
		try {
			u = new URI(_url);
			result = u.isAbsolute();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static boolean isWebUrl(String _url) {
		boolean isUrl = false;
		try {
			// A plain path such as "/content/a" has no protocol, so the URL constructor throws and
			// the result is false.
			URL url = new URL(_url);
			isUrl = true;
		} catch (MalformedURLException e) {
			isUrl = false;
		}
		return isUrl;
	}

	/**
	 * Fragment then query are cut off, the rest is URL-decoded as UTF-8 and looked up relative to
	 * the base node's parent, that is the folder holding the base node.
	 */
	public static Node resolveRelativePath(Node baseNode, String relPath) throws ApplicationException {

		try {

			Node resolvedNode = null;

			// Strip hash value
			int bookmark = relPath.indexOf('#');
			if (bookmark != -1) {
				relPath = relPath.substring(0, bookmark);
			}

			// Strip query string value
			bookmark = relPath.indexOf('?');
			if (bookmark != -1) {
				relPath = relPath.substring(0, bookmark);
			}

			// Resolve Path
			if (!relPath.isEmpty()) {
				try {
					Node baseParent = baseNode.getParent();
					String decodedPath = URLDecoder.decode(relPath, "UTF-8");

					// Any lookup failure, including a missing node or a base with no parent,
					// becomes null rather than an exception.
					resolvedNode = baseParent.getNode(decodedPath);
				} catch (Exception e) {
					// We are here: Unable to resolve node
					resolvedNode = null;
				}
			}

			// An empty remainder, e.g. a link that is only "#id", also yields null.
			return resolvedNode;
		} catch (Exception e) {

			throw new ApplicationException(e.getMessage(), e);
		}
	}

	/**
	 * Works like resolveRelativePath but returns the joined path string, without decoding and
	 * without checking that the node exists.
	 */
	public static String getResolvedRelativePath(Node baseNode, String relPath) {
		String resolvedPath = null;

		// Strip hash value
		int bookmark = relPath.indexOf('#');
		if (bookmark != -1) {
			relPath = relPath.substring(0, bookmark);
		}

		// Strip query string value
		bookmark = relPath.indexOf('?');
		if (bookmark != -1) {
			relPath = relPath.substring(0, bookmark);
		}

		// Resolve Path
		if (!relPath.isEmpty()) {
			try {
				Node baseParent = baseNode.getParent();
				String basePath = baseParent.getPath();
				// FilenameUtils.concat normalizes "..": base "/content/a" with "../b/c.xml" gives
				// "/content/b/c.xml"; it returns null when ".." climbs above the root.
				resolvedPath = FilenameUtils.concat(basePath, relPath);
				// concat uses the platform separator, so backslashes are turned into slashes here.
				resolvedPath = FilenameUtils.separatorsToUnix(resolvedPath);
			} catch (RepositoryException e) {

				resolvedPath = null;
			}
		}

		return resolvedPath;
	}

	public static String decodeIfInternal(String str, String enc) {
		try {
			URI uri = new URI(str);
			if (uri.isAbsolute()) {
				return str;
			}
			return URLDecoder.decode(str, enc);
		} catch (Exception e) {
			return str;
		}
	}

	public static String encodeIfInternal(String str, String enc) {
		try {
			URI uri = new URI(str);
			if (uri.isAbsolute()) {
				return str;
			}
			// The fragment is encoded as a URI component and the part before it with encodeUrl,
			// then the two are rejoined.
			String _str = getURLWithoutBookmark(str);
			String hash = getBookmark(str, false);
			if (hash != null) {
				hash = PathUtils.encodeURIComponent(hash, enc);
			}
			String res = encodeUrl(_str);
			return UuidUtils.appendHash(res, hash);
		} catch (Exception e) {
			return str;
		}
	}

	public static String encodeURIComponent(String s, String enc) {
		String result = null;

		try {
			// URLEncoder does form encoding, so '+' is turned back into %20 and ! ' ( ) ~ / are
			// restored as literal characters; "a b/c(1)" gives "a%20b/c(1)".
			result = URLEncoder.encode(s, enc).replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'")
					.replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~").replaceAll("\\%2F", "/");
		} catch (UnsupportedEncodingException e) {
			result = s;
		}

		return result;
	}

	public static String encodeUrl(String url) throws URIException {
		if (url == null) {
			return "";
		}
		String urlencoded;
		try {
			// URIUtil.encodePathQuery escapes the path and query parts; a URIException is passed
			// on to the caller.
			urlencoded = URIUtil.encodePathQuery(url);
		} catch (URIException e) {
			throw(e);
		}
		return urlencoded;
	}

	public static String decodeUrlCharsForFileName(String _url) {

		if (_url == null) {
			return "";
		}

		String result = "";

		try {
			// Form decoding also turns '+' into a space, so "a+b.xml" becomes "a b.xml".
			result = URLDecoder.decode(_url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			result = _url;
		}

		return result;
	}

	/**
	 * <p>
	 * Change extension of the url and return newUrl
	 * </p>
	 * 
	 * @param _url
	 * @param _newExtn
	 * @return newUrl
	 */
	public static String changeExtension(String _url, String _newExtn) {
		String baseUrl = _url;
		String bookmark = "";

		int indexOfBookmark = baseUrl.indexOf("#");
		if (indexOfBookmark > -1) {
			bookmark = baseUrl.substring(indexOfBookmark);
			baseUrl = baseUrl.substring(0, indexOfBookmark);
		}

		_newExtn = ((!_newExtn.startsWith(".")) ? "." : "") + _newExtn;

		// Example: "/a/t.dita#x" with "html" gives "/a/t.html#x"; the fragment is cut off first so
		// a dot inside it is not taken as the extension, and a name with no dot just gets the
		// extension appended.
		baseUrl = getNodePathWithoutExtension(baseUrl) + _newExtn + bookmark;

		return baseUrl;
	}

	/**
	 * <p>
	 * Return the url without the bookmark.
	 * </p>
	 * 
	 * @param _url original url
	 * @return url without the bookmark.
	 */
	public static String getURLWithoutBookmark(String _url) {

		String result = "";

		// Null or "" gives "" and logs at debug level; otherwise everything from the first '#' on
		// is dropped.
		if (!StringUtils.isEmpty(_url)) {
			result = _url;
			int indexOfBookmark = _url.indexOf("#");
			if (indexOfBookmark > -1) {
				result = _url.substring(0, indexOfBookmark);
			}

		} else {
			LOG.debug("Error: Path is null or empty");
		}

		return result;
	}

	public static String getNonEmptyURLWithoutBookmark(String _url, String source) {

		String result = "";

		if (!StringUtils.isEmpty(_url)) {
			result = _url;
			int indexOfBookmark = _url.indexOf("#");
			if (indexOfBookmark > -1) {
				result = _url.substring(0, indexOfBookmark);
			}
			if (StringUtils.isBlank(result)) {
				// When the link is only a fragment, e.g. "#sec1", the result falls back to source
				// so a same-document link resolves to the source path.
				result = source;
			}
		} else {
			LOG.debug("Error: Path is null or empty");
		}

		return result;
	}

	public static String getBookmark(String _url, boolean includehash) {
		String result = "";
		if (!StringUtils.isEmpty(_url)) {
			int indexOfBookmark = _url.indexOf("#");
			if (indexOfBookmark > -1) {
				// Three kinds of result: "" for null or empty input, null when there is no '#',
				// otherwise the text after '#' (with the '#' when includehash is true), so "a#b"
				// gives "b" or "#b".
				result = includehash ? _url.substring(indexOfBookmark) : _url.substring(indexOfBookmark + 1);
			} else {
				result = null;
			}
		} else {
			LOG.debug("Error: Path is null or empty");
		}

		return result;
	}
	
	/**
	 * <p>
	 * Return true if path is just the bookmark.
	 * </p>
	 * 
	 * @param _path original url
	 * @return true if path is just the bookmark.
	 */
	public static boolean isBookmark(String _path) {
		// Only a '#' in the first position counts; a null path is not accepted.
		if(_path.indexOf("#")==0) {
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * Return the url without the query params.
	 * </p>
	 * 
	 * @param _url original url
	 * @return url without the query params.
	 */
	public static String getURLWithoutQueryParams(String _url) {

		String result = "";

		if (!StringUtils.isEmpty(_url)) {
			result = _url;
			int indexOfQueryParams = _url.indexOf("?");
			if (indexOfQueryParams > -1) {
				result = _url.substring(0, indexOfQueryParams);
			}

		} else {
			LOG.debug("Error: Path is null or empty");
		}

		return result;
	}

	public static String getQueryParams(String _url) {

		String result = "";

		if (!StringUtils.isEmpty(_url)) {

			int indexOfQueryParams = _url.indexOf("?");

			if (indexOfQueryParams > -1) {
				// The returned query keeps its leading '?'; null means there was no '?', while ""
				// means the input was null or empty.
				result = _url.substring(indexOfQueryParams);
			} else {
				result = null;
			}

		} else {
			LOG.debug("Error: Path is null or empty");
		}

		return result;

	}

	public static String getRelativePath(String basePath, String absolutePath) {
		// Example: base "/content/a" with "/content/a/b/c.xml" gives "b/c.xml" and with
		// "/content/x" gives "../x"; relativize throws IllegalArgumentException when one path is
		// absolute and the other is not.
		return Paths.get(basePath).relativize(Paths.get(absolutePath)).toString();
	}

	public static String getDataNodeFromDAMPath(String nodePath) {
		return nodePath + "/jcr:content/renditions/original/jcr:content";
	}

	public static String getOriginalRenditionPath(String nodePath) {
		return nodePath + "/jcr:content/renditions/original";
	}

	/**
	 * Relative references are joined to the source's folder, and a fragment-only reference is
	 * joined to the source itself; absolute URLs and paths starting with '/' are returned
	 * unchanged, and an empty reference returns srcPath.
	 */
	public static String getAbsolutePath(String srcPath, String resPath) {
		String result = resPath;
		if (StringUtils.isEmpty(resPath)) {
			return srcPath;
		}
		if(result!=null && !isAbsoluteURL(result) && !isAbsolutePath(result)) {
			if(srcPath!=null) {
				String basePath = srcPath;
				if (!result.startsWith("#") && !result.isEmpty()) {
					basePath = getNodeParentPath(srcPath);
				}
				// Example: "/c/a/t.dita" with "../img/p.png" gives "/c/img/p.png".
				result = FilenameUtils.concat(basePath, result);
				result = FilenameUtils.separatorsToUnix(result);
			}
		}
		
		return result;
	}
	
	/**
	 * Same steps as getAbsolutePath, but the parent comes from java.nio Path and the result keeps
	 * the platform separators.
	 */
	public static String getAbsoluteFileSystemPath(String srcPath, String resPath) {
		String result = resPath;
		if (StringUtils.isEmpty(resPath)) {
			return srcPath;
		}
		if(!isAbsoluteURL(result) && !isAbsolutePath(result)) {
			if(srcPath!=null) {
				String basePath = srcPath;
				if (!result.startsWith("#") && !result.isEmpty()) {
					Path path = Paths.get(srcPath);
					basePath = path.getParent().toString();
				}
				result = FilenameUtils.concat(basePath, result);
			}
		}
		
		return result;
	}
	
	public static boolean isValidPageName(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		} else {
			for (int i = 0; i < name.length(); i++) {
				char ch = name.charAt(i);
				// Only ASCII letters, digits, '_' and '-' are allowed, so "my-page_1" passes while
				// "my page" fails.
				boolean valid = ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_'
						|| ch == '-');
				if (!valid) {
					return false;
				}
			}
		}
		return true;
	}
	
	public static String extractBaseUrl(String url) {
		if(url!=null) {
			int queryPosition = url.lastIndexOf('?');
			int anchorPos = url.lastIndexOf('#');
			
			// Picks the smaller of the two positions that is not -1: both "a?q#b" and "a#b?q" cut
			// at index 1.
			queryPosition = queryPosition > anchorPos ? (anchorPos == -1 ? queryPosition : anchorPos ) : (queryPosition == -1 ? anchorPos : queryPosition);
			// A position of 0, e.g. "#top", is treated as none, so the string is kept whole rather
			// than cut to "".
			queryPosition = queryPosition > 0 ? queryPosition : url.length();
			
			url = url.substring(0, queryPosition);
		}
		
		return url;
	}

	public static boolean isDescendant(final  String  child,
			final  String  parent) {

		if (parent.length() == 0 || child.length() == 0 ||
				parent.length() > child.length() ) {
			return  false;
		}
		if (parent.equals(child)) {
			return  true;
		}
		if ((child.startsWith(parent) &&
				(child.substring(parent.length()).startsWith("/")))) {
			return  true;
		}
			return false;
	}

	private static int getLeadingPathSegments(String fileName) {
		int dotIndex = fileName.lastIndexOf('.');
		// Returns the index just after the last dot, so the colon search starts in the extension;
		// with no dot it starts at 0 and any colon in the path counts.
		return (dotIndex == -1) ? 0 : dotIndex + 1;
	}

	public static boolean hasColonSymbolInFileExtension(String path) {
		int offset = path.indexOf(':', getLeadingPathSegments(path));
		if (offset != -1) {
			// there is : in file extension
			return true;
		}
		return false;
	}

	public static boolean checkExtension(String path, List<String> extensions) {
		String ext = "";
		if (PathUtils.hasColonSymbolInFileExtension(path)) {
			LOG.debug("skip file {} in checkExtension as it has : in the path",path);
			return false;
		}

		ext = FilenameUtils.getExtension(path);
		ext = ext.toLowerCase();
		String extWithDot = "." + ext;
		// The extension is lowercased and matched with or without a leading dot, so "A.XML"
		// matches a list holding "xml" or ".xml"; list entries are compared as given.
		if (!(extensions.contains(ext) || extensions.contains(extWithDot))) {
			return false;
		}

		return true;
	}

	public static boolean checkDirs(String path, List<String> inputDirs) {
		boolean result = false;
		for (int i = 0; i < inputDirs.size(); i++) {
			// Plain prefix test, so "/content/dam2/x" matches "/content/dam"; the list entries
			// decide whether a trailing slash is required.
			if (path.startsWith(inputDirs.get(i))) {
				return true;
			}
		}
		return result;
	}

	/**
	 * Adds to the caller's list instead of returning one; each configured entry may hold several
	 * comma-separated extensions, so "xml,dita" adds two items, and any failure is logged, keeping
	 * what was added so far.
	 */
	public static void getGenericInputExts(List<String> inputExts) {
		try {
			List<String> inputExtsAll = ConversionConfigs.genericConfigs.get("inputExts");
			for (int i = 0; i < inputExtsAll.size(); i++) {
				inputExts.addAll(Arrays.asList(inputExtsAll.get(i).split(",")));
			}
		} catch (Exception ex) {
			LOG.warn("Error: ",ex);
		}
	}

	public static String getFileExtension(File file) {
		if (file == null) {
			return "";
		}
		// A name without a dot has no extension, so "" is returned.
		int dotIndex = file.getName().lastIndexOf(".");
		// The returned extension includes the dot, e.g. ".xml".
		return (dotIndex == -1) ? "" : file.getName().substring(dotIndex);
	}
	
	public static String stripFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// dot > 0 keeps names that start with a dot, so ".project" is returned whole while "a.b.c"
		// becomes "a.b".
		return ((dot > 0) ? fileName.substring(0, dot) : fileName);
	}

	public static String getFilePath(String filePath) {
		filePath = (filePath != null) ? filePath : "";
		String path = getURLWithoutBookmark(filePath);
		int queryIndex = path.lastIndexOf("?");
        // The fragment is removed first, then the last '?' and what follows, so "a.xml?v=1#s"
        // gives "a.xml".
        return queryIndex > -1 ? path.substring(0, queryIndex) : path;
	}

	public static String safePath(final String inputPath, Boolean useUri) {
		final FileSystem fsys = FileSystems.getDefault();
		if (useUri) {
			return fsys.getPath(inputPath).toUri().toString();
		}
		return fsys.getPath(inputPath).toString();
	}
	
	public static InputStream getInputStreamFromPath(String filePath, Session session) {
		try {
			// Reads the jcr:data binary of the original rendition, the node getDataNodeFromDAMPath
			// names; a repository error is logged and null is returned, and the caller must close
			// the stream.
			Node node = session.getNode(filePath + "/jcr:content/renditions/original/jcr:content");
			return node.getProperty("jcr:data").getBinary().getStream();
		} catch (RepositoryException e) {
			LOG.warn("Exception : {}",e.getMessage());
		}
		return null;
	}
	
	public static boolean isAbsoluteLocalPath(String path) {
		try {
			if(StringUtils.isBlank(path)) {
				return false;
			}
			// java.io.File applies the platform's rules, so "/a" is absolute on Unix but not on
			// Windows.
			return new File(path).isAbsolute();
		} catch(Exception e) {
			return false;
		}
	}
	
}
