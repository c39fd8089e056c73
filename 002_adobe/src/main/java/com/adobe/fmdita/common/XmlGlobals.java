/*
 * Shared string and list constants for DITA XML processing: attribute and element names,
 * class-attribute tokens, format values, repository property names and paths, and groups of file
 * extensions. Other code matches parsed XML and repository nodes against these values instead of
 * repeating literals. Every member is static and final. The lists come from Arrays.asList, so they
 * have a fixed size: add or remove throws UnsupportedOperationException.
 */
package com.adobe.fmdita.common;

import java.util.Arrays;
import java.util.List;

public class XmlGlobals
{
	/**
	 * Attribute names as they appear on elements in DITA source files.
	 */
	final static public String ATTR_KEYS = "keys";
	final static public String ATTR_HREF = "href";
	final static public String ATTR_DATA = "data";
	final static public String ATTR_KEYREF = "keyref";
	final static public String ATTR_CLASS = "class";
	final static public String ATTR_CONREF = "conref";
	final static public String ATTR_CONREFEND = "conrefend";
	final static public String ATTR_CATTR = "attrValList";
	final static public String ATTR_NAVTITLE = "navtitle";
	final static public String ATTR_CONKEYREF = "conkeyref";
	final static public String ATTR_FORMAT = "format";
	final static public String ATTR_ROLE = "processing-role";
	final static public String ATTR_ID = "id";
	final static public String ATTR_SCOPE = "scope";
	/**
	 * The three values below are the values compared against the scope attribute named by
	 * ATTR_SCOPE.
	 */
	final static public String ATTR_SCOPE_LOCAL = "local";
	final static public String ATTR_SCOPE_PEER = "peer";
	final static public String ATTR_SCOPE_EXTERNAL = "external";

	/**
	 * Element tag names, used to match the qualified name of a parsed element.
	 */
	final static public String ELEM_MAP = "map";
	final static public String ELEM_BOOKMAP = "bookmap";
	final static public String ELEM_CHAPTER = "chapter";
	final static public String ELEM_TOPIC = "topic";
	final static public String ELEM_TASK = "task";
	final static public String ELEM_CONCEPT = "concept";
	final static public String ELEM_REFERENCE = "reference";
	final static public String ELEM_DITA = "dita";
	final static public String ELEM_KEYDEF = "keydef";
	final static public String ELEM_GLOSSREF = "glossref";
	final static public String ELEM_TOPICREF = "topicref";
	final static public String ELEM_MAPREF = "mapref";
	final static public String ELEM_IMAGE = "image";
	final static public String ELEM_DITAVALREF = "ditavalref";
	/**
	 * Tokens to look for inside an element's class attribute, which is how specialised elements
	 * can be recognised by their base type.
	 */
	final static public String CLASS_MAP = "map/map";
	final static public String CLASS_TOPIC = "topic/topic";
	final static public String CLASS_TOPICREF = "map/topicref";
	final static public String CLASS_TITLE = "topic/title";
	final static public String CLASS_KEYDEF = "map/topicref mapgropup-d/keydef";
	final static public String CLASS_KEYDEF_ELEMENT = "map/topicref mapgroup-d/keydef";
	final static public String CLASS_GLOSSREF_ELEMENT = "map/topicref glossref-d/glossref";
	final static public String CLASS_IMAGE = "topic/image";
	final static public String CLASS_OBJECT = "topic/object";
	final static public String CLASS_MAPREF = "mapref";
	/**
	 * Values of the format attribute that mark the kind of target a reference points to.
	 */
	final static public String FORMAT_MAP = "ditamap";
	final static public String FORMAT_DITA = "dita";
	final static public String FORMAT_XML = "xml";
	final static public String FORMAT_IMAGE = "image";
	final static public String FORMAT_DITAVAL = "ditaval";
	
	/**
	 * Names of properties stored on repository nodes to record references, titles, ids and
	 * dependents extracted from a document.
	 */
	final static public String JCR_ATTR_TOPICREFS = "fmditaTopicrefs";
	final static public String JCR_ATTR_MAPREFS = "fmditaMaprefs";
	final static public String JCR_ATTR_KEYDEFREFS = "fmditaKeydefrefs";
	final static public String JCR_ATTR_TITLE = "fmditaTitle";
	final static public String JCR_DYNAMIC_TITLE = "fmditaDynamicTitle";
	final static public String JCR_ATTR_IMAGES = "fmditaImages";
	final static public String JCR_ATTR_OBJECTS = "fmditaObjects";
	final static public String JCR_ATTR_XREFS = "fmditaXrefs";
	final static public String JCR_ATTR_CONREFS = "fmditaConrefs";
	final static public String JCR_ATTR_CONKEYREFS = "fmditaConkeyrefs";
	final static public String JCR_ATTR_IDS = "fmditaIds";
	final static public String JCR_ATTR_DTD = "fmditaDtdPath";
	final static public String JCR_ATTR_DEPENDENTS = "fmDependents";
	final static public String KEYDEF = "keydef";
	final static public String KEYSPACE = "fmditaKeySpace";

	/**
	 * Attribute names prefixed with "dita_", kept apart from the plain DITA attribute names above.
	 */
	final static public String MAPPED_ATTR_KEYS = "dita_keys";
	final static public String MAPPED_ATTR_HREF = "dita_href";
	final static public String MAPPED_ATTR_KEYREF = "dita_keyref";
	final static public String MAPPED_ATTR_CLASS = "dita_class";
	final static public String MAPPED_ATTR_TAG = "dita_tag";
	final static public String MAPPED_ATTR_NAVTITLE = "dita_navtitle";

	/**
	 * A path fragment appended to an asset path; BROKEN_XML_NODE_NAME is its last segment.
	 */
	final static public String BROKEN_XML_PATH = "/jcr:content/elements";
	final static public String BROKEN_XML_NODE_NAME = "elements";
	
	/**
	 * The relative path from an asset node to the content node of its original rendition.
	 * ConditionPreset appends it to "dval.ditaval" and reads the jcr:data property there.
	 */
	final static public String JCR_CONTENT_PATH = "/jcr:content/renditions/original/jcr:content";
	
	/**
	 * Entries are lowercase and have no leading dot, unlike DITA_EXTENSION and XML_EXTENSION
	 * below, so a lookup must pass the bare extension, e.g. "dita" and not ".dita".
	 */
	final static public List<String> DITA_FILE_EXTENSIONS = Arrays.asList(new String[]{"xml","dita","ditamap"});
	final static public List<String> DITA_TOPIC_EXTENSIONS = Arrays.asList(new String[]{"xml", "dita"});
	final static public List<String> DITA_MAP_EXTENSIONS = Arrays.asList(new String[]{"ditamap", "bookmap"});
	final static public List<String> IMAGE_EXTENSIONS = Arrays.asList(new String[]{"jpg", "jpeg", "png", "bmp", "svg", "ico", "gif", "tiff", "tif", "rgb", "rgba", "eps", "sgi"});
	final static public List<String> VIDEO_EXTENSIONS = Arrays.asList(new String[]{"avi", "flv", "wmv", "mov", "mp4", "mkv", "webm"});
	final static public List<String> AUDIO_EXTENSIONS = Arrays.asList(new String[]{"pcm", "wav", "aiff", "mp3", "aac", "ogg", "wma", "alac", "flac"});
	final static public List<String> DOCUMENT_FILE_EXTENSIONS = Arrays.asList(new String[]{"doc", "docx", "pdf"});

	/**
	 * Map-level element tag names. The list includes the values of ELEM_CHAPTER, ELEM_TOPICREF and
	 * ELEM_MAPREF, so a membership check also covers those elements.
	 */
	final static public List<String> MAPDEPENDENTS_LIST = Arrays.asList( new String[]{
		"amendments",
		"appendix",
		"bibliolist",
		"bookabstract",
		"booklist",
		"colophon",
		"chapter",
		"dedication",
		"draftintro",
		"figurelist",
		"tablelist",
		"toc",
		"topicref",
		"mapref",
		"preface",
		"part",
		"notices",
		"trademarklist",
		"indexlist" } );
	
	/**
	 * Dotted forms suited to suffix checks on file names, e.g. "a.dita".endsWith(DITA_EXTENSION).
	 */
	public final static String DITA_EXTENSION = ".dita";
	public final static String XML_EXTENSION = ".xml";
	public final static String VELOCITY_TYPE = "VELOCITY";
}
