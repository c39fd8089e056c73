/*
 * DOM visitor that turns each visited element into a DitaLink recording its scope, id, text, class
 * and whichever of href, conref, conrefend, keyref, conkeyref and topic/object data are non-blank,
 * then appends it to refs. The three path attributes and data become Reference objects via the
 * shared ReferenceFactory relative to source, while key references stay plain strings.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.DOMVisitor;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.guides.core.exception.ApplicationException;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class DOMReferenceCollector implements DOMVisitor {

	public List<DitaLink> getRefs() {
		return refs;
	}

	private final List<DitaLink> refs = new ArrayList<>();

	@Override
	public void visit(Element el, String source, String enc) throws ApplicationException {
		visit(el, source, enc, null);		
	}

	@Override
	public void visit(final Element el, final String source, final String enc,String versionPath) throws ApplicationException {
		try {
			String href = PathUtils.decodeIfInternal(el.getAttribute("href"), enc);
			String conref = PathUtils.decodeIfInternal(el.getAttribute("conref"), enc);
			String conrefend = PathUtils.decodeIfInternal(el.getAttribute("conrefend"), enc);
			// Key references are decoded with URLDecoder rather than decodeIfInternal, so a '+' in
			// them becomes a space.
			String keyref = URLDecoder.decode(el.getAttribute("keyref"), enc);
			String conkeyref = URLDecoder.decode(el.getAttribute("conkeyref"), enc);
			String scope = el.getAttribute("scope");
			final DitaLink link = new DitaLink();
			link.setScope(scope);
			if(el.hasAttribute("id")){
				link.setId(el.getAttribute("id"));
			}
			// getTextContent concatenates all descendant text, so nested markup contributes its
			// text to the link text.
			link.setLinktext(el.getTextContent());
			link._class = URLDecoder.decode(el.getAttribute("class"), enc);
			if (!StringUtils.isBlank(href))
				link.href = ReferenceFactory.getInstance().getReference(source, href);
			if (!StringUtils.isBlank(conref))
				link.conref = ReferenceFactory.getInstance().getReference(source, conref);
			if (!StringUtils.isBlank(conrefend))
				link.conrefend = ReferenceFactory.getInstance().getReference(source, conrefend);
			if (!StringUtils.isBlank(keyref))
				link.keyref = keyref;
			if (!StringUtils.isBlank(conkeyref))
				link.conkeyref = conkeyref;
			if (!StringUtils.isBlank(link._class) && link._class.contains("topic/object")) {
				final String data = URLDecoder.decode(el.getAttribute("data"), enc);
				if (!StringUtils.isBlank(data)) {
					link.data = ReferenceFactory.getInstance().getReference(source, data);
				}
			}
			// A link is added for every visited element, even one whose link fields all stayed
			// null.
			refs.add(link);
		} catch (Exception ex) {
			throw new ApplicationException("Failed to visit using reference collector", ex);
		}
	}
}
