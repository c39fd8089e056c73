/*
 * Turns a path or UUID reference into a JcrResource bound to its repository node, acting as a
 * visitor over the reference kinds. Each factory builds its converters once in the constructor: a
 * reader converter backed by a PathConverter and a writer converter backed by a UuidConverter that
 * may record new UUIDs. Both converters share a ProfileCache kept per thread. For files with a
 * DITA extension the resource gets both converters plus a node reader and writer, and any other
 * file gets only a writer. Failures are logged and give a null result instead of an exception.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceStore;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conversion of Reference (PathReference , UUID reference) into Resource and adding compatible Pojo, DitaDocumentConverter and text format. 
 * Default PathReference to Resource conversion does not populate REPO_UUID attribute except UUID editor mode.
 * 
 */
public class ResourceFactory implements ReferenceVisitor<JcrResource>{

	private static final Logger log = LoggerFactory.getLogger(ResourceFactory.class.getName());
	private final DitaDocumentConverter ddc_reader;
	private final DitaDocumentConverter ddc_writer;
	/**
	 * One ProfileCache per thread, so every factory created on the same thread shares and reuses
	 * it.
	 */
	private final static ThreadLocal<ProfileCache> cacheThreadLocal= new ThreadLocal<ProfileCache>();
	Session session;
	/**
	 * Field initializers run before the constructor body, so the cache is already set when the
	 * converters are built from it.
	 */
	private final ProfileCache cache = getThreadLocalCache();
	private final UuidConverter uc;
	private final PathConverter pc;
	private final UuidConverter uc_internal;
	private final ReferenceStore rds;

	public static ProfileCache getThreadLocalCache() {
		ProfileCache cache = cacheThreadLocal.get();
		if (cache == null) {
			cache = new ProfileCache();
			cacheThreadLocal.set(cache);
		}
		return cache;
	}
	
	public static ResourceFactory getInstance(Session session) {
		return new ResourceFactory(session);
	}
	
	protected ResourceFactory(Session session) {
		uc = UuidConverter.getinstanceAndStore(session);
		// Lookup-only converter with no store: it resolves existing UUIDs without creating new
		// ones, and it is the one used when visiting path references.
		uc_internal = UuidConverter.getinstance(session);
		pc = PathConverter.getinstance(session);
		rds = new ReferenceStoreJcrImpl(session);
		ddc_reader = DitaDocumentConverterFactory.getInstance(cache, pc, session);
		ddc_writer = DitaDocumentConverterFactory.getInstance(cache, uc, session);
		if(!Environment.isUUID()){
			ddc_reader.setConverter(new DefaultConverter());
			ddc_writer.setConverter(new DefaultConverter());
		}
		this.session = session;
	}

	@Override
	public JcrResource  visit(PathReference pathRef) {
		try {
			final Node node = pathRef.getNode(session);
			if(node==null) {
				throw new DxmlResourceNotFoundException("Unable to getNode");
			}
			final String path = node.getPath();
			JcrResource res;
			
			if (Environment.isUUID()){
				Reference uuidRef = pathRef.accept(uc_internal);
					// The lookup may find no UUID, in which case the resource is built with a null
					// UUID.
					res = new JcrResource(path, uuidRef == null ? null : uuidRef.getResourcePath());
				
				if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path))){
					res.setPojo(new CORPostProcessPOJO(1, path, uuidRef, session, null, null));
				}
			} else {
				res = new JcrResource(path, null);
			}
			res.setRds(rds);
	
			// Only extensions in XmlGlobals.DITA_FILE_EXTENSIONS get document converters and a
			// reader; other files can only be written.
			if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path))){
				res.setDdc_reader(ddc_reader);
				res.setDdc_writer(ddc_writer);
				res.setReader(new JcrInputStreamReader(node));
				res.setWriter(new JcrInputStreamWriter(node));
			} else {
				res.setDdc_reader(null);
				res.setDdc_writer(null);
				res.setReader(null);
				res.setWriter(new JcrInputStreamWriter(node));
				res.setChain(null);
			}
			return res;
		} catch(DxmlResourceNotFoundException e) {
			log.warn("Unable to convert to resource {}", pathRef, e);
			return null;
		} catch (Exception e) {
			log.warn("Error: Unable to convert to resource {}", pathRef, e);
			return null;
		}
	}

	@Override
	public JcrResource visit(UuidReference uuidRef) {
		try {
			final Node node = uuidRef.getNode(session);
			if(node==null) {
				// Thrown only to reach the generic catch below, which logs and returns null.
				throw new ApplicationException("Unable to getNode");
			}
			final String path = node.getPath();
			JcrResource res = new JcrResource(path,  uuidRef.getResourcePath());
			
			res.setRds(rds);
			if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path))){
				// Unlike the path visitor, the POJO is attached whenever the file is DITA,
				// whatever the environment mode.
				res.setPojo(new CORPostProcessPOJO(1, path, uuidRef, session, null, null));
				res.setDdc_reader(ddc_reader);
				res.setDdc_writer(ddc_writer);
				res.setReader(new JcrInputStreamReader(node));
				res.setWriter(new JcrInputStreamWriter(node));
			} else {
				res.setDdc_reader(null);
				res.setDdc_writer(null);
				res.setReader(null);
				res.setWriter(new JcrInputStreamWriter(node));
				res.setChain(null);
			}
			return res;
		}	catch (Exception e) {
			log.warn("Error: Unable to convert to resource {}", uuidRef, e);
			return null;
		}
	}
}
