package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Compares the old and new forward links of a document and tells which backward links of the
 * targets must go and which must come.
 */
public class ReferenceCacheUtils {
	private static final ReferenceCacheUtils INSTANCE = new ReferenceCacheUtils();

	public static ReferenceCacheUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * A link present before and still present gives nothing; one that went gives REMOVED events,
	 * one that came gives ADDED events, one per target (href, conref, conrefend, data). The
	 * backward link keeps the class, keys and scope of the forward link, with source as its href.
	 */
	public List<Event> generateEvents(List<DitaLink> prev, List<DitaLink> current, Reference source) {
		// Works on a copy, so prev is never changed. A LinkedList makes the removals during
		// matching cheap.
		List<DitaLink> removed = new LinkedList<>(prev == null ? new ArrayList<>() : prev);
		List<DitaLink> added = new ArrayList<>();
		for (DitaLink link : current == null ? new ArrayList<DitaLink>() : current) {
			boolean found = false;
			// Each current link uses up at most one equal earlier link, so duplicates count: two
			// equal links before and one now give one REMOVED.
			for (Iterator<DitaLink> it = removed.iterator(); it.hasNext();) {
				if (it.next().isEqual(link)) {
					it.remove();
					found = true;
					break;
				}
			}
			if (!found) {
				added.add(link);
			}
		}
		// All REMOVED events come before all ADDED events.
		List<Event> events = new ArrayList<>();
		for (DitaLink link : removed) {
			addEvents(events, EventType.REMOVED, link, source);
		}
		for (DitaLink link : added) {
			addEvents(events, EventType.ADDED, link, source);
		}
		return events;
	}

	private void addEvents(List<Event> events, EventType type, DitaLink link, Reference source) {
		// The index i is the attribute number that backward() expects, so the order of this array
		// matters.
		Reference[] targets = { link.href, link.conref, link.conrefend, link.data };
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] != null && targets[i].getResourcePath() != null) {
				events.add(new Event(type, targets[i], backward(link, source, i)));
			}
		}
	}

	/** The source, in the attribute the forward link used (0 href, 1 conref, 2 conrefend, 3 data). */
	private static DitaLink backward(DitaLink link, Reference source, int attribute) {
		DitaLink back = new DitaLink();
		// Only a conref passes its fragment on. Example: source "/a.dita" with conref "x.dita#t/p"
		// gives "/a.dita#t/p". The other attributes get the bare source.
		String target = attribute == 1 ? link.conref.getString() : "";
		Reference ref = ReferenceFactory.getInstance().getReference(null, source.getString() + (target.contains("#") ? target.substring(target.indexOf('#')) : ""));
		if (attribute == 0) {
			back.href = ref;
		} else if (attribute == 1) {
			back.conref = ref;
		} else if (attribute == 2) {
			back.conrefend = ref;
		} else {
			back.data = ref;
		}
		back.keyref = link.keyref;
		back.conkeyref = link.conkeyref;
		back._class = link._class;
		back.setScope(link.getScope());
		back.setId(link.getId());
		return back;
	}
}
