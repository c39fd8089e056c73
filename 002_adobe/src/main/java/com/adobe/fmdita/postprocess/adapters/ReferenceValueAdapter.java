package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement.RefType;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;

/**
 * Turns links into path values for one kind of attribute. For outgoing links (OUTREF) the value
 * is the target, made absolute against the document when resolve is set; for incoming links
 * (INREF) it is the linking document.
 */
abstract class ReferenceValueAdapter {
	protected final String path;
	protected final Session session;
	protected final RefType type;
	protected final boolean resolve;

	ReferenceValueAdapter(String path, Session session, RefType type, boolean resolve) {
		this.path = path;
		this.session = session;
		this.type = type;
		this.resolve = resolve;
	}

	/** The value of this adapter's attribute, or null. */
	abstract String attribute(Reference ref);

	/** Whether the bookmark stays in the value. */
	boolean keepBookmark() {
		return false;
	}

	public void adapt(List<Reference> refs, List<Value> values) throws RepositoryException {
		if (refs == null) {
			return;
		}
		for (Reference ref : refs) {
			String value = ref == null ? null : attribute(ref);
			// A null ref gets a null value, so the blank check holds before ref.scope is read.
			// Blank values, web addresses and links with scope "external" give no value.
			if (StringUtils.isBlank(value) || PathUtils.isWebUrl(value) || "external".equals(ref.scope)) {
				continue;
			}
			if (type == RefType.INREF) {
				// With keepBookmark, source "/c/a.dita" and value "b.dita#t/p" give
				// "/c/a.dita#t/p".
				value = keepBookmark() && value.contains("#") ? ref.source + value.substring(value.indexOf('#')) : ref.source;
			} else {
				if (PathUtils.isBookmark(value)) {
					continue;
				}
				if (resolve) {
					// Resolved before the bookmark is removed, so the bookmark is still in the
					// value being resolved.
					value = PathUtils.getAbsolutePath(path, value);
				}
				if (!keepBookmark()) {
					value = PathUtils.getURLWithoutBookmark(value);
				}
			}
			// Checked again, since the conversions above may leave a blank value.
			if (StringUtils.isNotBlank(value)) {
				values.add(session.getValueFactory().createValue(value));
			}
		}
	}
}
