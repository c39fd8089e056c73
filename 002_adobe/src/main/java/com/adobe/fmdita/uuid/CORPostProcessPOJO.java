/*
 * Holds the per-document state that each chain step reads and changes. The constructor builds the
 * dual map store, reference store, UUID retriever and generator, and converter. When the node
 * exists, it also opens a reader and writer on the admin session. setUserSession can swap those
 * for the user's session, and saveAllSession saves the user session before the admin one. Steps
 * pass results on through the public mutable fields, such as uuid, doc, stage, errors, forwardRefs
 * and title.
 */
package com.adobe.fmdita.uuid;

import com.adobe.fmdita.service.DITASearchSerializer;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.concrete.DefaultDualMapDataStore;
import com.adobe.fmdita.uuid.concrete.DefaultUuidGenerator;
import com.adobe.fmdita.uuid.concrete.DefaultUuidRetriever;
import com.adobe.fmdita.uuid.concrete.DitaDocumentConverterFactory;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamWriter;
import com.adobe.fmdita.uuid.concrete.ReferenceStoreJcrImpl;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * What the steps of a post-processing chain share about one document. source is 0 for
 * processing after creation, 1 after a modification; stage counts the steps run.
 */
public class CORPostProcessPOJO {
	private static final Logger log = LoggerFactory.getLogger(CORPostProcessPOJO.class);

	public final int source;
	public final String path;
	/**
	 * Not final, so a later step can replace the reference after construction.
	 */
	public Reference uuid;
	public final Session session;
	public final ResourceResolver resolver;
	public Document doc;
	public String lastModifiedUser;
	public Session userSession;
	public ResourceResolver userResolver;
	public int stage = 0;
	/**
	 * Starts empty, not null.
	 */
	public String errors = "";
	public List<DitaLink> forwardRefs = new ArrayList<>();
	public String title;
	public boolean allowFileNameAsTitle = false;

	/**
	 * One XPath object per document; UuidUtils.query resets it before each evaluation.
	 */
	public final XPath xPathQuery = XPathFactory.newInstance().newXPath();
	public final DualMapDataStore mds;
	public final ReferenceStore rds;
	public final UuidRetriever uuidRetriever;
	public final UuidGenerator uuidGenerator;
	public DitaDocumentConverter ddc;
	public InputStreamReader reader;
	public InputStreamWriter writer;
	public DITASearchSerializer serializer;

	public CORPostProcessPOJO(int source, String path, Reference uuid, Session session, ResourceResolver resolver, Document doc) {
		this.source = source;
		this.path = path;
		this.uuid = uuid;
		this.session = session;
		this.resolver = resolver;
		this.doc = doc;
		this.mds = DefaultDualMapDataStore.getInstance(session);
		this.rds = new ReferenceStoreJcrImpl(session);
		this.uuidRetriever = DefaultUuidRetriever.getInstance(mds);
		// a path that has no UUID yet gets a new one here
		this.uuidGenerator = new DefaultUuidGenerator(mds) {
			@Override
			public Reference generateNew(String p, Session s) {
				return UuidReference.getInstance(p);
			}
		};
		this.ddc = DitaDocumentConverterFactory.getInstance(ResourceFactory.getThreadLocalCache(), UuidConverter.getinstanceAndStore(session), session);
		try {
			// reader and writer stay null when the node is missing or the lookup fails;
			// CORAddUniqueId checks for null before using them.
			if (session.nodeExists(path)) {
				Node node = session.getNode(path);
				reader = new JcrInputStreamReader(node);
				writer = new JcrInputStreamWriter(node);
			}
		} catch (RepositoryException e) {
			log.warn("Unable to open {}", path, e);
		}
		try {
			// A RuntimeException while looking up the service leaves serializer null instead of
			// failing construction.
			serializer = OSGIServiceUtil.getService(CORPostProcessPOJO.class, DITASearchSerializer.class);
		} catch (RuntimeException e) {
			serializer = null;
		}
	}

	public CORPostProcessPOJO(int source, String path, Reference uuid, Session session, ResourceResolver resolver, Document doc, String lastModifiedUser) {
		this(source, path, uuid, session, resolver, doc);
		// Runs all the setup of the six-argument constructor, then records the user.
		this.lastModifiedUser = lastModifiedUser;
	}

	public CORPostProcessPOJO setUserResolver(ResourceResolver userResolver) {
		this.userResolver = userResolver;
		return this;
	}

	public CORPostProcessPOJO setUserSession(Session userSession) {
		this.userSession = userSession;
		// A null user session keeps the admin reader and writer.
		if (userSession != null) {
			try {
				// Reader and writer are replaced together, so both act on the same user-session
				// node; if the node is not visible to the user, the admin ones stay.
				if (userSession.nodeExists(path)) {
					// content is read and written as the user
					reader = new JcrInputStreamReader(userSession.getNode(path));
					writer = new JcrInputStreamWriter(userSession.getNode(path));
				}
			} catch (RepositoryException e) {
				log.warn("Unable to open {} as user", path, e);
			}
		}
		return this;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAllowFileNameAsTitle(boolean allowFileNameAsTitle) {
		this.allowFileNameAsTitle = allowFileNameAsTitle;
	}

	public Session getUserOrAdminSession() {
		// Falls back to the admin session when no user session was set.
		return userSession != null ? userSession : session;
	}

	public ResourceResolver getUserOrAdminResolver() {
		return userResolver != null ? userResolver : resolver;
	}

	/** Saves the user session, then the admin session. */
	public void saveAllSession() throws RepositoryException {
		// The identity check prevents saving one session twice when the user and admin sessions
		// are the same object.
		if (userSession != null && userSession != session && userSession.hasPendingChanges()) {
			userSession.save();
		}
		if (session.hasPendingChanges()) {
			session.save();
		}
	}
}
