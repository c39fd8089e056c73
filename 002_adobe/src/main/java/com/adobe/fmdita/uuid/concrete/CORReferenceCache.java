/*
 * Keeps the reference store's forward and backward link lists in step with the current document.
 * execute replaces the document's stored forward links with the freshly parsed ones and asks
 * ReferenceCacheUtils for add and remove events from the old and new lists. processEvents then
 * applies each event to the target's backward links, and getOrAdd supplies the target's entry,
 * creating an empty one when the lookup fails.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceStore;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.jcr.RepositoryException;

import org.xml.sax.SAXException;

public class CORReferenceCache extends CORDefaultPostProcess {
	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			ReferenceCacheUtils referenceCacheUtils = ReferenceCacheUtils.getInstance();
			ReferenceStore rds = t.rds;
			Reference ref = t.uuid;
			List<DitaLink> current_refs = t.forwardRefs;
			// The previous forward links must be captured before they are overwritten, because the
			// events are computed from the old and new lists.
			DitaLinks links = getOrAdd(rds, ref, new DitaLinks());
			List<DitaLink> prev_refs = links.forwardRefs;
			links.forwardRefs = current_refs;
			rds.setReferences(ref, links);
			List<Event> events = referenceCacheUtils.generateEvents(prev_refs, current_refs, ref);
			processEvents(rds, events);
			super.execute(t);
		} catch (SAXException | ApplicationException e) {
			throw e;
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			throw new ApplicationException("Failed to execute cor chain in reference cache", e);
		}
	}

	/**
	 * Adds or removes the source link in each event target's backward references, then writes the
	 * target's entry back to the store.
	 */
	private void processEvents(ReferenceStore rds, List<Event> events) throws ApplicationException {
		try {
			for (Event evt : events) {
				DitaLinks init = getOrAdd(rds, evt.target, new DitaLinks());
				// A null entry means the target has no resource path, so it has no stored
				// references to update.
				if (init == null)	{
					continue;
				}
				// Edits a fresh LinkedList copy and assigns it back rather than changing the
				// stored list in place.
				List<DitaLink> backwardRefs = new LinkedList<>(init.backwardRefs);
				if (evt.type != EventType.ADDED) {
					// Remove only the first matching back reference
					Iterator<DitaLink> refIterator = backwardRefs.iterator();
					while (refIterator.hasNext()) {
						DitaLink ref = refIterator.next();
						if (ref.isEqual(evt.ref)) {
							refIterator.remove();
							break;
						}
					}
				} else {
					backwardRefs.add(evt.ref);
				}
				init.backwardRefs = backwardRefs;
				rds.setReferences(evt.target, init);
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to execute cor chain in processing events", e);
		}
	}

	/**
	 * Returns null for references without a resource path. Any lookup failure is treated as a
	 * missing entry, and the supplied empty links are stored and returned.
	 */
	private DitaLinks getOrAdd(ReferenceStore rds, Reference ref, DitaLinks links) throws ApplicationException, RepositoryException {
		if (ref.getResourcePath() == null) {
			return null;
		}
		DitaLinks res = null;
		try {
			res = rds.getReferences(ref);
		} catch (Exception e) {
			rds.setReferences(ref, links);
			res = links;
		}
		return res;
	}
}
