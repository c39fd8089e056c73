/*
 * DOM visitor that rewrites an element's link attributes through a ReferenceVisitor: href, conref
 * and conrefend, plus data on elements whose class contains topic/object, are parsed into
 * Reference objects by the factory, converted and written back. When a versionPath is given, path
 * references are first wrapped as OldPathReference carrying that versionPath. It also fills a
 * missing format on keydef elements from the href's file extension.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.DOMVisitor;
import com.adobe.fmdita.uuid.OldPathReference;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.guides.core.exception.ApplicationException;

import java.net.URLDecoder;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DOMConverter implements DOMVisitor {

	private static final Logger log = LoggerFactory.getLogger(DOMConverter.class.getName());
	private final ReferenceVisitor<Reference> converter;
	private final ReferenceFactory factory;

	public DOMConverter(ReferenceVisitor<Reference> converter, ReferenceFactory factory) {
		this.converter = converter;
		this.factory = factory;
	}

	public DOMConverter(ReferenceVisitor<Reference> converter) {
		this.converter = converter;
		this.factory = ReferenceFactory.getInstance();
	}

	@Override
	public void visit(final Element el, final String wcPath, final String enc) throws ApplicationException {
		visit(el, wcPath, enc, null);
	}
	
	@Override
	public void visit(final Element el, final String wcPath, final String enc,String versionPath) throws ApplicationException {
		try {
			// Link attributes are decoded with decodeIfInternal, while class uses URLDecoder
			// directly; converted values are re-encoded with encodeIfInternal in setAttribute.
			String href = PathUtils.decodeIfInternal(el.getAttribute("href"),enc);
			String conRef = PathUtils.decodeIfInternal(el.getAttribute("conref"),enc);
			String conRefEnd = PathUtils.decodeIfInternal(el.getAttribute("conrefend"),enc);
			String clazz = URLDecoder.decode(el.getAttribute("class"),enc);
	
			setAttribute(el, wcPath, enc, versionPath, href, "href");
			setAttribute(el, wcPath, enc, versionPath, conRef, "conref");
			setAttribute(el, wcPath, enc, versionPath, conRefEnd, "conrefend");
			fixKeydefFormat(el, enc);
	
			if (!StringUtils.isBlank(clazz) && clazz.contains("topic/object")) {
				String data = PathUtils.decodeIfInternal(el.getAttribute("data"),enc);
				if (!StringUtils.isBlank(data)) {
					Reference ref = factory.getReference(wcPath, data);
					// Unlike setAttribute, the data attribute is wrapped for a versionPath without
					// the external-link check, and it is written back without re-encoding.
					if(!StringUtils.isBlank(versionPath) && ref instanceof PathReference) {
						ref = new OldPathReference(wcPath, data, versionPath);
					}
					Reference convertedRef = ref.accept(converter);
					// A null result from the converter leaves the attribute as it was.
					if (convertedRef != null) {
						el.setAttribute("data", convertedRef.toString());
					}
				}
			}
		} catch(Exception ex) {
			throw new ApplicationException("Failed to visit using dom convertor", ex);
		}
	}

	private void setAttribute(final Element el, final String wcPath, final String enc, String versionPath, String refString, String attribute) {
		if (!StringUtils.isBlank(refString)) {
			Reference ref = factory.getReference(wcPath, refString);
			// Web URLs, mailto: links and pure '#' fragments stay plain PathReferences even with a
			// versionPath, so only file links take the old-path route.
			if (StringUtils.isNotBlank(versionPath) && ref instanceof PathReference && !isExternalLink(refString)) {
				log.info("[UUID_MIGRATION]: Going into uuid migration logic for {} and for version path {}", refString, versionPath);
				ref = new OldPathReference(wcPath, refString,versionPath);
			}
			Reference convertedRef = ref.accept(converter);
			if (convertedRef != null) {
				el.setAttribute(attribute, PathUtils.encodeIfInternal(convertedRef.toString(),enc));
			}
		}
	}

	private void fixKeydefFormat(final Element el, String enc) {
		// Runs only when format is missing or blank, so a format already set on the element is
		// never overwritten.
		if ("keydef".equals(el.getNodeName()) && StringUtils.isBlank(el.getAttribute("format"))) {
			final String path = PathUtils.decodeIfInternal(el.getAttribute("href"),enc);
			final Optional<String> format = getKeydefFormat(path);
			format.ifPresent(f -> el.setAttribute("format", f));
		}
	}

	/**
	 * Checks run in the order image, audio, video, so the first matching extension check decides;
	 * an unknown extension gives no format and the attribute stays unset.
	 */
	Optional<String> getKeydefFormat(final String path) {
		if (FileUtils.isImageFileExtension(path)) {
			return Optional.of("image");
		} else if (FileUtils.isAudioFileExtension(path)) {
			return Optional.of("audio");
		} else if (FileUtils.isVideoFileExtension(path)) {
			return Optional.of("video");
		} else {
			return Optional.empty();
		}
	}
	
	private static boolean isExternalLink(String filePath) {
		return PathUtils.isWebUrl(filePath) || filePath.startsWith("mailto:") || filePath.startsWith("#");
	}
}
