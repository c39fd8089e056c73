/*
 * Stores each resource's forward and backward DITA links as a JSON string in a BTree kept under
 * CACHE_PATH, keyed by the reference's resource path. init creates the btree and uuid-references
 * nodes below /content/fmdita. Lookups that find no resource path or no entry give null, or an
 * empty list for the link accessors.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceDataStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Property;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceCache implements ReferenceDataStore {
   
    protected static final Logger LOG = LoggerFactory.getLogger(ReferenceCache.class.getName());
    
    protected static final String CACHE_PATH = "/content/fmdita/btree/uuid-references";
    
    
    protected Gson gson;
    
    protected Session session;

	public static void init(Session session) throws Exception{
	
		// getOrAddNode leaves existing nodes alone, so init can run repeatedly; session.getNode
		// throws if /content/fmdita is absent.
		JcrUtils.getOrAddNode(session.getNode("/content/fmdita"), "btree", "nt:unstructured");
		JcrUtils.getOrAddNode(session.getNode("/content/fmdita/btree"), "uuid-references", "nt:unstructured");
		
	}
    
    
    public ReferenceCache(Session session) {    	
    	 this.session = session;
		
    	 GsonBuilder builder = new GsonBuilder();
		 // These adapters apply to every Reference inside DitaLinks when links are converted to
		 // and from JSON.
		 builder.registerTypeAdapter(Reference.class, new BooleanSerializer());
		 builder.registerTypeAdapter(Reference.class, new BooleanDeserializer());
		 gson = builder.create();
	}
	@Override
	public void setReferences(Reference ref,DitaLinks link) throws Exception {	
		BTree btree = BTree.getInstance(CACHE_PATH, session);
		String str = ref.getResourcePath();
		// References without a resource path are not cached, and the call simply returns.
		if(str == null) {
			return;
		}
		btree.addProperty(str,
				session.getValueFactory().createValue(gson.toJson(link))	
		
			);
	}

	@Override
	public DitaLinks getReferences(Reference ref) throws Exception {
		
		BTree btree = BTree.getInstance(CACHE_PATH, session);
		String str = ref.getResourcePath();
		if(str == null) {
			return null;
		}
		// Returns null if no entry exists for the path.
		Property prop = btree.getProperty(str);
		if(prop == null) {
			return null;
		}
		return gson.fromJson(prop.getString(), DitaLinks.class);
	}


	@Override
	public List<DitaLink> getForwardReferences(Reference ref) throws Exception {
		DitaLinks links = getReferences(ref);
		if(links == null) {
			// A fresh empty list is returned when nothing is cached, so a missing entry needs no
			// null check by callers.
			return new ArrayList<DitaLink>();
		}
		return links.forwardRefs;
	}


	@Override
	public List<DitaLink> getBackwardReferences(Reference ref) throws Exception {
		DitaLinks links = getReferences(ref);
		if(links == null) {
			return new ArrayList<DitaLink>();
		}
		return links.backwardRefs;
	}
}
